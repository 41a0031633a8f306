package com.google.zxing.client.android;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Runs the scan on the main thread: asks the camera for a frame on restart_preview, decodes the
 * frame's luminance on its own thread, hands a found barcode to the activity and asks for the
 * next frame when none is found.
 */
public class CaptureActivityHandler extends Handler {
    private final CaptureActivity mActivity;
    private final CaptureActivity.ICameraManager mCameraManager;
    private final MultiFormatReader mReader = new MultiFormatReader();
    private final HandlerThread mDecodeThread;
    private final Handler mDecodeHandler;
    private boolean mQuit;

    CaptureActivityHandler(CaptureActivity aActivity, CaptureActivity.ICameraManager aCameraManager) {
        super(Looper.getMainLooper());
        mActivity = aActivity;
        mCameraManager = aCameraManager;
        mDecodeThread = new HandlerThread("ZxingDecodeThread");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
            @Override
            public void handleMessage(Message aMessage) {
                // arg1 and arg2 are the frame's width and height, obj its luminance bytes.
                Result aResult = decode((byte[])aMessage.obj, aMessage.arg1, aMessage.arg2);
                if (aResult != null)
                    CaptureActivityHandler.this.obtainMessage(R.id.decode_succeeded, aResult).sendToTarget();
                else
                    CaptureActivityHandler.this.sendEmptyMessage(R.id.decode_failed);
            }
        };
    }

    @Override
    public void handleMessage(Message aMessage) {
        if (mQuit)
            return;
        if (aMessage.what == R.id.restart_preview || aMessage.what == R.id.decode_failed)
            mCameraManager.requestPreviewFrame(mDecodeHandler, R.id.decode);
        else if (aMessage.what == R.id.decode_succeeded)
            mActivity.handleDecode((Result)aMessage.obj);
    }

    /**
     * Stops the decoding thread. The messages still queued, and the answer of a decode still
     * running, are dropped when they come.
     */
    void quit() {
        mQuit = true;
        mDecodeThread.quit();
    }

    private Result decode(byte[] aData, int aWidth, int aHeight) {
        // Only the framing rectangle, in the camera image's coordinates, is searched.
        Rect aRect = mCameraManager.getFramingRectInPreview();
        if (aRect == null)
            return null;
        PlanarYUVLuminanceSource aSource = new PlanarYUVLuminanceSource(aData, aWidth, aHeight,
                aRect.left, aRect.top, aRect.width(), aRect.height(), false);
        try {
            return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(aSource)));
        } catch (ReaderException e) {
            return null;
        } finally {
            mReader.reset();
        }
    }
}
