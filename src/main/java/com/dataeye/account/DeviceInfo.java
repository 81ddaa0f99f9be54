/*
 * Holds the two device ids that read collects when SdkCore.init calls it, from TelephonyManager
 * and the ANDROID_ID secure setting. Until then, current is a new instance whose fields are null.
 */
package com.dataeye.account;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The device's ids: primaryId is the device id (IMEI), secondaryId the ANDROID_ID.
 */
public class DeviceInfo {
    public static DeviceInfo current = new DeviceInfo();

    public String primaryId;
    public String secondaryId;

    static DeviceInfo read(Context context) {
        DeviceInfo info = new DeviceInfo();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        info.primaryId = tm.getDeviceId();
        info.secondaryId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return info;
    }
}
