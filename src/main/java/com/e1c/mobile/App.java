/*
 * Hosts the whole app in one activity whose window shows a single UIView container. On first
 * creation it shows a splash and starts run() on a background thread, which loads the native
 * libraries, posts native start-up to the UI thread and waits for it to finish. setContent later
 * swaps the splash for the content. The static sActivity always points at the newest instance: a
 * recreated instance takes over the old one's views and finishes it. The same class debounces
 * sensor rotation into orientation changes, runs external intents whose callers block on
 * sWaitObject until onActivityResult, and queues runtime permission requests whose answers go back
 * to native code.
 */
package com.e1c.mobile;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

/**
 * Основная активити приложения. Тут находится один контейнер - View,
 * в который помещается все содержимое приложения.
 */

public class App extends Activity implements Runnable
{
/**
 * The current instance: replaced in onCreate when the activity is recreated and cleared in
 * onDestroy only while it still points at the instance being destroyed; static helpers test it for
 * null before use.
 */
static App sActivity;

//Трассировка представлений
static final boolean TRACE_VIEWS = false;

//Ожидание перед сменой ориентации
static final int DEVICE_ORIENTATION_TIMEOUT = 555;

//Коды запросов к активити
static final int REQUEST_CODE_START_APP = 1000;
/**
 * Request codes compared in onActivityResult; REQUEST_CODE_START_APP is the only one whose result
 * is stored in the sActivityResult fields.
 */
static final int REQUEST_ENABLE_BT = 2000;
static final int REQUEST_PURCHASE_FLOW = 3000;
/**
 * The permission request ids below are passed to requestPermission and matched in
 * onRequestPermissionsResult, so each must differ from the others.
 */
static final int REQUEST_CAMERA_PERMISSION = 12345;
static final int REQUEST_MICROPHONE_PERMISSION = 12346;
static final int REQUEST_CALENDAR_PERMISSION = 12347;
static final int REQUEST_CONTACTS_PERMISSION = 12348;
static final int REQUEST_GEOLOCATION_PERMISSION = 12349;
static final int REQUEST_SMS_PERMISSION = 12350;
static final int REQUEST_PHONE_PERMISSION = 12351;
static final int REQUEST_STORAGE_PERMISSION = 12352;

//Поддержка смены ориентации экрана
public static native void NativeOnOrientationChanged(int aAngle);

//Поддержка уведомлений системы о нехватке памяти
public static native void NativeOnLowMemory();

//Поддержка кнопки Back
public static native void NativeOnBack();

//Поддержка изменения видимой области рабочего стола
public static native void NativeOnDesktopVisibleAreaChanged(int left, int top, int right);

//Поддержка загрузки библиотек и старта платформы
public static native boolean NativeLoadLibs();
public static native void NativeUnLoadLibs();
public static native void NativeAppInit(String path, String debugURL);
public static native void NativeAppTerm();

/**
 * Reports a permission answer for the native object that asked for it in requestPermission; true
 * only if every requested permission was granted.
 */
public static native void NativeOnPermission(long aNativeObject, boolean aGranted);

/**
 * Orientation last applied or forwarded to native code; -1 until first read, see
 * getDeviceOrientation.
 */
static int sDeviceOrientation = -1;
/**
 * Candidate orientation from the sensor, applied only once it has held for
 * DEVICE_ORIENTATION_TIMEOUT ms.
 */
static int sDeviceChangedOrientation = -1;
/**
 * Time the candidate last changed; 0 means no change is pending.
 */
static long sDeviceOrientationChangedTime;

/**
 * Monitor shared by startIntent, which waits on it, and by onActivityResult and the not-found
 * path, which notify it.
 */
static Object sWaitObject = new Object();
/**
 * Arguments handed from startIntent to the runnable it posts to the UI thread, which reads them
 * later.
 */
static Intent sIntent;
public static int sRequestCode;

/**
 * Filled by onActivityResult for REQUEST_CODE_START_APP and reset by startDeviceApplication before
 * each launch.
 */
public static int sActivityResultCode;
public static String sActivityResultData;
public static Bundle sActivityResultExtrasData;
public static boolean sActivityNotFoundError;

/**
 * Интерфейс контракта между компонентами активити
 */
public interface ActivityListener
{
    /**
     * Each lifecycle override below calls every registered listener, before super for pause and
     * stop and after super for resume and start.
     */
    void onPause();
    void onResume();
    void onStop();
    void onStart();
    void onDestroy();
    void onRotate();
}

/**
 * Контейнер для просмотра сцены
 */
UIView mContainer;

/**
 * Коллекции контролов
 */
ViewGroup mContent;

/**
 * Слушатель изменения ориентации устройства
 */
OrientationHelper mOrientationListener;

/**
 * View сплэша
 */
View mSplash;

/**
 * Состояние активити
 */
boolean mIsActive;

/**
 * Компоненты активити
 */
ArrayList<ActivityListener> mActivityListeners = new ArrayList<>();

/**
 * Признак наличия блокировки ориентации экрана
 */
boolean mRotationLocked;

/**
 * Наблюдатель за настройкой автоповорота экрана
 */
ContentObserver mContentObserver = new ContentObserver(new Handler()) {
    // Keeps mRotationLocked in step with the system auto-rotate setting while the activity runs.
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (mOrientationListener != null) {
            // A value of 0 means auto-rotate is off, so rotation counts as locked; a missing
            // setting also counts as locked through the default 0.
            boolean aRotationLocked = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
            // Only a real change toggles the listener, so repeated notifications with the same
            // value do nothing.
            if (mRotationLocked != aRotationLocked) {
                mRotationLocked = aRotationLocked;
                if (mRotationLocked) mOrientationListener.disable();
                else mOrientationListener.enable();
            }
        }
    }
};

