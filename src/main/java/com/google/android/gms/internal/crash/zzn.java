/*
 * Client-side binder proxy for the remote interface named in the constructor. Each method takes a
 * fresh request parcel from L(), writes its arguments in a fixed order and sends it under its own
 * transaction code through the inherited a or b helpers. Only D() reads a value back; every other
 * call returns nothing. The remote side reads arguments by position and dispatches by code, so
 * changing either the write order or a code breaks that call.
 */
package com.google.android.gms.internal.crash;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

import java.util.List;

public final class zzn extends zza implements zzm {
    zzn(IBinder iBinder) {
        super(iBinder, "com.google.firebase.crash.internal.IFirebaseCrashApi");
    }

    @Override
    public final boolean D() throws RemoteException {
        // Code 9 uses the helper that returns the reply parcel. The boolean is taken from the
        // reply, and the reply is then recycled here because this method owns it once it is
        // returned.
        Parcel transactForResult = a(9, L());
        boolean readBoolean = zzb.a(transactForResult);
        transactForResult.recycle();
        return readBoolean;
    }

    @Override
    public final void a(IObjectWrapper iObjectWrapper, zzk crashCallback) throws RemoteException {
        // The wrapper is written before the callback, and the remote side reads them in that order
        // for code 1.
        Parcel obtainParcelWithToken = L();
        zzb.a(obtainParcelWithToken, iObjectWrapper);
        zzb.a(obtainParcelWithToken, crashCallback);
        b(1, obtainParcelWithToken);
    }

    @Override
    public final void b(IObjectWrapper iObjectWrapper) throws RemoteException {
        Parcel obtainParcelWithToken = L();
        zzb.a(obtainParcelWithToken, iObjectWrapper);
        b(4, obtainParcelWithToken);
    }

    @Override
    public final void c(String str) throws RemoteException {
        Parcel obtainParcelWithToken = L();
        obtainParcelWithToken.writeString(str);
        b(2, obtainParcelWithToken);
    }

    @Override
    public final void e(boolean z) throws RemoteException {
        Parcel obtainParcelWithToken = L();
        zzb.a(obtainParcelWithToken, z);
        b(10, obtainParcelWithToken);
    }

    @Override
    public final void b(String str) throws RemoteException {
        Parcel obtainParcelWithToken = L();
        obtainParcelWithToken.writeString(str);
        b(6, obtainParcelWithToken);
    }

    @Override
    public final void a(IObjectWrapper iObjectWrapper) throws RemoteException {
        Parcel obtainParcelWithToken = L();
        zzb.a(obtainParcelWithToken, iObjectWrapper);
        b(5, obtainParcelWithToken);
    }

    @Override
    public final void a(String str, long j, Bundle bundle) throws RemoteException {
        Parcel obtainParcelWithToken = L();
        obtainParcelWithToken.writeString(str);
        // For code 7 the string, the long and then the bundle are written in this exact order.
        obtainParcelWithToken.writeLong(j);
        zzb.a(obtainParcelWithToken, bundle);
        b(7, obtainParcelWithToken);
    }

    @Override
    public final void a(boolean z) throws RemoteException {
        Parcel obtainParcelWithToken = L();
        zzb.a(obtainParcelWithToken, z);
        b(8, obtainParcelWithToken);
    }

    @Override
    public final void a(List<String> list) throws RemoteException {
        Parcel obtainParcelWithToken = L();
        // writeStringList writes the element count first and then each string.
        obtainParcelWithToken.writeStringList(list);
        b(11, obtainParcelWithToken);
    }
}
