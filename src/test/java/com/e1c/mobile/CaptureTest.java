/*
 * Robolectric tests of CaptureActivity's photo, video and audio capture. They run against cameras
 * registered through Robolectric shadows and the HostCamera shadows, in both the camera2 and the
 * legacy camera API. cameras() sets up the host and resets sCameraImpl so CaptureActivity picks
 * its implementation again. show() starts the activity the way the engine does, surface() supplies
 * the preview surface, and button() reaches the shoot and change buttons. result() and file() read
 * the NativeOnResult calls, which carry the id, the saved path, the MIME type and a code. Most
 * scenarios run at both a camera2 level and LEGACY: in these tests LIMITED and LEVEL_3 give
 * CameraNewImpl and LEGACY gives CameraOldImpl.
 */
package com.e1c.mobile;

import static android.hardware.camera2.CameraCharacteristics.*;
import static com.e1c.mobile.CaptureActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.camera2.*;
import android.util.Size;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostCamera.Old.class, HostCamera.Manager.class, HostCamera.Device.class, HostCamera.Session.class, HostCamera.Reader.class},
    instrumentedPackages = "com.e1c.mobile.CaptureActivity$")
public class CaptureTest
{
// Id passed to CaptureActivity.show and expected as the first item of each NativeOnResult checked
// here.
static final long ID = 77;
static final int LEGACY = INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
static final int LIMITED = INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED;
static final int LEVEL_3 = INFO_SUPPORTED_HARDWARE_LEVEL_3;

//App with aCount cameras (back, front; 0x21: BLOB, for JPEG) at camera2 level aLevel; then, as in a new process, CaptureActivity picks its implementation
static void cameras(int aCount, int aLevel)
{
    Launch.start();
    CameraManager aManager = App.sActivity.getSystemService(CameraManager.class);
    for (int i = 0; i < aCount; i++)
    {
        CameraCharacteristics aChars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics aSet = Shadow.extract(aChars);
        // LENS_FACING 1 - i in camera2 and facing i in the legacy API both make camera 0 the back
        // camera and camera 1 the front one, each in its own API's constants.
        aSet.set(LENS_FACING, 1 - i);
        aSet.set(INFO_SUPPORTED_HARDWARE_LEVEL, aLevel);
        // The three 0x21 sizes are the ones query() expects. The three sizes added without a
        // format include 3840x2160 and 1920x1080, which previewWithinLimit chooses between.
        aSet.set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(0x21, new Size(1600, 1200)).addOutputSize(0x21, new Size(1280, 720)).addOutputSize(0x21, new Size(640, 480))
            .addOutputSize(new Size(3840, 2160)).addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(640, 480)).build());
        ((ShadowCameraManager) Shadow.extract(aManager)).addCamera("" + i, aChars);
        Camera.CameraInfo aInfo = new Camera.CameraInfo();
        aInfo.facing = i;
        ShadowCamera.addCameraInfo(i, aInfo);
        Camera aCamera = Camera.open(i);
        // The legacy camera offers the same three picture sizes, so both implementations answer
        // queries alike.
        aCamera.getParameters().set("picture-size-values", "1600x1200,1280x720,640x480");
        aCamera.release();
    }
    // The front-camera feature is set only when there is a second camera, so with one camera a
    // front request fails.
    shadowOf(App.sActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, aCount > 0);
    shadowOf(App.sActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, aCount > 1);
    // Clearing sCameraImpl and rerunning the class's static initialisation makes CaptureActivity
    // choose an implementation for the cameras just registered.
    ReflectionHelpers.setStaticField(CaptureActivity.class, "sCameraImpl", null);
    Shadow.directInitialize(CaptureActivity.class);
}

static Object impl()
{
    return ReflectionHelpers.getStaticField(CaptureActivity.class, "sCameraImpl");
}

//The engine's CaptureActivity.show; the host starts the activity
static ActivityController<CaptureActivity> show(int aMode, int aType, int aWidth, int aHeight, int aQuality, boolean aMono)
{
    CaptureActivity.show(ID, aMode, aType, aWidth, aHeight, aQuality, aMono);
    // The intent that show() started on App.sActivity is used to build CaptureActivity through
    // setup.
    return Robolectric.buildActivity(CaptureActivity.class, shadowOf(App.sActivity).getNextStartedActivity()).setup();
}

static ViewGroup layout(CaptureActivity aCapture)
{
    // Child 0 of the activity's root layout is the preview, or the microphone image in audio mode;
    // child 1 holds the buttons.
    return (ViewGroup) ((ViewGroup) aCapture.findViewById(android.R.id.content)).getChildAt(0);
}

