/*
 * Stand-in for the device's WebView service worker controller, which Robolectric lacks (its
 * getInstance throws). It keeps the client that Capacitor's Bridge hands it.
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
        private ServiceWorkerClient client;

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override public void setServiceWorkerClient(ServiceWorkerClient value) { client = value; }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() { return INSTANCE; }
}
