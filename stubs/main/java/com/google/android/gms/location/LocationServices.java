// Stand-in for Google Play services' client: the location API and the geofences it keeps.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps geofences by request id in memory and answers each call at once with a status.
 */
public class LocationServices
{
public static final Object API = new Object();
public static final Geofencing GeofencingApi = new Geofencing();

public static class Geofencing
{
    static final int MAX_GEOFENCES = 100;

    private final Map<String, Geofence> mGeofences = new LinkedHashMap<>();

    /**
     * Neither the client's connection nor the location permission is checked here, unlike Play
     * services, which requires both.
     */
    public PendingResult<Status> addGeofences(GoogleApiClient aClient, GeofencingRequest aRequest,
            PendingIntent aIntent)
    {
        if (!isLocationEnabled(aClient))
            return new PendingResult<>(new Status(Status.GEOFENCE_NOT_AVAILABLE));
        Map<String, Geofence> aGeofences = new LinkedHashMap<>(mGeofences);
        for (Geofence aGeofence : aRequest.getGeofences())
            aGeofences.put(aGeofence.getRequestId(), aGeofence);
        if (aGeofences.size() > MAX_GEOFENCES)
            return new PendingResult<>(new Status(Status.GEOFENCE_TOO_MANY_GEOFENCES));
        mGeofences.putAll(aGeofences);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient aClient, List<String> aRequestIds)
    {
        if (!isLocationEnabled(aClient))
            return new PendingResult<>(new Status(Status.GEOFENCE_NOT_AVAILABLE));
        mGeofences.keySet().removeAll(aRequestIds);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    // As on a device, geofencing is not available while location is off.
    private static boolean isLocationEnabled(GoogleApiClient aClient)
    {
        return ((LocationManager) aClient.getContext().getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled();
    }
}
}
