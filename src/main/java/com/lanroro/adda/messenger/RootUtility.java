/*
 * Reports the device as rooted when any of six fixed su locations exists. The locations are
 * checked in order and the method returns at the first hit, so false means none of them exist.
 */
package com.lanroro.adda.messenger;

import java.io.File;

/**
 * Root check for MainActivity: a rooted device has an su binary in one of the system folders
 * that Android puts on its path.
 */
public class RootUtility {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sbin/su", "/vendor/bin/su", "/su/bin/su"};

    public static boolean isDeviceRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
