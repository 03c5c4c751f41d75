/* Stand-in for Crashlytics, a crash-report service: it takes what it is given and drops it. */
package com.crashlytics.android;

public class Crashlytics {
    public static void setString(String key, String value) {
    }

    public static void logException(Throwable throwable) {
    }
}
