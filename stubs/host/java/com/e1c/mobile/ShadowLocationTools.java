// Stand-in for the native engine: LocationTools' native methods.
package com.e1c.mobile;

import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each method here only records its call and arguments in NativeEngine's log; no engine acts on
 * them.
 */
@Implements(LocationTools.class)
public class ShadowLocationTools
{
@Implementation
protected static void NativeOnOperationFinished(long aNativeClass, boolean aSuccess, int aOperationId)
{
    NativeEngine.record("NativeOnOperationFinished", aNativeClass, aSuccess, aOperationId);
}

@Implementation
protected static void NativeOnLocationChanged(long aNativeHandler, long aNativeClass, Location aLocation)
{
    NativeEngine.record("NativeOnLocationChanged", aNativeHandler, aNativeClass, aLocation);
}

@Implementation
protected static void NativeOnProviderStatusChanged(long aNativeClass, String aProvider, boolean aEnabled)
{
    NativeEngine.record("NativeOnProviderStatusChanged", aNativeClass, aProvider, aEnabled);
}

@Implementation
protected static void NativeOnGeofenceBorderCrossed(long aNativeClass, LocationTools.SimpleGeofence aGeofence,
    int aCrossDirection, String aInfoBaseID)
{
    NativeEngine.record("NativeOnGeofenceBorderCrossed", aNativeClass, aGeofence, aCrossDirection, aInfoBaseID);
}
}
