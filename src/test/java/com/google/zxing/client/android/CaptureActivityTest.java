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
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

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

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.Device.class, ShadowCamera.Session.class, ShadowCamera.Frame.class})
public class CaptureActivityTest
{
// Cameras "0", "1", ... facing so, 1920x1080; a white scene with aText's QR code in the frame.
private static void setUp(String aText, int... aFacings) throws Exception
{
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
    byte[] aScene = new byte[1920 * 1080];
    Arrays.fill(aScene, (byte)255);
    if (aText != null)
    {
        BitMatrix aCode = new QRCodeWriter().encode(aText, BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                if (aCode.get(x, y))
                    aScene[(390 + y) * 1920 + 810 + x] = 0;
    }
    ShadowCamera.sScene = aScene;
}

private static ShadowSurfaceView.FakeSurfaceHolder holder(Activity aActivity)
{
    ViewGroup aContent = aActivity.findViewById(android.R.id.content);
    return ((ShadowSurfaceView)Shadow.extract((SurfaceView)aContent.getChildAt(0))).getFakeSurfaceHolder();
}

private static Looper cameraLooper()
{
    for (Thread aThread : Thread.getAllStackTraces().keySet())
        if (aThread.getName().equals("ZxingCameraHandlerThread") && aThread.isAlive())
            return ((HandlerThread)aThread).getLooper();
    return null;
}

@Test
public void scanStartedFromAppReturnsTheCode() throws Exception
{
    String aText = "scan " + System.nanoTime();
    setUp(aText, LENS_FACING_FRONT, LENS_FACING_BACK);
    App aApp = Launch.start().get();
    int[] aCode = new int[1];
    Thread aCaller = new Thread(() -> aCode[0] = App.startDeviceApplication(
            "com.google.zxing.client.android.SCAN", null, "", "", "", null, null, true));
    aCaller.start();
    Launch.idleUntil(() -> shadowOf(aApp).peekNextStartedActivityForResult() != null);
    Intent aIntent = shadowOf(aApp).getNextStartedActivityForResult().intent;
    assertEquals(CaptureActivity.class.getName(),
            aApp.getPackageManager().resolveActivity(aIntent, 0).activityInfo.name);

    CaptureActivity aScan = Robolectric.buildActivity(CaptureActivity.class, new Intent(aIntent)).setup().get();
    ShadowSurfaceView.FakeSurfaceHolder aHolder = holder(aScan);
    aHolder.getCallbacks().iterator().next().surfaceCreated(aHolder);
    aHolder.emitSurfaceChanged(0, 1080, 1920);
    Launch.idleUntil(aScan::isFinishing);
    shadowOf(aApp).receiveResult(aIntent, shadowOf(aScan).getResultCode(), shadowOf(aScan).getResultIntent());
    aCaller.join(10000);

    Bundle aExtras = App.getActivityResultExtrasData();
    System.out.println("startDeviceApplication -> " + aCode[0] + ", extras " + aExtras);
    assertEquals(Activity.RESULT_OK, aCode[0]);
    assertEquals(aText, aExtras.getString("SCAN_RESULT"));
    assertEquals("QR_CODE", aExtras.getString("SCAN_RESULT_FORMAT"));
    assertEquals("1", ShadowCamera.sSession.getDevice().getId());
}

@Test
public void blankFramesAskAgainUntilTheDriverCloses() throws Exception
{
    setUp(null, LENS_FACING_FRONT, LENS_FACING_EXTERNAL);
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
    assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START,
            (int)ShadowCamera.sCaptures.get(2).get(CaptureRequest.CONTROL_AF_TRIGGER));
    assertFalse(aController.get().isFinishing());

    // 5/8 of the surface, at most 1200x675, centred; then scaled to the 1920x1080 camera.
    assertEquals(new Rect(202, 622, 877, 1297), aCamera.getFramingRect());
    assertEquals(new Rect(359, 349, 1559, 729), aCamera.getFramingRectInPreview());

    shadowOf(cameraLooper()).idle();
    aController.pause().stop();
    assertNull(cameraLooper());
    assertThrows(IllegalStateException.class, () -> ShadowCamera.sSession.getDevice().createCaptureRequest(1));
}
}