/**
 * Обработчик поворотов
 */
class OrientationHelper extends OrientationEventListener
{
/**
 * Seeds both orientation fields with the current screen orientation, so nothing is pending at
 * start. It pins the requested orientation so that rotation happens only through
 * onOrientationChanged. The setting observer it registers is unregistered in onDestroy.
 */
OrientationHelper(final Activity context)
{
    super(context);
    int aScreenOrientation = Utils.getScreenOrientation();
    sDeviceChangedOrientation = aScreenOrientation;
    sDeviceOrientation = aScreenOrientation;
    setRequestedOrientation(aScreenOrientation);
    mRotationLocked = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
    // Registered again for every new instance, since each instance builds its own helper in
    // onCreate.
    getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, mContentObserver);
    // Calls the overridden enable check indirectly: a locked device starts with sensor events off.
    if (mRotationLocked) disable();
}

@Override
public void onOrientationChanged(int aRotationAngle)
{
    if (aRotationAngle != OrientationEventListener.ORIENTATION_UNKNOWN)
    {
        // Maps the sensor angle to a quarter-turn index counted against the sensor direction, with
        // 45-degree margins: angle 0 gives (405 % 360) / 90 = 45 / 90 = 0, angle 90 gives 315 / 90
        // = 3, angle 180 gives 225 / 90 = 2, angle 270 gives 135 / 90 = 1; angle 44 gives 1 / 90 =
        // 0 while 46 gives 359 / 90 = 3.
        int changedOrientation = Utils.getScreenOrientationByRotation(((405 - aRotationAngle) % 360) / 90);
        // Only a new candidate restarts the timer, so a steady reading keeps its timestamp and
        // ages toward the timeout.
        if (sDeviceChangedOrientation != changedOrientation)
        {
            sDeviceOrientationChangedTime = System.currentTimeMillis();
            sDeviceChangedOrientation = changedOrientation;
        }
    }
    else if (sDeviceChangedOrientation != sDeviceOrientation)
    {
        sDeviceOrientationChangedTime = System.currentTimeMillis();
        sDeviceChangedOrientation = sDeviceOrientation;
    }
    // The timeout is checked only when a sensor event arrives, so a candidate is applied on the
    // first event more than 555 ms after it appeared.
    if (sDeviceOrientationChangedTime != 0)
    {
        if (System.currentTimeMillis() - sDeviceOrientationChangedTime > DEVICE_ORIENTATION_TIMEOUT)
        {
            sDeviceOrientationChangedTime = 0;
            // The pending time is cleared first, so a candidate equal to the current orientation
            // ends the wait without any call.
            if (sDeviceOrientation != sDeviceChangedOrientation)
            {
                sDeviceOrientation = sDeviceChangedOrientation;
                // Once content is shown, native code decides how to rotate; while the splash is up
                // the activity is rotated directly.
                if (mContent != null)
                {
                    NativeOnOrientationChanged(sDeviceOrientation);
                }
                else
                {
                    setInterfaceOrientation(sDeviceOrientation);
                }
            }
        }
    }
}

public void enable()
{
    // Keeps the sensor off while rotation is locked, including when onStart calls enable.
    if (!mRotationLocked) super.enable();
}

}

public static int getDeviceOrientation()
{
    // Reads the screen orientation lazily when no listener has set it yet.
    if (sDeviceOrientation == -1) sDeviceOrientation = Utils.getScreenOrientation();
    return sDeviceOrientation;
}

/**
 * Проверка поддержки конкретного типа ориентации устройства. По умолчанию, поддерживаются все кроме
 * обратного портрета/пейзажа для версии ниже SDK 9
 * @param aOrientation - конкретный тип ориентации
 */
public static boolean isInterfaceOrientationSupported(int aOrientation)
{
    // Returns false when there is no activity, which also guards the sActivity use in
    // setInterfaceOrientation. Below SDK 9 both reverse orientations are refused; for example,
    // reverse portrait on SDK 8 gives false.
    return sActivity != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
    || (aOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
     && aOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE));
}

