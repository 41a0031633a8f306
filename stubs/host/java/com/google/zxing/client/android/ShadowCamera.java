// Stands in for the camera hardware behind camera2: Robolectric's shadows complete no capture and fill no image.
package com.google.zxing.client.android;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.os.Handler;
import android.view.Surface;

import com.e1c.mobile.HostCamera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Sees sScene (a luminance byte a pixel): each capture completes with no focus or exposure state
 * and puts the scene as a frame in each image reader it targets.
 */
public class ShadowCamera
{
public static byte[] sScene;
public static CameraCaptureSession sSession;
public static final List<CaptureRequest> sCaptures = new ArrayList<>();

@Implements(CameraCaptureSessionImpl.class)
public static class Session extends ShadowCameraCaptureSessionImpl
{
    @RealObject
    CameraCaptureSessionImpl mSession;

    @Override
    @Implementation
    protected int capture(CaptureRequest aRequest, CameraCaptureSession.CaptureCallback aCallback, Handler aHandler)
    {
        sSession = mSession;
        sCaptures.add(aRequest);
        // Image readers' surfaces; a SurfaceView's is null here.
        for (Surface aTarget : aRequest.getTargets())
            if (aTarget != null)
                aTarget.unlockCanvasAndPost(aTarget.lockCanvas(null));
        TotalCaptureResult aResult = new TotalCaptureResult(new CameraMetadataNative(), 0);
        HostCamera.handler(aHandler).post(() -> aCallback.onCaptureCompleted(mSession, aRequest, aResult));
        return 1;
    }
}

@Implements(className = "android.media.ImageReader$SurfaceImage")
public static class Frame extends ShadowImageReader.ShadowSurfaceImage
{
    @RealObject
    Object mImage;

    // Only the first (luminance) plane.
    @Implementation
    protected Object nativeCreatePlanes(int aCount, int aFormat, long aUsage) throws Exception
    {
        Class<?> aPlane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Object[] aPlanes = (Object[])Array.newInstance(aPlane, 1);
        aPlanes[0] = ReflectionHelpers.callConstructor(aPlane, ClassParameter.from(mImage.getClass(), mImage),
                ClassParameter.from(int.class, getWidth()), ClassParameter.from(int.class, 1),
                ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(sScene)));
        return aPlanes;
    }
}
}
