package com.google.zxing.client.android.newcamera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.client.android.AmbientLightManager;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.CaptureActivityHandler;
import com.google.zxing.client.android.R;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Opens the first back-facing camera through camera2 and shows its preview on the SurfaceView.
 * Each requestPreviewFrame runs a focus and exposure sequence, takes one still into the
 * ImageReader and sends the luminance bytes to the given handler.
 */
@SuppressLint("NewApi")
// This object communicates with Android's new camera API
public class CameraManagerImpl implements SurfaceHolder.Callback, CaptureActivity.ICameraManager, ImageReader.OnImageAvailableListener {


    /**
     * The minimum frame width in pixels.
     */
    private static final int MIN_FRAME_WIDTH = 240;
    /**
     * The minimum frame height in pixels.
     */
    private static final int MIN_FRAME_HEIGHT = 240;
    /**
     * The maximum frame width in pixels.
     */
    private static final int MAX_FRAME_WIDTH = 1200;
    /**
     * The maximum frame height in pixels.
     */
    private static final int MAX_FRAME_HEIGHT = 675;

    /**
     * Whether or not the flash is supported by the device.
     */
    private boolean mFlashSupported;

    private final CaptureActivity context;

    // The camera device and image reader.
    private CameraDevice mCameraDevice;
    private ImageReader mImageReader;

    // Thread and handler used for performing camera operations on a separate thread.
    private HandlerThread mThread;
    private Handler mHandler;

    // The resolution of the camera (the resolution of images taken by the camera).
    private Point mCameraResolution;

    // The resolution of the preview surface.
    private Point mSurfaceResolution;

    // Handler and message used to send a frame to the DecodeHandler for decoding.
    private Handler mPreviewHandler;
    private int mPreviewMessage;

    // The surface view that is used to get the preview surface from.
    private SurfaceView mSurfaceView;


    // Camera guard will be released when the camera is available and acquired when unavailable.
    private Semaphore mCameraGuard = new Semaphore(1);

    // Whether the camera has auto focus
    private boolean mHasAutoFocus;

    // Data used as part of the camera state machine which is used to take pictures.
    private int mState = CAMERA_SESSION_STATE_PREVIEW;
    private static final int CAMERA_SESSION_STATE_PREVIEW = 0;
    private static final int CAMERA_SESSION_STATE_WAITING_LOCK = 1;
    private static final int CAMERA_SESSION_STATE_WAITING_PRECAPTURE = 2;
    private static final int CAMERA_SESSION_STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int CAMERA_SESSION_STATE_PHOTO_TAKEN = 4;

