/*
 * Supplies the key store password from native code. The static initializer loads the "keepit"
 * library the first time the class is used, and fetchKey returns whatever the native stringFromJNI
 * returns.
 */
package com.lanroro.adda.messenger;

public class GetKey {

    static {
        System.loadLibrary("keepit"); // Here we're loading the shared Library in which we had stringFromJNI() function.
    }

    String fetchKey() {
        return stringFromJNI();             // Here we're calling the method
    }

    public static native String stringFromJNI();
}
