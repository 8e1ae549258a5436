/*
 * Checks the About entry end to end after signing in and opening the Account tab. The summary and
 * the About screen show version 1.0. Tapping the legal notices opens a web screen titled with that
 * text, and the page it loads is an existing asset with the expected heading.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.SettingsPrefsFragment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** About (Account tab, "About"): the app's version, and the legal notices from the app's assets. */
public class AboutTest extends AccountScreens {

    /**
     * Searches the view tree depth first for the first TextView whose text equals the string. It
     * returns null when there is none, and the later performClick then fails with a
     * NullPointerException.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aboutShowsTheVersionAndTheLegalNotices() throws Exception {
        Activity main = signInAlice();
        SettingsPrefsFragment settings = openAccountTab(main);
        assertEquals("1.0", String.valueOf(settings.findPreference("inbox_menu_about").getSummary()));
        clickPreference(settings, "inbox_menu_about");
        Activity about = settle(main);
        assertEquals(AboutActivity.class, about.getClass());
        // The expected line is built from the app's own format string with "1.0" and 1, so
        // rewording that string does not break the test.
        assertEquals(about.getString(R.string.app_version_format, "1.0", 1),
                ((TextView) about.findViewById(R.id.app_version_text)).getText().toString());

        String notices = about.getString(R.string.about_legal_notices);
        withText(about.getWindow().getDecorView(), notices).performClick();
        Activity page = settle(about);
        assertEquals(WebViewActivity.class, page.getClass());
        assertEquals(notices, ((AppCompatActivity) page).getSupportActionBar().getTitle().toString());
        WebView web = page.findViewById(R.id.web_view);
        // The shadow WebView only records the address, so the asset itself is opened below to show
        // it exists.
        assertEquals("file:///android_asset/notices.html", shadowOf(web).getLastLoadedUrl());
        // the page is in the app's assets
        try (InputStream in = page.getAssets().open("notices.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Legal notices</h1>"));
        }
    }
}
