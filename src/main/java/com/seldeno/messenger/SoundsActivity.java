/*
 * Lets the user pick a notification sound and a repeat count for one alert type (normal, urgent or
 * pager), saving each choice through the current SessionManager. onCreate reads the alert type
 * from the intent, hooks a RecyclerView to the shared items list and calls buildItems, which fills
 * the list and finds the saved selections. Row clicks come back through the listener methods:
 * sound rows update, save and preview; repeat rows update and save. The two index fields point
 * into items as last built, and a failed save re-reads the stored values to redraw the checks.
 */
package com.seldeno.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.ui.ToastHelper;
import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.RingtoneUtils;
import com.seldeno.messenger.util.ResourceNames;
import com.seldeno.messenger.util.Analytics;
import com.amsconnectapp.messenger.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiRequestCallback;
import unnamed.ListItem;
import unnamed.SessionManager;
import unnamed.ModeListAdapter;
import unnamed.ModeRowItem;
import unnamed.NotificationSounds;
import unnamed.NotificationSounds.AlertType;
import unnamed.NotificationSounds.SoundChannel;
import unnamed.SectionHeader;

public class SoundsActivity extends BaseActivity implements ModeListAdapter.ModeRow.ModeRowListener {

    private static final String TAG = "SoundsActivity";

    private static final String EXTRA_ROLES = "EXTRA_ROLES";
    private static final String SAVED_SELECTED_SOUND_INDEX = "SAVED_SELECTED_SOUND_INDEX";
    /**
     * Sentinel meaning no row in items holds the saved value; the selection helpers skip
     * unchecking a previous row when they see it.
     */
    private static final int SAVED_SELECTED_SOUND_INDEX_NOT_SET = -1;
    private static final String SAVED_SELECTED_REPEATS_INDEX = "SAVED_SELECTED_REPEATS_INDEX";
    private static final int SAVED_SELECTED_REPEATS_INDEX_NOT_SET = -1;

    /**
     * Positions in items, not in selectableItems, of the checked sound row and the checked repeat
     * row; headers and the other section's rows count toward these positions.
     */
    private int selectedSoundIndex = SAVED_SELECTED_SOUND_INDEX_NOT_SET;
    private int selectedRepeatsIndex = SAVED_SELECTED_REPEATS_INDEX_NOT_SET;

    private ModeListAdapter adapter;

    /**
     * Every row in display order, handed to the adapter in onCreate, so rows must be changed here
     * before the adapter is notified.
     */
    private final ArrayList<ModeListAdapter.ModeRow> items = new ArrayList<>();
    /**
     * Subset of items that are sound choices; membership here is how click and check handling
     * tells a sound row from a repeat row.
     */
    private final ArrayList<ModeRowItem> selectableItems = new ArrayList<>();

    private SessionManager appConfig;
    private AlertType alertType;

    /**
     * Row shown instead of the sound list on Android 8.0 and later, where sounds belong to
     * notification channels set in system settings; onSettingsItemClicked handles clicks on it.
     */
    static class OpenSettingsItem extends ListItem {
        private final String text;

        OpenSettingsItem(String text) {
            this.text = text;
        }

        @Override
        public int getLayoutResource() {
            return R.layout.text_item_borderd_view;
        }

        @Override
        public void bindView(View view) {
            TextView textView = (TextView) view.findViewById(R.id.text_item_text);
            textView.setText(text);
        }
    }

    /**
     * The alert type travels as a Serializable extra and is cast back in onCreate; a null type
     * leaves alertType null, which every branch in this class treats as the normal message type.
     */
    public static Intent createIntent(Context context, AlertType alertType) {
        Intent intent = new Intent(context, SoundsActivity.class);
        intent.putExtra(EXTRA_ROLES, alertType);
        return intent;
    }

