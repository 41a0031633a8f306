/*
 * Robolectric tests of the App activity's services: orientation tracking, the auto-rotate setting,
 * starting another application and waiting for its result, URL opening, permission requests, focus
 * and snapshot helpers, activity results for Bluetooth and billing, notification taps, a second
 * activity instance and a font scale change. Engine calls are checked through NativeEngine.calls,
 * which yields the recorded argument lists of a native method by name, and the activity comes from
 * Launch.start or Launch.startWithoutEngine. Main-looper work is run explicitly with ShadowLooper
 * so that posted steps happen at known points.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Native graphics mode makes createSnapshot draw real pixels that getPixel can read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppServicesTest
{
//The sensor reports aAngle, then (after aHoldMs) the same angle with a degree of jitter
static void tilt(App aApp, int aAngle, long aHoldMs)
{
    aApp.mOrientationListener.onOrientationChanged(aAngle);
    // Moves the simulated clock forward at once, so a hold costs no real time.
    ShadowSystemClock.advanceBy(aHoldMs, TimeUnit.MILLISECONDS);
    aApp.mOrientationListener.onOrientationChanged(aAngle + 1);
}

static String calls(String aName)
{
    // deepToString shows each recorded call as a nested list, for example [[9, false]] for one
    // call with two arguments.
    return Arrays.deepToString(NativeEngine.calls(aName).toArray());
}

@Test
public void heldTiltTurnsSplashOrReachesEngine()
{
    // Without the engine, a tilt to 270 degrees held 600 ms is expected to turn the splash
    // activity itself to landscape.
    App aSplash = Launch.startWithoutEngine();
    tilt(aSplash, 270, 600);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, aSplash.getRequestedOrientation());

    App aApp = Launch.start().get();
    // A 300 ms hold at 270 followed by a 600 ms hold at 0 degrees must reach the engine with no
    // orientation change.
    tilt(aApp, 270, 300);
    tilt(aApp, 0, 600);
    assertEquals("[]", calls("NativeOnOrientationChanged"));
    // A 600 ms hold at 270 degrees reports landscape to the engine exactly once, while the
    // activity's own requested orientation stays portrait.
    tilt(aApp, 270, 600);
    assertEquals("[[" + ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE + "]]", calls("NativeOnOrientationChanged"));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, aApp.getRequestedOrientation());
}

@Test
public void autoRotateSettingSwitchesListener()
{
    ShadowSensorManager aSensors = shadowOf((SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    // An accelerometer is registered with the shadow so that there is a sensor to listen to.
    aSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    ActivityController<App> aController = Launch.start();
    ContentResolver aResolver = aController.get().getContentResolver();
    // Before auto-rotate is switched on, no sensor listener is registered.
    assertTrue(aSensors.getListeners().isEmpty());
    Settings.System.putInt(aResolver, Settings.System.ACCELEROMETER_ROTATION, 1);
    // The settings change is delivered on the main looper, so it is run before the listener count
    // is checked.
    ShadowLooper.idleMainLooper();
    assertEquals(1, aSensors.getListeners().size());
    Settings.System.putInt(aResolver, Settings.System.ACCELEROMETER_ROTATION, 0);
    ShadowLooper.idleMainLooper();
    // Going through pause, stop, restart and resume with auto-rotate off must not register the
    // listener again.
    aController.pause().stop().restart().resume();
    assertTrue(aSensors.getListeners().isEmpty());
}

//As the engine does: a thread of its own calls and waits while the UI thread starts the activity
static FutureTask<Integer> startFromEngine(String aPackage, Bundle aExtras) throws InterruptedException
{
    FutureTask<Integer> aCall = new FutureTask<>(() -> App.startDeviceApplication("org.example.SHOW",
        "content://org.example/1", aPackage, "org.example.Show", "org.example.CATEGORY", "text/plain", aExtras, true));
    Thread aThread = new Thread(aCall);
    aThread.start();
    // Polls until the caller is parked waiting or has already finished, so the start it posted is
    // on the main looper before the looper is run.
    while (aThread.getState() != Thread.State.WAITING && !aCall.isDone())
        Thread.sleep(5);
    ShadowLooper.idleMainLooper();
    return aCall;
}

@Test
public void startDeviceApplicationReturnsWhatCameBack() throws Exception
{
    App aApp = Launch.start().get();
    Bundle aExtras = new Bundle();
    aExtras.putString("mode", "full");
    FutureTask<Integer> aCall = startFromEngine("org.example", aExtras);
    // The intent is started for result with REQUEST_CODE_START_APP and carries every argument:
    // action, data, type, a component from the package and class, the category and the extras.
    ShadowActivity.IntentForResult aStarted = shadowOf(aApp).getNextStartedActivityForResult();
    assertEquals(App.REQUEST_CODE_START_APP, aStarted.requestCode);
    Intent aIntent = aStarted.intent;
    assertEquals("org.example.SHOW", aIntent.getAction());
    assertEquals("content://org.example/1", aIntent.getDataString());
    assertEquals("text/plain", aIntent.getType());
    assertEquals("org.example/.Show", aIntent.getComponent().flattenToShortString());
    assertTrue(aIntent.hasCategory("org.example.CATEGORY"));
    assertEquals("full", aIntent.getStringExtra("mode"));

    // Answering RESULT_OK with data and three extras of different types releases the waiting
    // caller, which returns the result code.
    shadowOf(aApp).receiveResult(aIntent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://org.example/2"))
        .putExtra("s", "text").putExtra("i", 42).putExtra("a", new String[]{"x", "y"}));
    assertEquals(Activity.RESULT_OK, (int)aCall.get(5, TimeUnit.SECONDS));
    assertEquals("content://org.example/2", App.getActivityResultData());
    Bundle aBack = App.getActivityResultExtrasData();
    // The returned extras are read back through App's element helpers; the string, int and string
    // array each get a different type code.
    assertEquals(new HashSet<>(Arrays.asList("s", "i", "a")), new HashSet<>(Arrays.asList(App.getElementsKeys(aBack))));
    assertEquals(8, App.getElementTypeCode(App.getElementValue(aBack, "s")));
    assertEquals(4, App.getElementTypeCode(App.getElementValue(aBack, "i")));
    assertEquals(42, App.getElementValue(aBack, "i"));
    assertEquals(28, App.getElementTypeCode(App.getElementValue(aBack, "a")));

    // With activity checking on, a package with no matching activity cannot be started: the call
    // returns 0 and both result holders are null.
    shadowOf(aApp.getApplication()).checkActivities(true);
    assertEquals(0, (int)startFromEngine("org.example.none", null).get(5, TimeUnit.SECONDS));
    assertNull(App.getActivityResultData());
    assertNull(App.getActivityResultExtrasData());
    // The UI thread runs the start before the caller can wait, and then calls it itself: both return
    Callable<Integer> aNone = () -> App.startDeviceApplication("org.example.SHOW", null, "org.example.none", "", "", null, null, true);
    aCall = new FutureTask<>(aNone);
    Thread aThread = new Thread(aCall);
    // Holding App.sWaitObject blocks the caller when it tries to take the lock, so the main looper
    // runs the posted start before the caller can wait.
    synchronized (App.sWaitObject)
    {
        aThread.start();
        // BLOCKED means the thread is stopped on the monitor held here.
        while (aThread.getState() != Thread.State.BLOCKED)
            Thread.sleep(5);
        ShadowLooper.idleMainLooper();
    }
    Launch.idleUntil(aCall::isDone);
    assertEquals(0, (int)aCall.get());
    // Called directly on this thread, the same failing start returns 0 instead of waiting.
    assertEquals(0, (int)aNone.call());
    shadowOf(aApp.getApplication()).checkActivities(false);
    // With the last argument false and checking off, the start returns 1 without waiting, and the
    // started intent keeps the package.
    assertEquals(1, App.startDeviceApplication("org.example.SHOW", null, "org.example", "", "", null, null, false));
    assertEquals("org.example", shadowOf(aApp).getNextStartedActivity().getPackage());
}

@Test
public void openURLWithTypeDialsOrViews() throws Exception
{
    App aApp = Launch.start().get();
    // A tel URL opens the dialer with the number rather than placing a call.
    assertTrue(App.openURLWithType("tel:+100200", "tel", false));
    Intent aIntent = shadowOf(aApp).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL + " tel:+100200", aIntent.getAction() + " " + aIntent.getData());
    // A file URL is viewed with a MIME type taken from its extension, here application/pdf for
    // .pdf.
    assertTrue(App.openURLWithType("file:///sdcard/Download/report.pdf", "file", false));
    aIntent = shadowOf(aApp).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW + " file:///sdcard/Download/report.pdf application/pdf",
        aIntent.getAction() + " " + aIntent.getData() + " " + aIntent.getType());
    File aFile = new File(aApp.getFilesDir(), "report.pdf");
    Files.write(aFile.toPath(), new byte[1]);
    // The file starts private to the owner; substring(3) then drops the owner bits so that only
    // group and other are checked.
    Files.setPosixFilePermissions(aFile.toPath(), PosixFilePermissions.fromString("rw-------"));
    assertTrue(App.openURLWithType(Uri.fromFile(aFile).toString(), "file", false));
    // Opening a file from the data directory is expected to make it readable by group and others.
    assertEquals("r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(aFile.toPath())).substring(3));
    // An https URL is viewed with no type set.
    assertTrue(App.openURLWithType("https://example.com/a?b=1", "https", false));
    aIntent = shadowOf(aApp).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW + " https://example.com/a?b=1 null",
        aIntent.getAction() + " " + aIntent.getData() + " " + aIntent.getType());
}

//The system's answer to a permission request, as the host hands it to the activity (null: none came)
static void answer(App aApp, ShadowActivity.PermissionsRequest aAsked, int[] aResults)
{
    // The answer is delivered the way the framework returns a requestPermissions result, with the
    // asked names and the per-permission results as extras of the result intent.
    shadowOf(aApp).internalCallDispatchActivityResult("@android:requestPermissions:", aAsked.requestCode, Activity.RESULT_OK,
        aResults == null ? null : new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, aAsked.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, aResults));
}

@Test
public void permissionAnswerReachesEngine()
{
    App aApp = Launch.start().get();
    // Three rounds: all three granted, one of the three denied, and no answer at all.
    int[][] aAnswers = {{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED}, {PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED}, null};
    for (int i = 0; i < aAnswers.length; i++)
    {
        // Nothing is granted yet, so each request returns false and asks the system for three
        // permissions under the calendar request code.
        assertFalse(App.requestCalendarPermission(i));
        ShadowActivity.PermissionsRequest aAsked = shadowOf(aApp).getLastRequestedPermission();
        assertEquals(App.REQUEST_CALENDAR_PERMISSION, aAsked.requestCode);
        assertEquals(3, aAsked.requestedPermissions.length);
        answer(aApp, aAsked, aAnswers[i]);
    }
    // The engine gets true only when every permission is granted; a partial grant and a missing
    // answer both give false, each keyed by the number passed to the request.
    assertEquals("[[0, true], [1, false], [2, false]]", calls("NativeOnPermission"));

    shadowOf(aApp.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // With the camera already granted the request returns true at once, asks the system nothing
    // new, since the last request is still the calendar one, and sends the engine no answer.
    assertTrue(App.requestCameraPermission(3));
    assertEquals(App.REQUEST_CALENDAR_PERMISSION, shadowOf(aApp).getLastRequestedPermission().requestCode);
    assertEquals(3, NativeEngine.calls("NativeOnPermission").size());
}

@Test
public void permissionRationaleDenyAnswersFalse()
{
    App aApp = Launch.start().get();
    shadowOf(aApp.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
    // When a rationale should be shown, a dialog comes first and no system request is made yet;
    // its texts are the platform string ids as the test expects them.
    assertFalse(App.requestMicrophonePermission(9));
    AlertDialog aDialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("IDS_PERMISSION_TITLE IDS_PERMISSION_REQUEST_MICROPHONE IDS_PERMISSION_CMD_ALLOW IDS_PERMISSION_CMD_DENY",
        shadowOf(aDialog).getTitle() + " " + shadowOf(aDialog).getMessage() + " "
        + aDialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " " + aDialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    assertNull(shadowOf(aApp).getLastRequestedPermission());
    // Choosing deny answers the engine with false for request 9 without asking the system at all.
    aDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("[[9, false]]", calls("NativeOnPermission"));
}

@Test
public void engineHelpersWorkOnContent()
{
    App aApp = Launch.start().get();
    // Runs the main looper for ShadowApp.FIRST_LAYOUT_MS so that the content is laid out before
    // views are added.
    ShadowLooper.idleMainLooper(ShadowApp.FIRST_LAYOUT_MS, TimeUnit.MILLISECONDS);
    EditText aFirst = new EditText(aApp);
    EditText aSecond = new EditText(aApp);
    aApp.mContent.addView(aFirst);
    aApp.mContent.addView(aSecond);
    aFirst.layout(0, 0, 100, 40);
    aSecond.layout(0, 50, 100, 90);
    assertTrue(aFirst.requestFocus());
    // Removing the focused view detaches it and leaves no focus anywhere in the content.
    assertTrue(App.removeViewWithFocus(aFirst));
    assertNull(aFirst.getParent());
    assertFalse(aApp.mContent.hasFocus());
    assertTrue(aSecond.requestFocus());
    // resetFocus clears the focus while the view stays in place.
    assertTrue(App.resetFocus(aSecond));
    assertFalse(aApp.mContent.hasFocus());

    aApp.mContent.setBackgroundColor(Color.BLUE);
    View aBox = new View(aApp);
    aBox.setBackgroundColor(Color.RED);
    aApp.mContent.addView(aBox);
    aBox.layout(110, 10, 130, 30);
    Bitmap aShot = App.createSnapshot();
    // The snapshot has the content's size and holds what is drawn: the red box at its centre point
    // (120, 20) and the blue background at the far corner.
    assertEquals(aApp.mContent.getWidth() + "x" + aApp.mContent.getHeight(), aShot.getWidth() + "x" + aShot.getHeight());
    assertEquals(Color.RED, aShot.getPixel(120, 20));
    assertEquals(Color.BLUE, aShot.getPixel(aShot.getWidth() - 1, aShot.getHeight() - 1));

    assertTrue(aApp.getActionBar().isShowing());
    // hideContextMenu is expected to hide the action bar.
    App.hideContextMenu();
    assertFalse(aApp.getActionBar().isShowing());
}

@Test
public void resultsReachBluetoothAndBilling()
{
    App aApp = Launch.start().get();
    // The shadow adapter reports itself enabled, so the Bluetooth result is expected to log true.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    aApp.onActivityResult(App.REQUEST_ENABLE_BT, Activity.RESULT_OK, null);
    // A purchase result with RESPONSE_CODE 0 but no purchase data is expected to log that nothing
    // was purchased.
    aApp.onActivityResult(App.REQUEST_PURCHASE_FLOW, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
    List<String> aLog = ShadowLog.getLogsForTag(Utils.TAG).stream().map(aItem -> aItem.msg).collect(Collectors.toList());
    assertTrue(aLog.toString(), aLog.contains("BluetoothConnection.onBluetoothEnabled(): true"));
    assertTrue(aLog.toString(), aLog.contains("IabHelper.handleActivityResult(3000, -1): purchased = false"));
}

@Test
public void tappedNotificationAndSecondInstance()
{
    ActivityController<App> aController = Launch.start();
    App aFirst = aController.get();
    // A plain ACTION_MAIN intent has no notification extras, so it produces no engine call.
    aController.newIntent(new Intent(Intent.ACTION_MAIN));
    Intent aTap = new Intent(aFirst, App.class).putExtra("text", "Entered").putExtra("base", "b1")
        .putExtra("data", "g1").putExtra("local", true).putExtra("runid", 3);
    aController.newIntent(aTap);
    // The arguments come in the order base, text, data, local, tapped; runid is not passed on.
    assertEquals("[[b1, Entered, g1, true, true]]", calls("NativeProcessNotification"));

    // A second instance takes over the first one's container and content views, hung under its own
    // content frame, and the first one finishes.
    App aSecond = Robolectric.buildActivity(App.class).setup().get();
    assertSame(aFirst.mContainer, aSecond.mContainer);
    assertSame(aFirst.mContent, aSecond.mContent);
    assertSame(aSecond.findViewById(android.R.id.content), aSecond.mContainer.getParent());
    assertTrue(aFirst.isFinishing());
    // Destroying the first instance afterwards must leave App.sActivity on the second.
    aController.pause().stop().destroy();
    assertSame(aSecond, App.sActivity);
}

@Test
public void fontScaleChangeKeepsRunningApp()
{
    ActivityController<App> aController = Launch.start();
    App aApp = aController.get();
    Configuration aConfig = new Configuration(aApp.getResources().getConfiguration());
    aConfig.fontScale = 1.5f;
    // A font scale change is handled without recreating the activity, and the engine is
    // initialised only once.
    aController.configurationChange(aConfig);
    assertSame(aApp, aController.get());
    assertEquals(1, NativeEngine.calls("NativeAppInit").size());
}
}
