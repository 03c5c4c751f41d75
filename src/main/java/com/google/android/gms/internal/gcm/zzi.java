/*
 * Builds executors as fixed-size thread pools whose threads, core ones included, exit after 60
 * idle seconds. The pools use an unbounded queue, so extra tasks wait instead of being rejected.
 * Each pool is wrapped so callers cannot reconfigure it.
 */
package com.google.android.gms.internal.gcm;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class zzi implements zzf {
    zzi() {
    }

    @Override
    @NonNull
    public final ExecutorService a(int i, ThreadFactory threadFactory, int i2) {
        // Core and maximum size are both i, so the pool never grows past i threads.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(i, i, 60, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return Executors.unconfigurableExecutorService(threadPoolExecutor);
    }

    @Override
    @NonNull
    public final ExecutorService a(ThreadFactory threadFactory, int i) {
        // Delegates with a pool size of 1.
        return a(1, threadFactory, 9);
    }
}
