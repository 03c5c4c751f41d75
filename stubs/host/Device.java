/*
 * Helper of the replacements in stubs/: the device they deliver to is this process's app, as the
 * platform's services would reach it.
 */
package host;

import android.app.Application;

public final class Device {
    private Device() {
    }

    public static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application is running", e);
        }
    }
}
