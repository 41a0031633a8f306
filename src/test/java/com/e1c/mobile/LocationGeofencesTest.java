/*
 * Drives LocationTools' geofence calls on a started App and reads the engine's side from what
 * NativeEngine records. The first test follows one set of regions through not connected,
 * connected, location disabled and disconnected states, checking each operation's reported outcome
 * and the regions stored per base, which a new LocationTools still finds after reconnecting. The
 * second delivers border crossings to the intent service and checks what reaches the engine and
 * what is posted as a system notification while App runs, is stopped, and is destroyed.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationGeofencesTest
{
/**
 * getMonitoredRegions gives null when not connected, so this is only called while connected; a
 * base with no regions then gives an empty list.
 */
static List<String> regions(LocationTools aTools, String aBase)
{
    List<String> aIds = new ArrayList<>();
    for (LocationTools.SimpleGeofence aRegion : aTools.getMonitoredRegions(aBase))
        aIds.add(aRegion.getGeofenceID());
    return aIds;
}

/**
 * Takes and clears the recorded NativeOnOperationFinished calls, so each check sees only calls
 * since the last one; each reads like [77, false, 1], led by the LocationTools id.
 */
static String finished()
{
    List<Object[]> aCalls = NativeEngine.calls("NativeOnOperationFinished");
    NativeEngine.sCalls.clear();
    return Arrays.deepToString(aCalls.toArray());
}

// As Play services would: the transition delivered to the service the geofences were added with.
static void cross(int aTransition, String... aIds)
{
    Intent aIntent = new Intent(RuntimeEnvironment.getApplication(), LocationTools.GeofenceTransitionsIntentService.class);
    aIntent.putExtra(GeofencingEvent.EXTRA_TRANSITION, aTransition);
    aIntent.putExtra(GeofencingEvent.EXTRA_IDS, aIds);
    ServiceController<LocationTools.GeofenceTransitionsIntentService> aService =
        Robolectric.buildService(LocationTools.GeofenceTransitionsIntentService.class, aIntent).create();
    // The service is done once it stops itself, so the main looper runs until then.
    aService.startCommand(0, 1);
    Launch.idleUntil(() -> shadowOf(aService.get()).isStoppedBySelf());
}

@Test
public void regionsKeptPerBaseAndAcrossConnections()
{
    Launch.start();
    LocationTools aTools = new LocationTools(77);
    aTools.addMonitoredRegion("g0", 55, 37, 100, "k0", "Park", "b1");
    aTools.removeMonitoredRegion(new String[] {"g0"});
    aTools.clearMonitoredRegions("b1");
    assertNull(aTools.getMonitoredRegions("b1"));
    assertFalse(aTools.checkRegionsAddingPossibility(1));
    // Before connecting, add, remove and clear each report failure to 77, and nothing can be
    // queried or added.
    assertEquals("[[77, false, 1], [77, false, 1], [77, false, 1]]", finished());

    aTools.connectGoogleApiClient();
    ShadowLooper.idleMainLooper();
    // A connection reports success with 0 in the last place.
    assertEquals("[[77, true, 0]]", finished());
    String[][] aAdds = {{"g1", "school", "b1"}, {"g2", "Office", "b2"}, {"g3", "Home", "b1"}};
    for (String[] aAdd : aAdds)
    {
        aTools.addMonitoredRegion(aAdd[0], 55.7, 37.6, 150, "k", aAdd[1], aAdd[2]);
        ShadowLooper.idleMainLooper();
    }
    assertEquals("[[77, true, 1], [77, true, 1], [77, true, 1]]", finished());
    // Regions of a base come back newest first, g3 before g1, and b2 keeps only its own.
    assertEquals(Arrays.asList("g3", "g1"), regions(aTools, "b1"));
    assertEquals(Arrays.asList("g2"), regions(aTools, "b2"));
    // Three regions are stored across both bases, so 97 more reach a limit of 100 and 98 exceed
    // it.
    assertTrue(aTools.checkRegionsAddingPossibility(97));
    assertFalse(aTools.checkRegionsAddingPossibility(98));

    ShadowLocationManager aLocation = shadowOf(App.sActivity.getSystemService(LocationManager.class));
    // With location off, adding and removing both fail and the stored regions do not change.
    aLocation.setLocationEnabled(false);
    aTools.addMonitoredRegion("g4", 55.7, 37.6, 150, "k", "Park", "b1");
    ShadowLooper.idleMainLooper();
    aTools.removeMonitoredRegion(new String[] {"g3"});
    ShadowLooper.idleMainLooper();
    aLocation.setLocationEnabled(true);
    assertEquals("[[77, false, 1], [77, false, 1]]", finished());
    assertEquals(Arrays.asList("g3", "g1"), regions(aTools, "b1"));

    // Removing a known region together with an unknown one succeeds, clearing b2 succeeds, but
    // removing only unknown gx fails, reported even without idling the looper.
    aTools.removeMonitoredRegion(new String[] {"g3", "gx"});
    ShadowLooper.idleMainLooper();
    aTools.clearMonitoredRegions("b2");
    ShadowLooper.idleMainLooper();
    aTools.removeMonitoredRegion(new String[] {"gx"});
    assertEquals("[[77, true, 1], [77, true, 1], [77, false, 1]]", finished());
    assertEquals(Arrays.asList("g1"), regions(aTools, "b1"));
    assertEquals(0, regions(aTools, "b2").size());

    // Disconnecting makes the regions unreadable again, yet a new LocationTools with id 78 finds
    // g1 once connected, so regions outlive both the connection and the instance.
    aTools.disconnectGoogleApiClient();
    assertNull(aTools.getMonitoredRegions("b1"));
    LocationTools aAgain = new LocationTools(78);
    aAgain.connectGoogleApiClient();
    ShadowLooper.idleMainLooper();
    assertEquals("[[78, true, 0]]", finished());
    assertEquals(Arrays.asList("g1"), regions(aAgain, "b1"));
}