    /**
     * Rebuilds the whole list after clearing both lists, so repeated calls add no duplicates. For
     * a normal alert with two server sounds below Android 8.0, rows are 0-2 built-in sounds, 3
     * header, 4-5 server sounds, 6 header and 7-11 repeat counts, so a saved repeat of "3" lands
     * on index 9.
     */
    private void buildItems() {
        items.clear();
        selectableItems.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            items.add(new SectionHeader(0));
            ModeListAdapter.ModeRow item = new OpenSettingsItem(getString(R.string.sounds_open_settings));
            item.setListener(this);
            items.add(item);
        } else {
            // Pager alerts skip the three built-in choices and their divider header, offering only
            // the server's pager sounds.
            if (alertType != AlertType.PAGER) {
                addSoundItem(NotificationSounds.getChannelName(this, SoundChannel.DEFAULT), "seldeno_alert.wav", true);
                addSoundItem(NotificationSounds.getChannelName(this, SoundChannel.SYSTEM), "default", true);
                addSoundItem(NotificationSounds.getChannelName(this, SoundChannel.MUTE), "mute.m4a", true);
                items.add(new SectionHeader(0));
            }
            JSONArray sounds = getSoundsJson();
            // Entries that are not JSON objects are skipped; optString gives an empty string for a
            // missing name or file, so such an entry still becomes a row.
            for (int i = 0, l = sounds.length(); i < l; i++) {
                JSONObject rec = sounds.optJSONObject(i);
                if (rec != null) {
                    String name = rec.optString("name");
                    String file = rec.optString("file");
                    addSoundItem(name, file, true);
                }
            }
        }
        items.add(new SectionHeader(R.string.sounds_repeats_section_title));
        // Repeat rows carry the count as a string value and are not selectable, so clicks on them
        // take the repeats branch of onItemClicked.
        addSoundItem(getString(R.string.sounds_repeats_0_times_label), "0", false);
        addSoundItem(getString(R.string.sounds_repeats_1_time_label), "1", false);
        addSoundItem(getString(R.string.sounds_repeats_3_times_label), "3", false);
        addSoundItem(getString(R.string.sounds_repeats_5_times_label), "5", false);
        addSoundItem(getString(R.string.sounds_repeats_8_times_label), "8", false);
        // Indices are recomputed before the adapter is notified, so redrawn rows are checked
        // against the current selection.
        updateSelectedIndices();
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the system notification settings for one channel of this app; if no activity can
     * handle the intent, nothing happens.
     */
    private void openChannelSettings(String channelId) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Scans all rows of both sections and takes the first row whose value equals the saved sound,
     * then separately the saved repeat count; when nothing matches, the index stays -1 and no row
     * in that section is checked.
     */
    private void updateSelectedIndices() {
        selectedSoundIndex = SAVED_SELECTED_SOUND_INDEX_NOT_SET;
        selectedRepeatsIndex = SAVED_SELECTED_REPEATS_INDEX_NOT_SET;

        String currentSoundValue = getSavedSoundValue();
        for (int i = 0; i < items.size(); i++) {
            ModeListAdapter.ModeRow item = items.get(i);
            if (item instanceof ModeRowItem && ((ModeRowItem) item).getValue().equals(currentSoundValue)) {
                selectedSoundIndex = i;
                break;
            }
        }

        String currentRepeatsValue = getSavedRepeatsValue();
        for (int i = 0; i < items.size(); i++) {
            ModeListAdapter.ModeRow item = items.get(i);
            if (item instanceof ModeRowItem && ((ModeRowItem) item).getValue().equals(currentRepeatsValue)) {
                selectedRepeatsIndex = i;
                break;
            }
        }
    }

    /**
     * A sound row changes the selection only when a different row is clicked but plays its preview
     * on every click, so tapping the checked sound replays it; repeat rows only update the
     * selection. Rows that are not ModeRowItem are ignored.
     */
    @Override
    public void onItemClicked(ModeListAdapter.ModeRow item) {
        if (item instanceof ModeRowItem) {
            String value = ((ModeRowItem) item).getValue();
            int i = items.indexOf(item);
            if (selectableItems.indexOf(item) != -1) {
                if (selectedSoundIndex != i) {
                    updateSoundSelection(value, i);
                }
                playPreviewSound(value);
            } else {
                if (selectedRepeatsIndex != i) {
                    updateRepeatsSelection(value, i);
                }
            }
        }
    }

    /**
     * Sets a row's check state by comparing its position in items with the current index of its
     * own section.
     */
    @Override
    public void refreshItemState(ModeListAdapter.ModeRow item) {
        if (item instanceof ModeRowItem) {
            if (selectableItems.indexOf(item) != -1) {
                ((ModeRowItem) item).setChecked(items.indexOf(item) == selectedSoundIndex);
            } else {
                ((ModeRowItem) item).setChecked(items.indexOf(item) == selectedRepeatsIndex);
            }
        }
    }

    /**
     * Urgent and pager map to their own channel ids and anything else uses the default channel;
     * the version check keeps the channel settings action from being used below Android 8.0.
     */
    @Override
    public void onSettingsItemClicked(ModeListAdapter.ModeRow item) {
        if (item instanceof OpenSettingsItem && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            openChannelSettings(alertType == AlertType.URGENT ? "com.seldeno.messenger.urgent" : (alertType == AlertType.PAGER ? "com.seldeno.messenger.pager" : "com.seldeno.messenger.default"));
        }
    }

