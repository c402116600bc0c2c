package com.Valrilor.funnyfaceeditor.util;

import android.content.Context;
import android.provider.Settings;
import android.view.View;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AppConfig {
    public static final boolean adsEnabled = true;
    public static final boolean testMode = false;
    public static final String fontAsset = "fonts/Roboto-Light.ttf";
    public static final String saveFolder = "Funny Face Editor";

    // The id under which the ad service knows this device: MD5 of ANDROID_ID, upper-case hex
    public static String getTestDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(String.valueOf(androidId).getBytes());
            return String.format(Locale.US, "%032X", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    // Position of the view in its window, the frame of a touch event's coordinates
    public static int getViewLeft(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[0];
    }

    public static int getViewTop(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }
}
