// Stand-in for the native engine: App's native methods.
package com.e1c.mobile;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(App.class)
public class ShadowApp extends ShadowActivity
{
//Time the engine takes to lay out its first screen before it drops the splash
public static final long FIRST_LAYOUT_MS = 300;

@Implementation
protected static boolean NativeLoadLibs()
{
    NativeEngine.record("NativeLoadLibs");
    NativeEngine.sLoaded = NativeEngine.sLoads;
    return NativeEngine.sLoads;
}

@Implementation
protected static void NativeUnLoadLibs()
{
    NativeEngine.record("NativeUnLoadLibs");
    NativeEngine.sLoaded = false;
}

/**
 * Shows the engine's first screen: a view of its own through UIView.create and App.show. Once
 * laid out, it drops the splash that App carried over into it.
 */
@Implementation
protected static void NativeAppInit(String aPath, String aDebugUrl)
{
    NativeEngine.record("NativeAppInit", aPath, aDebugUrl);
    final UIView aScreen = (UIView)UIView.create(0);
    aScreen.setBackgroundColor(Color.rgb(46, 125, 50));
    TextView aTitle = new TextView(App.sActivity);
    aTitle.setText("First screen");
    aTitle.setTextColor(Color.WHITE);
    aTitle.setTextSize(24);
    aTitle.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    aTitle.layout(20, 20, 20 + aTitle.getMeasuredWidth(), 20 + aTitle.getMeasuredHeight());
    aScreen.addView(aTitle);
    App.show(aScreen);
    final View aSplash = aScreen.getChildAt(aScreen.getChildCount() - 1);
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
    {
        @Override
        public void run()
        {
            if (aSplash != aTitle)
                aScreen.removeView(aSplash);
        }
    }, FIRST_LAYOUT_MS);
}

@Implementation
protected static void NativeAppTerm()
{
    NativeEngine.record("NativeAppTerm");
}

@Implementation
protected static void NativeOnOrientationChanged(int aAngle)
{
    NativeEngine.record("NativeOnOrientationChanged", aAngle);
}

@Implementation
protected static void NativeOnLowMemory()
{
    NativeEngine.record("NativeOnLowMemory");
}

@Implementation
protected static void NativeOnBack()
{
    NativeEngine.record("NativeOnBack");
}

@Implementation
protected static void NativeOnPermission(long aNativeObject, boolean aGranted)
{
    NativeEngine.record("NativeOnPermission", aNativeObject, aGranted);
}
}
