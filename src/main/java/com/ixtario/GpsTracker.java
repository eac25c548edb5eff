/*
 * Listens to GPS location updates and forwards each speed, in km/h, to a shared static
 * EcuFrameParser. Every fix resets stillCount and schedules stopCheck one second later.
 * GpsTimeoutTask then rechecks every 500 ms and, once stillCount passes 2, reports speed 0 with a
 * false flag. The constructor resolves the LocationManager, so startLocationUpdates must follow
 * it, and stopLocationUpdates detaches this listener. When the provider is disabled,
 * disableOutputs is called on the parser.
 */
package com.ixtario;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class GpsTracker extends Service implements LocationListener {
    /**
     * Copied from MainActivity.debugLogging at construction. Later changes to that flag are not
     * seen here.
     */
    private static boolean debugLog;
    protected LocationManager locationManager;
    private final Context context;
    /**
     * Refreshed on every startLocationUpdates call, not only in initProvider.
     */
    boolean gpsEnabled = false;
    /**
     * The last reported speed in km/h. It is not reset by the timeout, which only sends 0 to the
     * parser.
     */
    float speed = 0.0f;
    /** Checks run by {@link #stopCheck} since the last location update. */
    int stillCount;
    boolean running;
    /**
     * Created in the constructor, so it uses the Looper of the constructing thread. Both stopCheck
     * and GpsTimeoutTask's retries run on that thread.
     */
    final Handler handler;
    /** Zeroes the speed once location updates stop arriving. */
    final Runnable stopCheck = new GpsTimeoutTask(this);

    public GpsTracker(Context context, EcuFrameParser frameParser) {
        this.context = context;
        // The field is static, so the most recently constructed tracker replaces the parser for
        // every instance.
        GpsTracker.frameParser = frameParser;
        initProvider();
        handler = new Handler();
        debugLog = MainActivity.debugLogging;
    }

    static EcuFrameParser frameParser;

    /**
     * Exceptions are swallowed and logged only when debugLog is set. A null locationManager later
     * makes startLocationUpdates return true and stopLocationUpdates do nothing.
     */
    public void initProvider() {
        try {
            this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            // getting GPS status
            this.gpsEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            if (debugLog) {
                Log.e("GPSTracker", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Returns {@code true} when updates could not be started.
     */
    @SuppressLint("MissingPermission")
    public boolean startLocationUpdates() {
        boolean started = false;
        try {
            // The assignment inside the condition rechecks the provider on each call, so GPS
            // switched on after construction is picked up.
            if (this.locationManager != null
                    && (this.gpsEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                started = true;
                Log.d("GPS Enabled", "GPS Enabled");
            }
        } catch (Exception e) {
            if (debugLog) {
                Log.e("GPSTracker", Log.getStackTraceString(e));
            }
        }
        return !started;
    }

    public void stopLocationUpdates() {
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(GpsTracker.this);
        }
    }

    // Minimum time interval between location updates, in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 250;

    // Minimum distance change between location updates, in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Resetting the count and removing the pending check before reposting keeps at most one
        // stopCheck queued per fix. Timeline: a fix at 0 ms leads to checks at 1000, 1500, 2000
        // and 2500 ms, and the last of these zeroes the speed.
        stillCount = 0;
        handler.removeCallbacks(stopCheck);
        // m/s to km/h
        speed = location.getSpeed() * 3600.0f / 1000.0f;
        // For example, 10 m/s becomes 36 km/h. The true flag marks a live reading, unlike the
        // timeout's 0 with false.
        frameParser.onSpeedUpdate(speed, true);
        handler.postDelayed(stopCheck, 1000L);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {
        GpsTracker.frameParser.disableOutputs();
    }
}
