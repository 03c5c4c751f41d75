// Stand-in: the executor factory interface that zzi (a first-commit file) implements; the Google
// internal library that holds it is not served.
package com.google.android.gms.internal.gcm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

interface zzf {
    ExecutorService a(int i, ThreadFactory threadFactory, int i2);

    ExecutorService a(ThreadFactory threadFactory, int i);
}
