package com.galdarix.cordova.rplugin;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted: a build signed with test-keys, or a su binary or
 * Superuser.apk at the usual paths.
 */
public class JailbreakDetector {
    private static final String[] ROOT_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su"
    };

    public static boolean isJailbroken() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : ROOT_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
