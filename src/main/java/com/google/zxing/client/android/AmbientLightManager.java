package com.google.zxing.client.android;

import android.content.Context;

/**
 * The light sensor helper of the scanning activity. The camera manager takes it but does not use
 * it yet, so it holds nothing.
 */
public class AmbientLightManager {
    public AmbientLightManager(Context aContext) {
    }
}
