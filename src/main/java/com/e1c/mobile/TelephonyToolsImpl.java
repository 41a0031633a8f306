/*
 * Cleanup only writes a trace line; there is no state to release.
 */
package com.e1c.mobile;

/**
 * Средства телефонии
 */
public class TelephonyToolsImpl
{
static void cleanUp()
{
    Utils.trace("TelephonyToolsImpl.cleanUp()");
}
}
