package com.lanroro.adda.messenger;

import java.lang.reflect.Field;

/** Test helper: each test's device is new, so DBHelper's process-wide helper starts over. */
final class TestSupport {
    private TestSupport() {
    }

    static void newDevice() throws Exception {
        Field instance = DBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
