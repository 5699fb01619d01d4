/*
 * The host's part of a device that Robolectric leaves out: an installed WebView package (Capacitor
 * checks its version before it loads the app), the Android keystore (DeviceKeyStore) and the
 * HTTPS stack behind HttpURLConnection (DeviceHttps).
 */
package com.meldetia.host;

import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowWebView;

public final class Device {
    private Device() {}

    public static void prepare() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webView);
        DeviceKeyStore.install();
        DeviceHttps.install();
    }
}