static View button(CaptureActivity aCapture, int aIndex)
{
    // Index 0 is the shoot or record button and index 1 is the camera change button, which exists
    // only with two cameras.
    return ((ViewGroup) layout(aCapture).getChildAt(1)).getChildAt(aIndex);
}

//The host lays out and draws the preview: its surface comes, the camera opens later and the session starts
static void surface(CaptureActivity aCapture)
{
    // 50 ms of main-looper time let the preview be laid out before its size is read.
    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    View aPreview = layout(aCapture).getChildAt(0);
    // A SurfaceView gets its holder callbacks called directly with the view's size, and the method
    // returns without waiting for a capture session.
    if (aPreview instanceof SurfaceView)
    {
        SurfaceHolder aHolder = ((SurfaceView) aPreview).getHolder();
        for (SurfaceHolder.Callback aCallback : ((ShadowSurfaceView) Shadow.extract(aPreview)).getFakeSurfaceHolder().getCallbacks())
        {
            aCallback.surfaceCreated(aHolder);
            aCallback.surfaceChanged(aHolder, PixelFormat.RGBA_8888, aPreview.getWidth(), aPreview.getHeight());
        }
        return;
    }
    TextureView aView = (TextureView) aPreview;
    // A TextureView gets a new SurfaceTexture only if it has none, so a second call after a camera
    // switch reuses the existing one.
    if (!aView.isAvailable())
    {
        SurfaceTexture aTexture = new SurfaceTexture(0);
        aView.setSurfaceTexture(aTexture);
        aView.getSurfaceTextureListener().onSurfaceTextureAvailable(aTexture, aView.getWidth(), aView.getHeight());
    }
    // Returns only once the implementation has an mCaptureSession, so a shot can follow.
    Launch.idleUntil(() -> ReflectionHelpers.getField(impl(), "mCaptureSession") != null);
}

static List<Object> result(int aCount)
{
    Launch.idleUntil(() -> NativeEngine.calls("NativeOnResult").size() >= aCount);
    // The arguments of the aCount-th NativeOnResult, for example result(2) is the second result:
    // id, path, type and code.
    return Arrays.asList(NativeEngine.calls("NativeOnResult").get(aCount - 1));
}

static File file(String aFolder, String aType, String aExt)
{
    List<Object> aResult = result(1);
    // A saved file comes with code 0.
    assertEquals(Arrays.asList(ID, aType, 0), Arrays.asList(aResult.get(0), aResult.get(2), aResult.get(3)));
    File aFile = new File((String) aResult.get(1));
    // Files go to multimedia/<aFolder> under the app's files directory.
    assertEquals(new File(App.sActivity.getFilesDir(), "multimedia/" + aFolder), aFile.getParentFile());
    assertTrue(aFile.getName().endsWith(aExt));
    return aFile;
}

//640x480 turned upright; the quality in libjpeg's first luminance quantizer; grey or not; the lens's top-left turned by aAngle
static void photo(int aQuality, boolean aMono, int aAngle) throws Exception
{
    byte[] aJpeg = Files.readAllBytes(file("photo", "image/jpeg", ".jpg").toPath());
    int i = 0;
    // Finds the first FF DB marker; the table's first value sits 5 bytes on, after the two length
    // bytes and one table byte.
    while (aJpeg[i] != (byte) 0xFF || aJpeg[i + 1] != (byte) 0xDB)
        i++;
    // For example, quality 80 gives scale 200 - 160 = 40 and (16 * 40 + 50) / 100 = 6, and quality
    // 60 gives scale 80 and 13.
    assertEquals((16 * (aQuality < 50 ? 5000 / aQuality : 200 - 2 * aQuality) + 50) / 100, aJpeg[i + 5]);
    Bitmap aPhoto = BitmapFactory.decodeByteArray(aJpeg, 0, aJpeg.length);
    // The width is 480 and the height 640, so the photo is stored upright in portrait.
    assertEquals(Arrays.asList(480, 640), Arrays.asList(aPhoto.getWidth(), aPhoto.getHeight()));
    // Pixels 9 to 10 in from each corner, clockwise from top-left, so index c matches a turn of c
    // * 90 degrees.
    int[] aCorners = {aPhoto.getPixel(9, 9), aPhoto.getPixel(470, 9), aPhoto.getPixel(470, 630), aPhoto.getPixel(9, 630)};
    int aBlock = 0;
    for (int c = 0; c < 4; c++)
    {
        // A corner counts as grey when its red and blue differ by less than 9, and every corner
        // must agree with aMono.
        assertEquals(aMono, Math.abs(Color.red(aCorners[c]) - Color.blue(aCorners[c])) < 9);
        // The corner with the least red is taken as the marked one; with equal red, the first of
        // them is kept.
        if (Color.red(aCorners[c]) < Color.red(aCorners[aBlock]))
            aBlock = c;
    }
    // For example, an angle of 90 expects the marked corner at index 1, top-right.
    assertEquals(aAngle / 90, aBlock);
}

