// Stand-in for the native engine: PushNotificationService's native methods.
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PushNotificationService.class)
public class ShadowPushNotificationService
{
@Implementation
protected static void NativeFake()
{
    // This acts like an unlinked native method until the engine loads.
    if (!NativeEngine.sLoaded)
        throw new UnsatisfiedLinkError("the engine is not loaded");
}

@Implementation
protected static void NativeProcessNotification(String aBase, String aText, String aData, boolean aLocal,
    boolean aTapped)
{
    NativeEngine.record("NativeProcessNotification", aBase, aText, aData, aLocal, aTapped);
}
}
