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
    private double mLatitude;
    private double mLongitude;
    private float mRadius;
    private long mExpiration;
    private int mTransitionTypes;

    public Builder setRequestId(String aRequestId)
    {
        mRequestId = aRequestId;
        return this;
    }

    public Builder setCircularRegion(double aLatitude, double aLongitude, float aRadius)
    {
        mLatitude = aLatitude;
        mLongitude = aLongitude;
        mRadius = aRadius;
        return this;
    }

    public Builder setExpirationDuration(long aDuration)
    {
        mExpiration = aDuration;
        return this;
    }

    public Builder setTransitionTypes(int aTransitionTypes)
    {
        mTransitionTypes = aTransitionTypes;
        return this;
    }

    public Geofence build()
    {
        if (mRequestId == null)
            throw new IllegalArgumentException("Request ID not set.");
        return new Geofence(this);
    }
}

private final String mRequestId;
private final double mLatitude;
private final double mLongitude;
private final float mRadius;
private final long mExpiration;
private final int mTransitionTypes;

private Geofence(Builder aBuilder)
{
    mRequestId = aBuilder.mRequestId;
    mLatitude = aBuilder.mLatitude;
    mLongitude = aBuilder.mLongitude;
    mRadius = aBuilder.mRadius;
    mExpiration = aBuilder.mExpiration;
    mTransitionTypes = aBuilder.mTransitionTypes;
}

public String getRequestId()
{
    return mRequestId;
}
}
