// Stand-in for the camera hardware behind Robolectric's camera shadows: a camera2 open that takes a while, JPEGs from the lens, capture results, ImageReader images.
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Executor;

public final class HostCamera
{
//What the lens sees, as a JPEG: red, its top-left quarter blue (greys with the mono effect), turned clockwise by aAngle
static byte[] jpeg(int aWidth, int aHeight, int aQuality, boolean aMono, int aAngle)
{
    Bitmap aBitmap = Bitmap.createBitmap(aWidth, aHeight, Bitmap.Config.ARGB_8888);
    aBitmap.eraseColor(aMono ? Color.GRAY : Color.RED);
    Canvas aCanvas = new Canvas(aBitmap);
    aCanvas.clipRect(0, 0, aWidth / 2, aHeight / 2);
    aCanvas.drawColor(aMono ? Color.DKGRAY : Color.BLUE);
    Matrix aTurn = new Matrix();
    aTurn.setRotate(aAngle);
    ByteArrayOutputStream aOut = new ByteArrayOutputStream();
    Bitmap.createBitmap(aBitmap, 0, 0, aWidth, aHeight, aTurn, false).compress(Bitmap.CompressFormat.JPEG, aQuality, aOut);
    return aOut.toByteArray();
}

//A null handler means the calling thread's looper, as on a device
public static Handler handler(Handler aHandler)
{
    return aHandler != null ? aHandler : new Handler(Looper.myLooper());
}

//android.hardware.Camera: only the cameras there are open; a picture needs the preview running
@Implements(Camera.class)
public static class Old extends ShadowCamera
{
    @RealObject
    Camera mCamera;

    @Implementation
    protected static Camera open(int aId)
    {
        if (aId < 0 || aId >= Camera.getNumberOfCameras())
            throw new RuntimeException("Fail to connect to camera service");
        return ShadowCamera.open(aId);
    }

    @Implementation
    protected void autoFocus(final Camera.AutoFocusCallback aCallback)
    {
        // Focus is always reported as achieved, and the callback always runs on the main looper.
        // android.hardware.Camera reports the real outcome, on the looper of the thread that
        // opened the camera.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                aCallback.onAutoFocus(true, mCamera);
            }
        });
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback aShutter, Camera.PictureCallback aRaw, final Camera.PictureCallback aJpeg)
    {
        if (!isPreviewing())
            throw new RuntimeException("takePicture failed");
        // The shutter and raw callbacks are never called, and the preview keeps running.
        // android.hardware.Camera calls the callbacks it is given and stops the preview once the
        // picture is taken.
        Camera.Size aSize = getParameters().getPictureSize();
        final byte[] aData = jpeg(aSize.width, aSize.height, getParameters().getJpegQuality(), false, 0);
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                aJpeg.onPictureTaken(aData, mCamera);
            }
        });
    }
}

//camera2: as on a phone, the device opens half a second after it is asked for, on the caller's thread
@Implements(CameraManager.class)
public static class Manager extends ShadowCameraManager
{
    @Implementation
    protected CameraDevice openCameraDeviceUserAsync(String aId, CameraDevice.StateCallback aCallback, final Executor aExecutor,
        int aUid, int aOomScoreOffset, int aRotationOverride)
    {
        return super.openCameraDeviceUserAsync(aId, aCallback, new Executor()
        {
            public void execute(final Runnable aOpened)
            {
                aExecutor.execute(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // The 500 ms sleep runs inside the caller's own executor, so that
                            // executor's thread is held the whole time, which a device's open does
                            // not do.
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e)
                        {
                        }
                        aOpened.run();
                    }
                });
            }
        }, aUid, aOomScoreOffset, aRotationOverride);
    }
}

@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
public static class Device extends ShadowCameraDeviceImpl
{
    //Without a handler the calling thread's looper gets the callbacks, as on a device
    @Implementation
    protected void createCaptureSession(List<Surface> aOutputs, CameraCaptureSession.StateCallback aCallback, Handler aHandler)
        throws CameraAccessException
    {
        super.createCaptureSession(aOutputs, aCallback, handler(aHandler));
    }
}

//A capture fills the ImageReaders it targets and reports focus locked, exposure converged
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public static class Session extends ShadowCameraCaptureSessionImpl
{
    @RealObject
    CameraCaptureSession mSession;

    @Implementation
    protected int capture(final CaptureRequest aRequest, final CameraCaptureSession.CaptureCallback aCallback, Handler aHandler)
    {
        for (Surface aTarget : aRequest.getTargets())
            if (aTarget instanceof Reader.Output)
                ((Reader.Output) aTarget).take(aRequest);
        // The focus and exposure states are fixed, and onCaptureStarted is never sent. camera2
        // reports the states it actually reached and starts every capture.
        CameraMetadataNative aData = new CameraMetadataNative();
        aData.set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
        aData.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
        final TotalCaptureResult aResult = new TotalCaptureResult(aData, 0);
        if (aCallback != null)
            handler(aHandler).post(new Runnable()
            {
                public void run()
                {
                    aCallback.onCaptureCompleted(mSession, aRequest, aResult);
                }
            });
        // Every capture gets sequence id 1, while camera2 gives each capture a unique id.
        return 1;
    }
}

@Implements(ImageReader.class)
public static class Reader
{
    @RealObject
    ImageReader mReader;
    final Surface mSurface = new Output();
    ImageReader.OnImageAvailableListener mListener;
    Handler mHandler;
    volatile ByteBuffer mJpeg;

    //The reader's surface, which the camera writes to
    class Output extends Surface
    {
        void take(CaptureRequest aRequest)
        {
            mJpeg = ByteBuffer.wrap(jpeg(mReader.getWidth(), mReader.getHeight(), aRequest.get(CaptureRequest.JPEG_QUALITY),
                aRequest.get(CaptureRequest.CONTROL_EFFECT_MODE) == CaptureRequest.CONTROL_EFFECT_MODE_MONO,
                aRequest.get(CaptureRequest.JPEG_ORIENTATION)));
            mHandler.post(new Runnable()
            {
                public void run()
                {
                    mListener.onImageAvailable(mReader);
                }
            });
        }
    }

    @Implementation
    protected Surface getSurface()
    {
        return mSurface;
    }

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener aListener, Handler aHandler)
    {
        mListener = aListener;
        mHandler = handler(aHandler);
    }

    @Implementation
    protected Image acquireNextImage()
    {
        // An image comes back even when no capture has arrived, and close frees nothing.
        // ImageReader returns null when no new image is waiting.
        final Image.Plane aPlane = new Image.Plane()
        {
            public int getRowStride()
            {
                return 0;
            }
            public int getPixelStride()
            {
                return 0;
            }
            public ByteBuffer getBuffer()
            {
                return mJpeg;
            }
        };
        return new Image()
        {
            public int getFormat()
            {
                return ImageFormat.JPEG;
            }
            public int getWidth()
            {
                return mReader.getWidth();
            }
            public int getHeight()
            {
                return mReader.getHeight();
            }
            public long getTimestamp()
            {
                return 0;
            }
            public int getTransform()
            {
                return 0;
            }
            public int getScalingMode()
            {
                return 0;
            }
            public Image.Plane[] getPlanes()
            {
                return new Image.Plane[] {aPlane};
            }
            public void close()
            {
            }
        };
    }
}
}
