/*
 * Shows the page at a URL from the intent in a WebView, under a toolbar titled from the intent,
 * optionally with extra request headers. createIntent packs the URL, title and headers. onCreate
 * reads them back, shows the progress bar from page start to page finish, and loads the URL once.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.HashMap;
import java.util.Map;

import unnamed.SessionManager;

/**
 * Shows a web page (or a page of the app's assets, such as the legal notices) by its URL, with a title.
 */
public class WebViewActivity extends BaseActivity {

    private static final String TAG = "WebViewActivity";
    private static final String EXTRA_URL = "EXTRA_URL";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_HEADERS = "EXTRA_HEADERS";

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * @param url The page to show.
     * @param title The screen's title.
     * @param headers Extra HTTP headers to send for the page, or null for none.
     */
    public static Intent createIntent(Context context, String url, String title, HashMap<String, String> headers) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        // HashMap is Serializable, so it can go into the intent as is. onCreate reads it back with
        // getSerializableExtra.
        if (headers != null) {
            intent.putExtra(EXTRA_HEADERS, headers);
        }
        return intent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);

        if (isFinishing()) {
            return;
        }

        // getCurrent may return null here. FLAG_SECURE is set only when a session exists and
        // disables screenshots.
        SessionManager sessionManager = SessionManager.getCurrent();
        if (sessionManager != null && sessionManager.isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.web_view);
        setupToolbar(getIntent().getStringExtra(EXTRA_TITLE), true);

        progressBar = (ProgressBar) findViewById(R.id.web_view_progress);
        webView = (WebView) findViewById(R.id.web_view);
        // The progress bar shows from the start of each page load until it finishes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        // The extra comes back as a Serializable, so the cast is unchecked, hence the suppressed
        // warning.
        Map<String, String> headers = (Map<String, String>) getIntent().getSerializableExtra(EXTRA_HEADERS);
        // Headers are sent only when the caller supplied them.
        if (headers != null) {
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }
}
