package com.e1c.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.content.Context;
import android.os.Looper;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationProbe
{
@Test
public void run()
{
    Launch.start();
    LocationTools aTools = new LocationTools(77);
    LocationManager aLm = (LocationManager)App.sActivity.getSystemService(Context.LOCATION_SERVICE);
    for (boolean b : new boolean[] {false, true})
    {
        Object[] p = aTools.getProviders(b);
        System.out.print("providers(" + b + "):");
        for (Object o : p) System.out.print(" " + (o == null ? null : ((LocationProvider)o).getName()));
        System.out.println();
    }
    System.out.println("gps enabled " + aTools.getProviderEnabled("gps") + " network " + aTools.getProviderEnabled("network") + " perm " + aTools.checkLocationPermission() + " enabled " + aTools.getEnabled());
    System.out.println("acc " + aTools.getMostAcurateProvider(false) + "/" + aTools.getMostAcurateProvider(true) + " pow " + aTools.getMostPowerSavingProvider(false) + "/" + aTools.getMostPowerSavingProvider(true));
    System.out.println("last " + aTools.getLastLocation("gps"));
    shadowOf(aLm).setProviderEnabled("gps", true);
    Object h = aTools.startProvider(5, "gps", 10, 2.5);
    for (long t : new long[] {1000, 2000, 3500, 6000, 9000})
    {
        Location l = new Location("gps");
        l.setTime(t); l.setElapsedRealtimeNanos(t * 1000000L);
        l.setLatitude(55 + t / 1e6);
        l.setLongitude(37);
        shadowOf(aLm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }
    System.out.println(NativeEngine.sCalls);
}
}
