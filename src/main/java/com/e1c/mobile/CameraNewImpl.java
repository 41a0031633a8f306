/*
 * Runs a Camera2 camera for a capture activity: it finds a camera by facing, opens it on a
 * background handler thread, shows frames through CameraNewPreview, and either takes JPEG photos
 * or feeds a MediaRecorder surface for video. onStart starts the thread and then opens the camera,
 * and onStop releases the camera before stopping the thread. createCameraPreviewSession needs both
 * a preview size and an open device. takePhoto starts a state machine in mCaptureCallback: focus
 * lock, then an optional exposure precapture, then a still capture whose JPEG reaches
 * onImageAvailable and is written to a file. A one-permit semaphore keeps releaseCamera from
 * running while an open request is still pending.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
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
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class CameraNewImpl implements CaptureActivity.CameraImpl, ImageReader.OnImageAvailableListener
{
	/**
	 * Needs no instance and uses App.sActivity, so it can be asked before init has run.
	 */
	public static boolean isCamera2ApiSupported()
	{
		CameraManager cameraManager = (CameraManager)App.sActivity.getSystemService(App.sActivity.CAMERA_SERVICE);
		if (cameraManager != null)
		{
			try
			{
				String[] cameraIds = cameraManager.getCameraIdList();
				if (cameraIds != null && cameraIds.length > 0)
				{
					// Only the first listed camera is checked. The legacy level, a missing level or
					// any exception counts as unsupported.
					CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraIds[0]);
					Integer hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
					Utils.trace("CameraNewImpl.isCamera2ApiSupported() INFO_SUPPORTED_HARDWARE_LEVEL = " + hardwareLevel);
					return hardwareLevel != null && hardwareLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
				}
			} catch (Exception e){}
		}
		return false;
	}

	/**
	 * True when at least one camera id is listed; an access exception or a missing CameraManager
	 * gives false.
	 */
	@Override
	public boolean isCameraSupported()
	{
		Utils.trace(this + ".isCameraSupported()");
		CameraManager cameraManager = (CameraManager)App.sActivity.getSystemService(App.sActivity.CAMERA_SERVICE);
		if (cameraManager != null)
		{
			try
			{
				String[] cameraIds = cameraManager.getCameraIdList();
				if (cameraIds != null && cameraIds.length > 0)
					return true;
			} catch (CameraAccessException e){}
		}
		return false;
	}

	/**
	 * Maps the type to a lens facing and returns the first listed id with that facing. Any other
	 * type leaves facing null, so the first id of any facing matches. Returns null when nothing
	 * matches or the list cannot be read.
	 */
	public String getCameraIdByType(int cameraType)
	{
		Utils.trace(this + ".getCameraIdByType( " + cameraType + " )");
		CameraManager cameraManager = (CameraManager)App.sActivity.getSystemService(App.sActivity.CAMERA_SERVICE);
		if (cameraManager != null)
		{
			Integer facing = null;
			switch (cameraType)
			{
			case CaptureActivity.CAMERA_TYPE_BACK:
				facing = CameraCharacteristics.LENS_FACING_BACK;
				break;
			case CaptureActivity.CAMERA_TYPE_FRONT:
				facing = CameraCharacteristics.LENS_FACING_FRONT;
				break;
			}
			try
			{
				String cameraIds[] = cameraManager.getCameraIdList();
				if (cameraIds != null)
				{
					for(String id : cameraIds)
					{
						CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
						if (facing == null || facing == characteristics.get(CameraCharacteristics.LENS_FACING))
							return id;
					}
				}
			} catch (CameraAccessException e){}
		}
		return null;
	}

	@Override
	public boolean isSpecificDeviceCameraSupported(int cameraType)
	{
		Utils.trace(this + ".isSpecificDeviceCameraSupported( " + cameraType + " )");
		return getCameraIdByType(cameraType) != null;
	}

	/**
	 * Packs JPEG output sizes as [count, w0, h0, w1, h1, ...]; for example sizes 1920x1080 and
	 * 640x480 give [2, 1920, 1080, 640, 480]. Returns null when no camera of the type exists or
	 * reading its characteristics throws.
	 */
	@Override
	public int[] getSupportedCameraResolutions(int cameraType)
	{
		Utils.trace(this + ".getSupportedCameraResolutions( " + cameraType + " )");
		int[] supportedCameraResolutionsArray = null;
		String id = getCameraIdByType(cameraType);
		if (id != null)
		{
			CameraManager cameraManager = (CameraManager)App.sActivity.getSystemService(App.sActivity.CAMERA_SERVICE);
			try
			{
				CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
				StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
				supportedCameraResolutionsArray = new int[sizes.length * 2 + 1];
				supportedCameraResolutionsArray[0] = sizes.length;
				for (int i = 0; i < sizes.length; ++i)
				{
					supportedCameraResolutionsArray[i * 2 + 1] = sizes[i].getWidth();
					supportedCameraResolutionsArray[i * 2 + 2] = sizes[i].getHeight();
				}
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return supportedCameraResolutionsArray;
	}

	/**
	 * True only with two or more camera ids, which is when switchCamera has somewhere to go.
	 */
	@Override
	public boolean hasSeveralCameras()
	{
		CameraManager cameraManager = (CameraManager)App.sActivity.getSystemService(App.sActivity.CAMERA_SERVICE);
		try
		{
			String[] cameraIds = cameraManager.getCameraIdList();
			if (cameraIds != null && cameraIds.length > 1)
				return true;
		}catch (CameraAccessException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Only stores settings and builds the preview view; the camera itself is opened later by
	 * onStart. Quality is kept as a byte because JPEG_QUALITY takes a Byte. The preview is
	 * inserted at child index 0 so it lies under the layout's other children. The id may be null
	 * when no camera has the requested facing.
	 */
	@Override
	public void init(CaptureActivity aActivity, FrameLayout aLayout, int aCameraType, int aMode, int aQuality, int aWidth, int aHeight, boolean aColorEffectMono)
	{
		mActivity = aActivity;
		mLayout = aLayout;
		mMode = aMode;
		mQuality = (byte)aQuality;
		mWidth = aWidth;
		mHeight = aHeight;
		mColorEffectMono = aColorEffectMono;
		mCameraPreview = new CameraNewPreview(aActivity, this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		mLayout.addView(mCameraPreview, 0, params);
		mCurrentCameraID = getCameraIdByType(aCameraType);
	}

	/**
	 * Drops only the activity and layout references; the camera and thread are released by onStop,
	 * not here.
	 */
	@Override
	public void free()
	{
		mActivity = null;
		mLayout = null;
	}

	// Start thread
	private void startThread()
	{
		mThread = new HandlerThread("CameraHandlerThread");
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
	}

	// Stop thread
	private void stopThread()
	{
		mThread.quitSafely();

		try{
			mThread.join();
		}catch(InterruptedException e){}
		mThread = null;
		mHandler = null;
	}

	/**
	 * Tries three rules in turn: an exact match, then the size with the closest width among those
	 * whose aspect ratio is within 0.1 of the target, then the closest width of any ratio.
	 * Example: a target of 1000x750 (ratio 1.333) with sizes 1280x960, 800x600 and 1280x720 skips
	 * 1280x720 (ratio 1.778), and 800x600 wins with a width gap of 200 against 280. Ties keep the
	 * earlier size because the comparison is strict. An empty array gives null.
	 */
	private Size getPhotoResolution(Size[] sizes)
	{
		final double targetRatio = (double)mWidth / mHeight;
		if (sizes != null )
		{
			Size optimalSize = null;
			double minWidthDiff = Double.MAX_VALUE;
			int targetWidth = mWidth;
			for (Size size : sizes)
			{
				int width = size.getWidth();
				int height = size.getHeight();
				if (width == mWidth && height == mHeight)
					return size;

				double ratio = (double)width / height;
				if (Math.abs(ratio - targetRatio) > 0.1)
					continue;
				if (Math.abs(width - targetWidth) < minWidthDiff)
				{
					optimalSize = size;
					minWidthDiff = Math.abs(width - targetWidth);
				}
			}

			if (optimalSize == null)
			{
				// Look for use any resolution if optimal not found.
				minWidthDiff = Double.MAX_VALUE;
				for (Size size : sizes)
				{
					if (Math.abs(size.getWidth() - targetWidth) < minWidthDiff)
					{
						optimalSize = size;
						minWidthDiff = Math.abs(size.getWidth() - targetWidth);
					}
				}
			}
			return optimalSize;
		}
		return null;
	}

	/**
	 * First reads the characteristics and sets up outputs, then opens the device under
	 * mCameraGuard. Any failure reports onCameraError to the activity.
	 */
	@SuppressWarnings("MissingPermission")
	public void openCamera(String id)
	{
		CameraManager cameraManager = (CameraManager)mActivity.getSystemService(App.sActivity.CAMERA_SERVICE);
		try
		{
			CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
			StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			if (map == null)
			{
				mActivity.onCameraError();
				return;
			}
			Size[] list = map.getOutputSizes(ImageFormat.JPEG);
			// Largest JPEG size by area; it is used when no width and height were requested. An
			// empty size list throws here and ends in the catch below.
			Size largest = Collections.max(Arrays.asList(list), new SizeComparator());
			// Photo mode
			if (mMode == CaptureActivity.MODE_PHOTO)
			{
				Size photoSize = largest;
				// A zero width or height means no size was requested, which also keeps
				// getPhotoResolution from dividing by zero.
				if (mWidth != 0 && mHeight != 0)
				{
					photoSize = getPhotoResolution(list);
				}
				// The reader is made only in photo mode and holds one image at a time, so
				// onImageAvailable must close each image before the next one can arrive.
				mImageReader = ImageReader.newInstance(photoSize.getWidth(), photoSize.getHeight(), ImageFormat.JPEG, 1);
				mImageReader.setOnImageAvailableListener(this, mHandler);
			}
			mCameraPreview.setSizes(map.getOutputSizes(SurfaceTexture.class));

			Boolean flashInfo = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
			mFlashSupported = (flashInfo == null) ? false : flashInfo;

			Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
			// A missing facing is treated as back-facing; the value picks the JPEG and video
			// orientation angle.
			mIsBackFacingCamera = (lensFacing == null) ? true : (lensFacing == CameraCharacteristics.LENS_FACING_BACK);

			Float focusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
			// A minimum focus distance of 0 or none means fixed focus, and then WAITING_LOCK
			// accepts an INACTIVE AF state.
			mHasAutoFocus = (focusDistance != null && focusDistance.floatValue() > 0);

		} catch(Exception e)
		{
			e.printStackTrace();
			mActivity.onCameraError();
			return;
		}

		try
		{
			// Waits up to 2.5 s for the permit, which a pending open or a running releaseCamera
			// may hold; a timeout is reported as a camera error.
			if (!mCameraGuard.tryAcquire(2500, TimeUnit.MILLISECONDS))
			{
				mActivity.onCameraError();
			}
			else
			{
				cameraManager.openCamera(id, new CameraDevice.StateCallback()
				{
					@Override
					public void onOpened(CameraDevice aCameraDevice)
					{
						// The permit taken before openCamera is given back once the device is
						// open.
						mCameraGuard.release();
						mCameraDevice = aCameraDevice;
						mCurrentCameraID = mCameraDevice.getId();
						mActivity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								// The preview is a view, so it is prepared on the UI thread, not
								// on the camera handler thread.
								mCameraPreview.prepare();
							}
						});
					}

					@Override
					public void onDisconnected(CameraDevice aCameraDevice)
					{
						// Gives back the permit taken in openCamera, so a releaseCamera blocked on
						// it can continue, unless onOpened already gave it back.
						if (mCameraDevice != aCameraDevice)
							mCameraGuard.release();
						aCameraDevice.close();
						mCameraDevice = null;
					}

					@Override
					public void onError(CameraDevice aCameraDevice, int error)
					{
						// Same permit rule as onDisconnected, and the activity is told of the
						// error.
						if (mCameraDevice != aCameraDevice)
							mCameraGuard.release();
						aCameraDevice.close();
						mCameraDevice = null;
						mActivity.onCameraError();
					}
				}, mHandler);
			}
		}catch(Exception e)
		{
			// Any exception around the open call lands here, releases the permit and reports a
			// camera error.
			mCameraGuard.release();
			e.printStackTrace();
			mActivity.onCameraError();
		}
	}

	/**
	 * acquire blocks until a pending open has called back and released the permit, so the device
	 * is not closed halfway through opening. The session is closed before the device, then the
	 * reader; finally gives the permit back for the next openCamera.
	 */
	@Override
	public void releaseCamera()
	{
		try
		{
			mCameraGuard.acquire();
			closePreviewSession();
			if (mCameraDevice != null)
			{
				mCameraDevice.close();
				mCameraDevice = null;
			}
			if (mImageReader != null)
			{
				mImageReader.close();
				mImageReader = null;
			}
		} catch (InterruptedException e)
		{}
		finally
		{
			mCameraGuard.release();
		}
	}

	@Override
	public void switchCamera()
	{
		// Switch to the next camera id in the list, wrapping around at the end.
		CameraManager cameraManager = (CameraManager)mActivity.getSystemService(App.sActivity.CAMERA_SERVICE);
		if (cameraManager != null)
		{
			try
			{
				String[] cameraIds = cameraManager.getCameraIdList();
				// Example: ids ["0", "1", "2"] with current "2" opens "0". If the current id is
				// not in the list, nothing happens.
				if (cameraIds.length > 1)
				{
					for (int i = 0; i < cameraIds.length; ++i)
					{
						if (cameraIds[i].compareTo(mCurrentCameraID) == 0)
						{
							releaseCamera();
							openCamera(cameraIds[(i + 1) % cameraIds.length]);
							break;
						}
					}
				}
			}catch(CameraAccessException e){}
		}
	}

	/**
	 * mState moves PREVIEW, then WAITING_LOCK from takePhoto, then optionally WAITING_PRECAPTURE
	 * and WAITING_NON_PRECAPTURE, then PHOTO_TAKEN once the still capture is sent.
	 */
	private static final int CAMERA_SESSION_STATE_PREVIEW = 0;
	private static final int CAMERA_SESSION_STATE_WAITING_LOCK = 1;
	private static final int CAMERA_SESSION_STATE_WAITING_PRECAPTURE = 2;
	private static final int CAMERA_SESSION_STATE_WAITING_NON_PRECAPTURE = 3;
	private static final int CAMERA_SESSION_STATE_PHOTO_TAKEN = 4;

	/**
	 * Called only from WAITING_LOCK when exposure has not converged; the single capture result
	 * goes to mCaptureCallback, which then advances the state.
	 */
	private void preCapture()
	{
		// This is how to tell the camera to trigger.
		try
		{
			mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
					CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
			// Tell #mCaptureCallback to wait for the precapture sequence to be set.
			mState = CAMERA_SESSION_STATE_WAITING_PRECAPTURE;
			mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mHandler);
		}catch (CameraAccessException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Enables auto flash on the request if the camera has a flash unit.
	 */
	private void setAutoFlash(CaptureRequest.Builder requestBuilder)
	{
		if (mFlashSupported)
			requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
	}

	/**
	 * Needs mImageReader, which exists only in photo mode. Repeating preview is stopped before the
	 * still capture is sent. A null handler makes the empty callback run on the calling thread's
	 * looper, here the camera handler thread.
	 */
	private void capturePhoto()
	{
		if (mCameraDevice == null)
			return;
		try
		{
			// This is the CaptureRequest.Builder that we use to take a picture.
			final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			captureBuilder.addTarget(mImageReader.getSurface());

			// Use the same AE and AF modes as the preview.
			captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			setAutoFlash(captureBuilder);
			// The byte from init fits the Byte type of JPEG_QUALITY.
			captureBuilder.set(CaptureRequest.JPEG_QUALITY, mQuality);
			captureBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, (mColorEffectMono) ? CaptureRequest.CONTROL_EFFECT_MODE_MONO : CaptureRequest.CONTROL_EFFECT_MODE_OFF);

			// The activity supplies the rotation, which depends on whether the lens faces back.
			captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, mActivity.getCameraImageAngle(mIsBackFacingCamera));

			CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback()
			{
				@Override
				public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
				{
				}
			};

			mCaptureSession.stopRepeating();
			mCaptureSession.capture(captureBuilder.build(), captureCallback, null);
		} catch (CameraAccessException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The session must be configured with every surface it will later capture to, so in photo mode
	 * the reader surface is added next to the preview; capturePhoto targets it.
	 */
	void createCameraPreviewSession()
	{
		Size size = mCameraPreview.getPreviewSize();
		try
		{
			// Nothing happens until the preview knows its size and the camera is open.
			if (size != null && mCameraDevice != null)
			{
				final SurfaceTexture texture = mCameraPreview.getSurfaceTexture();

				// We configure the size of default buffer to be the size of camera preview we want.
				texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
				// This is the output Surface we need to start preview.
				final Surface surface = new Surface(texture);

				// We set up a CaptureRequest.Builder with the output Surface.
				mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

				mPreviewRequestBuilder.addTarget(surface);

				List<Surface> outputSurfaces;
				if (mImageReader != null)
				{
					outputSurfaces = Arrays.asList(surface, mImageReader.getSurface());
				}
				else
				{
					outputSurfaces = Arrays.asList(surface);
				}

				// A null handler here delivers the session callbacks on the calling thread's
				// looper.
				mCameraDevice.createCaptureSession(outputSurfaces, new CameraCaptureSession.StateCallback() {
						@Override
						public void onConfigured(CameraCaptureSession cameraCaptureSession)
						{
							// The camera is already closed
							if (null == mCameraDevice)
							{
								return;
							}
							// When the session is ready, we start displaying the preview.
							mCaptureSession = cameraCaptureSession;
							try
							{
								// Auto focus should be continuous for camera preview.
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
								// Flash is automatically enabled when necessary.
								setAutoFlash(mPreviewRequestBuilder);
								mPreviewRequest = mPreviewRequestBuilder.build();
								// Preview results reach mCaptureCallback on every frame; in
								// PREVIEW state they are ignored, but they keep the photo sequence
								// moving once takePhoto changes mState.
								mCaptureSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback, mHandler);

							} catch(CameraAccessException e)
							{
								e.printStackTrace();
							}
						}

						@Override
						public void onConfigureFailed(CameraCaptureSession cameraCaptureSession)
						{
							// A failed configuration leaves no session, so the activity is told of
							// the camera error.
							mActivity.onCameraError();
						}
					}, null);
			}
		} catch(CameraAccessException e)
		{
			e.printStackTrace();
		}
	}

	private void closePreviewSession()
	{
		// Does nothing when no session exists, so releaseCamera and prepareForVideoRecording may
		// both call it.
		if (mCaptureSession != null)
		{
			mCaptureSession.close();
			mCaptureSession = null;
		}
	}

	/**
	 * Sends a single AF trigger through the preview builder; the rest of the photo sequence is
	 * driven by results arriving in mCaptureCallback. Requires a session from
	 * createCameraPreviewSession.
	 */
	@Override
	public void takePhoto()
	{
		try
		{
			mPreviewRequestBuilder.set(
					CaptureRequest.CONTROL_AF_TRIGGER,
					CameraMetadata.CONTROL_AF_TRIGGER_START);
			// Tell #mCaptureCallback to wait for the lock.
			mState = CAMERA_SESSION_STATE_WAITING_LOCK;
			mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback,
					mHandler);
		} catch (CameraAccessException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs on mHandler and acts only on completed results; partial results are ignored.
	 */
	private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback()
	{
		private void process(CaptureResult result)
		{
			switch (mState) {
				case CAMERA_SESSION_STATE_PREVIEW:
				{
					break;
				}
				case CAMERA_SESSION_STATE_WAITING_LOCK:
				{
					// A null AF state means focus cannot be reported, so the photo is taken at
					// once. Locked states, or INACTIVE on a fixed-focus lens, go on to the
					// exposure check. Any other state, such as still scanning, waits for the next
					// result.
					Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
					if (afState == null)
					{
						mState = CAMERA_SESSION_STATE_PHOTO_TAKEN;
						capturePhoto();
					}
					else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
							|| afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
							|| (afState == CaptureResult.CONTROL_AF_STATE_INACTIVE && mHasAutoFocus == false))
					{
						Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
						// Exposure that is converged or unknown allows capture right away;
						// otherwise the precapture metering sequence runs first.
						if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED)
						{
							// The state is set before capturePhoto so later frames do not start a
							// second capture.
							mState = CAMERA_SESSION_STATE_PHOTO_TAKEN;
							capturePhoto();
						}
						else
						{
							preCapture();
						}
					}
					break;
				}
				case CAMERA_SESSION_STATE_WAITING_PRECAPTURE:
				{
					// CONTROL_AE_STATE can be null on some devices
					Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
					// Waits until exposure has entered precapture or flash-required, which shows
					// the trigger was seen.
					if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED)
					{
						mState = CAMERA_SESSION_STATE_WAITING_NON_PRECAPTURE;
					}
					break;
				}
				case CAMERA_SESSION_STATE_WAITING_NON_PRECAPTURE:
				{
					// CONTROL_AE_STATE can be null on some devices
					Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
					// Captures once exposure has left PRECAPTURE, that is, metering has finished.
					if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE)
					{
						mState = CAMERA_SESSION_STATE_PHOTO_TAKEN;
						capturePhoto();
					}
					break;
				}
			}
		}

		@Override
		public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult)
		{}

		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
		{
			process(result);
		}
	};

	@Override
	public void onStart()
	{
		// The thread must start first because openCamera registers its callbacks on mHandler.
		startThread();
		openCamera(mCurrentCameraID);
	}

	@Override
	public void onStop()
	{
		// The camera is released while the handler thread still exists, and only then is the
		// thread stopped.
		releaseCamera();
		stopThread();
	}

	@Override
	public void prepareForVideoRecording(MediaRecorder aMediaRecorder)
	{
		// The preview session is closed so startVideoRecording can build a session that includes
		// the recorder surface.
		closePreviewSession();
		aMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		aMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

		int cameraId = 0;
		try
		{
			// CamcorderProfile needs an int id; a non-numeric camera id falls back to 0.
			cameraId = Integer.parseInt(mCurrentCameraID);
		}catch (NumberFormatException e){}
		// mQuality doubles as the video quality: only VIDEO_QUALITY_HIGH picks the high profile,
		// and any other value picks the low one.
		CamcorderProfile profile = CamcorderProfile.get(cameraId, (mQuality != CaptureActivity.VIDEO_QUALITY_HIGH) ? CamcorderProfile.QUALITY_LOW : CamcorderProfile.QUALITY_HIGH);
		if (profile == null)
		{
			// Profile not found for some reason.
			// Use hardcoded defaults.
			profile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
			profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
			profile.videoFrameRate = 15;
		}
		aMediaRecorder.setProfile(profile);
		// Uses the same facing-based rotation as photos.
		aMediaRecorder.setOrientationHint(mActivity.getCameraImageAngle(mIsBackFacingCamera));
	}

	/**
	 * Builds a recording session that feeds both the preview and the recorder surface. The
	 * repeating request has no capture callback, so the photo state machine stays idle. When the
	 * preview size is unknown nothing happens, and onVideoRecordStart is never called.
	 */
	@Override
	public void startVideoRecording(final MediaRecorder aMediaRecorder)
	{
		Size size = mCameraPreview.getPreviewSize();
		if (size != null)
		{
			final SurfaceTexture texture = mCameraPreview.getSurfaceTexture();

			// We configure the size of default buffer to be the size of camera preview we want.
			texture.setDefaultBufferSize(size.getWidth(), size.getHeight());

			// Set up Surface for camera preview and MediaRecorder
			try
			{
				mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
				Surface previewSurface = new Surface(texture);
				mPreviewRequestBuilder.addTarget(previewSurface);
				mPreviewRequestBuilder.addTarget(aMediaRecorder.getSurface());

				mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, aMediaRecorder.getSurface()), new CameraCaptureSession.StateCallback() {
					@Override
					public void onConfigured(CameraCaptureSession cameraCaptureSession)
					{
						// When the session is ready, we start displaying the preview.
						mCaptureSession = cameraCaptureSession;
						// Use automatic control mode for recording.
						mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
						mPreviewRequest = mPreviewRequestBuilder.build();
						try
						{
							mCaptureSession.setRepeatingRequest(mPreviewRequest, null, mHandler);
						} catch(CameraAccessException e)
						{
							e.printStackTrace();
						}

						// The start is reported on the UI thread only after the repeating request
						// has been issued.
						mActivity.runOnUiThread(new Runnable() {
							public void run()
							{
								mActivity.onVideoRecordStart();
							}
						});
					}

					@Override
					public void onConfigureFailed(CameraCaptureSession cameraCaptureSession)
					{
						mActivity.onCameraError();
					}
				}, mHandler);

			} catch(CameraAccessException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on mHandler for each JPEG, copies plane 0 into a byte array and writes it to a
	 * time-named file. Every path closes the image, which the one-image reader needs before it can
	 * deliver another.
	 */
	@Override
	public void onImageAvailable(ImageReader reader)
	{
		Utils.trace(this + ".onImageAvailable()");
		File output = Utils.openFileFromTimeTemplate("multimedia/photo", ".jpg");

		Image image = reader.acquireNextImage();
		ByteBuffer buffer = image.getPlanes()[0].getBuffer();
		byte[] bytes;
		try
		{
			// On OutOfMemoryError the native side is asked to free memory and GC is forced before
			// one retry; a second failure closes the image and reports a memory error.
			bytes = new byte[buffer.remaining()];
		}
		catch (OutOfMemoryError e)
		{
			App.NativeOnLowMemory();
			// Force GC execution.
			// App.NativeOnLowMemory() just release possible allocations in dalvik memory, but no immediate
			// GC execution. But without any GC, next code can results also OutOfMemoryError.
			System.gc();

			try
			{
				bytes = new byte[buffer.remaining()];
			} catch (OutOfMemoryError e1)
			{
				image.close();
				mActivity.onMemoryError();
				return;
			}
		}
		buffer.get(bytes);
		FileOutputStream fileOutputStream = null;
		try
		{
			fileOutputStream = new FileOutputStream(output);
			fileOutputStream.write(bytes);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			mActivity.onPhotoError();
			return;
		}
		finally
		{
			try
			{
				image.close();
				if (fileOutputStream != null)
					fileOutputStream.close();
			} catch (IOException e){}
		}
		// Reached only after a successful write; a null file from the template gives a null path.
		mActivity.onPhotoResult((output != null) ? output.getAbsolutePath() : null);
	}

	/**
	 * Orders sizes by pixel area; the products are taken in long to avoid int overflow. Example:
	 * 4000x3000 = 12,000,000 against 1920x1080 = 2,073,600 gives 1.
	 */
	static class SizeComparator implements Comparator<Size>
	{
		@Override
		public int compare(Size lhs, Size rhs)
		{
			return Long.signum((long)lhs.getWidth() * lhs.getHeight() - (long)rhs.getWidth() * rhs.getHeight());
		}
	}

	private CaptureActivity mActivity;
	private FrameLayout mLayout;
	private int mMode;
	/**
	 * Holds the JPEG quality for photos, and in video mode it is compared with VIDEO_QUALITY_HIGH.
	 */
	private byte mQuality;
	private int mWidth;
	private int mHeight;
	private boolean mColorEffectMono;
	private CameraNewPreview mCameraPreview;
	private CameraDevice mCameraDevice;
	/**
	 * Set by init and by each successful open; read by onStart, switchCamera and the video profile
	 * lookup.
	 */
	private String mCurrentCameraID;
	/**
	 * One permit, held from the open request until the device opens or fails, and while
	 * releaseCamera runs.
	 */
	private Semaphore mCameraGuard = new Semaphore(1);
	private ImageReader mImageReader;
	private HandlerThread mThread;
	/**
	 * Null whenever the thread is stopped; all camera callbacks that receive a handler use it.
	 */
	private Handler mHandler;
	private CameraCaptureSession mCaptureSession;
	private CaptureRequest mPreviewRequest;
	/**
	 * Shared by the preview session, the AF and AE triggers of the photo sequence and the
	 * recording session; each new session replaces it.
	 */
	private CaptureRequest.Builder mPreviewRequestBuilder;
	private boolean mFlashSupported;
	private boolean mIsBackFacingCamera;
	// The current state of camera state for taking pictures.
	private int mState = CAMERA_SESSION_STATE_PREVIEW;
	/**
	 * False for fixed-focus lenses, which lets an INACTIVE AF state count as locked.
	 */
	private boolean mHasAutoFocus;
}