    // Manages the camera's preview session.
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CameraCaptureSession mCaptureSession;
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        private void process(CaptureResult result) {
            // Only the three waiting states act. Results in PREVIEW or PHOTO_TAKEN are ignored, so
            // ordinary repeating preview frames do nothing.
            switch (mState) {
                case CAMERA_SESSION_STATE_WAITING_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    // With no AF state reported, the still is taken without waiting for focus.
                    if (afState == null) {
                        capture();
                        break;
                    } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                            afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
                            afState == CaptureResult.CONTROL_AF_STATE_INACTIVE && !mHasAutoFocus) {
                        // If CONTROL_AF_STATE is inactive, it could be because auto
                        // focus is not available, so we assume the camera is "focused"
                        // if that's the case.
                        // CONTROL_AE_STATE can be null on some devices
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // Capture right away when exposure has converged or no AE state is
                        // reported. Otherwise run the precapture sequence first.
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            capture();
                            break;
                        } else {
                            preCapture();
                        }
                    }
                    // Any other AF state leaves the state at WAITING_LOCK, so the check repeats on
                    // the next completed result.
                    break;
                }
                case CAMERA_SESSION_STATE_WAITING_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        // Once AE reports precapture or flash required, or reports nothing, move
                        // on and wait for the sequence to end.
                        mState = CAMERA_SESSION_STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }
                case CAMERA_SESSION_STATE_WAITING_NON_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // While AE is still in precapture, keep waiting. Any other or missing AE state
                    // triggers the capture.
                    if (aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        break;
                    } else {
                        capture();
                    }
                    break;
                }
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            // Only completed results drive the state machine; partial results are ignored.
            process(result);
        }
    };

    /**
     * 自定义的对比方法，用来选择不大于1920*1080的最大尺寸
     */
    static class SizeComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // A size wider than 1920 or taller than 1080 ranks below the other size, so
            // Collections.max settles on the largest-area size within 1920x1080. For example
            // 1920x1080 (2073600 pixels) beats 1280x720 (921600 pixels), while 3840x2160 loses to
            // both.
            if (lhs.getWidth() > 1920 || lhs.getHeight() > 1080) return -1;
            if (rhs.getWidth() > 1920 || rhs.getHeight() > 1080) return 1;

            // The areas are computed as long so their difference cannot overflow int before
            // signum.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    // Framing rectangle to be used to capture a barcode.
    private Rect mFramingRect = new Rect();

    // Framing rectangle to be used to capture a barcode - in the preview's coordinates
    private Rect mFramingRectInPreview = new Rect();

    // Handles messages from various places.
    private CaptureActivityHandler mCaptureActivityHandler;

    /**
     * Instantiates a new camera manager.
     *
     * @param context         the application's context
     * @param surfaceView     the surface view whose surface will be used for previewing
     */
    public CameraManagerImpl(CaptureActivity context, SurfaceView surfaceView,
                             AmbientLightManager ambientLightManager) {
        this.context = context;
        mSurfaceView = surfaceView;
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder != null) {
            // The camera is opened only once the preview surface exists.
            openDriver();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void startThread() {
        mThread = new HandlerThread("ZxingCameraHandlerThread");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    private void stopThread() {
        // The thread starts with openDriver, which a surface that never came did not call.
        if (mThread == null) return;
        // quitSafely lets messages already due still run, and join waits for the thread to end. If
        // the join is interrupted, the references are cleared anyway.
        mThread.quitSafely();
        try {
            mThread.join();
        } catch (InterruptedException e) {
            // Continue
        }
        mThread = null;
        mHandler = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mSurfaceResolution = new Point(width, height);
        // Called from both surfaceChanged and onOpened. Only the call that comes after both the
        // camera and the surface size are ready creates the session.
        createCameraPreviewSession();
    }

    /**
     * Opens the camera driver and initializes the hardware parameters.
     */
    @SuppressLint("InlinedApi")
    public void openDriver() {
        startThread();

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        String cameraId = null;
        try {
            String[] camerasList = manager.getCameraIdList();
            if (camerasList != null && camerasList.length > 0) {
                // Prefer the first back-facing camera, otherwise use the first one
                cameraId = camerasList[0];
                for (String id : camerasList) {
                    CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(id);
                    Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                        cameraId = id;
                        break;
                    }
                }
            }

            if (cameraId == null) {
                // 不存在这样一个相机，不能打开相机
                return;
            }

            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap streamConfigMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (streamConfigMap == null) return;

            Size[] imageSizeList = streamConfigMap.getOutputSizes(SurfaceTexture.class);
            Size largest = Collections.max(Arrays.asList(imageSizeList), new SizeComparator());

            mCameraResolution = new Point(largest.getWidth(), largest.getHeight());
            // Buffers a single image at the camera resolution, and frames are delivered on the
            // camera thread.
            mImageReader = ImageReader.newInstance(mCameraResolution.x, mCameraResolution.y, ImageFormat.YUV_420_888, 1);
            // 通过后台线程处理图像帧
            mImageReader.setOnImageAvailableListener(this, mHandler);

            Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // A missing flash flag counts as no flash.
            mFlashSupported = available == null ? false : available;

            Float minFocusDist = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            // A minimum focus distance of 0 marks a fixed-focus lens, and null is also treated as
            // no autofocus.
            mHasAutoFocus = minFocusDist != null && minFocusDist > 0;

        } catch (Exception ce) {
            ce.printStackTrace();
            return;
        }

        // Open the camera
        try {
            // The guard is held while opening and released by whichever StateCallback fires, so
            // closeDriver waits for an open in progress. If the guard is not acquired within 2500
            // ms, the camera is not opened.
            if (mCameraGuard.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice camera) {
                        // This is called when the camera is open
                        mCameraGuard.release();
                        mCameraDevice = camera;
                        createCameraPreviewSession();
                    }

                    @Override
                    public void onDisconnected(CameraDevice camera) {
                        // onOpened already gave the permit back for a camera that opened.
                        if (mCameraDevice != camera)
                            mCameraGuard.release();
                        camera.close();
                        mCameraDevice = null;
                    }

                    @Override
                    public void onError(CameraDevice camera, int error) {
                        if (mCameraDevice != camera)
                            mCameraGuard.release();
                        camera.close();
                        mCameraDevice = null;
                    }
                }, mHandler);
            }
        } catch (Exception e) {
            mCameraGuard.release();
            e.printStackTrace();
        }
    }

    /**
     * Closes the camera driver if still in use.
     */
    @Override
    public synchronized void closeDriver() {
        try {
            // Blocks until any pending openCamera has reported back, so the device is not closed
            // mid-open.
            mCameraGuard.acquire();
            closePreviewSession();
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
            mFramingRect.set(0, 0, 0, 0);
            mFramingRectInPreview.set(0, 0, 0, 0);
        } catch (InterruptedException e) {
            // Continue
        } finally {
            mCameraGuard.release();
        }
        // Removing the callback keeps a later surfaceCreated from reopening the camera. The thread
        // is stopped last, after the session, device and reader are closed.
        mSurfaceView.getHolder().removeCallback(this);
        stopThread();
    }


    /**
     * Run the precapture sequence for capturing a still image.
     */
    private void preCapture() {
        try {
            // This is how to tell the camera to trigger.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Tell #mCaptureCallback to wait for the precapture sequence to be set.
            mState = CAMERA_SESSION_STATE_WAITING_PRECAPTURE;
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback,
                    mHandler);
            // The trigger is sent once; the repeating preview rebuilt from this builder must not
            // carry it.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new {@link CameraCaptureSession} for camera preview.
     */
    synchronized void createCameraPreviewSession() {
        if (mCameraDevice == null) {
            // The camera was closed.
            return;
        }

        if (mSurfaceResolution == null) {
            // The surface size is not known yet.
            return;
        }

        if (mPreviewRequestBuilder != null) {
            // No need to create several session at once.
            return;
        }

        try {

            Surface previewSurface = mSurfaceView.getHolder().getSurface();

            // We set up a CaptureRequest.Builder with the output Surface.
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(previewSurface);

            // Both surfaces are declared as session outputs here, because later requests may only
            // target surfaces configured with the session.
            mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            // The camera is already closed
                            if (null == mCameraDevice) {
                                return;
                            }

                            // When the session is ready, we start displaying the preview.
                            mCaptureSession = cameraCaptureSession;
                            try {
                                // Auto focus should be continuous for camera preview.
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                // Flash is automatically enabled when necessary.
                                setAutoFlash(mPreviewRequestBuilder);

                                // Finally, we start displaying the camera preview.
                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
                                        mCaptureCallback, mHandler);

                                if (mCaptureActivityHandler != null) {
                                    // Start scanning for barcodes
                                    mCaptureActivityHandler.sendEmptyMessageDelayed(R.id.restart_preview, 0L);
                                }
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(
                                CameraCaptureSession cameraCaptureSession) {
                        }
                    }, null
            );

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the current {@link CameraCaptureSession}.
     */
    private void closePreviewSession() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
    }

    /**
     * Configure auto flash to the {@link CaptureRequest.Builder} <code>requestBuilder</code>.
     *
     * @param requestBuilder The builder to be configured
     */
    private void setAutoFlash(CaptureRequest.Builder requestBuilder) {
        if (mFlashSupported) {
            // Without a reported flash, the AE mode from the request template is left unchanged.
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        }
    }

    /**
     * Initiate a still image capture.
     */
    private void capture() {
        if (mCaptureSession == null) {
            return;
        }
        // Set before the request is issued, so results still arriving from the preview cannot
        // trigger a second capture.
        mState = CAMERA_SESSION_STATE_PHOTO_TAKEN;
        try {
            // 这是CaptureRequest.Builder用于拍照。
            final CaptureRequest.Builder captureBuilder =
                    mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the still request targets the image reader, and the preview request targets
            // only the preview surface. This makes still captures the only source of
            // onImageAvailable calls.
            captureBuilder.addTarget(mImageReader.getSurface());

            // Use the same AE and AF modes as the preview.
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            setAutoFlash(captureBuilder);

            CameraCaptureSession.CaptureCallback captureCallback
                    = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                               TotalCaptureResult result) {
                    // requestPreviewFrame left AF_TRIGGER_START on the builder. Replacing it with
                    // CANCEL keeps the restarted repeating preview from re-triggering focus on
                    // every frame.
                    try {
                        // Reset the auto-focus trigger
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        setAutoFlash(mPreviewRequestBuilder);
                        // After this, the camera will go back to the normal state of preview.
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback,
                                mHandler);
                        // Back in PREVIEW, process ignores results until the next
                        // requestPreviewFrame.
                        mState = CAMERA_SESSION_STATE_PREVIEW;
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }
            };

            // The repeating preview is halted for the still capture and restarted in
            // onCaptureCompleted above.
            mCaptureSession.stopRepeating();
            mCaptureSession.capture(captureBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTorch(boolean newSetting) {
        // Flash is automatically enabled when necessary.
        // We don't have the ability to turn on flash arbitrarily through the API
    }

    /**
     * Asks the camera hardware to perform an autofocus.
     *
     */
    @Override
    public synchronized void requestPreviewFrame(Handler handler, final int message) {
        // Stored for onImageAvailable, which answers once the focus and exposure sequence ends in
        // capture(). The preview session must already be configured, since mPreviewRequestBuilder
        // and mCaptureSession are used directly.
        mPreviewHandler = handler;
        mPreviewMessage = message;
        try {

            // This is how to tell the camera to lock focus.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START);
            // Tell #mCaptureCallback to wait for the lock.
            mState = CAMERA_SESSION_STATE_WAITING_LOCK;
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback,
                    mHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过屏幕分辨率计算预览框的大小
     *
     */
    private static int findDesiredDimensionInRange(int resolution, int hardMin, int hardMax) {
        // For example, a 1080-pixel width gives 675, which lies within 240..1200. A 1920-pixel
        // height gives 1200, which is clamped to MAX_FRAME_HEIGHT 675.
        int dim = 5 * resolution / 8; // Target 5/8 of each dimension
        if (dim < hardMin) {
            return hardMin;
        }
        if (dim > hardMax) {
            return hardMax;
        }
        return dim;
    }

    @Override
    public synchronized Rect getFramingRect() {
        // Null until the camera is open and surfaceChanged has reported a size.
        if (mCameraDevice == null || mSurfaceResolution == null) {
            return null;
        }

        int width = findDesiredDimensionInRange(mSurfaceResolution.x, MIN_FRAME_WIDTH, MAX_FRAME_WIDTH);

        int height = findDesiredDimensionInRange(mSurfaceResolution.y, MIN_FRAME_HEIGHT, MAX_FRAME_HEIGHT);


        // Centres the frame. On a 1080x1920 surface with a 675x675 frame, left is (1080-675)/2 =
        // 202 and top is (1920-675)/2 = 622.
        int leftOffset = (mSurfaceResolution.x - width) / 2;
        int topOffset = (mSurfaceResolution.y - height) / 2;
        // The same Rect instance is overwritten and returned on every call, so all callers share
        // it.
        mFramingRect.set(leftOffset, topOffset, leftOffset + width, topOffset + height);
        return mFramingRect;
    }


    @Override
    public synchronized void stopPreview() {
        closePreviewSession();
    }

    @Override
    public void setHandler(CaptureActivityHandler handler) {
        mCaptureActivityHandler = handler;
    }


    /**
     * Like {@link #getFramingRect} but coordinates are in terms of the camera image,
     * not the preview surface.
     *
     * @return The framing rectangle scaled to the camera resolution.
     */
    @Override
    public synchronized Rect getFramingRectInPreview() {
        Rect framingRect = getFramingRect();
        // Null until both the surface size and the camera resolution are known. Each edge is
        // scaled by camera size over surface size, multiplying before dividing so integer division
        // loses less than one pixel. With a 1080x1920 surface, a 1920x1080 camera and left = 202,
        // the left edge becomes 202*1920/1080 = 359.
        if (framingRect == null || mCameraResolution == null) return null;

        // We need to do a normalization at this point.
        mFramingRectInPreview.set(framingRect.left * mCameraResolution.x / mSurfaceResolution.x,
                framingRect.top * mCameraResolution.y / mSurfaceResolution.y,
                framingRect.right * mCameraResolution.x / mSurfaceResolution.x,
                framingRect.bottom * mCameraResolution.y / mSurfaceResolution.y);

        return mFramingRectInPreview;
    }

    @Override
    synchronized public void onImageAvailable(ImageReader reader) {
        // Our CameraCaptureSession provides a YUV_420_888 image to us.
        Image image = reader.acquireNextImage();

        if (mPreviewHandler != null) {
            // Only plane 0, the Y (luminance) plane of YUV_420_888, is copied.
            ByteBuffer imgBuf = image.getPlanes()[0].getBuffer();
            byte[] data;

            try {
                data = new byte[imgBuf.remaining()];
            } catch (OutOfMemoryError ome) {
                // If allocation fails, one garbage collection and a retry are attempted. A second
                // failure returns without sending a message.
                System.gc();
                try {
                    data = new byte[imgBuf.remaining()];
                } catch (OutOfMemoryError e) {
                    image.close();
                    return;
                }
            }
            imgBuf.get(data);

            // arg1 and arg2 carry the camera width and height so the receiver can interpret the
            // byte array.
            Message message = mPreviewHandler.obtainMessage(mPreviewMessage, mCameraResolution.x, mCameraResolution.y,
                    data);
            message.sendToTarget();
            // Clearing the handler means each requestPreviewFrame delivers at most one frame.
            // Later images are discarded until the next request.
            mPreviewHandler = null;
        }

        // The reader holds at most one image, so each acquired image must be closed before another
        // can arrive.
        image.close();
    }
}