//The change button, then a photo from the front camera
static void frontPhoto(CaptureActivity aCapture, int aQuality, boolean aMono) throws Exception
{
    // The back camera gets its surface first; after the change click the front camera needs a
    // surface of its own before the shot.
    surface(aCapture);
    button(aCapture, 1).performClick();
    surface(aCapture);
    button(aCapture, 0).performClick();
    // The front camera's angle is used for the expected corner.
    photo(aQuality, aMono, aCapture.getCameraImageAngle(false));
}

static void query(boolean aAny)
{
    assertEquals(aAny, isCameraSupported());
    for (int t = 0; t < 3; t++)
    {
        assertEquals(aAny, isSpecificDeviceCameraSupported(t));
        // For each of the three camera types the answer is the count 3 followed by width and
        // height pairs in the order offered; with no cameras it is null.
        assertArrayEquals(aAny ? new int[] {3, 1600, 1200, 1280, 720, 640, 480} : null, getSupportedCameraResolutions(t));
    }
}

@Test
public void queries()
{
    cameras(2, LIMITED);
    // At LIMITED level CaptureActivity chooses the camera2 implementation.
    assertTrue(impl() instanceof CameraNewImpl);
    query(true);
}

@Test
public void queriesNone()
{
    cameras(0, LEVEL_3);
    // With no cameras every query answers false or null.
    query(false);
}

//Back camera, then the change button: a grey photo from the front camera
@Test
public void photo() throws Exception
{
    cameras(2, LEVEL_3);
    CaptureActivity aCapture = show(MODE_PHOTO, CAMERA_TYPE_BACK, 640, 480, 80, true).get();
    // At LEVEL_3 the preview is a CameraNewPreview.
    assertTrue(layout(aCapture).getChildAt(0) instanceof CameraNewPreview);
    frontPhoto(aCapture, 80, true);
}

//The other implementation: its answers; a photo after the user left and came back
@Test
public void other() throws Exception
{
    cameras(2, LEGACY);
    // At LEGACY level CaptureActivity chooses CameraOldImpl, which gives the same query answers.
    assertTrue(impl() instanceof CameraOldImpl);
    query(true);
    // The activity is paused, stopped and resumed before any surface exists, and a photo must
    // still work afterwards.
    CaptureActivity aCapture = show(MODE_PHOTO, CAMERA_TYPE_BACK, 640, 480, 60, false).pause().stop().start().resume().get();
    frontPhoto(aCapture, 60, false);
}

@Test
public void video()
{
    cameras(2, LEVEL_3);
    // Registers a camcorder profile for camera 0 at 640x480 and 30 frames, for the video
    // recording.
    ShadowCamcorderProfile.addProfile(0, 1, ShadowCamcorderProfile.createProfile(0, 1, 2, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1));
    CaptureActivity aCapture = show(MODE_VIDEO, CAMERA_TYPE_BACK, 640, 480, 0, false).get();
    surface(aCapture);
    button(aCapture, 0).performClick();
    // While recording, the change button is gone.
    assertEquals(View.GONE, button(aCapture, 1).getVisibility());
    // The record button is clicked again only once it has a click listener, which stops the
    // recording.
    Launch.idleUntil(() -> button(aCapture, 0).hasOnClickListeners());
    button(aCapture, 0).performClick();
    file("video", "video/mp4", ".mp4");
}

@Test
public void audio()
{
    cameras(0, LEVEL_3);
    ViewGroup aLayout = layout(show(MODE_AUDIO, 0, 640, 480, 0, false).get());
    // In audio mode child 0 shows the embedded microphone bitmap.
    assertTrue(((BitmapDrawable) ((ImageView) aLayout.getChildAt(0)).getDrawable()).getBitmap()
        .sameAs(Utils.loadEmbededBitmap(App.sActivity, "mobui/microphone.png")));
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    aLayout.getChildAt(2).performClick();
    // After 2.5 s of recording the chronometer shows 00:02, and the second click on child 2 stops
    // and saves.
    ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
    assertEquals("00:02", ((Chronometer) aLayout.getChildAt(1)).getText().toString());
    aLayout.getChildAt(2).performClick();
    file("audio", "audio/3gpp", ".3gp");
}

