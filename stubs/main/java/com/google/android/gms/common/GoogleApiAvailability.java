// Stand-in for Google Play services' client: this stand-in is itself the service, so it is there.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability
{
private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

public static GoogleApiAvailability getInstance()
{
    return sInstance;
}

public int isGooglePlayServicesAvailable(Context aContext)
{
    return ConnectionResult.SUCCESS;
}
}
