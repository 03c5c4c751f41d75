// Stand-in: the crash service interface that zzn (a first-commit file) implements; the Google
// internal library that holds it is not served.
package com.google.android.gms.internal.crash;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

import java.util.List;

public interface zzm extends IInterface {
    boolean D() throws RemoteException;

    void a(IObjectWrapper iObjectWrapper, zzk crashCallback) throws RemoteException;

    void b(IObjectWrapper iObjectWrapper) throws RemoteException;

    void c(String str) throws RemoteException;

    void e(boolean z) throws RemoteException;

    void b(String str) throws RemoteException;

    void a(IObjectWrapper iObjectWrapper) throws RemoteException;

    void a(String str, long j, Bundle bundle) throws RemoteException;

    void a(boolean z) throws RemoteException;

    void a(List<String> list) throws RemoteException;
}