@Test
public void borderCrossingReachesEngineAndNotifications()
{
    ActivityController<App> aApp = Launch.start();
    LocationTools aTools = new LocationTools(77);
    aTools.connectGoogleApiClient();
    ShadowLooper.idleMainLooper();
    aTools.addMonitoredRegion("g1", 55.7, 37.6, 150, "k1", "Home", "b1");
    ShadowLooper.idleMainLooper();
    NotificationManager aManager =
        (NotificationManager)App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE);

    // "gx" is not stored: its crossing is skipped, g1's still handled.
    cross(Geofence.GEOFENCE_TRANSITION_ENTER, "gx", "g1");
    // The call carries 77, the stored SimpleGeofence, 0 and the base b1.
    assertEquals(1, NativeEngine.calls("NativeOnGeofenceBorderCrossed").size());
    Object[] aCrossed = NativeEngine.calls("NativeOnGeofenceBorderCrossed").get(0);
    assertEquals("g1", ((LocationTools.SimpleGeofence)aCrossed[1]).getGeofenceID());
    assertEquals(Arrays.asList(77L, 0, "b1"), Arrays.asList(aCrossed[0], aCrossed[2], aCrossed[3]));
    // While App is in front, the crossing goes to the engine as a notification call, with the
    // string's name and the region name as text, and the system shows nothing.
    assertEquals("[b1, IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION Home, g1, true, false]",
        Arrays.toString(NativeEngine.calls("NativeProcessNotification").get(0)));
    assertEquals(0, shadowOf(aManager).getAllNotifications().size());

    // Once App is stopped, the exit still reaches the engine and is also posted as a notification
    // on the default channel.
    aApp.pause().stop();
    cross(Geofence.GEOFENCE_TRANSITION_EXIT, "g1");
    assertEquals(2, NativeEngine.calls("NativeProcessNotification").size());
    List<Notification> aShown = shadowOf(aManager).getAllNotifications();
    assertEquals(1, aShown.size());
    assertEquals("default", aShown.get(0).getChannelId());
    assertEquals("IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION Home",
        aShown.get(0).extras.getString(Notification.EXTRA_TEXT));

    aApp.destroy();
    NativeEngine.reset();
    // With App destroyed and the engine reset, nothing reaches the engine; the notification
    // carries the resource's real text, and its tap intent holds the text, base, region id, a
    // local flag and runid, the id the notification was posted under.
    cross(Geofence.GEOFENCE_TRANSITION_ENTER, "g1");
    assertEquals(0, NativeEngine.sCalls.size());
    aShown = shadowOf(aManager).getAllNotifications();
    assertEquals(2, aShown.size());
    String aText = RuntimeEnvironment.getApplication().getString(R.string.IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION)
        + " Home";
    Notification aLast = aShown.get(1);
    assertEquals(aText, aLast.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("default", aLast.getChannelId());
    Intent aTap = shadowOf(aLast.contentIntent).getSavedIntent();
    assertEquals(Arrays.asList(aText, "b1", "g1", true), Arrays.asList(aTap.getStringExtra("text"),
        aTap.getStringExtra("base"), aTap.getStringExtra("data"), aTap.getBooleanExtra("local", false)));
    assertEquals(aLast, shadowOf(aManager).getNotification(aTap.getIntExtra("runid", 0)));

    // Tapping starts App with that intent, which hands it on once the engine runs.
    Robolectric.buildActivity(App.class, aTap).setup();
    // The engine then gets the same notification with its last flag true, unlike the false at the
    // first crossing.
    Launch.idleUntil(() -> NativeEngine.calls("NativeProcessNotification").size() > 0);
    assertEquals("[b1, " + aText + ", g1, true, true]",
        Arrays.toString(NativeEngine.calls("NativeProcessNotification").get(0)));
}
}
