/*
 * Stores and reads the device token under the device_token preference key, and returns fixed
 * version strings that the login requests send.
 */
package com.taltevel.chatflix.managers;

import android.content.Context;

public class DeviceInfoManager {

    public static Boolean hasDeviceToken(Context context) {
        return (deviceToken(context) != null);
    }
    public static String deviceToken(Context context) {
        return DataPersistence.getSharedString("device_token", context);
    }
    public static void saveDeviceToken(String device_token, Context context) {
        DataPersistence.saveSharedString("device_token", device_token, context);
    }


    /**
     * Returns a constant, and the context is not read.
     */
    public static String androidVersion(Context context) {
        return "android.1";
    }
    public static String appVersion(Context context) {
        return "1";
    }
    public static String buildVersion(Context context) {
        return "1";
    }
}
