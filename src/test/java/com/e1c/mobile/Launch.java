package com.e1c.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a start: App is created from the manifest as the launcher activity, the
 * loader thread and the main looper run until the engine has shown its first screen. Run alone:
 * mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
/**
 * Clears what a new process would not have: the running App, its pending requests, the engine.
 */
public static void newProcess()
{
    App.sActivity = null;
    App.sPermissionRequests.clear();
    NativeEngine.reset();
}

/**
 * Starts App as a new process would and returns once the engine's first screen is shown.
 */
public static ActivityController<App> start()
{
    newProcess();
    Intent aIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    ActivityController<App> aController = Robolectric.buildActivity(App.class, aIntent).setup();
    idleUntil(() -> aController.get().mContent != null);
    return aController;
}

/**
 * Starts App in a new process whose engine does not load; returns once the error is shown.
 */
public static App startWithoutEngine()
{
    newProcess();
    NativeEngine.sLoads = false;
    App aApp = Robolectric.buildActivity(App.class).setup().get();
    idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    return aApp;
}

/**
 * Runs the main looper until aCondition holds, while other threads post to it.
 */
public static void idleUntil(BooleanSupplier aCondition)
{
    long aEnd = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
    while (!aCondition.getAsBoolean())
    {
        if (System.nanoTime() > aEnd)
            throw new AssertionError("timed out");
        shadowOf(Looper.getMainLooper()).idle();
        try
        {
            Thread.sleep(10);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}

@Test
public void run() throws Exception
{
    start();
    ShadowLooper.idleMainLooper(ShadowApp.FIRST_LAYOUT_MS, TimeUnit.MILLISECONDS);
    Bitmap aScreen = App.createSnapshot();
    File aFile = new File("target/app.png");
    aFile.getParentFile().mkdirs();
    try (FileOutputStream aOut = new FileOutputStream(aFile))
    {
        aScreen.compress(Bitmap.CompressFormat.PNG, 100, aOut);
    }
    System.out.println("screen " + aScreen.getWidth() + "x" + aScreen.getHeight() + " written to " + aFile.getAbsolutePath());
    System.out.println("the engine was told:");
    for (NativeEngine.Call aCall : NativeEngine.sCalls)
        System.out.println("  " + aCall);
}
}
