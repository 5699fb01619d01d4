/*
 * Stand-in for the device's WebView service worker controller, which Robolectric lacks (its
 * getInstance throws). It takes the client that Capacitor's Bridge hands it; with no renderer
 * behind the WebView, no service worker ever asks that client for anything.
 */
package com.meldetia.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override public void setServiceWorkerClient(ServiceWorkerClient value) {}
    };

    @Implementation
    protected static ServiceWorkerController getInstance() { return INSTANCE; }
}
