package app.util;

import android.os.Build;

public class SdkUtils {

    /**
     * True when the device runs the given API level or a newer one.
     */
    public static boolean isAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }
}
