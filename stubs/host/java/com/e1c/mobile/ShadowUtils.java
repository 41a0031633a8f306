// Stand-in for the native engine: its string table, which gives back the ids.
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowUtils
{
@Implementation
protected static String NativeLoadString(String aId)
{
    return aId;
}

@Implementation
protected static String NativeLoadStringWithParam(String aId, String aParam)
{
    return aId + " " + aParam;
}
}