/**
 * Установка конкретного типа ориентации активити
 * @param aOrientation - конкретный тип ориентации
 */
public static void setInterfaceOrientation(int aOrientation)
{
    if (isInterfaceOrientationSupported(aOrientation))
    {
        // Any open action mode is closed before the requested orientation changes.
        UIView.hideActionMode();
        sActivity.setRequestedOrientation(aOrientation);
    }
}

/**
 * Добавление слушателя активности
 * @param aListener - слушатель
 */
public void addActivityListener(ActivityListener aListener)
{
    mActivityListeners.add(aListener);
}

/**
 * Удаление слушателя активности
 * @param aListener - удаляемый слушатель
 */
public void removeActivityListener(ActivityListener aListener)
{
    mActivityListeners.remove(aListener);
}

/**
 * Отображение представления. Отображение выполняется через добавление родителя.
 * @param aContainer - добавляемый родитель
 */
public static void show(IView aContainer)
{
    // The view must be a ViewGroup, since the cast otherwise throws ClassCastException.
    sActivity.setContent((ViewGroup)aContainer);
}

/**
 * Получение сплэша
 * @param aContext - активити
 */
static View getSplash(Activity aContext)
{
    // The splash is sized to the work area, and chooseSplash picks an image for that width and
    // height.
    Rect aRc = Utils.getWorkArea();
    int aWidth = aRc.width();
    int aHeight = aRc.height();
    String aLogo = Utils.chooseSplash(aWidth, aHeight);
    View res;
    // With no matching image a black text placeholder is shown instead.
    if (aLogo != null)
    {
        UIView aSplash = (UIView)UIView.create(0);
        aSplash.setContentImage(Utils.loadBitmap(aContext, aLogo));
        aSplash.mContentMode = 13;
        // Laid out explicitly so that its width and height are known when setContent later reads
        // them for the first content.
        aSplash.layout(0, 0, aWidth, aHeight);
        res = aSplash;
    }
    else
    {
        TextView aSplash = new TextView(aContext);
        aSplash.setText("There is no logo image.");
        aSplash.setBackgroundColor(Color.BLACK);
        aSplash.setTextColor(Color.WHITE);
        aSplash.layout(0, 0, aWidth, aHeight);
        res = aSplash;
    }

    return res;
}

/**
 * Отображения представления. Отображение выполняется через добавление родителя.
 * @param aContainer - добавляемый родитель
 */
void setContent(ViewGroup aContainer)
{
    // Any running animation of the outgoing content is cancelled before that content is removed.
    if (mContent != null)
    {
        //cancel a pending animation of the previous content
        Animation aAnim = mContent.getAnimation();
        if (aAnim != null) aAnim.cancel();
    }

    // The container is created once and reused by later calls and by recreated instances, which
    // copy it in onCreate.
    if (mContainer == null)
    {
        mContainer = (UIView)UIView.create(0);
        mContainer.setScrollContainer(true);
        mContainer.mInteractive = true;
        mContainer.mContentMode = 4096;
    }

    // The container holds one child at a time: the previous content is removed before the new one
    // is added.
    mContainer.removeAllViews();
    mContainer.addView(aContainer);

    // On the first call the window switches from the splash to the container, and the splash
    // becomes a child of the new content at its own size so it still covers the screen. This
    // relies on mSplash being set, which holds whenever mContent is still null.
    if (mContent == null)
    {
        setContentView(mContainer);
        aContainer.layout(0, 0, mSplash.getWidth(), mSplash.getHeight());
        aContainer.addView(mSplash);
        mSplash.layout(0, 0, mSplash.getWidth(), mSplash.getHeight());
        mSplash = null;
    }

    // A non-null mContent marks that content is shown; the back button, orientation forwarding,
    // configuration handling and snapshots all test it.
    mContent = aContainer;
}

@Override
@SuppressLint("InlinedApi")
public void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);

    // Baseline for onConfigurationChanged, which notifies listeners only when the orientation
    // differs from it.
    mOldOrientation = getResources().getConfiguration().orientation;

    // First instance: static views are initialised, the splash is shown and run() starts native
    // loading on a new thread.
    if (sActivity == null)
    {
        UIView.initStatic();
        sActivity = this;
        mSplash = getSplash(this);
        setContentView(mSplash);
        (new Thread(this)).start();
    }
    else
    {
        // Recreated instance: the shared views move here. The old window gets an empty view first,
        // so the container is detached before being set as this activity's content, since a view
        // can have only one parent.
        App old = sActivity;
        old.setContentView(new View(old));
        mSplash = old.mSplash;
        mContainer = old.mContainer;
        mContent = old.mContent;
        sActivity = this;
        if (mContainer != null)
        {
            setContentView(mContainer);
            // The starting intent is processed here only when the app is already running; on first
            // launch run() processes it after native start-up.
            PushNotificationService.processStartingIntent(getIntent());
        }
        else
        {
            setContentView(mSplash);
        }
        // The old instance is finished after sActivity is moved, so its onDestroy skips the static
        // clean-up.
        old.finish();
    }
    // Each instance needs its own helper, bound to this activity and its content resolver.
    mOrientationListener = new OrientationHelper(this);
}

