/* Stand-in for Crashlytics, a crash-report service: it keeps what it is given and sends nothing. */
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics {
    static final Map<String, String> values = new LinkedHashMap<>();
    static final List<Throwable> exceptions = new ArrayList<>();

    public static synchronized void setString(String key, String value) {
        values.put(key, value);
    }

    public static synchronized void logException(Throwable throwable) {
        exceptions.add(throwable);
    }
}
