/*
 * Runs a full-screen capture screen for photos, audio or video and reports each outcome through
 * the static native callback NativeOnResult, followed by finish(). show() packs the caller's
 * settings into intent extras, and onCreate() reads them back. It then builds either an audio view
 * with a microphone image and timer, or a camera view whose preview and camera work go to the
 * shared CameraImpl chosen in the static initializer. The screen stays locked in portrait, and an
 * orientation listener turns and moves the buttons once a new quadrant has held for more than 150
 * ms. Audio recording is handled here, while video recording is prepared here and started in
 * onVideoRecordStart.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements OnClickListener so taps on the capture button arrive in onClick; the change-camera
 * button has its own listener.
 */
public class CaptureActivity extends Activity implements View.OnClickListener {

    /**
     * Extra keys shared by show() and loadExtras(); a value written under one key must be read
     * back under the same key.
     */
    public static final String NATIVE_KEY = "native";
    public static final String MODE_KEY = "mode";
    public static final String CAMERA_TYPE_KEY = "camera_type";
    public static final String MONOCHROME_KEY = "monochrome";
    public static final String WIDTH_KEY = "width";
    public static final String HEIGHT_KEY = "height";
    public static final String QUALITY_KEY = "quality";

    /**
     * Result codes sent as the last argument of NativeOnResult; leaving with Back also sends
     * RESULT_CODE_SUCCESS, but with a null file name and type.
     */
    private static final int RESULT_CODE_SUCCESS = 0;
    private static final int RESULT_CODE_CAM_ERROR = 1;
    private static final int RESULT_CODE_PHOTO_ERROR = 2;
    private static final int RESULT_CODE_MEMORY_ERROR = 3;

    /**
     * Values of the mode extra; onCreate builds the audio view only for MODE_AUDIO and the camera
     * view for every other value.
     */
    static final int MODE_PHOTO = 0;
    static final int MODE_AUDIO = 1;
    static final int MODE_VIDEO = 2;

    /**
     * Camera type and quality values are handed to CameraImpl.init unchanged; nothing in this
     * class branches on them.
     */
    static final int CAMERA_TYPE_BACK = 0;
    static final int CAMERA_TYPE_FRONT = 1;
    static final int CAMERA_TYPE_AUTO = 2;

    static final int VIDEO_QUALITY_HIGH = 0;
    static final int VIDEO_QUALITY_POOR = 1;
    static final int VIDEO_QUALITY_AUTO = 2;

    /**
     * Id of the native caller, passed back unchanged in every NativeOnResult call.
     */
    private long mNativeClass;
    private int mMode;
    private boolean mColorEffectMono;
    private int mWidth;
    private int mHeight;
    private int mQuality;

    private ImageButton mCaptureButton;
    private ImageButton mChangeCameraButton;
    private FrameLayout mLayout;

    /**
     * Path of the current recording; it is set to null if stopping the recorder throws, so the
     * later callback reports no file.
     */
    private String mOutFile;
    private ImageView mBackImage;
    private Chronometer mDurationTime;
    private TextView mProgressTime;
    private boolean mIsRecording;
    private MediaRecorder mMediaRecorder;
    /**
     * True after a successful prepare(), so releaseMediaRecorder resets only a recorder that
     * reached the prepared state.
     */
    private boolean mIsPrepared;
    /**
     * Wall-clock time at which the audio timer view was built, used so the displayed duration
     * starts from zero on the first tap.
     */
    private long mLastTime;

    private OrientationEventListener mCameraOrientationEventListener;
    /**
     * Set by the first tap on the capture button; while it is set, the orientation listener drops
     * every event.
     */
    private boolean mIsOrientationBlocked = false;
    /**
     * Last multi-window orientation applied to the layout; the starting value of -1 makes the
     * first layout pass always apply a rotation.
     */
    private int mOldOrientation = -1;

    /**
     * Milliseconds a new quadrant must hold before the controls turn, which filters out short
     * swings near a 45-degree boundary.
     */
    private static final int CAMERA_ORIENTATION_TIMEOUT = 150;
    /**
     * These angle fields are static and outlive a single activity instance, so onCreate resets the
     * angles, and show() sets mFirstOrientation before the activity starts.
     */
    private static int mPreviousAngle = 0;
    private static int mCurrentAngle = 0;
    private static boolean mPortraitIsNative = true;
    private static int mFirstOrientation = 0;

