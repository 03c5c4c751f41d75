/*
 * Weak reference to a Throwable that compares by identity. It caches the referent's identity hash
 * so the reference stays findable in hash-based collections.
 */
package com.google.android.gms.internal.gcm;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

final class zzt extends WeakReference<Throwable> {
    private final int a;

    public zzt(Throwable th, ReferenceQueue<Throwable> referenceQueue) {
        super(th, referenceQueue);
        if (th == null) {
            throw new NullPointerException("The referent cannot be null");
        }
        // Cached at construction so hashCode stays the same after the garbage collector clears the
        // referent.
        this.a = System.identityHashCode(th);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        zzt other = (zzt) obj;
        // Identity hashes can collide, so the referents themselves are also compared by reference.
        if (this.a != other.a || get() != other.get()) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.a;
    }
}
