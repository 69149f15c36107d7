package com.ralvavan.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;

/**
 * Description of the device and of the application, sent along with statistics.
 */
public class DeviceInfo {

    private static DeviceInfo sInstance;

    private final Context _context;

    private DeviceInfo(Context context) {
        _context = context.getApplicationContext();
    }

    /**
     * @return the shared instance
     */
    public static synchronized DeviceInfo getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceInfo(context);
        }
        return sInstance;
    }

    /**
     * Describes the device and the application: identifier, platform, OS version, maker, model,
     * screen, locale, application id and version.
     *
     * @return a new map of the values, keyed by name
     */
    public HashMap<String, Object> toDictionary() {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("udid", DeviceUtils.getOpenUDID(_context));
        dict.put("platform", "android");
        dict.put("osVersion", Build.VERSION.RELEASE);
        dict.put("sdkVersion", Build.VERSION.SDK_INT);
        dict.put("manufacturer", Build.MANUFACTURER);
        dict.put("model", Build.MODEL);
        dict.put("deviceType", DeviceUtils.getDeviceType(_context) == DeviceUtils.DeviceType.PHONE ? "phone" : "tablet");
        Point size = DeviceUtils.getDisplaySize(_context);
        dict.put("screenWidth", size.x);
        dict.put("screenHeight", size.y);
        dict.put("screenDensity", DeviceUtils.getDensity(_context));
        dict.put("locale", Locale.getDefault().toString());
        dict.put("applicationId", _context.getPackageName());
        try {
            PackageInfo info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            dict.put("applicationVersion", info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            dict.put("applicationVersion", null);
        }
        return dict;
    }
}
