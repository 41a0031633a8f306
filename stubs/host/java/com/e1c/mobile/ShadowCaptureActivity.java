// Stand-in for the native engine: CaptureActivity's native method.
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(CaptureActivity.class)
public class ShadowCaptureActivity extends ShadowActivity
{
@Implementation
protected static void NativeOnResult(long aId, String aFileFullName, String aFileType, int aResult)
{
    // The call is only recorded; nothing else happens.
    NativeEngine.record("NativeOnResult", aId, aFileFullName, aFileType, aResult);
}
}