    /**
     * Implemented in native code; aFileType is a MIME type string, or null when no file is
     * returned.
     */
    static native void NativeOnResult(long aId, String aFileFullName, String aFileType, int aResult);

    /**
     * Must run before setContentView, because window features can no longer be requested once
     * content has been added.
     */
    private void setFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static boolean isCameraSupported() {
        return sCameraImpl.isCameraSupported();
    }

    public static boolean isSpecificDeviceCameraSupported(int aCameraType) {
        return sCameraImpl.isSpecificDeviceCameraSupported(aCameraType);
    }
    
    public static int[] getSupportedCameraResolutions(int aCameraType) {
        return sCameraImpl.getSupportedCameraResolutions(aCameraType);
    }


    /**
     * Only photo and video modes store camera settings; for audio the extras hold just the native
     * id and the mode. The current rotation is saved here so addChangeCameraButton can place its
     * button before any orientation event arrives.
     */
    public static void show(long nativeClass, int aMode, int aCameraType, int aWidth, int aHeight, int aQuality, boolean aColorEffectMono) {
        mFirstOrientation = Utils.getRotation();
        Activity activity = App.sActivity;
        Intent intent = new Intent(activity, CaptureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong(NATIVE_KEY, nativeClass);
        bundle.putInt(MODE_KEY, aMode);
        switch (aMode) {
            case MODE_PHOTO:
                bundle.putInt(CAMERA_TYPE_KEY, aCameraType);
                bundle.putInt(WIDTH_KEY, aWidth);
                bundle.putInt(HEIGHT_KEY, aHeight);
                bundle.putInt(QUALITY_KEY, aQuality);
                bundle.putBoolean(MONOCHROME_KEY, aColorEffectMono);
                break;

            case MODE_VIDEO:
                bundle.putInt(CAMERA_TYPE_KEY, aCameraType);
                bundle.putInt(QUALITY_KEY, aQuality);
                break;

            default:
                break;
        }
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Every exit path ends here, so the recorder and camera are released whether the result was
     * success, an error or Back.
     */
    @Override
    public void finish() {
        releaseMediaRecorder();
        sCameraImpl.releaseCamera();
        super.finish();
    }

    /**
     * Back is reported with the success code and with no file name or type.
     */
    @Override
    public void onBackPressed() {
        NativeOnResult(mNativeClass, null, null, RESULT_CODE_SUCCESS);
        finish();
    }

    void onCameraError() {
        NativeOnResult(mNativeClass, null, null, RESULT_CODE_CAM_ERROR);
        finish();
    }
    void onMemoryError() {
        NativeOnResult(mNativeClass, null, null, RESULT_CODE_MEMORY_ERROR);
        finish();
    }
    void onPhotoResult(String aOutFile) {
        NativeOnResult(mNativeClass, aOutFile, "image/jpeg", RESULT_CODE_SUCCESS);
        finish();
    }
    void onPhotoError() {
        NativeOnResult(mNativeClass, null, null, RESULT_CODE_PHOTO_ERROR);
        finish();
    }

    /**
     * Returns the camera type, or -1 when there are no extras or the mode has no camera case. A
     * key missing from the bundle reads as 0 or false, the Bundle defaults.
     */
    private int loadExtras() {
        Bundle bundle = getIntent().getExtras();
        int cameraType = -1;
        if (bundle != null) {
            mNativeClass = bundle.getLong(NATIVE_KEY);
            mMode = bundle.getInt(MODE_KEY);
            switch (mMode) {
                case MODE_PHOTO:
                    cameraType = bundle.getInt(CAMERA_TYPE_KEY);
                    mWidth = bundle.getInt(WIDTH_KEY);
                    mHeight = bundle.getInt(HEIGHT_KEY);
                    mQuality = bundle.getInt(QUALITY_KEY);
                    mColorEffectMono = bundle.getBoolean(MONOCHROME_KEY);
                    break;

                case MODE_VIDEO:
                    cameraType = bundle.getInt(CAMERA_TYPE_KEY);
                    mQuality = bundle.getInt(QUALITY_KEY);
                    break;

                default:
                    break;
            }
        }
        return cameraType;
    }

    /**
     * Builds the audio screen: a microphone image, a large chronometer near the bottom and the
     * capture button, all on white. In landscape only side padding is used; in portrait all four
     * sides get 20 dp. Unlike the camera path, this method calls setContentView itself.
     */
    private void createAudioView() {
        mBackImage = new ImageView(this);
        int padding = Utils.dp2px(this, 20);
        if(Utils.isLandscape()) {
            mBackImage.setPadding(padding, 0, padding, 0);
        } else {
            mBackImage.setPadding(padding, padding, padding, padding);
        }
        mBackImage.setAdjustViewBounds(true);

        mBackImage.setImageBitmap(Utils.loadEmbededBitmap(this, "mobui/microphone.png"));

        FrameLayout.LayoutParams flayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        flayout.gravity = Gravity.CENTER;
        flayout.bottomMargin = Utils.dp2px(this, 30);
        mLayout.addView(mBackImage, flayout);

        mDurationTime = new Chronometer(this);
        // Recorded so that onClick can shift the chronometer base by the time spent before
        // recording begins.
        mLastTime = System.currentTimeMillis();
        mDurationTime.setTextSize(60);
        mDurationTime.setGravity(Gravity.CENTER);
        mDurationTime.setTextColor(Color.BLACK);
        flayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flayout.gravity = Gravity.BOTTOM | Gravity.CENTER;
        flayout.bottomMargin = Utils.dp2px(this, 50);
        mLayout.addView(mDurationTime, flayout);
        addCaptureButton(mLayout);
        mLayout.setBackgroundColor(Color.WHITE);
        setContentView(mLayout);
    }

    /**
     * The buttons sit in a full-size overlay whose background alpha of 1 out of 255 is almost
     * fully transparent. The change-camera button is added only when CameraImpl reports more than
     * one camera.
     */
    private void addButtons() {
        FrameLayout layoutBG = new FrameLayout(getApplicationContext());
        layoutBG.setBackgroundColor(Color.argb(1, 0, 0 ,0));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mLayout.addView(layoutBG, layoutParams);
        addCaptureButton(layoutBG);
        if (sCameraImpl.hasSeveralCameras()) {
            addChangeCameraButton(layoutBG);
        }
    }

    private void addCaptureButton(ViewGroup aLayoutBG) {
        mCaptureButton = new ImageButton(this);

       // Audio and video start with the same start image, which is swapped for the stop image once
       // recording begins; photo uses its own image.
       mCaptureButton.setImageBitmap(Utils.loadEmbededBitmap(this,
               mMode == MODE_VIDEO ? "mobui/camera_start_btn.png" :
               mMode == MODE_PHOTO ? "mobui/camera_photo_btn.png" :
               "mobui/camera_start_btn.png"));

        mCaptureButton.setScaleType(ScaleType.FIT_CENTER);
        mCaptureButton.setOnClickListener(this);
        FrameLayout.LayoutParams flayout;
        // Camera modes use a 60 dp square at the bottom centre. Audio uses a 50 dp high bar inset
        // on each side by a quarter of Utils.minScreenDimention(), so a value of 1080 gives 270
        // per side.
        if(mMode != MODE_AUDIO) {
            int size = Utils.dp2px(this, 60);
            flayout = new FrameLayout.LayoutParams(size, size);
            flayout.gravity = Gravity.BOTTOM | Gravity.CENTER;
        } else {
            flayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    Utils.dp2px(this, 50));
            flayout.gravity = Gravity.BOTTOM | Gravity.CENTER;
            flayout.leftMargin = flayout.rightMargin = Utils.minScreenDimention()/4;
        }
        aLayoutBG.addView(mCaptureButton, flayout);
    }

    private void addChangeCameraButton(ViewGroup aLayoutBG) {
        mChangeCameraButton = new ImageButton(this);
        mChangeCameraButton.setImageBitmap(Utils.loadEmbededBitmap(this, "mobui/camera_change_btn.png"));
        mChangeCameraButton.setScaleType(ScaleType.FIT_CENTER);
        int size = Utils.dp2px(this, 60);
        FrameLayout.LayoutParams flayout = new FrameLayout.LayoutParams(size, size);
        // mFirstOrientation is multiplied by 90 and matched against 0, 90, 180 and 270 in
        // getGravityFromAndgle; any other product falls back to the top-right corner.
        int angle = mFirstOrientation * 90;
        flayout.gravity = getGravityFromAndgle(angle);
        aLayoutBG.addView(mChangeCameraButton, flayout);

        View.OnClickListener changeCameraListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sCameraImpl.switchCamera();
            }
        };

