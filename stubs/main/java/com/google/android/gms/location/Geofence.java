// Stand-in for Google Play services' client: a circular region watched for transitions.
package com.google.android.gms.location;

public class Geofence
{
public static final int GEOFENCE_TRANSITION_ENTER = 1;
public static final int GEOFENCE_TRANSITION_EXIT = 2;
public static final int GEOFENCE_TRANSITION_DWELL = 4;
public static final long NEVER_EXPIRE = -1L;

public static class Builder
{
    private String mRequestId;

    public Builder setRequestId(String aRequestId)
    {
        mRequestId = aRequestId;
        return this;
    }

    // Transitions come from the stand-in's intents, not from positions, so the region is not kept.
    public Builder setCircularRegion(double aLatitude, double aLongitude, float aRadius)
    {
        return this;
    }

    public Builder setExpirationDuration(long aDuration)
    {
        return this;
    }

    public Builder setTransitionTypes(int aTransitionTypes)
    {
        return this;
    }

    public Geofence build()
    {
        return new Geofence(mRequestId);
    }
}

private final String mRequestId;

private Geofence(String aRequestId)
{
    mRequestId = aRequestId;
}

public String getRequestId()
{
    return mRequestId;
}
}
