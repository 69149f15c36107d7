package com.ralvavan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.UUID;

/**
 * Device identity and screen helpers.
 */
public class DeviceUtils {

    private static final String PREFERENCES_NAME = "com.ralvavan.utils.DeviceUtils";
    private static final String PREF_OPEN_UDID = "openudid";
    private static final String PREF_DEPRECATED_UDID = "udid";

    /**
     * The kind of device, from its smallest screen width.
     */
    public enum DeviceType {
        PHONE,
        TABLET
    }

    /**
     * Returns the identifier of this installation: a random UUID made the first time and kept in
     * the preferences afterwards.
     */
    public static synchronized String getOpenUDID(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String udid = preferences.getString(PREF_OPEN_UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_OPEN_UDID, udid).apply();
        }
        return udid;
    }

    /**
     * Returns the identifier stored by older versions, or null when there is none (or it was
     * cleared).
     */
    public static String getDeprecatedUDID(Context context) {
        return getPreferences(context).getString(PREF_DEPRECATED_UDID, null);
    }

    /**
     * Forgets the identifier stored by older versions.
     */
    public static void clearDeprecatedUDID(Context context) {
        getPreferences(context).edit().remove(PREF_DEPRECATED_UDID).apply();
    }

    /**
     * @return the screen density in dots per inch
     */
    public static int getDensity(Context context) {
        return getDisplayMetrics(context).densityDpi;
    }

    /**
     * @return the real size of the display in pixels
     */
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getRealSize(size);
        } else {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            size.set(metrics.widthPixels, metrics.heightPixels);
        }
        return size;
    }

    /**
     * @return the diagonal of the display in inches, from its real size and physical density
     */
    public static float getDeviceDiagonalInches(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        Point size = getDisplaySize(context);
        double width = size.x / (double) metrics.xdpi;
        double height = size.y / (double) metrics.ydpi;
        return (float) Math.sqrt(width * width + height * height);
    }

    /**
     * @return the smallest width of the screen in density independent pixels
     */
    public static int getSmallestScreenWithDP(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.smallestScreenWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED) {
            return configuration.smallestScreenWidthDp;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density);
    }

    /**
     * @return TABLET when the smallest screen width is at least 600dp, PHONE otherwise
     */
    public static DeviceType getDeviceType(Context context) {
        return getSmallestScreenWithDP(context) >= 600 ? DeviceType.TABLET : DeviceType.PHONE;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            display.getRealMetrics(metrics);
        } else {
            metrics.setTo(context.getResources().getDisplayMetrics());
        }
        return metrics;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
