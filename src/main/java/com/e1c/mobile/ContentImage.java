/*
 * Holds an image as either a plain Bitmap or a NinePatch and draws it into a canvas area by a
 * numeric content mode, with an optional color filter and padding. setRect picks the source
 * sub-rectangle and updateInsets builds or patches the nine-patch chunk. set then decides the
 * form: with a chunk present the bitmap is cropped and wrapped in a NinePatch, otherwise it is
 * kept as is, so setRect and updateInsets must come before set to take effect. draw computes the
 * destination in the shared static sTmpRect and draws either form.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ContentImage {
	static final int CHUNK_COLORS_COUNT = 9;

	Object	mImage;
	boolean mIsBitmap;
	Rect	mSrcRect;
	ByteBuffer 	mChunkBuffer;
	
	 /**
	  * Shared by every instance and overwritten on each draw; a content mode the switch does not
	  * handle draws with whatever rectangle the previous call left.
	  */
	 static RectF sTmpRect = new RectF();
	 static Paint sTintPaint;
	
	
	public void setRect(int left, int top, int right, int bottom) {
		mSrcRect = new Rect(left, top, right, bottom);
	}
	
	public void set(Bitmap image) {
		// Without an explicit rect the whole bitmap is the source, so a 64x32 image gives
		// 0,0,64,32.
		if (mSrcRect == null && image != null)
			mSrcRect = new Rect(0, 0, image.getWidth(), image.getHeight());
		
		if (mChunkBuffer != null && image != null) {
			Bitmap cropImage;
			// A source rect the size of the image needs no crop; otherwise only the rect is copied
			// out, because the NinePatch is built from the cropped bitmap alone.
			if (mSrcRect.width() == image.getWidth()
					&& mSrcRect.height() == image.getHeight()) {
				cropImage = image;
			} else {
				cropImage = Bitmap.createBitmap(image,  mSrcRect.left, mSrcRect.top, mSrcRect.width(), mSrcRect.height());
			}
			
			mImage = new NinePatch(cropImage, mChunkBuffer.array(), null);
			mIsBitmap = false;
		} else {
			mImage = image;
			mIsBitmap = true;
		}
	}
	
	public void updateInsets(int left, int top, int right, int bottom) {
		if (mChunkBuffer == null) {
			// 4 header bytes, 11 ints and one int per chunk color
			mChunkBuffer = ByteBuffer.allocate(4*CHUNK_COLORS_COUNT + 48);
			mChunkBuffer.order(ByteOrder.nativeOrder());
			mChunkBuffer.put((byte) 1);
			mChunkBuffer.put((byte) 2);
			mChunkBuffer.put((byte) 2);
			mChunkBuffer.put((byte) CHUNK_COLORS_COUNT);
			mChunkBuffer.putInt(0);
			mChunkBuffer.putInt(0);
			mChunkBuffer.putInt(0);
			mChunkBuffer.putInt(0);
			mChunkBuffer.putInt(0);
			mChunkBuffer.putInt(0);
			mChunkBuffer.putInt(0);
			mChunkBuffer.putInt(left);
			mChunkBuffer.putInt(right);
			mChunkBuffer.putInt(top);
			mChunkBuffer.putInt(bottom);
			for (int i = 0; i < CHUNK_COLORS_COUNT; i++)
			{
				mChunkBuffer.putInt(1);
			}	
		} else {
			// Offsets follow the layout written above: 4 header bytes plus 7 ints put left at 4 +
			// 7*4 = 32, then right, top and bottom at 36, 40 and 44. The whole buffer is 4*9 + 48
			// = 84 bytes.
			mChunkBuffer.putInt(32, left);
			mChunkBuffer.putInt(36, right);
			mChunkBuffer.putInt(40, top);
			mChunkBuffer.putInt(44, bottom);
		}
	}
	
	  public void draw(Canvas canvas,  
			  float avalableW,  
			  float avalableH,  
			  int contentMode,
			  PorterDuffColorFilter colorFilter,
			  int padding) {
		if (mImage == null)
			return;
		float curW;
		float curH;
		int imageW = mSrcRect.width();
		int imageH = mSrcRect.height();
		switch (contentMode) {
		case 0: // scale to fit
			sTmpRect.set(0, 0, avalableW, avalableH);
			break;
		case 1: // aspect fit
			// Aspect fit uses the smaller scale and centres the result: a 50x50 image in 200x100
			// gets ratio min(4, 2) = 2, giving a 100x100 rect at left 50, top 0.
			float ratio = Math.min(avalableW/imageW, avalableH/imageH);
			curW = imageW*ratio;
			curH = imageH*ratio;
			sTmpRect.left = Math.round((avalableW - curW)*0.5f);
			sTmpRect.top = Math.round((avalableH - curH)*0.5f);
			sTmpRect.right = sTmpRect.left + curW;
			sTmpRect.bottom = sTmpRect.top + curH;
			break;
		case 2: // aspect fill
			// Aspect fill uses the larger scale so the image covers the area and overflows it:
			// with the same numbers the ratio is 4, giving a 200x200 rect at top -50.
			ratio = Math.max(avalableW/imageW, avalableH/imageH);
			curW = imageW*ratio;
			curH = imageH*ratio;
			sTmpRect.left = Math.round((avalableW - curW)*0.5f);
			sTmpRect.top = Math.round((avalableH - curH)*0.5f);
			sTmpRect.right = sTmpRect.left + curW;
			sTmpRect.bottom = sTmpRect.top + curH;
			break;
		case 3: // center
			sTmpRect.left = Math.round((avalableW - imageW)*0.5f);
			sTmpRect.top = Math.round((avalableH - imageH)*0.5f);
			sTmpRect.right = sTmpRect.left + imageW;
			sTmpRect.bottom = sTmpRect.top + imageH;
			break;
		case 4: // top
			sTmpRect.left = Math.round((avalableW - imageW)*0.5f);
			sTmpRect.top = 0;
			sTmpRect.right = sTmpRect.left + imageW;
			sTmpRect.bottom = imageH;
			break;
		case 5: // bottom
			sTmpRect.left = Math.round((avalableW - imageW)*0.5f);
			sTmpRect.top = avalableH - imageH;
			sTmpRect.right = sTmpRect.left + imageW;
			sTmpRect.bottom = avalableH;
			break;
		case 6: // left
			sTmpRect.left = 0;
			sTmpRect.top = Math.round((avalableH - imageH)*0.5f);
			sTmpRect.right = imageW;
			sTmpRect.bottom = sTmpRect.top + imageH;
			break;
		case 7: // right
			sTmpRect.left = avalableW - imageW;
			sTmpRect.top = Math.round((avalableH - imageH)*0.5f);
			sTmpRect.right = avalableW;
			sTmpRect.bottom = sTmpRect.top + imageH;
			break;
		case 8: // top left
			sTmpRect.set(0, 0, imageW, imageH);
			break;
		case 9: // top right
			sTmpRect.set(avalableW - imageW, 0, avalableW, imageH);
			break;
		case 10: // bottom left
			sTmpRect.set(0, avalableH - imageH, imageW, avalableH);
			break;
		case 11: // bottom right
			sTmpRect.set(avalableW - imageW, avalableH - imageH, avalableW, avalableH);
			break;
		case 13: // bottom fill
			// Scales like aspect fill and centres horizontally, but is anchored to the bottom
			// edge, so any vertical overflow is cut from the top.
			ratio = Math.max(avalableW/imageW, avalableH/imageH);
			curW = imageW*ratio;
			curH = imageH*ratio;
			sTmpRect.left = Math.round((avalableW - curW)*0.5f);
			sTmpRect.right = sTmpRect.left + curW;
			sTmpRect.bottom = avalableH;
			sTmpRect.top = avalableH - curH;
			break;
		}
		
		Paint paint = null;
		if (colorFilter != null)
		{
			// The tint paint is created once and reused; its color filter is replaced on every
			// filtered draw.
			if (sTintPaint == null)
			{
				sTintPaint = new Paint();
				sTintPaint.setDither(false);
				sTintPaint.setAntiAlias(false);
				sTintPaint.setStyle(Paint.Style.FILL);
			}
			
			paint = sTintPaint;
			paint.setColorFilter(colorFilter);
		
		
			if (mIsBitmap) {
				paint.setFilterBitmap(true);
			} else {
				paint.setFilterBitmap(false);
			}
		}
		// A NinePatch keeps the paint it is given, so the paint is reset on every call; with no
		// filter it is set to null, which clears an earlier tint.
		if (!mIsBitmap)
			((NinePatch)mImage).setPaint(paint);
		
		if (contentMode == 12) { // tile
			// Tiles are drawn at native size from the padding origin, and the last row and column
			// may extend past the area. The step is at least 1, so a zero-sized image cannot loop
			// forever.
			for (int y = padding; y < padding + avalableH; y += Math.max(imageH, 1))
				for (int x = padding; x < padding + avalableW; x += Math.max(imageW, 1)) {
					sTmpRect.set(x, y, x + imageW, y + imageH);
					if (mIsBitmap) {
						canvas.drawBitmap((Bitmap)mImage, mSrcRect, sTmpRect, paint);
					} else {
						((NinePatch)mImage).draw(canvas, sTmpRect);
					}
				}
		} else {
			sTmpRect.offset(padding, padding);
			if (mIsBitmap) {
				canvas.drawBitmap((Bitmap)mImage, mSrcRect, sTmpRect, paint);
			} else {
				((NinePatch)mImage).draw(canvas, sTmpRect);
			}
		}
	}
}
