/*
 * Shared helpers for the platform's Java side: trace logging under one tag, dp conversion, files
 * in the app's data directory, display geometry and orientation, and loading of splash and other
 * images from assets. The data-directory, display and splash helpers reach the running activity
 * through App.sActivity, so it must be set before they are called. The orientation helpers combine
 * the current rotation with the reported screen size to work out the device's natural orientation
 * before mapping a rotation to an ActivityInfo constant.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Общие вспомогательные функции приложения
 */
public class Utils
{
static final String TAG = "App";

//Пути медиабиблиотек изображений и видео
public static final String sImageLibPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
public static final String sVideoLibPath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();

//Строки платформы
public static native String NativeLoadString(String aId);
public static native String NativeLoadStringWithParam(String aId, String aParam);

public static void trace(String aText)
{
    Log.d(TAG, aText);
}

public static int dp2px(Context aContext, int aDp)
{
    // Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25, giving 26.
    return Math.round(aDp * aContext.getResources().getDisplayMetrics().density);
}

public static String getDataDirectory()
{
    return App.sActivity.getFilesDir().getAbsolutePath();
}

/**
 * Новый файл с именем по текущему времени в папке aFolder каталога данных
 */
public static File openFileFromTimeTemplate(String aFolder, String aExt)
{
    File aDir = new File(getDataDirectory(), aFolder);
    // Creates the folder and any missing parents; an existing folder is left as is.
    aDir.mkdirs();
    // Locale.US keeps the digits Western whatever the device locale is.
    String aName = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    File aFile = new File(aDir, aName + aExt);
    // Files made in the same millisecond get suffixes: name.jpg, then name_1.jpg, name_2.jpg. The
    // file itself is not created here, so the name is only known to be free at the moment of the
    // check.
    for (int i = 1; aFile.exists(); i++)
        aFile = new File(aDir, aName + "_" + i + aExt);
    return aFile;
}

public static String generateFileFromTimeTemplate(String aFolder, String aExt)
{
    return openFileFromTimeTemplate(aFolder, aExt).getAbsolutePath();
}

static Display getDisplay()
{
    return App.sActivity.getWindowManager().getDefaultDisplay();
}

public static int getRotation()
{
    return getDisplay().getRotation();
}

public static Point getScreenSize()
{
    Point aSize = new Point();
    getDisplay().getSize(aSize);
    return aSize;
}

/**
 * Ориентация экрана для поворота aRotation с учетом естественной ориентации устройства
 */
public static int getScreenOrientationByRotation(int aRotation)
{
    Point aSize = getScreenSize();
    int aCurrent = getRotation();
    // The reported size follows the current rotation, so when turned by 90 or 270 degrees width
    // and height are read the other way round: a phone held at ROTATION_90 reports x > y and is
    // still judged natural portrait.
    boolean aTurned = aCurrent == Surface.ROTATION_90 || aCurrent == Surface.ROTATION_270;
    boolean aNaturalPortrait = aTurned ? aSize.x > aSize.y : aSize.y > aSize.x;
    // On a natural-portrait device rotation 90 maps to landscape and 270 to reverse landscape; a
    // natural-landscape device gets the matching portrait values instead; ROTATION_0 and any other
    // value fall to the default branch.
    switch (aRotation)
    {
    case Surface.ROTATION_90:
        return aNaturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    case Surface.ROTATION_180:
        return aNaturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    case Surface.ROTATION_270:
        return aNaturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    default:
        return aNaturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
}

public static int getScreenOrientation()
{
    return getScreenOrientationByRotation(getRotation());
}

public static int minScreenDimention()
{
    Point aSize = getScreenSize();
    // Used as the screen's short side, whichever way it is turned.
    return Math.min(aSize.x, aSize.y);
}

public static boolean isLandscape()
{
    Point aSize = getScreenSize();
    // A square screen counts as not landscape.
    return aSize.x > aSize.y;
}

/**
 * Область, отведенная приложению: экран без строки состояния. Доступна до разметки окна.
 */
public static Rect getWorkArea()
{
    Point aSize = getScreenSize();
    Rect aArea = new Rect(0, 0, aSize.x, aSize.y);
    Context aContext = App.sActivity;
    // The status bar height comes from the system dimen resource; when it is not found the id is 0
    // and the area keeps top 0.
    int aId = aContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (aId > 0)
        aArea.top = aContext.getResources().getDimensionPixelSize(aId);
    return aArea;
}

/**
 * Выбор картинки сплэша из ресурсов: самая большая из тех, что помещаются в область
 * @return имя картинки или null, если ни одна не помещается
 */
public static String chooseSplash(int aWidth, int aHeight)
{
    String aRes = null;
    int aBest = 0;
    try
    {
        for (String aName : App.sActivity.getAssets().list("splash"))
        {
            BitmapFactory.Options aOpts = new BitmapFactory.Options();
            // Only the bounds are decoded, so no pixels are allocated while sizes are compared.
            aOpts.inJustDecodeBounds = true;
            InputStream aIn = App.sActivity.getAssets().open("splash/" + aName);
            BitmapFactory.decodeStream(aIn, null, aOpts);
            aIn.close();
            // Keeps the largest area that fits both ways: for 1080x1920, a 720x1280 image beats
            // 480x800 and 1440x2560 is skipped; on equal areas the first one listed stays.
            if (aOpts.outWidth <= aWidth && aOpts.outHeight <= aHeight && aOpts.outWidth * aOpts.outHeight > aBest)
            {
                aBest = aOpts.outWidth * aOpts.outHeight;
                aRes = "splash/" + aName;
            }
        }
    }
    catch (IOException e)
    {
        // An I/O failure ends the scan, and the best image found before it is still returned.
        trace("Utils.chooseSplash: " + e);
    }
    return aRes;
}

public static Bitmap loadBitmap(Context aContext, String aName)
{
    try
    {
        InputStream aIn = aContext.getAssets().open(aName);
        // BitmapFactory returns null for data it cannot decode, and that null is passed on to the
        // caller.
        Bitmap aBitmap = BitmapFactory.decodeStream(aIn);
        aIn.close();
        return aBitmap;
    }
    catch (IOException e)
    {
        trace("Utils.loadBitmap(" + aName + "): " + e);
        return null;
    }
}

/**
 * Картинки самой платформы (mobui/...)
 */
public static Bitmap loadEmbededBitmap(Context aContext, String aName)
{
    // Uses the same asset lookup as loadBitmap.
    return loadBitmap(aContext, aName);
}
}
