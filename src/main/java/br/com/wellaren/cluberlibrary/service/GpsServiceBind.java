/*
 * Keeps the newest device position while screens are bound and hands it out through getLocation.
 * Updates from the GPS and network providers are registered once, at creation or on the first
 * later call that finds the permission granted. The listener overwrites the shared position, and
 * until an update arrives getLocation falls back to the providers' last known fixes. Updates are
 * removed when the service is destroyed.
 */
package br.com.wellaren.cluberlibrary.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.PermissionUtil;

/**
 * Bound service giving the screens the device position, from Android's location service (GPS and
 * network). Without the location permission it has none.
 */
public class GpsServiceBind extends Service {
    private static final String TAG = GpsServiceBind.class.getSimpleName();

    /**
     * onBind returns this; a bound screen casts the IBinder to it and calls getService to reach
     * the service directly in the same process.
     */
    public class GpsServiceBinder extends Binder {
        public GpsServiceBind getService() {
            return GpsServiceBind.this;
        }
    }

    private final IBinder mBinder = new GpsServiceBinder();
    private LocationManager mLocationManager;
    private Location mLocation;
    /**
     * True once updates are registered; it prevents registering twice and tells onDestroy whether
     * there is anything to remove.
     */
    private boolean mUpdates;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each fix from either provider replaces the last one, with no check of its accuracy
            // or age.
            mLocation = location;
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

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        requestUpdates();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Updates are removed only if they were registered.
        if (mUpdates)
            mLocationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    /**
     * The newest position known, or null. The permission may come after the service started, so
     * the updates are asked for on the first call that has it.
     */
    public Location getLocation() {
        requestUpdates();
        if (mLocation == null && mUpdates) {
            // Until an update arrives, the newer of the two last known fixes is used: a GPS fix
            // taken at time 100 loses to a network fix taken at time 200.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null && (mLocation == null || last.getTime() > mLocation.getTime()))
                    mLocation = last;
            }
        }
        return mLocation;
    }

    private void requestUpdates() {
        // Without the permission it returns early and leaves mUpdates false, so a later call can
        // try again.
        if (mUpdates || !PermissionUtil.checkLocationPermission(this))
            return;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Providers the device lacks are skipped, because asking for an unknown provider
                // throws IllegalArgumentException. Each present provider reports at most once a
                // second and on any movement (1000 ms, 0 m).
                if (mLocationManager.getAllProviders().contains(provider))
                    mLocationManager.requestLocationUpdates(provider, 1000, 0, mLocationListener);
            }
            // Set even when no provider exists, so the registration is not tried again.
            mUpdates = true;
        } catch (SecurityException e) {
            // The permission can be withdrawn between the check and the request; mUpdates stays
            // false, so the next getLocation tries again.
            LogUtil.e(TAG, "requestUpdates: " + e);
        }
    }
}
