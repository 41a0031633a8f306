package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;

import com.google.zxing.Result;
import com.google.zxing.client.android.newcamera.CameraManagerImpl;

/**
 * The scanning activity (action com.google.zxing.client.android.SCAN): shows the camera preview,
 * decodes frames until a barcode is found and returns its text and format as the result.
 */
public class CaptureActivity extends Activity {
    /**
     * What the activity and its handler use of the camera.
     */
    public interface ICameraManager {
        void closeDriver();

        void setTorch(boolean aOn);

        void requestPreviewFrame(Handler aHandler, int aMessage);

        Rect getFramingRect();

        Rect getFramingRectInPreview();

        void stopPreview();

        void setHandler(CaptureActivityHandler aHandler);
    }

    private SurfaceView mSurfaceView;
    private ICameraManager mCameraManager;
    private CaptureActivityHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurfaceView = new SurfaceView(this);
        setContentView(mSurfaceView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The manager opens the camera when the surface is created, which happens each time the
        // activity becomes visible, and closeDriver in onStop detaches it from the surface.
        mCameraManager = new CameraManagerImpl(this, mSurfaceView, new AmbientLightManager(this));
        mHandler = new CaptureActivityHandler(this, mCameraManager);
        mCameraManager.setHandler(mHandler);
    }

    @Override
    protected void onStop() {
        mHandler.quit();
        mCameraManager.closeDriver();
        super.onStop();
    }

    /**
     * Returns the found barcode to the caller and finishes.
     */
    void handleDecode(Result aResult) {
        Intent aIntent = new Intent();
        aIntent.putExtra("SCAN_RESULT", aResult.getText());
        aIntent.putExtra("SCAN_RESULT_FORMAT", aResult.getBarcodeFormat().toString());
        setResult(RESULT_OK, aIntent);
        finish();
    }
}
