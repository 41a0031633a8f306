/*
 * Robolectric tests drive the App activity through launch, lifecycle, configuration changes, low
 * memory and exit, checking its views and the list of native calls that NativeEngine records. Each
 * test starts from a Launch helper, then reads NativeEngine.calls or names(), which is built from
 * NativeEngine.sCalls, to see which engine entry points were reached and in what order. The launch
 * test follows the splash view from creation until it leaves mContent after
 * ShadowApp.FIRST_LAYOUT_MS of main-looper time. The failure test starts with
 * Launch.startWithoutEngine and works through the error dialog.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
@Test
public void launchShowsSplashThenEngineScreenCarryingIt()
{
    Launch.newProcess();
    // These extras come back in the first NativeProcessNotification argument list as base then
    // text (b1, hello), followed by null, false and true.
    Intent aIntent = new Intent(Intent.ACTION_MAIN).putExtra("text", "hello").putExtra("base", "b1");
    ActivityController<App> aController = Robolectric.buildActivity(App.class, aIntent).create();
    App aApp = aController.get();
    UIView aSplash = (UIView)aApp.mSplash;
    // Right after create, before any resume, the splash is a UIView with content mode 13 and a
    // non-null image.
    assertEquals(13, aSplash.mContentMode);
    assertTrue(aSplash.mContentImage != null);
    aController.start().resume().visible();

    // The asserts below need the engine screen, so the test waits until mContent is set.
    Launch.idleUntil(() -> aApp.mContent != null);
    // The engine is reached in exactly this order: libraries, app init, then the launch
    // notification.
    assertEquals(Arrays.asList("NativeLoadLibs", "NativeAppInit", "NativeProcessNotification"), names());
    assertEquals("[b1, hello, null, false, true]", Arrays.toString(NativeEngine.calls("NativeProcessNotification").get(0)));
    assertNull(aApp.mSplash);
    // Once the engine screen is up, mSplash is cleared but the same view sits on top as the last
    // child of mContent, and mContent is the first child of mContainer.
    assertSame(aSplash, aApp.mContent.getChildAt(aApp.mContent.getChildCount() - 1));
    assertSame(aApp.mContent, aApp.mContainer.getChildAt(0));
    assertTrue(UIThread.sThread != null);
    // The splash leaves mContent only after FIRST_LAYOUT_MS of main-looper time has passed.
    ShadowLooper.idleMainLooper(ShadowApp.FIRST_LAYOUT_MS, TimeUnit.MILLISECONDS);
    assertEquals(-1, aApp.mContent.indexOfChild(aSplash));

    // With the engine running, back is passed to it exactly once.
    aApp.onBackPressed();
    assertEquals(1, NativeEngine.calls("NativeOnBack").size());
}

@Test
@Config(qualifiers = "land")
public void splashIsTextWhenNoImageFits()
{
    Launch.newProcess();
    App aApp = Robolectric.buildActivity(App.class).setup().get();
    assertEquals("There is no logo image.", ((TextView)aApp.mSplash).getText().toString());
    // The test still waits for mContent, so the launch runs through before the test ends.
    Launch.idleUntil(() -> aApp.mContent != null);
}

@Test
public void engineThatDoesNotLoadShowsErrorAndExitFinishes()
{
    App aApp = Launch.startWithoutEngine();
    AlertDialog aDialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(aApp.getString(R.string.err_libs), shadowOf(aDialog).getMessage().toString());
    assertEquals(aApp.getString(R.string.exit), aDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    // While the error dialog is up, back neither reaches the engine nor finishes the activity.
    aApp.onBackPressed();
    assertTrue(NativeEngine.calls("NativeOnBack").isEmpty());
    assertFalse(aApp.isFinishing());
    // Only the negative Exit button finishes the activity, and only once the main looper has run
    // the posted work.
    aDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(aApp.isFinishing());
    // The engine was never initialised after the library failure.
    assertTrue(NativeEngine.calls("NativeAppInit").isEmpty());
}

@Test
public void listenersFollowTheLifecycleAndRealRotations()
{
    ActivityController<App> aController = Launch.start();
    App aApp = aController.get();
    final List<String> aEvents = new ArrayList<>();
    aApp.addActivityListener(new App.ActivityListener()
    {
        public void onPause() { aEvents.add("pause"); }
        public void onResume() { aEvents.add("resume"); }
        public void onStop() { aEvents.add("stop"); }
        public void onStart() { aEvents.add("start"); }
        public void onDestroy() { aEvents.add("destroy"); }
        public void onRotate() { aEvents.add("rotate"); }
    });
    // The controller's pause, stop, restart and resume give the listener pause, stop, start and
    // resume, in that order.
    aController.pause().stop().restart().resume();
    Configuration aConfig = new Configuration(aApp.getResources().getConfiguration());
    // The same configuration again gives no rotate event. The first switch to landscape gives one,
    // and repeating that landscape configuration gives none, so exactly one rotate is recorded.
    aApp.onConfigurationChanged(aConfig);
    aConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
    aApp.onConfigurationChanged(aConfig);
    aApp.onConfigurationChanged(aConfig);
    aController.pause().stop().destroy();
    assertEquals(Arrays.asList("pause", "stop", "start", "resume", "rotate", "pause", "stop", "destroy"), aEvents);
    // After destroy the static sActivity is cleared.
    assertNull(App.sActivity);
}

@Test
public void lowMemoryAndExitReachTheEngine()
{
    App aApp = Launch.start().get();
    // The launch calls are cleared, so only the calls from onLowMemory and exit are checked.
    NativeEngine.sCalls.clear();
    aApp.onLowMemory();
    App.exit();
    // exit terminates the app and then unloads the libraries, after the low-memory notice, and it
    // clears UIThread.sThread and finishes the activity.
    assertEquals(Arrays.asList("NativeOnLowMemory", "NativeAppTerm", "NativeUnLoadLibs"), names());
    assertNull(UIThread.sThread);
    assertTrue(aApp.isFinishing());
}

/**
 * Names of the recorded native calls, in the order NativeEngine.sCalls holds them.
 */
static List<String> names()
{
    List<String> aNames = new ArrayList<>();
    for (NativeEngine.Call aCall : NativeEngine.sCalls)
        aNames.add(aCall.name);
    return aNames;
}
}