@Override
protected void onNewIntent(Intent intent)
{
    // Probes whether the native side is callable. If calling NativeFake throws, as an unlinked
    // native method does with UnsatisfiedLinkError, the intent is started again as a new task
    // instead of being handled here.
    boolean callBase = true;
    try
    {
        PushNotificationService.NativeFake();
    }
    catch (Throwable err)
    {
        callBase = false;
        setIntent(intent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    if (callBase)
    {
        super.onNewIntent(intent);
        PushNotificationService.processNewIntent(intent);
    }
}

@Override
protected void onPause()
{
    // Listeners are paused before the framework pause; onResume below calls them after the
    // framework resume.
    for (ActivityListener aListener : mActivityListeners) aListener.onPause();
    super.onPause();
}

@Override
protected void onResume()
{
    super.onResume();
    for (ActivityListener aListener : mActivityListeners) aListener.onResume();
}

protected void onStop()
{
    // Sensor events stop while the activity is not visible; onStart re-enables them unless
    // rotation is locked.
    if (mOrientationListener != null) mOrientationListener.disable();
    for (ActivityListener aListener : mActivityListeners) aListener.onStop();
    super.onStop();
    mIsActive = false;
}

@Override
protected void onStart()
{
    super.onStart();
    for (ActivityListener aListener : mActivityListeners) aListener.onStart();
    // Enabled after the listeners start, through the override that respects the rotation lock.
    if (mOrientationListener != null) mOrientationListener.enable();
    mIsActive = true;
}

@Override
protected void onDestroy()
{
    // Shared view state is cleared on every destroy, including that of an instance replaced by a
    // newer one.
    UIView.sUIViewCache.clear();
    if (mOrientationListener != null) mOrientationListener.disable();
    mOrientationListener = null;
    // Matches the registration made by this instance's OrientationHelper.
    getContentResolver().unregisterContentObserver(mContentObserver);
    for (ActivityListener aListener : mActivityListeners) aListener.onDestroy();
    // Static clean-up runs only if no newer instance has taken over; a replaced instance must not
    // tear down state that the new one uses.
    if (sActivity == this) {TelephonyToolsImpl.cleanUp();CryptoStore.cleanUp(); sActivity = null;}
    super.onDestroy();
}

@Override
public void onBackPressed()
{
    // Back is never passed to super, so the system never finishes the activity on back; native
    // code decides, and before content is shown the key does nothing.
    if (mContent != null)
    {
        NativeOnBack();
    }
}

/**
 * Last configuration orientation seen; set in onCreate and updated in onConfigurationChanged.
 */
int mOldOrientation;

@Override
public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // While only the splash is shown, it is rebuilt for the new screen size.
    if (mContent == null) {
        mSplash = getSplash(this);
        setContentView(mSplash);
    }
    // Listeners get onRotate only on an actual orientation change, not on other configuration
    // changes.
    if (mOldOrientation != newConfig.orientation) {
        for (ActivityListener aListener : mActivityListeners) aListener.onRotate();
        mOldOrientation = newConfig.orientation;
    }

}

/**
 * May be called from the loader thread, so the dialog is built on the UI thread; its only button
 * finishes the activity.
 */
public void onPrepareError()
{
    runOnUiThread(new Runnable()
    {
        public void run()
        {
            Dialog aDialog = new AlertDialog.Builder(App.this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.err_libs)
                    .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            /* User clicked exit */
                            finish();
                        }
                    })
                    .create();
            aDialog.show();
        }
    });
}

/**
 * Body of the loader thread started by onCreate. Any Throwable while loading, such as a missing
 * library, ends in the error dialog instead of a crash.
 */
public void run()
{
    try
    {
        //short delay before loading the native libraries
        try
        {
            // Interruption of the delay is ignored, and loading goes on.
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
        }

        System.loadLibrary("starter");
        // The second library is loaded only if NativeLoadLibs reports success; otherwise the error
        // dialog is shown.
        if (NativeLoadLibs())
        {
            System.loadLibrary("1cem");
            final Object aWaitObj = new Object();
            // Blocks this thread until the UI thread has finished native initialisation. The lock
            // is held from the post to the wait, so the notify cannot come first.
            synchronized (aWaitObj)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        UIThread.start();

                        // Native start-up runs on the UI thread with the start parameters, and the
                        // static copies are cleared afterwards so they are used only once.
                        NativeAppInit(Starter.sTemplatePath, Starter.sDebugUrl);
                        Starter.sTemplatePath = null;
                        Starter.sDebugUrl = null;

                        PushNotificationService.processStartingIntent(getIntent());

                        synchronized (aWaitObj)
                        {
                            // Wakes the loader thread, which then leaves run() and ends.
                            aWaitObj.notify();
                        }
                    }
                });
                try
                {
                    // An interrupt here also releases the loader thread, even if native start-up
                    // is still running.
                    aWaitObj.wait();
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        else
        {
            onPrepareError();
        }
    }
    catch (Throwable e)
    {
        onPrepareError();
    }

}

