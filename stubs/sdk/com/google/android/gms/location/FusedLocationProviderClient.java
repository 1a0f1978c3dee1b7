/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient.
 * There is no device position here: the client reports the position in the "location" section of
 * stubs/stand-ins.json. Updates come at the request's interval, on the given looper (the caller's
 * when null); as that position never moves, a request with a smallest displacement above zero
 * gets the first fix only.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import dealio.stubs.StandInData;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final Map<LocationCallback, Update> updates = new HashMap<>();

    FusedLocationProviderClient() {
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(currentLocation());
    }

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        Update update = new Update(request, callback, new Handler(looper != null ? looper : Looper.myLooper()));
        updates.put(callback, update);
        update.handler.post(update);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        Update update = updates.remove(callback);
        if (update != null) {
            update.handler.removeCallbacks(update);
        }
    }

    private static Location currentLocation() {
        JSONObject position = StandInData.get("location");
        Location location = new Location("fused");
        location.setLatitude(position.optDouble("lat"));
        location.setLongitude(position.optDouble("lng"));
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private final class Update implements Runnable {

        final LocationRequest request;
        final LocationCallback callback;
        final Handler handler;

        Update(LocationRequest request, LocationCallback callback, Handler handler) {
            this.request = request;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void run() {
            callback.onLocationResult(new LocationResult(Collections.singletonList(currentLocation())));
            // the callback itself may have removed the updates
            if (updates.get(callback) == this && request.smallestDisplacement <= 0) {
                handler.postDelayed(this, request.interval);
            }
        }
    }
}
