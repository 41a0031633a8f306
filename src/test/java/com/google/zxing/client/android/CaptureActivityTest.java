/*
 * Runs ZXing's CaptureActivity as App starts it for the engine's scan request, on shadowed camera2
 * devices: setUp defines the cameras and a white scene that ShadowCamera serves as frames, and
 * show paints a barcode into it. scan calls startDeviceApplication on its own thread while the
 * main looper is idled, builds the activity App asked for, lets a test act on it, and hands its
 * result back to App. The tests check the returned codes, cancelling with back, repeated capture
 * requests, the framing rectangles, and the camera thread ending on stop.
 */
package com.google.zxing.client.android;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.e1c.mobile.App;
import com.e1c.mobile.HostCamera;
import com.e1c.mobile.Launch;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.Device.class, ShadowCamera.Session.class, ShadowCamera.Frame.class})
public class CaptureActivityTest
{
// Cameras "0", "1", ... facing so, 1920x1080, seeing a white scene.
private static void setUp(int... aFacings)
{
    // ShadowCamera's fields are static, so captures from an earlier test are dropped.
    ShadowCamera.sCaptures.clear();
    CameraManager aManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
    for (int i = 0; i < aFacings.length; i++)
    {
        CameraCharacteristics aCamera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics aShadow = Shadow.extract(aCamera);
        aShadow.set(LENS_FACING, aFacings[i]);
        aShadow.set(SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080)).build());
        shadowOf(aManager).addCamera(String.valueOf(i), aCamera);
    }
    // One luminance byte per pixel of a 1920x1080 frame; 255 is white.
    ShadowCamera.sScene = new byte[1920 * 1080];
    Arrays.fill(ShadowCamera.sScene, (byte)255);
}

// aText's barcode, 600x300, in the middle of the scene, inside the framing rectangle.
private static void show(String aText, BarcodeFormat aFormat) throws Exception
{
    BitMatrix aCode = new MultiFormatWriter().encode(aText, aFormat, 600, 300);
    for (int y = 0; y < 300; y++)
        for (int x = 0; x < 600; x++)
            ShadowCamera.sScene[(390 + y) * 1920 + 660 + x] = aCode.get(x, y) ? 0 : (byte)255;
}

private static ShadowSurfaceView.FakeSurfaceHolder holder(Activity aActivity)
{
    ViewGroup aContent = aActivity.findViewById(android.R.id.content);
    // The preview SurfaceView is the first child of the activity's content view.
    return ((ShadowSurfaceView)Shadow.extract((SurfaceView)aContent.getChildAt(0))).getFakeSurfaceHolder();
}

// The host makes the preview's surface, the camera opens and frames come.
private static void surface(Activity aActivity)
{
    ShadowSurfaceView.FakeSurfaceHolder aHolder = holder(aActivity);
    aHolder.getCallbacks().iterator().next().surfaceCreated(aHolder);
    // Format 0 and a portrait 1080x1920 surface.
    aHolder.emitSurfaceChanged(0, 1080, 1920);
}

private static Looper cameraLooper()
{
    // The camera thread is found by name; null once it has ended.
    for (Thread aThread : Thread.getAllStackTraces().keySet())
        if (aThread.getName().equals("ZxingCameraHandlerThread") && aThread.isAlive())
            return ((HandlerThread)aThread).getLooper();
    return null;
}

// The engine's scan, started by App; aUser acts on the scanning activity until it finishes, and
// its result goes back to App. Returns startDeviceApplication's code.
private static int scan(Consumer<ActivityController<CaptureActivity>> aUser) throws Exception
{
    App aApp = Launch.start().get();
    int[] aCode = new int[1];
    // The code it returns is the scan's result code, so it runs on its own thread while the main
    // looper is idled here.
    Thread aCaller = new Thread(() -> aCode[0] = App.startDeviceApplication(
            "com.google.zxing.client.android.SCAN", null, "", "", "", null, null, true));
    aCaller.start();
    Launch.idleUntil(() -> shadowOf(aApp).peekNextStartedActivityForResult() != null);
    Intent aIntent = shadowOf(aApp).getNextStartedActivityForResult().intent;
    // App's intent must resolve to CaptureActivity through the manifest.
    assertEquals(CaptureActivity.class.getName(),
            aApp.getPackageManager().resolveActivity(aIntent, 0).activityInfo.name);

    ActivityController<CaptureActivity> aScan = Robolectric.buildActivity(CaptureActivity.class, new Intent(aIntent)).setup();
    aUser.accept(aScan);
    Launch.idleUntil(aScan.get()::isFinishing);
    // receiveResult gives App the scan's result code and intent as an activity result.
    shadowOf(aApp).receiveResult(aIntent, shadowOf(aScan.get()).getResultCode(), shadowOf(aScan.get()).getResultIntent());
    aCaller.join(10000);
    return aCode[0];
}