//Back, a camera the host lacks, a photo folder that is a file; with one camera no change button
static void errors(int aLevel) throws Exception
{
    cameras(1, aLevel);
    CaptureActivity aCapture = show(MODE_PHOTO, CAMERA_TYPE_BACK, 640, 480, 80, false).get();
    // With one camera only the shoot button is present.
    assertEquals(1, ((ViewGroup) layout(aCapture).getChildAt(1)).getChildCount());
    OrientationEventListener aSensor = ReflectionHelpers.getField(aCapture, "mCameraOrientationEventListener");
    // A reading of 100, then 101 after 151 ms, starts an animation on the shoot button.
    aSensor.onOrientationChanged(100);
    ShadowLooper.idleMainLooper(151, TimeUnit.MILLISECONDS);
    aSensor.onOrientationChanged(101);
    assertNotNull(button(aCapture, 0).getAnimation());
    aCapture.onBackPressed();
    // Back gives a result with no path or type and code 0.
    assertEquals(Arrays.asList(ID, null, null, 0), result(1));
    // With only a back camera, asking for the front one gives code 1 as the second result.
    show(MODE_PHOTO, CAMERA_TYPE_FRONT, 640, 480, 80, false);
    assertEquals(Arrays.asList(ID, null, null, 1), result(2));
    // A plain file in place of the photo folder makes saving the shot fail with code 2.
    File aPhotos = new File(App.sActivity.getFilesDir(), "multimedia/photo");
    aPhotos.getParentFile().mkdirs();
    assertTrue(aPhotos.createNewFile());
    aCapture = show(MODE_PHOTO, CAMERA_TYPE_BACK, 640, 480, 80, false).get();
    surface(aCapture);
    button(aCapture, 0).performClick();
    assertEquals(Arrays.asList(ID, null, null, 2), result(3));
}

@Test
public void errors() throws Exception
{
    errors(LEVEL_3);
}

@Test
public void errorsOther() throws Exception
{
    errors(LEGACY);
}

//1000x750 is not offered: the nearest width of that shape, 640x480, not 1280x720
static void photoSize(int aLevel) throws Exception
{
    cameras(1, aLevel);
    CaptureActivity aCapture = show(MODE_PHOTO, CAMERA_TYPE_BACK, 1000, 750, 80, false).get();
    surface(aCapture);
    button(aCapture, 0).performClick();
    // The back camera's angle is used for the expected corner.
    photo(80, false, aCapture.getCameraImageAngle(true));
}

@Test
public void photoSize() throws Exception
{
    photoSize(LEVEL_3);
}

@Test
public void photoSizeOther() throws Exception
{
    photoSize(LEGACY);
}

//A big screen: the largest preview within 1920x1080, not the 3840x2160 of the same shape
@Test
@Config(qualifiers = "w1100dp-h2000dp")
public void previewWithinLimit()
{
    cameras(1, LEVEL_3);
    CaptureActivity aCapture = show(MODE_PHOTO, CAMERA_TYPE_BACK, 640, 480, 80, false).get();
    surface(aCapture);
    // Of the preview sizes offered, 1920x1080 is chosen, not 3840x2160.
    assertEquals(new Size(1920, 1080), ((CameraNewPreview) layout(aCapture).getChildAt(0)).getPreviewSize());
}

//Turned left side up: the angles follow at once, the change button's corner after 150 ms
@Test
public void rotation()
{
    cameras(2, LEVEL_3);
    CaptureActivity aCapture = show(MODE_PHOTO, CAMERA_TYPE_BACK, 640, 480, 80, false).get();
    FrameLayout.LayoutParams aCorner = (FrameLayout.LayoutParams) button(aCapture, 1).getLayoutParams();
    // Upright, the change button sits at right-top, with back angle 90 and front angle 270.
    assertEquals(Arrays.asList(Gravity.RIGHT | Gravity.TOP, 90, 270),
        Arrays.asList(aCorner.gravity, aCapture.getCameraImageAngle(true), aCapture.getCameraImageAngle(false)));
    OrientationEventListener aSensor = ReflectionHelpers.getField(aCapture, "mCameraOrientationEventListener");
    // Readings of 100 and 101 turn both angles to 180 at once while the button keeps its corner.
    aSensor.onOrientationChanged(100);
    aSensor.onOrientationChanged(101);
    assertEquals(Arrays.asList(Gravity.RIGHT | Gravity.TOP, 180, 180),
        Arrays.asList(aCorner.gravity, aCapture.getCameraImageAngle(true), aCapture.getCameraImageAngle(false)));
    // After 151 ms another reading moves the button to left-top.
    ShadowLooper.idleMainLooper(151, TimeUnit.MILLISECONDS);
    aSensor.onOrientationChanged(102);
    assertEquals(Gravity.LEFT | Gravity.TOP, aCorner.gravity);
}
}
