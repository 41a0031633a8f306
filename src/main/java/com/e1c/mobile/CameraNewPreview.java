/*
 * Sizes a camera preview on a TextureView and asks CameraNewImpl to build its preview session once
 * a size is known. setSizes stores the candidate sizes and registers the view as its own surface
 * listener. Surface callbacks then run prepareLayout, which picks a preview size within 1920x1080
 * and computes a fitted layout size with the same aspect. It then triggers a relayout so onMeasure
 * applies that size, and starts the session. mLayoutSize works as a once-per-surface guard: it is
 * null until prepareLayout runs and is cleared by setSizes, prepare and surface destruction.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
public class CameraNewPreview extends TextureView implements TextureView.SurfaceTextureListener {

	/**
	 * Candidates larger than this in either dimension are skipped by every pass of
	 * getOptimalPreviewSize; only the last fallback, choices[0], can exceed it.
	 */
	private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    
	private CameraNewImpl mCameraImpl;
	private Point mLayoutSize;
    private Size[] mSizes;
	private Size mPreviewSize;
	/**
	 * Last surface size given to prepareLayout, reused by prepare when no callback brings a new
	 * one.
	 */
	private int mWidth, mHeight;

	public CameraNewPreview(Context context, CameraNewImpl aCameraImpl) {
		super(context);
		mCameraImpl = aCameraImpl; 
	}

	/**
	 * Registering the listener here means surface callbacks can only reach prepareLayout after
	 * mSizes has been set.
	 */
	public void setSizes(android.util.Size[] aSizes) 
	{
		mSizes = aSizes;

		mPreviewSize = null;
		mLayoutSize = null;

		setSurfaceTextureListener(this);
	}

	public Size getPreviewSize() 
	{
		return mPreviewSize;
	}
	
    /**
     * Before a layout size exists the view takes the full spec size; after that it reports the
     * fitted size, so the preview keeps the chosen size's aspect.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mLayoutSize == null) 
        	setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        else
        	setMeasuredDimension(mLayoutSize.x, mLayoutSize.y);
    }	
	
	/**
	 * Ratios are taken as short side over long side, so orientation does not affect the match. For
	 * example, a 1080x1920 view gives 0.5625: a 1920x1080 option matches exactly, while 640x480
	 * (0.75) is off by 0.1875 and is dropped. Among the best matches, the smallest one that covers
	 * the view (by CameraNewImpl.SizeComparator) wins, else the largest one that does not. If no
	 * choice is within the limit, choices[0] is returned. An empty array throws at that index.
	 */
	Size getOptimalPreviewSize(android.util.Size[] choices, int textureViewWidth,
            int textureViewHeight) 
	{
        List<Size> bigEnough = new ArrayList<Size>();
        List<Size> notBigEnough = new ArrayList<Size>();

        boolean rotateAspect = (textureViewWidth < textureViewHeight);
        float reqRatio = 0;
        if (rotateAspect)
        {
        	reqRatio = (float)textureViewWidth / textureViewHeight;
        }
        else
        {
        	reqRatio = (float)textureViewHeight / textureViewWidth;
        }
        
        // The first pass finds the smallest ratio difference among sizes within 1920x1080. The
        // second pass keeps only sizes within the same limit whose difference equals that
        // minimum, and the float equality holds because both passes compute the same value.
        float deltaRatioMin = Float.MAX_VALUE;
        for (Size option : choices) 
        {
        	if (option.getWidth() > MAX_PREVIEW_WIDTH || option.getHeight() > MAX_PREVIEW_HEIGHT)
        		continue;
        	
    	    boolean curRotateAspect = (option.getWidth() < option.getHeight());
        	float curRatio = 0;
        	if (curRotateAspect)
        	{
        		curRatio = (float)option.getWidth() / option.getHeight();
        	}
        	else
        	{
        		curRatio = (float)option.getHeight() / option.getWidth();
        	}
        	float deltaRatio = Math.abs(reqRatio - curRatio);
        	
        	if (deltaRatio < deltaRatioMin) 
        		deltaRatioMin = deltaRatio;
        }
         
        for (Size option : choices) 
        {
        	if (option.getWidth() > MAX_PREVIEW_WIDTH || option.getHeight() > MAX_PREVIEW_HEIGHT)
        		continue;
        	
    	    boolean curRotateAspect = (option.getWidth() < option.getHeight());
        	float curRatio = 0;
        	if (curRotateAspect)
        	{
        		curRatio = (float)option.getWidth() / option.getHeight();
        	}
        	else
        	{
        		curRatio = (float)option.getHeight() / option.getWidth();
        	}
        	float deltaRatio = Math.abs(reqRatio - curRatio);
        	        	        	
        	if (deltaRatio == deltaRatioMin)
        	{
                // The first clause needs the same orientation and full cover. The second accepts
                // an option that covers the view when turned, whatever its orientation. 1920x1080
                // passes against a 1080x1920 view through the second clause.
                if ( (rotateAspect == curRotateAspect && option.getWidth() >= textureViewWidth && option.getHeight() >= textureViewHeight) ||
                		option.getWidth() >= textureViewHeight && option.getHeight() >= textureViewWidth) 
                {
                    bigEnough.add(option);
                } 
                else 
                {
                    notBigEnough.add(option);
                }
        	}
        }
        
        Size optimalSize = null;
        if (bigEnough.size() > 0) 
        {
            optimalSize = Collections.min(bigEnough, new CameraNewImpl.SizeComparator());
        } 
        else if (notBigEnough.size() > 0)
        {
            optimalSize = Collections.max(notBigEnough, new CameraNewImpl.SizeComparator());
        } 
        else 
        {
            for (Size option : choices) 
            {
            	if (option.getWidth() <= MAX_PREVIEW_WIDTH && option.getHeight() <= MAX_PREVIEW_HEIGHT)
            		return option;
            }
            optimalSize = choices[0];
        }
        return optimalSize;                	
	}
	
	/**
	 * Turns the size to the view's orientation, then scales by the smaller of the two ratios so it
	 * fits inside ww x hh. Example: 1920x1080 in a 1080x2000 view is turned to 1080x1920. hRat =
	 * 2000/1920 ≈ 1.04 and wRat = 1, so the scale is 1 and the result is 1080x1920. The final
	 * branch always puts the shorter side in x and the longer in y.
	 */
	Point prepareOptimalLayoutSize(Size optimalSize, int ww, int hh)
	{
		float tmpLayoutWidth  = optimalSize.getWidth();
		float tmpLayoutHeight = optimalSize.getHeight();
		
		if (((tmpLayoutHeight < tmpLayoutWidth) && (hh > ww)) || ((tmpLayoutHeight > tmpLayoutWidth) && (hh < ww)))
		{
			tmpLayoutWidth = optimalSize.getHeight();
			tmpLayoutHeight = optimalSize.getWidth();
		}
		float hRat = hh / tmpLayoutHeight;
		float wRat = ww / tmpLayoutWidth;
		
		float finalRatio = (hRat < wRat) ? hRat : wRat; 
		tmpLayoutHeight *= finalRatio;
		tmpLayoutWidth  *= finalRatio;

		Point layoutSize = new Point();
		if (tmpLayoutHeight < tmpLayoutWidth)
		{
			layoutSize.x = (int)tmpLayoutHeight;
			layoutSize.y = (int)tmpLayoutWidth;
		}
		else
		{
			layoutSize.x = (int)tmpLayoutWidth;
			layoutSize.y = (int)tmpLayoutHeight;
		}
		return layoutSize;
	}
	
	void prepareLayout(int width, int height)
	{
		// Runs once per surface and camera. mLayoutSize is cleared by setSizes, prepare and
		// onSurfaceTextureDestroyed, and mPreviewSize is assigned before the session is created.
		if (mLayoutSize == null)
		{
			mWidth = width;
			mHeight = height;
			// mSizes must have been set by setSizes, because getOptimalPreviewSize iterates it.
			mPreviewSize = getOptimalPreviewSize(mSizes, width, height);
			mLayoutSize = prepareOptimalLayoutSize(mPreviewSize, width, height);
			
			// Needed so onMeasure runs again and picks up the new mLayoutSize.
			requestLayout();
			
			mCameraImpl.createCameraPreviewSession();
		}
	}
	
	public void prepare()
	{
	    // Re-lays out with the last known size, only while the surface exists. The camera may open
	    // after the surface came, so the session is made again here.
	    mLayoutSize = null;
	    if (isAvailable()) 
	    	prepareLayout(mWidth, mHeight);
	}
	
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) 
    {
    	prepareLayout(width, height);
    }

    /**
     * Passes through the same guard, so a resize while mLayoutSize is set recomputes nothing.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) 
    {
    	prepareLayout(width, height);
    }

    /**
     * Returning true lets TextureView release the SurfaceTexture. The cleared fields make the next
     * available surface recompute size and session.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) 
    {
    	mPreviewSize = null;
    	mLayoutSize = null;
    	return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) 
    {
    }
    	
}
