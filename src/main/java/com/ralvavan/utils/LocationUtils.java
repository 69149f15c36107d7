package com.ralvavan.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Location helpers based on the network location provider.
 */
public class LocationUtils {

    /**
     * How long a location request may take before it fails.
     */
    private static final long LOCATION_TIMEOUT_MS = 30000;

    /**
     * Receives the outcome of {@link #getCurrentLocationWithNetwork}, on the main thread.
     */
    public interface GetCurrentLocationListener {

        /**
         * @param location the location found
         */
        void onGetCurrentLocation(Location location);

        /**
         * No location could be obtained (no permission, provider off, or time out).
         */
        void onGetCurrentLocationFailed();
    }

    /**
     * Tells whether a location can be asked from the network provider: the coarse or fine
     * location permission is granted and the provider is enabled.
     */
    public static boolean isNetworkLocationAccessible(Context context) {
        if (!hasLocationPermission(context)) {
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            return locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Asks the network provider for one location update. The listener is called once on the main
     * thread: with the location, or with a failure when the provider can't be used or gives no
     * location within 30 seconds.
     */
    @SuppressWarnings("MissingPermission")
    public static void getCurrentLocationWithNetwork(Context context, final GetCurrentLocationListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        if (!isNetworkLocationAccessible(context)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onGetCurrentLocationFailed();
                }
            });
            return;
        }

        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final boolean[] done = new boolean[1];

        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (!done[0]) {
                    done[0] = true;
                    locationManager.removeUpdates(this);
                    listener.onGetCurrentLocation(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!done[0]) {
                    done[0] = true;
                    locationManager.removeUpdates(locationListener);
                    listener.onGetCurrentLocationFailed();
                }
            }
        }, LOCATION_TIMEOUT_MS);

        try {
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, Looper.getMainLooper());
        } catch (RuntimeException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!done[0]) {
                        done[0] = true;
                        listener.onGetCurrentLocationFailed();
                    }
                }
            });
        }
    }

    private static boolean hasLocationPermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
