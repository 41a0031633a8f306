// Stand-in for Google Play services' client: the location API and the geofences it keeps.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationServices
{
public static final Object API = new Object();
public static final Geofencing GeofencingApi = new Geofencing();

public static class Geofencing
{
    static final int MAX_GEOFENCES = 100;

    private final Map<String, Geofence> mGeofences = new LinkedHashMap<>();

    public PendingResult<Status> addGeofences(GoogleApiClient aClient, GeofencingRequest aRequest,
            PendingIntent aIntent)
    {
        if (!aClient.isConnected() || !aClient.hasApi(API) || aIntent == null)
            return new PendingResult<>(new Status(Status.DEVELOPER_ERROR));
        Map<String, Geofence> geofences = new LinkedHashMap<>(mGeofences);
        for (Geofence geofence : aRequest.getGeofences())
            geofences.put(geofence.getRequestId(), geofence);
        if (geofences.size() > MAX_GEOFENCES)
            return new PendingResult<>(new Status(Status.GEOFENCE_TOO_MANY_GEOFENCES));
        mGeofences.putAll(geofences);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient aClient, List<String> aRequestIds)
    {
        if (!aClient.isConnected() || !aClient.hasApi(API))
            return new PendingResult<>(new Status(Status.DEVELOPER_ERROR));
        mGeofences.keySet().removeAll(aRequestIds);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }
}
}
