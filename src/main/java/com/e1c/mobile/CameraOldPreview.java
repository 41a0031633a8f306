/*
 * Shows the legacy camera preview on a SurfaceView and sizes the view to match the preview's
 * aspect. The constructor registers the view as its own surface callback, and surfaceCreated
 * attaches the camera to the surface. The first surfaceChanged picks the supported preview size
 * whose aspect is closest to the size last seen by onMeasure. It then sets that size, starts the
 * preview and triggers a relayout so onMeasure reports the fitted size. mLayoutSize guards that
 * step once per surface and is cleared when the surface is destroyed.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public class CameraOldPreview extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Spec size from the latest onMeasure. surfaceChanged uses it instead of its own w and h.
	 */
	private Point mMeasuredViewSize = new Point();
	private Point mLayoutSize;
	private Camera mCamera;

	public CameraOldPreview(Context context, Camera camera) {
		super(context);

		mCamera = camera;

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Push buffers are required for camera preview on old Android releases; later releases
		// ignore this setting.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		try 
		{
            // An IOException is only printed, and the surface stays without preview.
            mCamera.setPreviewDisplay(holder);
        } 
		catch (IOException e)
		{
            e.printStackTrace();
        }
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		mLayoutSize = null;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
	{
	    // Runs once per surface, since prepareOptimalLayoutSize sets mLayoutSize.
	    if (mCamera != null && mLayoutSize == null) 
	    {
		    Camera.Parameters params = mCamera.getParameters();
		    Camera.Size optimalSize = getOptimalPreviewSize(params.getSupportedPreviewSizes(), mMeasuredViewSize.x, mMeasuredViewSize.y);
		    
		    prepareOptimalLayoutSize(optimalSize, mMeasuredViewSize.x, mMeasuredViewSize.y);
		    params.setPreviewSize(optimalSize.width, optimalSize.height);
		    
		    mCamera.setParameters(params);
		    mCamera.startPreview();
		    
		    requestLayout();
	    }
	}
	
    /**
     * Matches aspect only, ignoring resolution, and the first size wins on ties. Example: a
     * 1080x1776 view gives 0.608. 1920x1080 (0.5625) is off by 0.046 while 800x480 (0.6) is off by
     * 0.008, so 800x480 is chosen. An empty list returns null.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h)
	{
    	int reqPreviewWidth = w;
    	int reqPreviewHeight= h;
    	if (w > h)
    	{
    		reqPreviewWidth = h;
    		reqPreviewHeight= w;
    	}
    	float reqRatio = (float)reqPreviewWidth / reqPreviewHeight;
    	float deltaRatioMin = Float.MAX_VALUE;
    	Camera.Size retSize = null;
    	for (Camera.Size size : sizes)
    	{
    		float curRatio = 0;
    		if (size.height > size.width)
    			curRatio = (float)size.width / size.height;
    		else
    			curRatio = (float)size.height / size.width;
    		float deltaRatio = Math.abs(reqRatio - curRatio);
    		if (deltaRatio < deltaRatioMin)
    		{
    			deltaRatioMin = deltaRatio;
    			retSize = size;
    		}
    	}
    	return retSize;
	}
	
	/**
	 * Turns the size to the view's orientation and scales it by the smaller ratio so it fits
	 * inside ww x hh. x always holds the shorter side and y the longer.
	 */
	private void prepareOptimalLayoutSize(Camera.Size optimalSize, int ww, int hh)
	{
		float tmpLayoutWidth  = optimalSize.width;
		float tmpLayoutHeight = optimalSize.height;
		
		if (((tmpLayoutHeight < tmpLayoutWidth) && (hh > ww)) || ((tmpLayoutHeight > tmpLayoutWidth) && (hh < ww)))
		{
			tmpLayoutWidth = optimalSize.height;
			tmpLayoutHeight = optimalSize.width;
		}
		float hRat = hh / tmpLayoutHeight;
		float wRat = ww / tmpLayoutWidth;
		
		float finalRatio = (hRat < wRat) ? hRat : wRat; 
		tmpLayoutHeight *= finalRatio;
		tmpLayoutWidth  *= finalRatio;

		mLayoutSize = new Point();
		if (tmpLayoutHeight < tmpLayoutWidth)
		{
			mLayoutSize.x = (int)tmpLayoutHeight;
			mLayoutSize.y = (int)tmpLayoutWidth;
		}
		else
		{
			mLayoutSize.x = (int)tmpLayoutWidth;
			mLayoutSize.y = (int)tmpLayoutHeight;
		}
	}
    
    /**
     * The spec size is recorded on every pass, even after the fitted size takes effect.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mMeasuredViewSize.x = MeasureSpec.getSize(widthMeasureSpec);
        mMeasuredViewSize.y = MeasureSpec.getSize(heightMeasureSpec);
        if (mLayoutSize == null) 
        	setMeasuredDimension(mMeasuredViewSize.x, mMeasuredViewSize.y);
        else
        	setMeasuredDimension(mLayoutSize.x, mLayoutSize.y);

    }
}
