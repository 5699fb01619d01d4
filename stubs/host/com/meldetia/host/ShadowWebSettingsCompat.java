/*
 * Stand-in for the WebView renderer's algorithmic darkening switch: Robolectric's WebView reports
 * the feature but has no renderer behind it, so the real call throws. This one takes the value.
 */
package com.meldetia.host;

import android.webkit.WebSettings;

import androidx.webkit.WebSettingsCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebSettingsCompat.class)
public class ShadowWebSettingsCompat {
    @Implementation
    protected static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {}
}