@Test
public void scansStartedFromAppReturnTheCodes() throws Exception
{
    setUp(LENS_FACING_FRONT, LENS_FACING_BACK);
    for (BarcodeFormat aFormat : new BarcodeFormat[] {BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128})
    {
        // A new text each time, so an old result cannot pass.
        String aText = "scan " + System.nanoTime();
        show(aText, aFormat);
        assertEquals(Activity.RESULT_OK, scan(aScan -> surface(aScan.get())));
        Bundle aExtras = App.getActivityResultExtrasData();
        assertEquals(aText, aExtras.getString("SCAN_RESULT"));
        assertEquals(aFormat.toString(), aExtras.getString("SCAN_RESULT_FORMAT"));
        // With a front and a back camera, the back one, "1", is opened.
        assertEquals("1", ShadowCamera.sSession.getDevice().getId());
    }
}

// Back before the surface came: nothing was opened, and the caller gets 0 and no extras.
@Test
public void backAtOnceCancels() throws Exception
{
    setUp(LENS_FACING_BACK);
    assertEquals(Activity.RESULT_CANCELED, scan(aScan -> {
        aScan.get().onBackPressed();
        aScan.pause().stop();
    }));
    assertNull(App.getActivityResultExtrasData());
}

// Back while frames with no code are decoded: the answer of the decode still running comes after
// the camera closed, and is dropped.
@Test
public void backWhileDecodingCancels() throws Exception
{
    setUp(LENS_FACING_BACK);
    assertEquals(Activity.RESULT_CANCELED, scan(aScan -> {
        surface(aScan.get());
        Launch.idleUntil(() -> ShadowCamera.sCaptures.size() >= 3);
        aScan.get().onBackPressed();
        aScan.pause().stop();
        ((Handler)ReflectionHelpers.getField(aScan.get(), "mHandler")).sendEmptyMessage(R.id.decode_failed);
        shadowOf(Looper.getMainLooper()).idle();
    }));
    assertNull(App.getActivityResultExtrasData());
}

@Test
public void blankFramesAskAgainUntilTheDriverCloses() throws Exception
{
    // No back camera here: the first one, front camera "0", is opened.
    setUp(LENS_FACING_FRONT, LENS_FACING_EXTERNAL);
    ActivityController<CaptureActivity> aController = Robolectric.buildActivity(CaptureActivity.class).setup();
    ShadowSurfaceView.FakeSurfaceHolder aHolder = holder(aController.get());
    SurfaceHolder.Callback aCallback = aHolder.getCallbacks().iterator().next();
    CaptureActivity.ICameraManager aCamera = (CaptureActivity.ICameraManager)aCallback;

    // The size alone starts nothing.
    aHolder.emitSurfaceChanged(0, 1080, 1920);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(aCamera.getFramingRect());
    assertTrue(ShadowCamera.sCaptures.isEmpty());

    // With the camera too, the session asks for a frame, and a frame with no code for another.
    aCallback.surfaceCreated(aHolder);
    Launch.idleUntil(() -> ShadowCamera.sCaptures.size() >= 3);
    assertEquals("0", ShadowCamera.sSession.getDevice().getId());
    // The third request starts autofocus.
    assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START,
            (int)ShadowCamera.sCaptures.get(2).get(CaptureRequest.CONTROL_AF_TRIGGER));
    assertFalse(aController.get().isFinishing());

    // 5/8 of the surface, at most 1200x675, centred; then scaled to the 1920x1080 camera.
    assertEquals(new Rect(202, 622, 877, 1297), aCamera.getFramingRect());
    assertEquals(new Rect(359, 349, 1559, 729), aCamera.getFramingRectInPreview());

    // Pending work on the camera thread is run; after stop the thread has ended and the closed
    // device refuses new requests.
    shadowOf(cameraLooper()).idle();
    aController.pause().stop();
    assertNull(cameraLooper());
    assertThrows(IllegalStateException.class, () -> ShadowCamera.sSession.getDevice().createCaptureRequest(1));
}
}