    /**
     * Every row gets this activity as listener; only selectable rows join selectableItems, which
     * later marks them as sound choices.
     */
    private void addSoundItem(String name, String value, boolean selectable) {
        ModeListAdapter.ModeRow item = new ModeRowItem(name, value);
        item.setListener(this);
        items.add(item);
        if (selectable) {
            selectableItems.add((ModeRowItem) item);
        }
    }

    /**
     * Picks the server-provided sound list for the alert type, with anything other than urgent or
     * pager reading the normal list; the two getters below follow the same mapping for the stored
     * repeat count and sound.
     */
    private JSONArray getSoundsJson() {
        if (alertType == AlertType.URGENT) {
            return appConfig.getUrgentSounds(this);
        } else if (alertType == AlertType.PAGER) {
            return appConfig.getPagerSounds(this);
        }
        return appConfig.getNormalSounds(this);
    }

    private String getSavedRepeatsValue() {
        if (alertType == AlertType.URGENT) {
            return appConfig.getUrgentRepeats();
        } else if (alertType == AlertType.PAGER) {
            return appConfig.getPagerRepeats();
        }
        return appConfig.getMessageRepeats();
    }

    private String getSavedSoundValue() {
        if (alertType == AlertType.URGENT) {
            return appConfig.getUrgentSound();
        } else if (alertType == AlertType.PAGER) {
            return appConfig.getPagerSound();
        }
        return appConfig.getSoundFile();
    }

    /**
     * Moves the check mark at once, before the change is saved, then saves through the setter for
     * the alert type. Only failures are handled: showApiError re-reads the stored values, so the
     * list then shows whatever the session holds.
     */
    private void updateRepeatsSelection(String value, int newSelectedRepeatsIndex) {
        if (selectedRepeatsIndex != SAVED_SELECTED_REPEATS_INDEX_NOT_SET) {
            ModeRowItem previous = (ModeRowItem) items.get(selectedRepeatsIndex);
            previous.setChecked(false);
            adapter.notifyItemChanged(selectedRepeatsIndex);
        }
        selectedRepeatsIndex = newSelectedRepeatsIndex;
        if (newSelectedRepeatsIndex != SAVED_SELECTED_REPEATS_INDEX_NOT_SET) {
            ModeRowItem current = (ModeRowItem) items.get(selectedRepeatsIndex);
            current.setChecked(true);
            adapter.notifyItemChanged(selectedRepeatsIndex);
        }
        // Failure callbacks can arrive after the screen has gone; each one checks through this
        // weak reference that the activity still exists and is active before touching the UI.
        final WeakReference<Activity> activityRef = new WeakReference<>(this);
        if (alertType == AlertType.URGENT) {
            appConfig.setUrgentRepeats(SoundsActivity.this, value, new ApiRequestCallback() {
                @Override
                public void apiRequestFailed(Exception e) {
                    BaseActivity activity = (BaseActivity) activityRef.get();
                    if (activity != null && activity.isActive()) {
                        showApiError(R.string.api_failed_for_urgent_sound_property);
                    }
                }

                @Override
                public void apiRequestSucceeded(Object response) {
                }
            });
        } else if (alertType == AlertType.PAGER) {
            appConfig.setPagerRepeats(SoundsActivity.this, value, new ApiRequestCallback() {
                @Override
                public void apiRequestFailed(Exception e) {
                    BaseActivity activity = (BaseActivity) activityRef.get();
                    if (activity != null && activity.isActive()) {
                        showApiError(R.string.api_failed_for_pager_sound_property);
                    }
                }

                @Override
                public void apiRequestSucceeded(Object response) {
                }
            });
        } else {
            appConfig.setMessageRepeats(SoundsActivity.this, value, new ApiRequestCallback() {
                @Override
                public void apiRequestFailed(Exception e) {
                    BaseActivity activity = (BaseActivity) activityRef.get();
                    if (activity != null && activity.isActive()) {
                        showApiError(R.string.api_failed_for_normal_sound_property);
                    }
                }

                @Override
                public void apiRequestSucceeded(Object response) {
                }
            });
        }
    }