public static void exit()
{
    // Does nothing if no activity exists; otherwise the teardown is posted to the UI thread.
    if (sActivity != null) sActivity.runOnUiThread(new Runnable()
    {
        @Override
        public void run()
        {
            // Order of teardown: native app, UI thread, native libraries, graphics statics, then
            // the activity itself.
            NativeAppTerm();
            UIThread.exit();
            NativeUnLoadLibs();
            GraphicsImpl.cleanUpStatic();
            sActivity.finish();
            UIEdit.sInflater = null;
        }
    });
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
    super.onActivityResult(requestCode, resultCode, data);
    // Only launches from startDeviceApplication store their result. A null data intent keeps the
    // values that startDeviceApplication reset to null and 0.
    if (requestCode == REQUEST_CODE_START_APP)
    {
        sActivityResultCode = resultCode;
        if (data != null)
        {
            sActivityResultData = data.getDataString();
            sActivityResultExtrasData = data.getExtras();
        }
    }
    //Утановка Bluetooth
    if (requestCode == REQUEST_ENABLE_BT)
    {
        // Bluetooth is told the enable request finished, whatever the result code.
        BluetoothConnection.onBluetoothEnabled();
    }
    // Pass on the activity result to the helper for handling
    if (requestCode == REQUEST_PURCHASE_FLOW)
    {
        IabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    // Notified for every request code, so any waiting startIntent wakes on the next result; with
    // no waiter the notify has no effect.
    synchronized (sWaitObject)
    {
        sWaitObject.notify();
    }
}

/**
 * Запуск активити с интентом
 * @param intent - интент
 */
public static boolean startIntent(Intent intent, boolean aWait, int aRequestCode)
{
    // Reset on each call; the return value is its negation, so true means the activity was found.
    sActivityNotFoundError = false;
    if (aWait)
    {
        // Stored in statics because the posted runnable reads them later on the UI thread.
        sIntent = intent;
        sRequestCode = aRequestCode;
        // The lock is held from the post to the wait, so the UI thread cannot notify before this
        // thread waits.
        synchronized (App.sWaitObject)
        {
            sActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Its result arrives in onActivityResult, which notifies sWaitObject and
                        // so releases the waiting caller.
                        sActivity.startActivityForResult(sIntent, sRequestCode);
                    }
                    catch (ActivityNotFoundException aError)
                    {
                        // When no activity handles the intent, the waiter is released at once with
                        // the error flag set.
                        System.out.println("Activity not found: " + sIntent);
                        sActivityNotFoundError = true;
                        synchronized (App.sWaitObject)
                        {
                            App.sWaitObject.notify();
                        }
                    }
                    sIntent = null;
                }
            });
            try
            {
                // On the UI thread the start has already run, and waiting would block the result.
                if (Looper.myLooper() != Looper.getMainLooper())
                    App.sWaitObject.wait();
            }
            catch (InterruptedException aErr)
            {
                aErr.printStackTrace();
            }
        }
    }
    else
    {
        try
        {
            sActivity.startActivity(intent);
            // Without waiting there is no result, so a successful start is reported as code 1.
            sActivityResultCode = 1;
        }
        catch (ActivityNotFoundException aError)
        {
            System.out.println("Activity not found: " + intent);
            sActivityNotFoundError = true;
        }
    }
    return !sActivityNotFoundError;
}

