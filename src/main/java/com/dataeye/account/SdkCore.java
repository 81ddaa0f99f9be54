package com.dataeye.account;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The start of the account code. A game sets accountMode, then calls init once.
 */
public class SdkCore {
    /** 1: the account is keyed by the user id; other values: the default account. */
    public static int accountMode = 0;
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
        DeviceInfo.current = DeviceInfo.read(context);
        IdentityManager.init(context);
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("DataEyeSdk", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    /** Records the activation time (now, in seconds) when none is saved yet. */
    public static void onNewUser() {
        if (!IdentityManager.hasActTime()) {
            IdentityManager.saveActTime((int) (System.currentTimeMillis() / 1000));
        }
    }
}