    /**
     * Same flow as updateRepeatsSelection, applied to the sound setting.
     */
    private void updateSoundSelection(String value, int newSelectedSoundIndex) {
        if (selectedSoundIndex != SAVED_SELECTED_SOUND_INDEX_NOT_SET) {
            ModeRowItem previous = (ModeRowItem) items.get(selectedSoundIndex);
            previous.setChecked(false);
            adapter.notifyItemChanged(selectedSoundIndex);
        }
        selectedSoundIndex = newSelectedSoundIndex;
        if (newSelectedSoundIndex != SAVED_SELECTED_SOUND_INDEX_NOT_SET) {
            ModeRowItem current = (ModeRowItem) items.get(selectedSoundIndex);
            current.setChecked(true);
            adapter.notifyItemChanged(selectedSoundIndex);
        }
        final WeakReference<Activity> activityRef = new WeakReference<>(this);
        if (alertType == AlertType.URGENT) {
            appConfig.setUrgentSound(SoundsActivity.this, value, new ApiRequestCallback() {
                @Override
                public void apiRequestFailed(Exception e) {
                    BaseActivity activity = (BaseActivity) activityRef.get();
                    if (activity != null && activity.isActive()) {
                        showApiError(R.string.api_failed_for_urgent_sound_property);
                    }
                }

                @Override
                public void apiRequestSucceeded(Object response) {
                }
            });
        } else if (alertType == AlertType.PAGER) {
            appConfig.setPagerSound(SoundsActivity.this, value, new ApiRequestCallback() {
                @Override
                public void apiRequestFailed(Exception e) {
                    BaseActivity activity = (BaseActivity) activityRef.get();
                    if (activity != null && activity.isActive()) {
                        showApiError(R.string.api_failed_for_pager_sound_property);
                    }
                }

                @Override
                public void apiRequestSucceeded(Object response) {
                }
            });
            // Choosing a pager sound also lifts pager mute if it was on; that call passes no
            // callback.
            if (appConfig.isPagerMute()) {
                appConfig.setPagerMute(SoundsActivity.this, false, null);
                Analytics.logEvent("Unmute_Pager_Messages");
            }
        } else {
            appConfig.setSoundFile(SoundsActivity.this, value, new ApiRequestCallback() {
                @Override
                public void apiRequestFailed(Exception e) {
                    BaseActivity activity = (BaseActivity) activityRef.get();
                    if (activity != null && activity.isActive()) {
                        showApiError(R.string.api_failed_for_normal_sound_property);
                    }
                }

                @Override
                public void apiRequestSucceeded(Object response) {
                }
            });
        }
    }

    /**
     * Runs from the failure callbacks: after the toast, the selection is rebuilt from stored
     * settings and the whole list redrawn.
     */
    private void showApiError(@StringRes int message) {
        ToastHelper.makeText(SoundsActivity.this, message, Toast.LENGTH_LONG).show();
        updateSelectedIndices();
        adapter.notifyDataSetChanged();
    }

    /**
     * The system default plays the default ringtone directly and mute plays nothing, both leaving
     * soundResource at 0; any other value is turned into a resource name and looked up, and
     * getIdentifier returns 0 when no such raw resource exists, which also skips playback.
     */
    private void playPreviewSound(String value) {
        int soundResource = 0;
        if ("seldeno_alert.wav".equals(value)) {
            soundResource = R.raw.seldeno_alert;
        } else if ("default".equals(value)) {
            RingtoneUtils.playDefaultRingtone(this);
        } else if ("mute.m4a".equals(value)) {
            soundResource = 0;
        } else if ("pager_classic.wav".equals(value)) {
            soundResource = R.raw.pager_classic;
        } else {
            String name = ResourceNames.toResourceName(value);
            soundResource = getResources().getIdentifier(name, "raw", getPackageName());
        }
        if (soundResource != 0) {
            // An android.resource URI with the numeric id addresses the raw resource inside this
            // package.
            RingtoneUtils.playRingtone(this, Uri.parse("android.resource://" + getPackageName() + "/" + soundResource));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);
        if (isFinishing()) {
            return;
        }
        alertType = (AlertType) getIntent().getSerializableExtra(EXTRA_ROLES);
        SessionManager session = SessionManager.getCurrent();
        boolean screenshotDisabled = session.isScreenshotDisabled();
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        if (screenshotDisabled) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.sounds);
        setupToolbar(alertType == AlertType.URGENT ? R.string.settings_urgent_sound_title : (alertType == AlertType.PAGER ? R.string.settings_pager_sound_title : R.string.settings_alert_sound_title), true);
        appConfig = SessionManager.requireCurrent();
        // buildItems below recomputes both indices from the stored settings, so these restored
        // values are replaced once the list is built.
        if (savedInstanceState != null) {
            selectedSoundIndex = savedInstanceState.getInt(SAVED_SELECTED_SOUND_INDEX);
            selectedRepeatsIndex = savedInstanceState.getInt(SAVED_SELECTED_REPEATS_INDEX);
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.sounds_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter has to exist before buildItems runs, because buildItems notifies it when
        // done.
        adapter = new ModeListAdapter(this, items);
        recyclerView.setAdapter(adapter);
        buildItems();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogHelper.logDebug(TAG, "onSaveInstanceState: %s", this);
        outState.putInt(SAVED_SELECTED_SOUND_INDEX, selectedSoundIndex);
        outState.putInt(SAVED_SELECTED_REPEATS_INDEX, selectedRepeatsIndex);
    }
}
