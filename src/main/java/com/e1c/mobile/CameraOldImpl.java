/*
 * Runs photo and video capture through the legacy android.hardware.Camera API for CaptureActivity.
 * init stores the settings and calls openCamera, which opens the device and sets the display angle
 * and photo parameters. It then adds a CameraOldPreview beneath the layout's other views. A photo
 * flows takePhoto → autoFocus callback → takePicture → onPictureTaken, which decodes the JPEG and
 * runs it through applyAffects for rotation, scaling and mono. It then writes a timestamped file
 * and reports the path or an error to the activity. mCurrentCameraID records which camera is open
 * and drives switching, image rotation and video profiles. onStop releases the camera and onStart
 * reopens it.
 */
package com.e1c.mobile;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class CameraOldImpl implements CaptureActivity.CameraImpl, Camera.AutoFocusCallback, Camera.PictureCallback {
	
	CaptureActivity mActivity;
	
	Camera mCamera;
	FrameLayout mLayout;
	CameraOldPreview mCameraPreview;
	
	/**
	 * 0 for the back camera and 1 for the front. Set only after a successful open, and to 0 when
	 * the front open fell back to the back camera.
	 */
	private int mCurrentCameraID;
	/**
	 * Only MODE_PHOTO makes openCamera apply JPEG quality and picture size.
	 */
	private int mMode;
	/**
	 * Used as JPEG quality for photos and compared with VIDEO_QUALITY_HIGH for video.
	 */
	private int mQuality;
	/**
	 * Requested picture size. If either this or mHeight is 0, openCamera keeps the device's
	 * default picture size.
	 */
	private int mWidth;
	private int mHeight;
    private boolean mColorEffectMono;
        
    @Override
    public boolean isCameraSupported() 
    {
    	Utils.trace(this + ".isCameraSupported()");
    	
		return Camera.getNumberOfCameras() > 0;
    }
    
    /**
     * Back maps to index 0 and front to 1. Any other type gets 0 if the device declares a camera,
     * else 1 if it declares a front camera, else -1.
     */
    public int getCameraIdByType(final int cameraType) 
    {
    	Utils.trace(this + ".getCameraIdByType( " + cameraType + " )");
    	
    	int currentCameraID = -1;
    	switch(cameraType) 
    	{
    	case CaptureActivity.CAMERA_TYPE_BACK: currentCameraID = 0; break;
		case CaptureActivity.CAMERA_TYPE_FRONT: currentCameraID = 1; break;
		default:
		{
		    PackageManager pm = App.sActivity.getPackageManager();
		    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
		    {
		        currentCameraID = 0;
		    } 
		    else if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) 
		    {
		    	currentCameraID = 1;
		    }   
		    break; 
		}
    	}
    	return currentCameraID;
    }

    /**
     * Decided from declared features only, without opening the camera. An id of -1 falls to the
     * default case and gives false.
     */
    @Override
    public boolean isSpecificDeviceCameraSupported(int cameraType) 
    {
    	Utils.trace(this + ".isSpecificDeviceCameraSupported( " + cameraType + " )");
    	
    	boolean isSupported = false;
    	switch(getCameraIdByType(cameraType)) 
    	{
    	case 0: isSupported = App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA); break;
		case 1: isSupported = App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT); break;
		default: isSupported = false; break;
		}
    	return isSupported;
    }
    
    /**
     * Opens the camera just to read its picture sizes. The result is {count, w0, h0, w1, h1, ...},
     * so sizes 640x480 and 1280x720 give {2, 640, 480, 1280, 720}. If neither open succeeds,
     * localCamera stays null, the outer catch swallows the exception and null is returned.
     */
    @Override
    public int[] getSupportedCameraResolutions(int cameraType) 
    {
    	Utils.trace(this + ".getSupportedCameraResolutions( " + cameraType + " )");
    	
    	int cameraID = getCameraIdByType(cameraType);
        Camera localCamera = null;
        int[] supportedCameraResolutionsArray = null;
        List<Camera.Size>  supportedCameraResolutionsList = null;
        try
        {
            try
            {
                localCamera = Camera.open(cameraID);
            }
            catch (Exception e) 
            {
            	// A failed front-camera open is retried on index 0 when a front camera feature is
            	// declared.
            	if ((cameraID == 1) && App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) 
                {
                	localCamera = Camera.open(0);
                }
            }
            supportedCameraResolutionsList = localCamera.getParameters().getSupportedPictureSizes();
            if (supportedCameraResolutionsList != null)
            {
            	supportedCameraResolutionsArray = new int[supportedCameraResolutionsList.size()*2+1];
            	supportedCameraResolutionsArray[0] = supportedCameraResolutionsList.size();
            	for (int i = 0; i < supportedCameraResolutionsList.size(); i++)
            	{
            		supportedCameraResolutionsArray[i*2+1] = supportedCameraResolutionsList.get(i).width;
            		supportedCameraResolutionsArray[i*2+2] = supportedCameraResolutionsList.get(i).height;
            	}
            	
            }
            localCamera.release();
        }
        catch (Exception e)
        {
        }
    	
    	return supportedCameraResolutionsArray;
    }    
	
	@Override
	public boolean hasSeveralCameras() 
	{
		return isSpecificDeviceCameraSupported(CaptureActivity.CAMERA_TYPE_FRONT) && Camera.getNumberOfCameras() > 1;
	}

	/**
	 * All fields must be set before openCamera, which reads mMode, mQuality, mWidth and mHeight.
	 */
	@Override
	public void init(CaptureActivity aActivity, FrameLayout aLayout, int aCameraType, int aMode, int aQuality, int aWidth, int aHeight, boolean aColorEffectMono)
	{
	    	mActivity = aActivity;
	    	mLayout = aLayout;
		mMode = aMode;
		mQuality = aQuality;
		mWidth = aWidth;
		mHeight = aHeight;
		mColorEffectMono = aColorEffectMono;
		openCamera(getCameraIdByType(aCameraType));
	}

	/**
	 * Drops only the references. The camera itself is released by releaseCamera or onStop.
	 */
	@Override
	public void free() {
		mActivity = null;
		mLayout = null;
	}

	/**
	 * Success returns from inside the try. Every other path, including any exception and a device
	 * with no cameras, ends at onCameraError.
	 */
	public void openCamera(int aCameraID)
	{
		mCamera = null;
		try 
		{
		    if (Camera.getNumberOfCameras() > 0)
			{
			    try
			    {
                    mCamera = Camera.open(aCameraID);
			    }
			    catch (Exception e) 
			    {
                    if ((aCameraID == 1) && App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) 
                    {
                    	mCamera = Camera.open(0);
                    	// Keeps mCurrentCameraID in step with the camera that actually opened.
                    	aCameraID = 0;
                    }
			    }
			    
				if (mCamera != null)
				{
					mCurrentCameraID = aCameraID;
					// Fixed 90-degree display rotation for a portrait preview.
					mCamera.setDisplayOrientation(90);
					if (mMode == CaptureActivity.MODE_PHOTO)
					{
					    Camera.Parameters params = mCamera.getParameters();
					    params.setJpegQuality(mQuality);
					    if (mWidth != 0 && mHeight != 0) 
					    {
					        Camera.Size optimalSize = getPhotoResolution(params.getSupportedPictureSizes());					    
					        params.setPictureSize(optimalSize.width, optimalSize.height);
					    }
						mCamera.setParameters(params);
					}
					
					createCameraPreview();
					return;
				}
			}
		}
		catch (Exception e)
		{
		}
		mActivity.onCameraError();
	}

	/**
	 * Preview is stopped before release. Both fields are nulled, so a second call does nothing.
	 */
	@Override
	public void releaseCamera()
	{
		if (mCamera != null) 
		{
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		if (mLayout != null && mCameraPreview != null)
		{
			mLayout.removeView(mCameraPreview);
			mCameraPreview = null;
		}
	}
	
	/**
	 * Index 0 puts the preview behind the layout's other children. WRAP_CONTENT lets
	 * CameraOldPreview.onMeasure choose its size, centred in the layout.
	 */
	private void createCameraPreview()
	{
		mCameraPreview = new CameraOldPreview(mActivity, mCamera);
		FrameLayout.LayoutParams cameraParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		cameraParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
		mLayout.addView(mCameraPreview, 0, cameraParams);
	}

	@Override
	public void switchCamera() 
	{
		releaseCamera();
		// Toggles between indices 0 and 1. openCamera may still end on 0 through its fallback.
		openCamera(mCurrentCameraID == 0 ? 1 : 0);
	}
	
	//Функция вычисления оптимального разрешения снимаемого изображения
	private Camera.Size getPhotoResolution(List<Camera.Size> sizes)
	{
		if (sizes != null) 
		{
			Camera.Size optimalSize = null;

			// Example with a requested 1600x1200 (ratio 1.333): 1920x1080 (1.778) is beyond the
			// tolerance. 1280x960 (width off by 320) beats 2048x1536 (off by 448), so 1280x960 is
			// chosen. An exact size match returns at once. mHeight must be non-zero, as openCamera
			// ensures.
			final double ASPECT_TOLERANCE = 0.1;
			double targetRatio = (double) mWidth / mHeight;
			double minDiff = Double.MAX_VALUE;
			int targetWidth = mWidth;

			// Ищем точное совпадение разрешений
			for (Camera.Size size : sizes) 
			{
				if (size.width == mWidth && size.height == mHeight) return size;
				double ratio = (double) size.width / size.height;
				if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
				if (Math.abs(size.width - targetWidth) < minDiff) 
				{
					optimalSize = size;
					minDiff = Math.abs(size.width - targetWidth);
				}
			}
			// В случае отсутствия, ищем наиболее подходящее
			if (optimalSize == null) 
			{
				// The fallback ignores aspect and takes the width closest to the request. The
				// first one wins on ties.
				minDiff = Double.MAX_VALUE;
				for (Camera.Size size : sizes) 
				{
					if (Math.abs(size.width - targetWidth) < minDiff) 
					{
						optimalSize = size;
						minDiff = Math.abs(size.width - targetWidth);
					}
				}
			}
			return optimalSize;
		}
		return null;
	}

	/**
	 * Focus runs first. The picture is taken in onAutoFocus.
	 */
	@Override
	public void takePhoto() 
	{
		mCamera.autoFocus(this);
	}

	/**
	 * The success flag is ignored, so a picture is taken even when focus failed. A
	 * RuntimeException from takePicture is reported as a camera error.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
        try 
        {
            mCamera.takePicture(null, null, this);
        } 
        catch (RuntimeException e)
        {
			e.printStackTrace();
			mActivity.onCameraError();
        }
	}

    /**
     * Draws aSrc through the matrix onto a new bitmap sized to the transformed bounds. aSrc is
     * recycled, so the caller must not use it afterwards.
     */
    Bitmap applyAffects(Bitmap aSrc, Matrix matrix, boolean mono)
    {
        Bitmap bitmap = null;
        
        int width = aSrc.getWidth();
		int height  = aSrc.getHeight();
	
		RectF bounds = new RectF(0, 0, width, height);
		RectF transformed = null;
	
		Canvas canvas;
		Paint paint;
	
		// Retry with a smaller scale when memory runs out
		int tryCount = 0;
		// At most three allocation attempts. Before each retry it signals low memory, runs GC and
		// shrinks the matrix by 0.75. For example, 3000x4000 becomes 2250x3000. The matrix is the
		// caller's object and is changed in place. A matrix that starts as identity turns
		// non-identity after one shrink, so bounds are computed from then on.
		while (bitmap == null) 
		{
			if (!matrix.isIdentity()) 
			{
				transformed = new RectF();
				matrix.mapRect(transformed, bounds);
	
				width  = Math.round(transformed.width());
				height = Math.round(transformed.height());
			}
	
			try 
			{
				// Mono output has no colour, so RGB_565 is enough and uses half the bytes of
				// ARGB_8888.
				bitmap = Bitmap.createBitmap(width, height, mono ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
			} 
			catch (OutOfMemoryError e) 
			{
				if (++tryCount > 2)
				    return null;
				App.NativeOnLowMemory();
				System.gc();
			    matrix.postScale(0.75f, 0.75f);
			}
		}
	
		bitmap.setDensity(aSrc.getDensity());
		
		canvas = new Canvas(bitmap);
		
		paint = null;
		if (mono)
		{
	        ColorMatrix colorMatrix = new ColorMatrix();
	        colorMatrix.setSaturation(0);
	        paint = new Paint();
	        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}

		if (transformed != null) 
		{
			// Rotation about the origin can map the image to negative coordinates. The shift moves
			// the mapped rectangle back to (0, 0).
			canvas.translate(-transformed.left, -transformed.top);
			canvas.concat(matrix);
		}
	
		canvas.drawBitmap(aSrc, 0, 0, paint);
		aSrc.recycle();
	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
			// Detaches the canvas from the result bitmap on API 14 and later.
			canvas.setBitmap(null);
		}
	
		return bitmap;
    }
    
	private Matrix getMatrix()
	{
		Matrix matrix = new Matrix();

		// Mirror image for front camera
		if ((mCurrentCameraID == 1) || (!isSpecificDeviceCameraSupported(CaptureActivity.CAMERA_TYPE_BACK) && (isSpecificDeviceCameraSupported(CaptureActivity.CAMERA_TYPE_FRONT)))) 
		{
			Matrix matrixMirrorY = new Matrix(); 
			float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
			matrixMirrorY.setValues(mirrorY);
	
			matrix.postConcat(matrixMirrorY);
		}
		
		// The angle comes from the activity, told whether the back camera (index 0) is active.
		matrix.setRotate(mActivity.getCameraImageAngle(mCurrentCameraID == 0));

		return matrix;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) 
	{

		// Preview stays stopped after a shot; nothing here restarts it.
		camera.cancelAutoFocus();
		camera.stopPreview();

		File file = Utils.openFileFromTimeTemplate("multimedia/photo", ".jpg");
		
		try
		{
		    Bitmap bmp = null;
		    // Decoding is retried once after signalling low memory. A second OutOfMemoryError is
		    // reported as a memory error.
		    try
		    {
		    	bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		    }
		    catch (OutOfMemoryError e) 
		    {
		    	App.NativeOnLowMemory();
		    	System.gc();
		    	try
		    	{
		    		bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		    	}
		    	catch (OutOfMemoryError e2) 
		    	{
		    		mActivity.onMemoryError();
		    		return;
		    	}
			}
			System.gc();

			// A null result means applyAffects ran out of its allocation retries.
			bmp = applyAffects(bmp, getMatrix(), mColorEffectMono);
			
			if (bmp != null)
			{
				OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
				bmp.compress(Bitmap.CompressFormat.JPEG, mQuality, out);
				
				// Recycling here follows compress, which has already written all its data into the
				// buffered stream.
				bmp.recycle();
				out.flush();
				out.close();
			    
				mActivity.onPhotoResult(file != null ? file.getAbsolutePath() : null);
			}
			else
			{
				mActivity.onMemoryError();
			}
		} 
		catch (IOException e) 
		{
			mActivity.onPhotoError();
		}
	}

	/**
	 * Reopens the last camera after onStop released it. The mCamera check avoids opening twice.
	 */
	@Override
	public void onStart() {
		if (mCamera == null)
			openCamera(mCurrentCameraID);
	}

	@Override
	public void onStop() {
		releaseCamera();
	}

	/**
	 * The camera is stopped and unlocked so MediaRecorder can take it over. High quality uses the
	 * default profile for the back camera and camera 1's profile for the front. Low quality falls
	 * back to camera 0's low profile forced to MPEG-4 at 15 fps when the default is missing. The
	 * orientation hint matches the photo rotation.
	 */
	@Override
	public void prepareForVideoRecording(MediaRecorder aMediaRecorder) {
		mCamera.stopPreview();     
		mCamera.unlock();
		
		aMediaRecorder.setCamera(mCamera);
		aMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		aMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        if (mQuality == CaptureActivity.VIDEO_QUALITY_HIGH)
        {
            if (mCurrentCameraID == 0)
            {
        	    aMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
            } 
            else
            {
        	    aMediaRecorder.setProfile(CamcorderProfile.get(1, CamcorderProfile.QUALITY_HIGH));
            }
        } 
        else 
        {
        	CamcorderProfile recProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        	if (recProfile == null)
        	{
        		recProfile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
        		recProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
        		recProfile.videoFrameRate = 15;
        	}
    	    aMediaRecorder.setProfile(recProfile);
        }
	    
	    aMediaRecorder.setOrientationHint(mActivity.getCameraImageAngle(mCurrentCameraID == 0));
	    aMediaRecorder.setPreviewDisplay(mCameraPreview.getHolder().getSurface());
	}

	/**
	 * Only notifies the activity; the recorder is not started here.
	 */
	@Override
	public void startVideoRecording(MediaRecorder aMediaRecorder) {
		mActivity.onVideoRecordStart();
	}

}
