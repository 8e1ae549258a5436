package com.seldeno.messenger.util;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ServerApi;

/**
 * WebViewCookieHandler is a {@link CookieHandler} that reads and writes cookies through the
 * WebView {@link CookieManager}, so that both share the same cookies.
 */
public class WebViewCookieHandler extends CookieHandler {
    private final static String TAG = LogHelper.getTag(WebViewCookieHandler.class);

    /**
     * Callback that's used to support asynchronous clearing/cleaning of webview cookies.
     */
    public interface Callback {
        void onComplete();
    }

    private final CookieManager cookieManager;
    private boolean cleaning;
    private String cookieUrl;
    private String pendingCookie;

    public WebViewCookieHandler() {
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        flush();
    }

    private void restoreCookies(boolean all, final Callback callback) {
        if (!all && pendingCookie != null && cookieUrl != null) {
            LogHelper.logDebug(TAG, "restoring: %s", pendingCookie);
            cookieManager.setCookie(cookieUrl, ServerApi.buildAuthCookieValue(pendingCookie));
        } else {
            // this must be reset when we're clearing the full session.
            pendingCookie = null;
        }
        flush();
        cookieManager.setAcceptCookie(true);
        cleaning = false;
        if (callback != null) {
            callback.onComplete();
        }
    }

    private void flush() {
        cookieManager.flush();
    }

    /**
     * Clears web cookies (used when logging out or switching users).
     *
     * @param all -- Whether to drop the saved cookie of the registered URL instead of restoring it.
     * @param callback -- A callback which notifies the caller when this process is complete.
     */
    public void clearCookies(final boolean all, final Callback callback) {
        LogHelper.logDebug(TAG, "cleanup: all = %b", all);
        cookieManager.setAcceptCookie(false);
        cleaning = true;
        // we're about to clear ALL cookies, including those needed by webview.
        // so keep track of it so we can restore it after cleanup is complete.
        if (cookieUrl != null) {
            pendingCookie = getCookie(cookieUrl);
        }
        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                restoreCookies(all, callback);
            }
        });
    }

    /**
     * Retrieves the current cookie.
     *
     * @return The cookies of the registered URL.
     */
    public String getCookies() {
        return getCookie(cookieUrl);
    }

    /**
     * Call into the native CookieManager to return the associated cookie (if any).
     */
    @SuppressWarnings("WeakerAccess")
    public String getCookie(String url) {
        String cookie = cookieManager.getCookie(url);
        LogHelper.logDebug(TAG, "getCookies: %s", cookie);
        return cookie;
    }

    /**
     * Makes a call into the native CookieManager, updating the cookie of the given URL.
     * While cookies are being cleaned, a value for the registered URL is kept until the cleanup is done.
     */
    public void putCookie(String url, String value) {
        LogHelper.logDebug(TAG, "put: url = %s - value = %s - cleaning = %b", url, value, cleaning);
        if (cleaning && url.equals(cookieUrl)) {
            this.pendingCookie = value;
        } else {
            cookieManager.setCookie(url, value);
            flush();
        }
    }

    /**
     * Stores a cookie value for the registered URL.
     */
    public void saveCookie(String value) {
        putCookie(cookieUrl, value);
    }

    /**
     * Returns a map containing the cookies appropriate for the given {@code uri}.
     *
     * @param uri -- the resource that will be accessed or mutated over the connection.
     * @param requestHeaders -- the HTTP request headers (not currently used).
     */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws MalformedURLException {
        // create a mutable Map for the request headers
        Map<String, List<String>> cookieMap = new HashMap<>();
        // get any cookies for the provided url (can be null)
        String cookie = cookieManager.getCookie(uri.toURL().toString());
        if (cookie != null) {
            LogHelper.logDebug(TAG, "get headers: uri = %s - cookie = %s", uri, cookie);
            cookieMap.put("Cookie", Collections.singletonList(cookie));
        }
        return cookieMap;
    }

    /**
     * Registers the current URL for cookie operations.
     *
     * @param cookieUrl -- The URL to use for cookie operations.
     */
    public void setUrl(String cookieUrl) {
        this.cookieUrl = cookieUrl;
    }

    /**
     * Sets or updates all cookies provided in the "Set-Cookie" response headers.
     */
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws MalformedURLException {
        boolean shouldFlush = false;
        // loop through all headers (assuming we have any) and look specifically for "Set-Cookie:" header
        for (String headerKey : responseHeaders.keySet()) {
            if (headerKey != null && headerKey.toLowerCase().startsWith("set-cookie")) {
                List<String> headers = responseHeaders.get(headerKey);
                LogHelper.logDebug(TAG, "put headers: uri = %s - headers = %s", uri, headers);
                if (headers != null) {
                    for (String h: headers) {
                        cookieManager.setCookie(uri.toURL().toString(), h);
                        shouldFlush = true;
                    }
                }
            }
        }
        if (shouldFlush) {
            flush();
        }
    }
}