@SuppressLint("DefaultLocale")
public static boolean openURLWithType(String aLink, String aScheme, boolean aWait)
{
    // Stays false when there is no activity.
    boolean aRes = false;
    if (sActivity != null)
    {
        Uri uri = Uri.parse(aLink);
        // A tel scheme, compared ignoring case, opens the dialer; every other scheme uses a view
        // action with the parsed URI as its data.
        Intent intent = new Intent(aScheme.equalsIgnoreCase("tel") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (aScheme.equalsIgnoreCase("file"))
        {
            // determine mime type
            int pos = aLink.lastIndexOf('.');
            // The type comes from the text after the last dot; for example, report.PDF gives the
            // extension pdf. An unknown extension gives a null type, and a link with no dot keeps
            // only the data set by the constructor.
            if (pos > 0)
            {
                String ext = aLink.substring(pos + 1).toLowerCase();
                String typ = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                intent.setDataAndType(uri, typ);
            }
            String path = uri.getPath();
            if (path != null)
            {
                File f = new File(path);
                // These File methods exist only from API 9, hence the reflection. Reading is
                // granted to all users, so that the viewer can open the file; executing and
                // writing stay with the owner. Failures are ignored, and the intent is started
                // anyway.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                {
                    try
                    {
                        Method m = File.class.getMethod("setReadable", boolean.class, boolean.class);
                        m.invoke(f, true, false);
                        m = File.class.getMethod("setExecutable", boolean.class, boolean.class);
                        m.invoke(f, true, true);
                        m = File.class.getMethod("setWritable", boolean.class, boolean.class);
                        m.invoke(f, true, true);
                    }
                    catch (Throwable err)
                    {
                    }
                }
            }
        }
        else
        {
            intent.setData(uri);
        }
        // Request code 0 is not one that onActivityResult stores a result for.
        aRes = startIntent(intent, aWait, 0);
    }
    return aRes;
}

public static String[] getElementsKeys(Bundle aData)
{
    // The keys come in the order the Bundle's key set yields them.
    Set<String> aKeys = aData.keySet();
    String[] aElementsKeys = new String[aKeys.size()];
    aKeys.toArray(aElementsKeys);
    return aElementsKeys;
}

public static Object getElementValue(Bundle aData, String aKey)
{
    return aData.get(aKey);
}

/**
 * Classes are matched exactly, so subclasses return -1, except Uri, which is matched with
 * instanceof because URIs are instances of its subclasses. A null value throws at getClass.
 */
public static int getElementTypeCode(Object aValue)
{
    Class<? extends Object> aClass = aValue.getClass();

    if (aClass.equals(Byte.class))
        return 0;
    if (aClass.equals(Character.class))
        return 1;
    if (aClass.equals(Double.class))
        return 2;
    if (aClass.equals(Float.class))
        return 3;
    if (aClass.equals(Integer.class))
        return 4;
    if (aClass.equals(Long.class))
        return 5;
    if (aClass.equals(Short.class))
        return 6;
    if (aClass.equals(Boolean.class))
        return 7;
    if (aClass.equals(String.class))
        return 8;
    if (aClass.equals(Bundle.class))
        return 9;
    if (aValue instanceof Uri)
        return 10;
    if (aClass.equals(Bitmap.class))
        return 11;
    if (aClass.equals(Account.class))
        return 12;
    if (aClass.equals(Address.class))
        return 13;
    if (aClass.equals(Location.class))
        return 14;

    // Array codes are the scalar code plus 20: byte 0 and byte[] 20, int 4 and int[] 24, String 8
    // and String[] 28.
    if (aClass.equals(byte[].class))
        return 20;
    if (aClass.equals(char[].class))
        return 21;
    if (aClass.equals(double[].class))
        return 22;
    if (aClass.equals(float[].class))
        return 23;
    if (aClass.equals(int[].class))
        return 24;
    if (aClass.equals(long[].class))
        return 25;
    if (aClass.equals(short[].class))
        return 26;
    if (aClass.equals(boolean[].class))
        return 27;
    if (aClass.equals(String[].class))
        return 28;

    // Any other class, including arrays of the object types above other than String, returns -1.
    return -1;
}

public static Bundle getActivityResultExtrasData()
{
    // Holds the extras from the last stored result; null if none came back.
    return sActivityResultExtrasData;
}

public static String getActivityResultData()
{
    return sActivityResultData;
}

/**
 * Returns the result code of the launched activity when waiting, 1 when started without waiting,
 * and 0 when there is no activity or it is not found, as for a result code of 0.
 */
public static int startDeviceApplication(String aAction, String aData, String aPackageName, String aClassName,
                                         String aCategory, String aType, Bundle aParameters, boolean aWait)
{
    sActivityResultCode = 0;
    sActivityResultData = null;
    sActivityResultExtrasData = null;

    if (sActivity != null)
    {
        Intent aIntent = new Intent();
        aIntent.setAction(aAction);

        // The package, class and category must not be null, since isEmpty is called on them
        // directly; type and data may be null or empty.
        if (!aPackageName.isEmpty())
        {
            // An empty class name limits the intent to the package; a non-empty one targets that
            // exact component.
            if (aClassName.isEmpty())
                aIntent.setPackage(aPackageName);
            else
                aIntent.setClassName(aPackageName, aClassName);
        }

        if (!aCategory.isEmpty())
            aIntent.addCategory(aCategory);

        boolean aType_exist = (aType != null && !aType.isEmpty());
        boolean aData_exist = (aData != null && !aData.isEmpty());

        // Both values are set in one call because setType clears the data and setData clears the
        // type.
        if (aType_exist && aData_exist)
            aIntent.setDataAndType(Uri.parse(aData), aType);
        else if (aType_exist)
            aIntent.setType(aType);
        else if (aData_exist)
            aIntent.setData(Uri.parse(aData));

        if (aParameters != null && aParameters.size() > 0)
            aIntent.putExtras(aParameters);

        // The result code is read after startIntent returns; when waiting from a background
        // thread, onActivityResult has set it by then.
        if (startIntent(aIntent, aWait, REQUEST_CODE_START_APP))
            return sActivityResultCode;
    }

    return 0;
}

