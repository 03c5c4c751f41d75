/*
 * Base for binder proxies with a two-way call and a one-way call. a blocks until the remote side
 * answers and rethrows any exception it reported. b returns without waiting for the remote side
 * and receives no reply. Both recycle the request parcel that L-style setup from D() produced.
 */
package com.google.android.gms.internal.gcm;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zzd implements IInterface {
    private final IBinder a;
    private final String b;

    protected zzd(IBinder iBinder, String str) {
        this.a = iBinder;
        this.b = str;
    }

    protected final Parcel D() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.b);
        return obtain;
    }

    @Override
    public IBinder asBinder() {
        return this.a;
    }

    protected final void a(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.a.transact(i, parcel, obtain, 0);
            obtain.readException();
        } finally {
            parcel.recycle();
            obtain.recycle();
        }
    }

    protected final void b(int i, Parcel parcel) throws RemoteException {
        try {
            // Flag 1 is IBinder.FLAG_ONEWAY, so the call does not wait for the remote side, which
            // is why a null reply parcel is allowed.
            this.a.transact(i, parcel, null, 1);
        } finally {
            parcel.recycle();
        }
    }
}
