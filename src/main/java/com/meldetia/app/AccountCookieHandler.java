/*
 * Wraps another cookie handler so that requests under one API base address bypass it completely,
 * while every other request passes its cookie lookups and stores through unchanged. A null
 * delegate makes every lookup empty and every store a no-op.
 */
package com.meldetia.app;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class AccountCookieHandler extends CookieHandler {
    private final URI api;
    private final CookieHandler delegate;

    AccountCookieHandler(URI api, CookieHandler delegate) {
        this.api = api;
        this.delegate = delegate;
    }

    // Requests below the account API path never see or store shared cookies.
    private boolean isAccountRequest(URI uri) {
        // Scheme and authority compare case-insensitively, and the path must go past the base path
        // with a slash: for base path /a/v1, /a/v1/me matches but /a/v1 and /a/v10/me do not.
        return api.getScheme().equalsIgnoreCase(uri.getScheme()) && api.getRawAuthority().equalsIgnoreCase(uri.getRawAuthority()) && uri.getRawPath() != null && uri.getRawPath().startsWith(api.getRawPath() + "/");
    }

    @Override public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException { return delegate == null || isAccountRequest(uri) ? Collections.emptyMap() : delegate.get(uri, headers); }

    @Override public void put(URI uri, Map<String, List<String>> headers) throws IOException {
        if (delegate != null && !isAccountRequest(uri)) delegate.put(uri, headers);
    }
}
