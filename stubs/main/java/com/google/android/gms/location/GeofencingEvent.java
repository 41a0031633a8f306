// Stand-in for Google Play services' client: a transition read from the stand-in's own extras.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent
{
public static final String EXTRA_TRANSITION = "gms.geofence.transition";
public static final String EXTRA_IDS = "gms.geofence.ids";

private final int mTransition;
private final List<Geofence> mGeofences = new ArrayList<>();

private GeofencingEvent(Intent aIntent)
{
    mTransition = aIntent.getIntExtra(EXTRA_TRANSITION, -1);
    String[] aIds = aIntent.getStringArrayExtra(EXTRA_IDS);
    if (aIds != null)
    {
        for (String aId : aIds)
            mGeofences.add(new Geofence.Builder().setRequestId(aId).build());
    }
}

public static GeofencingEvent fromIntent(Intent aIntent)
{
    return aIntent == null ? null : new GeofencingEvent(aIntent);
}

// An intent without a transition is not an event of this service.
public boolean hasError()
{
    return mTransition == -1;
}

public int getGeofenceTransition()
{
    return mTransition;
}

public List<Geofence> getTriggeringGeofences()
{
    return mGeofences;
}
}
