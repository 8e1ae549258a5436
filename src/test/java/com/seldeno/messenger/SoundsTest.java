package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.SettingsPrefsFragment;

import org.junit.Test;

/**
 * Alert sounds (Account tab, "Alert sound"): on Android 8 and later the sound belongs to the app's notification
 * channel, which the screen opens in the system settings; the repeat count is the app's own and is saved.
 */
public class SoundsTest extends AccountScreens {

    @Test
    public void choosingTheAlertSoundOpensTheChannelAndTheRepeatsAreSaved() throws Exception {
        // the system's channel settings
        ResolveInfo channelSettings = new ResolveInfo();
        channelSettings.activityInfo = new ActivityInfo();
        channelSettings.activityInfo.packageName = "com.android.settings";
        channelSettings.activityInfo.name = "com.android.settings.ChannelSettings";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS), channelSettings);

        Activity main = signInAlice();
        SettingsPrefsFragment settings = openAccountTab(main);
        clickPreference(settings, "inbox_menu_alert_sound");
        Activity sounds = settle(main);
        assertEquals(SoundsActivity.class, sounds.getClass());
        RecyclerView list = sounds.findViewById(R.id.sounds_list);

        // the sound: the app's alert channel, with the app's alert sound, opened in the system settings
        NotificationChannel channel = ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("com.seldeno.messenger.default");
        assertNotNull(channel.getSound());
        rowWithText(list, sounds.getString(R.string.sounds_open_settings)).performClick();
        Intent opened = shadowOf(sounds).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals("com.seldeno.messenger.default", opened.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(app().getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // the repeats: checked, and kept on the server
        String threeTimes = sounds.getString(R.string.sounds_repeats_3_times_label);
        rowWithText(list, threeTimes).performClick();
        ServerView alice = new ServerView(server.getUrl(), ALICE, ALICE_PASSWORD);
        waitUntil("the repeats on the server", () -> "3".equals(quietly(() -> alice.get("users/settings")).optJSONObject("properties").optString("pref_message_repeats")));
        waitUntil("the check mark", () -> rowWithText(list, threeTimes).findViewById(R.id.mode_row_check).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, rowWithText(list, sounds.getString(R.string.sounds_repeats_0_times_label)).findViewById(R.id.mode_row_check).getVisibility());
    }
}
