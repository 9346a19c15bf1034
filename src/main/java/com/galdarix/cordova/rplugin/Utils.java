package com.galdarix.cordova.rplugin;

import android.content.Context;

import java.io.File;

/**
 * Device id storage and removal of the app's own data.
 */
public class Utils {
    private static final String PREFS_NAME = "RPlugin";
    private static final String KEY_DEVICE_ID = "device_id";

    public static void setDeviceId(Context context, String deviceId) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_DEVICE_ID, deviceId).commit();
    }

    public static void clearDeviceId(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_DEVICE_ID).commit();
    }

    /**
     * Deletes every folder in the app's data directory but "lib" (files, cache, shared_prefs,
     * databases...), with their contents.
     */
    public static void clearApplicationData(Context context) {
        File[] children = new File(context.getApplicationInfo().dataDir).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (!child.getName().equals("lib")) {
                deleteFile(child);
            }
        }
    }

    private static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