static boolean resetFocus(View aView)
{
    // Needs the container; returns false when there is no activity or no content yet.
    if (sActivity != null && sActivity.mContainer != null)
    {
        ViewGroup aContainer = sActivity.mContainer;
        aContainer.setFocusable(true);
        int prevMode = aContainer.getDescendantFocusability();
        // Descendant focus is blocked while the view lets go of focus, so the focus is not handed
        // to another child; the previous mode is restored afterwards.
        aContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        aView.clearFocus();
        aContainer.setDescendantFocusability(prevMode);
        return true;
    }
    return false;
}

static boolean removeViewWithFocus(View aView)
{
    if (sActivity != null && sActivity.mContainer != null)
    {
        ViewGroup aContainer = sActivity.mContainer;
        aContainer.setFocusable(true);
        int prevMode = aContainer.getDescendantFocusability();
        aContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // The view must have a ViewGroup parent, or the cast or removal fails. Focus is blocked as
        // in resetFocus, so removing a focused view does not move focus to a sibling.
        ViewGroup aParent = (ViewGroup)aView.getParent();
        aParent.removeView(aView);
        aContainer.setDescendantFocusability(prevMode);
        return true;
    }
    return false;
}

static Bitmap createSnapshot()
{
    Bitmap aBMP = null;
    if (sActivity != null && sActivity.mContent != null)
    {
        // The bitmap takes the content's current size; a size of 0 makes createBitmap throw
        // IllegalArgumentException.
        aBMP = Bitmap.createBitmap(sActivity.mContent.getWidth(), sActivity.mContent.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas aCanvas = new Canvas(aBMP);
        sActivity.mContent.draw(aCanvas);
    }
    return aBMP;
}

static void hideContextMenu()
{
    // Runs only from SDK 11, and uses reflection to reach getActionBar; any failure is ignored.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (sActivity != null))
    {
        try
        {
            Method getActionBarMethod;
            Method hideActionBarMethod;

            getActionBarMethod = Activity.class.getMethod("getActionBar");
            Object aActionBar = getActionBarMethod.invoke(sActivity);

            if (aActionBar != null)
            {
                Class<?> aActionBarClass = Class.forName("android.app.ActionBar");
                hideActionBarMethod = aActionBarClass.getMethod("hide");
                hideActionBarMethod.invoke(aActionBar);
            }
        }
        catch (Throwable err)
        {
        }
    }
}

@Override
public void onLowMemory()
{
    // Native code is told first, then the framework.
    NativeOnLowMemory();
    super.onLowMemory();
}

/**
 * Pending request linking a request id to the native object that gets the answer through
 * NativeOnPermission.
 */
static interface PermissionRequest
{
    long getNativeObject();
    int getRequestId();
    String[] getPermissions();
}

/**
 * Entries are added by requestPermission and removed when a matching result arrives; if two share
 * an id, the earlier one is answered first.
 */
static ArrayList<PermissionRequest> sPermissionRequests = new ArrayList<>();

@SuppressLint("NewApi")
@Override
public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
{
    Utils.trace(this + ".onRequestPermissionsResult( " + requestCode + ", permissions[0]" + (permissions.length > 0 ? permissions[0] : null)
        + ", grantResults[0] = " + (grantResults.length > 0 ? grantResults[0] : "none"));

    // The entry is removed inside the loop, which is safe only because the method returns right
    // after.
    for (PermissionRequest pr : sPermissionRequests)
    {
        if (requestCode == pr.getRequestId())
        {
            long aNativeObject = pr.getNativeObject();
            // An empty grant array, as for an interrupted request, counts as not granted.
            boolean aAllGranted = grantResults.length > 0;

            for (int grantResult : grantResults)
            {
                if (grantResult != PackageManager.PERMISSION_GRANTED)
                {
                    aAllGranted = false;
                    break;
                }
            }
            NativeOnPermission(aNativeObject, aAllGranted);
            sPermissionRequests.remove(pr);
            return;
        }
    }

    // Codes with no pending entry go to the framework.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
}

/**
 * Returns true at once when every permission is already held, or below SDK 23, and then no
 * callback follows. False means the answer comes later through NativeOnPermission.
 */
@SuppressLint("NewApi")
static boolean requestPermission(final long aNativeObject, final String[] aPermissions, final String aMessageId,
    final int aRequestId)
{
    Utils.trace("App.requestPermission( " + aPermissions + ", " + aMessageId + ", aRequestId = " + aRequestId + " )");
    boolean aAllGranted = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
        boolean aShowRationale = false;

        for (String aPermission : aPermissions)
        {
            if (sActivity.checkSelfPermission(aPermission) != PackageManager.PERMISSION_GRANTED)
            {
                aAllGranted = false;

                // The explanation dialog is shown if any missing permission wants a rationale.
                if (sActivity.shouldShowRequestPermissionRationale(aPermission))
                {
                    aShowRationale = true;
                }
            }
        }
        if (!aAllGranted)
        {
            // Registered before any request is made, so the result handler can always find it.
            PermissionRequest pr = new PermissionRequest()
            {
                @Override
                public String[] getPermissions() { return aPermissions; }

                @Override
                public int getRequestId() { return aRequestId; }

                @Override
                public long getNativeObject() { return aNativeObject; }
            };
            sPermissionRequests.add(pr);

            if (aShowRationale)
            {
                Utils.trace("App.requestPermission() shouldShowRequestPermissionRationale = true");
                sActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Utils.trace("creating AlertDialog");
                        AlertDialog.Builder aBuilder = new AlertDialog.Builder(sActivity);
                        AlertDialog aAlert = aBuilder.setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE"))
                            .setMessage(Utils.NativeLoadString(aMessageId))
                            .setPositiveButton(Utils.NativeLoadString("IDS_PERMISSION_CMD_ALLOW"),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Allow makes the real system request, whose answer comes
                                        // back through onRequestPermissionsResult.
                                        sActivity.requestPermissions(aPermissions, aRequestId);
                                    }
                                })
                            .setNegativeButton(Utils.NativeLoadString("IDS_PERMISSION_CMD_DENY"),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Deny sends a single DENIED entry through the same
                                        // handler, so native code gets false and the pending entry
                                        // is removed. Being not cancelable, the dialog can only
                                        // close through one of the two buttons.
                                        sActivity.onRequestPermissionsResult(aRequestId, aPermissions,
                                            new int[]{PackageManager.PERMISSION_DENIED});
                                    }
                                }).setCancelable(false).create();
                        aAlert.show();
                    }
                });
            }
            else
            {
                Utils.trace("App.requestPermission() shouldShowRequestPermissionRationale = false");
                sActivity.requestPermissions(aPermissions, aRequestId);
            }
        }
    }
    return aAllGranted;
}

