// Stand-in for Google Play services' client: the geofences of one add request.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the geofences of one add request; build accepts none, unlike Play services, which
 * throws.
 */
public class GeofencingRequest
{
public static class Builder
{
    private final List<Geofence> mGeofences = new ArrayList<>();

    public Builder addGeofences(List<Geofence> aGeofences)
    {
        mGeofences.addAll(aGeofences);
        return this;
    }

    public GeofencingRequest build()
    {
        return new GeofencingRequest(mGeofences);
    }
}

private final List<Geofence> mGeofences;

private GeofencingRequest(List<Geofence> aGeofences)
{
    mGeofences = aGeofences;
}

public List<Geofence> getGeofences()
{
    return mGeofences;
}
}
