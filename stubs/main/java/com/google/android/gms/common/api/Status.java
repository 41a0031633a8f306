// Stand-in for Google Play services' client: the status an API call answers with.
package com.google.android.gms.common.api;

public class Status
{
public static final int SUCCESS = 0;
public static final int GEOFENCE_NOT_AVAILABLE = 1000;
public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;

private final int mStatusCode;

public Status(int aStatusCode)
{
    mStatusCode = aStatusCode;
}

public boolean isSuccess()
{
    return mStatusCode == SUCCESS;
}
}
