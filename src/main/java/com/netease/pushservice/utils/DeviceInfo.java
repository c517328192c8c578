/*
 * Identifies the device to the push server with a UUID derived from its Android id, maker and
 * model, so it stays the same across runs.
 */
package com.netease.pushservice.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

public class DeviceInfo {

    public static String getUUID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String info = androidId + Build.MANUFACTURER + Build.MODEL;
        return UUID.nameUUIDFromBytes(info.getBytes()).toString();
    }
}