        mChangeCameraButton.setOnClickListener(changeCameraListener);
    }

    // Является ли портретная ориентация нативной для устройства
    public static boolean getNativeIsPortrait() {
        // Portrait counts as native when an unrotated or upside-down display is no wider than it
        // is tall, or when a quarter-turned display is no narrower than it is tall. For example,
        // rotation 90 with a 1920×1080 size gives true. The display is read through App.sActivity
        // rather than this activity.
        WindowManager windowManager = (WindowManager) App.sActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point ds = Utils.getScreenSize();
        int rotation = display.getRotation();

        return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && ds.x <= ds.y ||
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && ds.x >= ds.y;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The angles are static, so values left by an earlier capture screen are cleared first.
        mPreviousAngle = 0;
        mCurrentAngle = 0;

        // Для правильного расчета портретной ориентации на таблетах, всегдя вращаем в портретном режиме
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Получаем, является ли портретная ориентация нативной для устройства
        mPortraitIsNative = getNativeIsPortrait();
        // Starting at 270 on a landscape-native device works because rotateControls adds 90 on
        // such devices, and 270 + 90 folds to 0, the same start as on a portrait-native device.
        if (!mPortraitIsNative) {
            mPreviousAngle = 270;
        }

        setFullScreen();

        // Extras must be read before the layout is chosen, because mMode decides between the audio
        // view and the camera view.
        int cameraType = loadExtras();

        // Below Android N a plain FrameLayout is used; CaptureLayout is needed only for the
        // multi-window rotation handled further down.
        mLayout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new CaptureLayout(this) : new FrameLayout(this);

        if (mMode == MODE_AUDIO) {
            createAudioView();
        } else {
            addButtons();

            mLayout.setBackgroundColor(Color.BLACK);
            setContentView(mLayout);
            // Runs after setContentView, so the decor view it dims already holds the content.
            hideSoftButtons();

            // The listener is only created here; it starts receiving events when onStart enables
            // it, and it exists only in camera modes.
            createCameraOrientationListener();

            // In video mode mWidth, mHeight and mColorEffectMono stay at their defaults, since
            // loadExtras reads them only for photos.
            sCameraImpl.init(this, mLayout, cameraType, mMode, mQuality, mWidth, mHeight, mColorEffectMono);
        }


        // На Android N нет возможности понять поменялся ли лаяут или нет. Поэтому слушаем каждое изменение,
        // и разворачиваем его сами если это необходимо.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            mLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onGlobalLayout() {
                            // Outside multi-window mode nothing is done, so the layout keeps
                            // whatever rotation it has.
                            if(isInMultiWindowMode()) {
                                int curOrientation = Utils.getScreenOrientation();
                                // A rotation is applied only when the orientation value changes.
                                // In landscape the layout is turned by -90, and CaptureLayout
                                // turns that angle into swapped measuring and a new pivot.
                                if (mOldOrientation != curOrientation) {
                                    switch (curOrientation) {
                                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                                                mLayout.setRotation(-90);
                                            break;
                                        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                                                mLayout.setRotation(0);
                                            break;
                                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                                                mLayout.setRotation(-180);
                                            break;
                                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                                                mLayout.setRotation(-270);
                                            break;
                                    }
                                    mOldOrientation = curOrientation;
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Frees the shared static CameraImpl, which serves every instance of this activity.
     */
    @Override
    public void onDestroy() {
        sCameraImpl.free();
        super.onDestroy();
    }

    /**
     * Folds 360 back to 0, so the angles stay within 0, 90, 180 and 270 as the switch statements
     * expect.
     */
    private int angleTo360(int anAngle) {
        return anAngle == 360 ? 0 : anAngle;
    }


    /**
     * Creates the listener once. It reads and writes the static angles, and it is enabled and
     * disabled by onStart and onStop.
     */
    private void createCameraOrientationListener() {
        if (mCameraOrientationEventListener == null) {
            mCameraOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
                // Time at which the latest quadrant change was seen; 0 means no change is pending.
                long mCameraOrientationTime = 0;
                // Last quadrant seen, starting from the angle onCreate set, so no change is
                // reported until the device actually turns.
                int mChangedAngle = mPreviousAngle;

                // orientation может быть от 0 до 359
                @Override
                public void onOrientationChanged(int orientation) {
                    if(mIsOrientationBlocked) // если заблокирована - не обрабатываем.
                        return;
                    if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                        mCurrentAngle = orientation;
                        // Maps the sensor reading to its nearest quadrant, counted the opposite
                        // way round. Readings 0 to 45 give 360 (folded to 0), 46 to 135 give 270,
                        // 136 to 225 give 180, 226 to 315 give 90, and 316 to 359 give 0. For
                        // example, a reading of 100 gives (405-100)/90 = 3, so 270.
                        mCurrentAngle = ((405 - mCurrentAngle) / 90) * 90;
                        mCurrentAngle = angleTo360(mCurrentAngle);

                        if (mChangedAngle != mCurrentAngle) { // Если ориентация изменилась засекаем время
                            mCameraOrientationTime = System.currentTimeMillis();
                            mChangedAngle = mCurrentAngle;
                        }
                    }

                    // Проверяем нужно ли вращать лейаут и превью камеры
                    if (mCameraOrientationTime != 0 && System.currentTimeMillis() - mCameraOrientationTime > CAMERA_ORIENTATION_TIMEOUT) {
                        // The timeout check runs on every event, including unknown ones, so a
                        // change is applied by the first event that arrives more than 150 ms
                        // later. A change seen at t=1000 is applied by an event at t=1151 or
                        // later.
                        mCameraOrientationTime = 0;

                        if (mPreviousAngle != mCurrentAngle) { // Проверяем не равны ли они уже (с учетом wakeup с сенсором)
                            Utils.trace(this + ".onOrientationChanged() mPreviousAngle = " + mPreviousAngle +
                                    ", mCurrentAngle = " + mCurrentAngle);

                            // The button is moved to the corner for the new angle before the
                            // animation turns it.
                            if (mChangeCameraButton != null)
                                moveChangeCameraButton(mCurrentAngle);
                            rotateControls(mPreviousAngle, mCurrentAngle);
                            // Saved only after rotating, because rotateControls animates from the
                            // old value.
                            mPreviousAngle = mCurrentAngle;
                        }
                    }
                }
            };
        }
    }

    /**
     * Chooses the corner for the change-camera button by angle: 0 is top right, 90 bottom right,
     * 180 bottom left and 270 top left; any other value falls back to top right.
     */
    private int getGravityFromAndgle(int aAngle) {
        int angleGravity;
        switch (aAngle) {
            case 0:
                angleGravity = Gravity.RIGHT | Gravity.TOP;
                break;

            case 90:
                angleGravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;

            case 180:
                angleGravity = Gravity.LEFT | Gravity.BOTTOM;
                break;

            case 270:
                angleGravity = Gravity.LEFT | Gravity.TOP;
                break;

            default:
                angleGravity = Gravity.RIGHT | Gravity.TOP;
                break;
        }
        return angleGravity;
    }

    private void moveChangeCameraButton(int aAngle) {
        // Reuses the existing params, so the 60 dp size is kept and only the gravity changes.
        FrameLayout.LayoutParams picParams = (FrameLayout.LayoutParams)mChangeCameraButton.getLayoutParams();
        picParams.gravity = getGravityFromAndgle(aAngle);
        mChangeCameraButton.setLayoutParams(picParams);
    }

    private void rotateControls(int aOldAngle, int aNewAngle) {
        // На устройствах с нативной ландшафтной ориентацией углы смещаются на 90 градусов.
        int oldAngle, newAngle;
        // Example: on a landscape-native device, a change from 270 to 180 animates from 0 to 270,
        // and getRotationAnimation turns that into 360 to 270, a quarter turn back.
        if(mPortraitIsNative) {
            oldAngle = aOldAngle;
            newAngle = aNewAngle;
        } else {
            oldAngle = angleTo360(aOldAngle + 90);
            newAngle = angleTo360(aNewAngle + 90);
        }

        // A single animation object is shared by both buttons; in video mode the capture button is
        // not turned.
        Animation rotationAnimation = getRotationAnimation(oldAngle, newAngle);
        if (mMode == MODE_PHOTO) {
            mCaptureButton.startAnimation(rotationAnimation);
        }
        if (mChangeCameraButton != null) {
            mChangeCameraButton.startAnimation(rotationAnimation);
        }
    }

    /**
     * Uses the static mCurrentAngle and mPortraitIsNative, so the result follows the last quadrant
     * the listener computed, even one that has not yet held for the timeout. Example: on a
     * portrait-native device at angle 0, the back camera gives 90 and the front camera 270; an
     * angle outside the four quadrants gives 0.
     */
    public int getCameraImageAngle(boolean aIsFacingBackCamera) {
        // Получаем угол, на который нужно повернуть изображение с передней и задней камер
        int cameraImgAngle = 0;
        switch (mCurrentAngle) {
            case 0:
                if (mPortraitIsNative) {
                    cameraImgAngle = aIsFacingBackCamera ? 90 : 270;
                } else {
                    cameraImgAngle = 0;
                }
                break;

            case 90:
                if (mPortraitIsNative) {
                    cameraImgAngle = 0;
                } else {
                    cameraImgAngle = aIsFacingBackCamera ? 270 : 90;
                }
                break;

            case 180:
                if (mPortraitIsNative) {
                    cameraImgAngle = aIsFacingBackCamera ? 270 : 90;
                } else {
                    cameraImgAngle = 180;
                }
                break;

            case 270:
                if (mPortraitIsNative) {
                    cameraImgAngle = 180;
                } else {
                    cameraImgAngle = aIsFacingBackCamera ? 90 : 270;
                }
                break;

            default:
                break;
        }

        return cameraImgAngle;
    }

    /**
     * Rewrites the two wrap-around cases so each turn goes a quarter turn the short way: 0 to 270
     * becomes 360 to 270, and 270 to 0 becomes 270 to 360. The pivot is the capture button's
     * centre, and fill-after keeps the final angle once the 300 ms animation ends.
     */
    private Animation getRotationAnimation(int anAngle1, int anAngle2) {
        int angle1 = anAngle1;
        int angle2 = anAngle2;

        if (angle1 == 0 && angle2 == 270) {
            angle1 = 360;
        } else if (angle1 == 270 && angle2 == 0) {
            angle2 = 360;
        }

        Animation rotationAnimation = new RotateAnimation(
                angle1, angle2,
                mCaptureButton.getWidth() / 2, mCaptureButton.getHeight() / 2);
        rotationAnimation.setDuration( 300);
        rotationAnimation.setFillAfter(true);
        rotationAnimation.setFillEnabled(true);

        return rotationAnimation;
    }

    @Override
    public void onClick(View v) {
        // Nothing in this class clears the flag, so from the first tap onward the controls stop
        // following the device.
        mIsOrientationBlocked = true; // блокируем ориентацию при нажатии на кнопку
        switch (mMode) {
            case MODE_PHOTO:
                if (mChangeCameraButton != null) {
                    mChangeCameraButton.setVisibility(View.GONE);
                }
                // Removing the listener stops a second tap from taking another photo while the
                // first is still being taken.
                mCaptureButton.setOnClickListener(null);

                sCameraImpl.takePhoto();
                break;

            case MODE_AUDIO:
                if (mIsRecording) {
                    mDurationTime.stop();
                    mCaptureButton.setOnClickListener(null);
                    // finish() runs first, so releaseMediaRecorder stops the recorder before the
                    // path is reported; if stop throws, mOutFile is already null when
                    // NativeOnResult reads it.
                    finish();
                    NativeOnResult(mNativeClass, mOutFile, "audio/3gpp", RESULT_CODE_SUCCESS);

                } else {
                    // Only a tap on the capture button starts recording, and only if
                    // startAudioRecording reports success.
                    if ((v == mCaptureButton) && (startAudioRecording())) {
                        mCaptureButton.setImageBitmap(Utils.loadEmbededBitmap(CaptureActivity.this,
                                "mobui/camera_stop_btn.png"));
                        // Moves the base forward by the time since the view was built, so the
                        // timer starts at 00:00. If the view was built at t and tapped 4000 ms
                        // later, the base moves 4000 ms forward.
                        mDurationTime.setBase(mDurationTime.getBase() + System.currentTimeMillis()
                                - mLastTime);
                        mDurationTime.start();
                    }
                }
                break;

            case MODE_VIDEO:
                if (mIsRecording) {
                    mCaptureButton.setOnClickListener(null);
                    finish();
                    // Same order as for audio: finish() stops and releases the recorder before the
                    // file is reported.
                    NativeOnResult(mNativeClass, mOutFile, "video/mp4", RESULT_CODE_SUCCESS);

                } else {
                    // After a successful start the capture button stays without a listener until
                    // onVideoRecordStart attaches it again.
                    if (startVideoRecording()) {
                        if (mChangeCameraButton != null) {
                            mChangeCameraButton.setVisibility(View.GONE);
                        }
                        mCaptureButton.setImageBitmap(Utils.loadEmbededBitmap(CaptureActivity.this,
                                "mobui/camera_stop_btn.png"));
                    }
                }
                break;

            default:
                break;
        }
    }

    private void hideSoftButtons() {
        // setSystemUiVisibility is called through reflection, and any failure is ignored, which
        // leaves the system bars as they were.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            View decor = getWindow().getDecorView();
            try {
                Method meth = View.class.getMethod("setSystemUiVisibility", int.class);
                meth.invoke(decor, View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Camera back end behind every camera call in this class. One static instance is shared by all
     * activity instances, and init receives this activity and the layout to draw into.
     */
    public interface CameraImpl {
        boolean isCameraSupported();
        int[] getSupportedCameraResolutions(int aCameraType);
        boolean isSpecificDeviceCameraSupported(int aCameraType);
        void init(CaptureActivity activity, FrameLayout aLayout, int aCameraType, int aMode, int aQuality, int aWidth, int aHeight, boolean aColorEffectMono);
        void takePhoto();
        void switchCamera();
        boolean hasSeveralCameras();
        void startVideoRecording(MediaRecorder mediaRecorder);
        void prepareForVideoRecording(MediaRecorder mediaRecorder);
        void releaseCamera();
        void onStart();
        void onStop();
        void free();
    }

    private static CameraImpl sCameraImpl;
    static {
        try {
            Class<?> clazz;
            Constructor<?> constructor;
            Method isSupportedMethod;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                clazz = Class.forName("com.e1c.mobile.CameraNewImpl");
                constructor =  clazz.getDeclaredConstructor();
                isSupportedMethod =  clazz.getDeclaredMethod("isCamera2ApiSupported");

                if ((Boolean) isSupportedMethod.invoke(clazz)) {
                    sCameraImpl = (CameraImpl)constructor.newInstance();
                }
            }

            if (sCameraImpl == null) {
                clazz = Class.forName("com.e1c.mobile.CameraOldImpl");
                constructor =  clazz.getDeclaredConstructor();

                sCameraImpl = (CameraImpl)constructor.newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is null in audio mode, which is why it is checked before being enabled.
        if (mCameraOrientationEventListener != null)
            mCameraOrientationEventListener.enable();
        if (mMode != MODE_AUDIO) {
            sCameraImpl.onStart();
        }
    }

    @Override
    protected void onStop() {
        // Stopping the activity also releases the recorder, which ends any recording in progress.
        if (mCameraOrientationEventListener != null)
            mCameraOrientationEventListener.disable();
        super.onStop();
        releaseMediaRecorder();

        if (mMode != MODE_AUDIO) {
            sCameraImpl.onStop();
        }
    }

    /**
     * Overrides setRotation so the angle is applied during measurement; for -90 and -270 the width
     * and height specs are swapped and the pivot is chosen so the turned view covers the original
     * area.
     */
    static class CaptureLayout extends FrameLayout {
        float mAngle;

        public CaptureLayout(Context context) {
            super(context);
        }

        @SuppressLint("NewApi")
        @Override
        public void setRotation(float degrees) {
            // Only stores the angle; requestLayout leads to onMeasure, which calls the real
            // setRotation.
            mAngle = degrees;
            requestLayout();
        }

        @SuppressLint("NewApi")
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            float width = MeasureSpec.getSize(widthMeasureSpec);
            float height = MeasureSpec.getSize(heightMeasureSpec);
            // With a 1000×600 area and -90, the layout measures itself as 600×1000, and turning it
            // around (300,300) puts its corners at (0,600) and (1000,0), inside the same 1000×600
            // box.
            if(mAngle == -90f) {
                super.onMeasure(heightMeasureSpec, widthMeasureSpec);
                super.setPivotX(height / 2);
                super.setPivotY(height / 2);
            }
            else if(mAngle == -270f) {
                // For -270 the pivot is (width/2, width/2); for the same 1000×600 area that is
                // (500,500), and the quarter turn maps the 600×1000 view onto 0..1000 by 0..600.
                super.onMeasure(heightMeasureSpec, widthMeasureSpec);
                super.setPivotX(width / 2);
                super.setPivotY(width / 2);
            } else {
                // Angles 0 and -180 keep the specs as given and turn around the centre.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                super.setPivotX(width / 2);
                super.setPivotY(height / 2);
            }
            super.setRotation(mAngle);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void setProgressTime(int aProgressMs) {
        // Negative progress is shown as 00:00. The pattern gains an hour field only when the UTC
        // hour is non-zero: 90,000 ms prints 01:30, and 3,725,000 ms prints 01:02:05.
        int progressMs = aProgressMs >= 0 ? aProgressMs : 0;

        Date date = new Date(progressMs);
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);

        SimpleDateFormat dateformat = new SimpleDateFormat("mm:ss");
        dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (cal.get(Calendar.HOUR) != 0) {
            dateformat.applyPattern("HH:mm:ss");
        }
        mProgressTime.setText(dateformat.format(date));
    }

    private void releaseMediaRecorder() {
        // The field is cleared at the end, so later calls from finish() or onStop() do nothing;
        // stop, reset and release run in the order MediaRecorder expects.
        if (mMediaRecorder != null) {
            if (mIsRecording) {
                try {
                    // stop() throws when no valid data was recorded, and in that case the path is
                    // dropped so the callback receives null.
                    mMediaRecorder.stop();
                } catch (RuntimeException ignored) {
                    mOutFile = null;
                }
                mIsRecording = false;
            }
            if (mIsPrepared) {
                mMediaRecorder.reset();
                mIsPrepared = false;
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    private boolean startVideoRecording() {
        boolean res = true;
        try {
            // Taps stay detached until onVideoRecordStart or the failure branch attaches the
            // listener again.
            mCaptureButton.setOnClickListener(null);
            mMediaRecorder = new MediaRecorder();
            // CameraImpl receives the new recorder before the output file is set and before
            // prepare() runs.
            sCameraImpl.prepareForVideoRecording(mMediaRecorder);

            mOutFile = Utils.generateFileFromTimeTemplate("multimedia/video", ".mp4");
            mMediaRecorder.setOutputFile(mOutFile);
            mMediaRecorder.prepare();
            mIsPrepared = true;
            // The recorder is not started here; recording begins in onVideoRecordStart.
            sCameraImpl.startVideoRecording(mMediaRecorder);

        } catch (Exception ex) {
            ex.printStackTrace();
            releaseMediaRecorder();
            // Taps work again, so the user can retry.
            mCaptureButton.setOnClickListener(this);
            res = false;
        }

        return res;
    }

    /**
     * Starts the prepared recorder, marks it as recording so the next tap stops it, and attaches
     * the tap listener again.
     */
    public void onVideoRecordStart() {
        mMediaRecorder.start();
        mIsRecording = true;
        mCaptureButton.setOnClickListener(this);
    }


    private boolean startAudioRecording() {
        boolean res = true;
        try {
            // Source, format and encoder are set before the output file, then prepare() and
            // start() follow, which is the order MediaRecorder requires.
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            mOutFile = Utils.generateFileFromTimeTemplate("multimedia/audio", ".3gp");
            mMediaRecorder.setOutputFile(mOutFile);

            mMediaRecorder.prepare();
            mMediaRecorder.start();
            mIsRecording = true;
            // Keeps the capture button routed to onClick for the stop tap.
            mCaptureButton.setOnClickListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure the partly set up recorder is released, and onClick leaves the button
            // image and the timer unchanged.
            releaseMediaRecorder();
            res = false;
        }
        return res;
    }
}
