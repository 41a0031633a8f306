/*
 * Checks LocationTools' provider queries, permission check, location updates and provider status
 * listener against Robolectric's shadow LocationManager; each test starts App and makes a
 * LocationTools with id 77, whose engine callbacks are read from NativeEngine's record.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationProvidersTest
{
LocationTools mTools;
ShadowLocationManager mManager;

@Before
public void start()
{
    Launch.start();
    mTools = new LocationTools(77);
    mManager = shadowOf((LocationManager)App.sActivity.getSystemService(Context.LOCATION_SERVICE));
}

static List<String> names(Object[] aProviders)
{
    List<String> aNames = new ArrayList<>();
    for (Object aProvider : aProviders)
        aNames.add(((LocationProvider)aProvider).getName());
    return aNames;
}

static Location fix(long aTime, double aLatitude)
{
    // The time in milliseconds also sets the elapsed realtime in nanoseconds, so fix(2000, ...)
    // has 2,000,000,000 ns.
    Location aFix = new Location(LocationManager.GPS_PROVIDER);
    aFix.setTime(aTime);
    aFix.setElapsedRealtimeNanos(aTime * 1000000L);
    aFix.setLatitude(aLatitude);
    aFix.setLongitude(37);
    return aFix;
}

@Test
public void providersPermissionAndBest()
{
    // network is off in the shadow at first, so only the enabled-only list leaves it out.
    assertEquals(Arrays.asList("gps", "passive", "network"), names(mTools.getProviders(false)));
    assertEquals(Arrays.asList("gps", "passive"), names(mTools.getProviders(true)));
    assertTrue(mTools.getProviderEnabled("gps"));
    assertFalse(mTools.getProviderEnabled("network"));
    assertEquals("gps", mTools.getMostAcurateProvider(false));
    assertEquals("network", mTools.getMostPowerSavingProvider(false));
    // Of all providers, network saves the most power; among enabled ones gps is chosen.
    assertEquals("gps", mTools.getMostPowerSavingProvider(true));

    assertFalse(mTools.checkLocationPermission());
    assertFalse(mTools.getEnabled());
    shadowOf(App.sActivity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    assertTrue(mTools.checkLocationPermission());
    // getEnabled needs the permission and gps or network on; with gps off and network still off it
    // is false.
    assertTrue(mTools.getEnabled());
    mManager.setProviderEnabled("gps", false);
    assertFalse(mTools.getEnabled());
    mManager.setProviderEnabled("network", true);
    assertTrue(mTools.getEnabled());

    Location aLast = fix(1000, 55);
    mManager.setLastKnownLocation("gps", aLast);
    assertEquals(aLast.getLatitude(), mTools.getLastLocation("gps").getLatitude(), 0);
}

@Test
public void updatesPassTimeAndDistanceGates()
{
    // A last known fix at 1 s: the first update is measured against it.
    mManager.setLastKnownLocation("gps", fix(1000, 55));
    // The expected calls fit gates of 100 m and 2 s measured from the last fix passed on: at 2 s
    // the fix is only 1 s after the known one; at 4.5 s it passes, about 2.2 km off; at 7 s it is
    // only about 33 m from that; at 9.5 s it passes; at 12 s the provider is stopped.
    LocationTools.LocationChangeHandler aHandler = mTools.startProvider(5, "gps", 100, 2);
    Location[] aFixes = {fix(2000, 55.01), fix(4500, 55.02), fix(7000, 55.0203), fix(9500, 55.03),
        fix(12000, 55.04)};
    for (int i = 0; i < aFixes.length; i++)
    {
        if (i == 4)
            mTools.stopProvider(aHandler);
        mManager.simulateLocation(aFixes[i]);
        shadowOf(Looper.getMainLooper()).idle();
    }
    List<Object[]> aCalls = NativeEngine.calls("NativeOnLocationChanged");
    assertEquals(2, aCalls.size());
    // Each call carries the handler id 5, the LocationTools id 77 and the same Location object.
    assertEquals(Arrays.asList(5L, 77L, aFixes[1]), Arrays.asList(aCalls.get(0)));
    assertEquals(Arrays.asList(5L, 77L, aFixes[3]), Arrays.asList(aCalls.get(1)));
}

@Test
public void providerStatusChangesUntilStopped()
{
    mTools.startProviderStatusListener();
    mManager.setProviderEnabled("network", true);
    mManager.setProviderEnabled("gps", false);
    shadowOf(Looper.getMainLooper()).idle();
    mTools.stopProviderStatusListener();
    mManager.setProviderEnabled("network", false);
    // The change after stopping is not reported.
    shadowOf(Looper.getMainLooper()).idle();
    List<String> aCalls = new ArrayList<>();
    for (Object[] aArgs : NativeEngine.calls("NativeOnProviderStatusChanged"))
        aCalls.add(Arrays.toString(aArgs));
    // A listener on a disabled provider is told so at once.
    assertEquals(Arrays.asList("[77, network, false]", "[77, network, true]", "[77, gps, false]"), aCalls);
}
}