/**
 * Each wrapper names its permissions, a message string id and its own request id; its return value
 * and callback follow requestPermission.
 */
static boolean requestCameraPermission(long aNativeObject)
{
    return requestPermission(aNativeObject, new String[]{Manifest.permission.CAMERA},
        "IDS_PERMISSION_REQUEST_CAMERA", REQUEST_CAMERA_PERMISSION);
}

static boolean requestMicrophonePermission(long aNativeObject)
{
    return requestPermission(aNativeObject, new String[]{Manifest.permission.RECORD_AUDIO},
        "IDS_PERMISSION_REQUEST_MICROPHONE", REQUEST_MICROPHONE_PERMISSION);
}

static boolean requestCalendarPermission(long aNativeObject)
{
    // The three permissions are granted together or not at all, since the handler reports true
    // only if every one is granted.
    return requestPermission(aNativeObject,
        new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.GET_ACCOUNTS},
        "IDS_PERMISSION_REQUEST_CALENDAR", REQUEST_CALENDAR_PERMISSION);
}

static boolean requestContactsPermission(long aNativeObject)
{
    return requestPermission(aNativeObject,
        new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS},
        "IDS_PERMISSION_REQUEST_CONTACTS", REQUEST_CONTACTS_PERMISSION);
}

static boolean requestGeolocationPermission(long aNativeObject)
{
    // Passes seven permissions; native code gets true only if all seven are granted.
    return requestPermission(aNativeObject,
        new String[]{"com.google.android.providers.gsf.permission.READ_GSERVICES",
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE},
        "IDS_PERMISSION_REQUEST_GEOLOCATION", REQUEST_GEOLOCATION_PERMISSION);
}

static boolean requestSMSPermission(long aNativeObject)
{
    return requestPermission(aNativeObject,
        new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS},
        "IDS_PERMISSION_REQUEST_SMS", REQUEST_SMS_PERMISSION);
}

static boolean requestPhonePermission(long aNativeObject)
{
    return requestPermission(aNativeObject,
        new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.PROCESS_OUTGOING_CALLS},
        "IDS_PERMISSION_REQUEST_PHONE", REQUEST_PHONE_PERMISSION);
}

/**
 * Storage asks for read and write together under REQUEST_STORAGE_PERMISSION.
 */
static boolean requestStoragePermission(long aNativeObject)
{
    return requestPermission(aNativeObject,
        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
        "IDS_PERMISSION_REQUEST_STORAGE", REQUEST_STORAGE_PERMISSION);
}

}
