/*
 * Keeps one in-memory session per signed-in user profile, held in a static map keyed by profile
 * id, with at most one session marked current. Each session owns an object store of profiles,
 * threads and patients, an ordered inbox list, server-reported counters, and the config and user
 * JSON that every permission check reads, plus sound and PIN preferences parsed from the profile's
 * properties. Server bundles enter through importBundle, which may flush local data, then stores
 * config, the own profile, other profiles and threads, applies journal entries and re-sorts the
 * inbox. serialize writes a size-limited snapshot that restoreFromJson can read back. Preference
 * setters change the local value first, send it to the server, and put the previous value back if
 * the request fails.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.ImageView;

import com.seldeno.messenger.SeldeNoApplication;
import com.seldeno.messenger.data.models.HCAccount;
import com.seldeno.messenger.data.models.HCAdmin;
import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCInstitution;
import com.seldeno.messenger.data.models.HCMacro;
import com.seldeno.messenger.data.models.HCManualShift;
import com.seldeno.messenger.data.models.HCMessage;
import com.seldeno.messenger.data.models.HCMessageStatus;
import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCRecipientGroup;
import com.seldeno.messenger.data.models.HCRole;
import com.seldeno.messenger.data.models.HCShift;
import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.CachedFileManager;
import com.seldeno.messenger.util.ClientDataSetManager;
import com.seldeno.messenger.util.DataStoreBroadcastManager;
import com.seldeno.messenger.util.DataStoreCache;
import com.seldeno.messenger.util.DateUtils;
import com.seldeno.messenger.util.ImageLoader;
import com.seldeno.messenger.util.JsonUtils;
import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.PreferenceHelper;
import com.seldeno.messenger.util.ResourceNames;
import com.seldeno.messenger.util.WrappedRuntimeException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance exists per profile id; instances are created only through getOrCreate, because the
 * constructor is private and the registry must stay the single place that maps a profile id to its
 * session.
 */
public class SessionManager {

    /**
     * Registry of all live sessions keyed by profile id; getOrCreate adds entries, removeDataStore
     * removes them, and getAll hands out the live values view rather than a copy.
     */
    private static final Map<String, SessionManager> instances = new HashMap<String, SessionManager>();
    /**
     * Changed only through setCurrent, which also switches the current account and analytics user
     * whenever the instance actually changes.
     */
    private static SessionManager current = null;

    /**
     * Shared by all sessions and filled by loadSpecialtiesAndTitles; each new session copies these
     * lists once in its constructor, so later changes reach existing sessions only when they are
     * pushed to them explicitly.
     */
    private static final ArrayList<String> defaultSpecialties = new ArrayList<String>();
    private static final ArrayList<String> defaultTitles = new ArrayList<String>();

    /**
     * Replaced whenever a bundle carries a "user" object; it always holds the instance returned by
     * the object store, so it and findProfile(profileId) refer to the same object.
     */
    private HCProfile profile;
    /**
     * Fixed at construction and used as the registry key and as the user passed to
     * ServerApi.forUser, so it stays valid even while profile is being replaced.
     */
    private final String profileId;

    private final ObjectStore objectStore;
    private final ClientDataSetManager clientDataSets;

    private boolean inboxFlag;
    /**
     * Set by updateSecretAuth from the bundle's "secret_auth" object; the two values are read back
     * only through their getters.
     */
    private String secretKey;
    private Date secretExpiration;
    /**
     * Sound lists are parsed lazily from bundled JSON resources on first request and cached; a
     * failed load leaves the field null, so the next call tries again.
     */
    private JSONArray normalSounds;
    private JSONArray urgentSounds;
    private JSONArray pagerSounds;
    /**
     * When false, archived threads are kept out of inboxThreads by storeThread,
     * removeArchivedThread and the archive journal entries, and getPatientThreads skips them.
     */
    private boolean showArchivedThreads;
    private String mainDisplay;

    /**
     * Holds the "admin" array from the last updateAdmin call; hasAdminMessages only checks that it
     * is non-empty.
     */
    private JSONArray adminArray;
    /**
     * Stays null until setRecipientGroups or addRecipientGroup runs, and resetLocalData sets it
     * back to null, so every lookup checks for null first.
     */
    private ArrayList<HCRecipientGroup> recipientGroups;
    private  ArrayList<HCShift> shifts;
    private HCManualShift manualShift;

    /**
     * Set while a client data set refresh is in flight so checkClientDataSets does not start a
     * second one; both callback paths clear it.
     */
    private boolean checkingUpdates;
    /**
     * Created lazily by getFileManager and shared with the image loader, so both work against the
     * same cache for this profile.
     */
    private CachedFileManager fileManager;

    private ImageLoader imageManager;

    /**
     * Defaults used when the profile properties do not name a sound; repeat counts are kept as
     * strings because they are sent back to the server as strings.
     */
    private  String soundFile = "seldeno_alert.wav";
    private String messageRepeats = "0";

    private String urgentSound = "urgent_pager.m4a";
    private String urgentRepeats = "3";

    private String pagerSound = "pager_classic.wav";
    private String pagerRepeats = "1";
    private boolean pagerMute = false;

    /**
     * Stored in minutes, as the server's "pin_timeout" preference is; getPinTimeoutMillis and
     * setPinTimeout convert to and from milliseconds.
     */
    private long pinTimeoutMinutes = 15;
    /**
     * True selects the unread-first ordering of the inbox; false orders it by last message time
     * only.
     */
    private boolean inboxSort = false;

    private boolean showLastFillDetails = true;
    private boolean refreshNeeded = false;

    /**
     * Highest journal id applied so far; importBundle only raises it, while resetLocalData,
     * resetMaxJournalId and setShowArchivedThreads put it back to 0. It is the cursor sent with
     * loadMessagesPage and is written into serialize output.
     */
    private int maxJournalId = 0;
    /**
     * Guards loadMessages so only one page request runs at a time; cleared on both callback paths.
     */
    private boolean loadingMessages;

    /**
     * Set from the has-more flag of each older-thread page; while true, loadOlderThreads and
     * loadMoreGroupThreads refuse to request more, and an unarchived thread is always put back
     * into the inbox.
     */
    private boolean inboxExhausted = false;

    /**
     * The inbox in display order; every insertion goes through storeThread, and sortInbox reorders
     * it in place, so callers of getInboxThreads see changes as they happen.
     */
    private final ArrayList<HCThread> inboxThreads = new ArrayList<HCThread>();
    // only one "load more threads" request may run at a time
    private final Semaphore requestLock = new Semaphore(1);

    /**
     * Server config from the last bundle that carried "config"; every client permission check, the
     * attachment and profile image URLs, and the serialize limits read it.
     */
    private JSONObject configJson;
    /**
     * Raw "user" JSON from the last bundle that carried one; only hasAccessGroupAction reads it.
     */
    private JSONObject userJson;

    private final ArrayList<String> specialties = new ArrayList<String>();
    private final ArrayList<String> titles = new ArrayList<String>();
    /**
     * Message lookup by id used by the "mr" and "mro" journal entries; this class reads and clears
     * it but does not fill it itself.
     */
    private final Map<String, HCMessage> messagesById = new HashMap<String, HCMessage>();
    private final List<HCMacro> macros = new ArrayList<HCMacro>();
    /**
     * Unseen and unread counters keyed by counter type as sent by the server; the key "msg" is the
     * message counter read by the getters below.
     */
    private final Map<String, Integer> unseenCounters = new HashMap<String, Integer>();
    private final Map<String, Integer> unreadCounters = new HashMap<String, Integer>();
    private final List<HCAdmin> admins = new ArrayList<HCAdmin>();

    /**
     * Listeners are told about the removal before the disk cache is deleted and the registry entry
     * is dropped, so they can still read the session; an unknown profile id does nothing.
     */
    public static void removeDataStore(Context context, String profileId) {
        SessionManager sm = get(profileId);
        if (sm != null) {
            DataStoreBroadcastManager.getInstance().notifyDataStoreRemoved(sm);
            DataStoreCache.delete(context, sm.getProfile());
            instances.remove(profileId);
        }
    }

    public static SessionManager get(String profileId) {
        return instances.get(profileId);
    }

    /**
     * Returns the first match in the registry's iteration order; a null masterInstitutionId
     * matches any institution, otherwise both email and master institution id must be equal.
     */
    public static SessionManager findByEmail(String emailAddress, String masterInstitutionId) {
        for (SessionManager sm : getAll()) {
            if (sm.getProfile().getEmailAddress().equals(emailAddress)) {
                if (masterInstitutionId == null || sm.getProfile().getMasterInstitutionID().equals(masterInstitutionId)) {
                    return sm;
                }
            }
        }
        return null;
    }

    /**
     * Looks up by the profile's id and creates and registers a session only when none exists, so a
     * second call with a newer profile object returns the old session without replacing its
     * profile.
     */
    public static SessionManager getOrCreate(HCProfile profile) {
        SessionManager sm = instances.get(profile.get_id());
        if (sm == null) {
            sm = new SessionManager(profile);
            instances.put(profile.get_id(), sm);
        }
        return sm;
    }

    /**
     * Does nothing when the same instance is passed again; the switch event is logged only when
     * one session replaces another, not on the first selection, and passing null clears the
     * current account.
     */
    public static void setCurrent(SessionManager sessionManager) {
        SessionManager old = current;
        if (old != sessionManager) {
            current = sessionManager;
            if (sessionManager != null) {

                HCProfile profile = sessionManager.getProfile();
                HCAccount account = sessionManager.getAccount();
                AccountManager.getInstance().setCurrentAccount(account);

                if (old != null) {
                    Analytics.logEvent("Switch_User_Accounts");
                }

                Analytics.setUserId(profile.get_id());
                Analytics.setInstitutionId(profile.getInstitutionID());

                AccountManager am = AccountManager.getInstance();
                Analytics.logCrashlyticsMessage(am.getAccounts().size(), "num_accounts");
                Analytics.setCrashlyticsFlag(sessionManager.isShowArchivedThreads(), "show_archived_threads");
            }
            else {
                AccountManager.getInstance().setCurrentAccount(null);
            }
        }
    }

    /**
     * Tries the last used profile id from preferences first, then falls back to any registered
     * session whose profile id is among the server's authenticated user ids; with several
     * candidates the choice follows HashMap order, which is unspecified. When nothing matches it
     * returns null and leaves current unchanged.
     */
    public static SessionManager restoreCurrent(Context context) {
        SharedPreferences prefs = PreferenceHelper.getPreferences(context);

        SessionManager sm = null;
        String profileId = prefs.getString("last_profile_id", null);

        if (!TextUtils.isEmpty(profileId)) {
            sm = instances.get(profileId);
        }

        if (sm == null) {
            List<String> logged_in_user_ids = ServerApi.getAuthUserIds();
            for (SessionManager sessionManager : instances.values()) {
                if (logged_in_user_ids.contains(sessionManager.getProfileId())) {
                    sm = sessionManager;
                    break;
                }
            }
        }
        if (sm != null) {
            setCurrent(sm);
        }
        return sm;
    }

    /**
     * Registers the profile in its own object store so the session's user can be found like any
     * other profile, then overrides the default sound, repeat, mute, PIN and sort settings from
     * the profile's "properties" object; a JSON error stops parsing, keeping the defaults for
     * every setting not yet read.
     */
    private SessionManager(HCProfile profile) {
        profileId = profile.get_id();
        this.profile = profile;

        objectStore = new ObjectStore();
        clientDataSets = ClientDataSetManager.getInstance(this);

        titles.addAll(defaultTitles);
        specialties.addAll(defaultSpecialties);

        objectStore.putProfile(profile);

        try {
            if (profile.getJson_data().has("properties")) {
                JSONObject properties = profile.getJson_data().getJSONObject("properties");
                if (properties.has("pref_sound")) {
                    soundFile = properties.getString("pref_sound");
                    // Names ending in "aif" are switched to "m4a" locally, for example "chime.aif"
                    // becomes "chime.m4a"; the setters do the reverse when sending a choice back
                    // to the server.
                    String ext = ResourceNames.getExtension(soundFile);
                    if (ext.equals("aif")) {
                        soundFile = ResourceNames.replaceExtension(soundFile, "m4a");
                    }
                }
                if (properties.has("pref_message_repeats")) {
                    messageRepeats = properties.getString("pref_message_repeats");
                }

                if (properties.has("pref_urgent_sound")) {
                    urgentSound = properties.getString("pref_urgent_sound");
                    String ext = ResourceNames.getExtension(urgentSound);
                    if (ext.equals("aif")) {
                        urgentSound = ResourceNames.replaceExtension(urgentSound, "m4a");
                    }
                }
                if (properties.has("pref_urgent_repeats")) {
                    urgentRepeats = properties.getString("pref_urgent_repeats");
                }

                if (properties.has("pref_pager_sound")) {
                    pagerSound = properties.getString("pref_pager_sound");
                    String ext = ResourceNames.getExtension(pagerSound);
                    if (ext.equals("aif")) {
                        pagerSound = ResourceNames.replaceExtension(pagerSound, "m4a");
                    }
                }
                if (properties.has("pref_pager_repeats")) {
                    pagerRepeats = properties.getString("pref_pager_repeats");
                }
                if (properties.has("pref_pager_mute")) {
                    // The mute flag comes as a numeric string and any value above zero mutes, for
                    // example "1"; muting swaps the pager sound for the mute file, so whatever
                    // "pref_pager_sound" said is not used.
                    int mute = Integer.parseInt(properties.getString("pref_pager_mute"));
                    pagerMute = mute > 0;
                    if (pagerMute) {
                        pagerSound = "mute.m4a";
                    }
                }


                if (properties.has("pin_timeout")) {
                    // The value is in minutes, for example "5" gives 5 minutes, which
                    // getPinTimeoutMillis turns into 300000 ms.
                    pinTimeoutMinutes = Long.parseLong(properties.getString("pin_timeout"));
                }
                if (properties.has("inbox_sort")) {
                    // Numeric string flags: "1" enables, "0" or any negative number disables.
                    inboxSort = Integer.parseInt(properties.getString("inbox_sort")) > 0;
                }

                if (properties.has("show_last_fill_details")) {
                    showLastFillDetails = Integer.parseInt(properties.getString("show_last_fill_details")) > 0;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A bundle without a "user" object leaves the profile unchanged; otherwise the new profile
     * goes through storeProfile so listeners hear of the update.
     */
    public void updateProfile(JSONObject bundle) {
        JSONObject user = bundle.optJSONObject("user");
        if (user != null) {
            HCProfile profile = new HCProfile(user);
            this.profile = storeProfile(profile);
        }
    }

    /**
     * Clears each default list before refilling it, then copies the new lists into every
     * registered session. A missing "titles" array throws after the specialties were already
     * replaced and the titles cleared, and the sessions then keep their old lists.
     */
    public static void loadSpecialtiesAndTitles(JSONObject bundle) {
        try {
            getDefaultSpecialties().clear();
            JSONArray specialties = bundle.getJSONArray("specialties");
            for (int i = 0; i < specialties.length(); i++) {
                getDefaultSpecialties().add(specialties.getString(i));
            }
            getDefaultTitles().clear();
            JSONArray titles = bundle.getJSONArray("titles");
            for (int i = 0; i < titles.length(); i++) {
                getDefaultTitles().add(titles.getString(i));
            }
            // the signed-in users pick from the new lists too (each took the defaults when it was made)
            for (SessionManager session : getAll()) {
                session.setSpecialties(getDefaultSpecialties());
                session.setTitles(getDefaultTitles());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty specialty list means the defaults were never loaded in this process, so a refresh
     * is due regardless of the institution check.
     */
    public static boolean shouldRefreshSpecialties() {
        return getDefaultSpecialties().size() == 0 || HCInstitution.shouldRefreshInstitutions();
    }

    private static ArrayList<String> getDefaultSpecialties() {
        return defaultSpecialties;
    }

    private static ArrayList<String> getDefaultTitles() {
        return defaultTitles;
    }

    public String getProfileId() {
        return profileId;
    }

    public static SessionManager getCurrent() {
        return current;
    }

    public static String getCurrentProfileId() {
        SessionManager sm = getCurrent();
        return sm != null ? sm.getProfileId() : null;
    }

    /**
     * For callers that cannot continue without a session; throws instead of returning null.
     */
    public static SessionManager requireCurrent() {
        SessionManager sm = getCurrent();
        if (sm == null) {
            throw new IllegalStateException("No current data store.");
        }
        return sm;
    }

    public HCAccount getAccount() {
        return AccountManager.getInstance().getAccount(getProfileId());
    }

    /**
     * Each attachment variant forwards to the image loader and differs only in the eighth
     * argument, 0 or errorImage, and in whether a callback is passed.
     */
    public void loadAttachmentWithCallback(Context context, String sender, String attachmentId, ImageView imageView, int errorImage, int waitImage, ImageLoader.ImageLoadCallback callback) {
        ImageLoader im = getImageManager(context);
        im.loadAttachment(context, sender, attachmentId, imageView, errorImage, waitImage, 0, callback);
    }

    /**
     * Same as loadAttachment but passes errorImage, not 0, as the eighth argument.
     */
    public void loadAttachmentWithDefault(Context context, String sender, String attachmentId, ImageView imageView, int errorImage, int waitImage) {
        ImageLoader im = getImageManager(context);
        im.loadAttachment(context, sender, attachmentId, imageView, errorImage, waitImage, errorImage, null);
    }

    public void loadAttachmentWithDefaultAndCallback(Context context, String sender, String attachmentId, ImageView imageView, int errorImage, int waitImage, ImageLoader.ImageLoadCallback callback) {
        ImageLoader im = getImageManager(context);
        im.loadAttachment(context, sender, attachmentId, imageView, errorImage, waitImage, errorImage, callback);
    }

    public void loadUserImage(Context context, String sender, ImageView imageView, int errorImage, int waitImage, ImageLoader.ImageLoadCallback callback) {
        ImageLoader im = getImageManager(context);
        im.loadUserImage(sender, imageView, errorImage, waitImage, callback);
    }

    public void loadAttachment(Context context, String sender, String attachmentId, ImageView imageView, int errorImage, int waitImage) {
        ImageLoader im = getImageManager(context);
        im.loadAttachment(context, sender, attachmentId, imageView, errorImage, waitImage, 0, null);
    }

    /**
     * Decodes a bundled resource through the session's loader, so it shares that loader's caching.
     */
    public Bitmap loadBitmap(Context context, int resId) {
        ImageLoader im = getImageManager(context);
        return im.loadBitmap(context, resId);
    }

    public void loadImageInto(Context context, String kind, String name, ImageView imageView, int width, int height, ImageLoader.ImageLoadCallback callback) {
        ImageLoader im = getImageManager(context);
        im.loadImage(context, kind, name, imageView, width, height, callback);
    }

    /**
     * Callback-free form of loadImageInto.
     */
    public void bindImage(Context context, String kind, String name, ImageView imageView, int width, int height) {
        loadImageInto(context, kind, name, imageView, width, height, null);
    }

    /**
     * Same call as bindImage with the attachment id used as the image name.
     */
    public void loadAttachmentPreview(Context context, String kind, String attachmentId, ImageView imageView, int width, int height) {
        loadImageInto(context, kind, attachmentId, imageView, width, height, null);
    }

    public void loadPdfThumbnail(Context context, String attachmentId, ImageView imageView, int width, int height, ImageLoader.ImageLoadCallback callback) {
        ImageLoader im = getImageManager(context);
        im.loadPdfThumbnail(context, attachmentId, imageView, width, height, callback);
    }

    /**
     * Created on first use with the context of that call and reused afterwards; later contexts are
     * only passed per request, not to the constructor.
     */
    private ImageLoader getImageManager(Context context) {
        if (imageManager == null) {
            imageManager = new ImageLoader(context, getFileManager(context));
        }
        return imageManager;
    }

    /**
     * Created once per session from the profile held at that moment; a profile replaced later does
     * not rebuild it.
     */
    public CachedFileManager getFileManager(Context context) {
        if (fileManager == null) {
            fileManager = new CachedFileManager(context, getProfile(), this);
        }
        return fileManager;
    }




    public void clearInbox() {
        inboxThreads.clear();
    }

    /**
     * Returns whether the thread was in the inbox, so callers can tell if the list changed.
     */
    public boolean removeInboxThread(HCThread thread) {
        if (inboxThreads.contains(thread)) {
            inboxThreads.remove(thread);
            return true;
        }
        return false;
    }

    public void removeInboxThreads(List<HCThread> threads) {
        inboxThreads.removeAll(threads);
    }

    /**
     * Removes only when archived threads are hidden and this thread is archived and listed;
     * returns true only when something was removed.
     */
    public boolean removeArchivedThread(HCThread thread) {
        if (!showArchivedThreads && thread.isArchived() && inboxThreads.contains(thread)) {
            inboxThreads.remove(thread);
            return true;
        }
        return false;
    }

    /**
     * When archived threads are shown the same list instance comes back unfiltered; otherwise a
     * new list holding only non-archived threads.
     */
    public List<HCThread> filterArchived(List<HCThread> threads) {
        if (isShowArchivedThreads()) {
            return threads;
        }
        ArrayList<HCThread> filtered = new ArrayList<HCThread>();
        for (HCThread thread : threads) {
            if (!thread.isArchived()) {
                filtered.add(thread);
            }
        }
        return filtered;
    }

    /**
     * Returns the live list, not a copy; changes by callers change the inbox itself.
     */
    public List<HCThread> getInboxThreads() {
        return inboxThreads;
    }


    /**
     * Merges into the existing counters: types missing from data keep their old value, and a value
     * that is not a number is stored as 0.
     */
    private void updateUnreadCounters(JSONObject data) {
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            int count = data.optInt(key, 0);
            LogHelper.logDebug("HCDataStore", "unread counter %s -> %s", key, count);
            unreadCounters.put(key, count);
        }
    }

    private void updateUnseenCounters(JSONObject data) {
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            int count = data.optInt(key, 0);
            LogHelper.logDebug("HCDataStore", "unseen counter %s -> %s", key, count);
            unseenCounters.put(key, count);
        }
    }

    /**
     * Returns -1 when the server never sent this counter type, so callers can tell unknown from
     * zero.
     */
    private int unreadCount(String type) {
        Integer count = unreadCounters.get(type);
        return count != null ? count : -1;
    }

    private int unseenCount(String type) {
        Integer count = unseenCounters.get(type);
        return count != null ? count : -1;
    }

    public int getUnreadMessageCount() {
        return unreadCount("msg");
    }

    public int getUnseenMessageCount() {
        return unseenCount("msg");
    }

    /**
     * Sums every unseen counter type, not only messages; for example {"msg": 3, "task": 2} gives
     * 5, and types never reported add nothing.
     */
    public int getTotalUnseenCount() {
        int total = 0;
        for (Integer value : unseenCounters.values()) {
            total += value;
        }
        return total;
    }



    /**
     * Prompts only when the profile has no cell phone verification yet, SMS is enabled, the config
     * both requires and enables verification, and a non-empty cell number exists; any exception
     * yields false.
     */
    public boolean shouldPromptCellPhoneVerification() {
        boolean verify = false;
        try {
            verify = !getProfile().isCellPhoneVerifyEnabled() && getProfile().isSMSCommunicationEnabled() && isCellPhoneVerificationRequired() && isCellPhoneVerificationEnabled() &&
                    getProfile().getCellPhoneNumber() != null && getProfile().getCellPhoneNumber().length() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return verify;
    }

    /**
     * Copies the incoming JSON into an already stored group and returns that stored instance, so
     * objects already holding the group see the new data; an unknown group comes back as passed,
     * without being stored.
     */
    public HCRecipientGroup mergeRecipientGroup(HCRecipientGroup group) {
        HCRecipientGroup existing = getRecipientGroup(group.get_id());
        if (existing != null) {
            existing.setJson_data(group.getJson_data());
            group = existing;
        }
        return group;
    }

    /**
     * Needs a non-empty inbox that is not yet exhausted; tryAcquire does not block, so while
     * another page request holds the lock this returns false at once. The lock is released only by
     * InboxLoadCallback.
     */
    public boolean loadMoreGroupThreads(Context context, String groupId, String name, ApiRequestCallback callback) {
        if (!inboxExhausted && inboxThreads.size() > 0) {
            if (requestLock.tryAcquire()) {
                HCThread thread = inboxThreads.get(inboxThreads.size() - 1);
                ServerApi api = ServerApi.forUser(getProfileId());
                api.searchSince(context, groupId, name, true, new InboxLoadCallback(callback));
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the last inbox thread's update time as the cursor for the next older page; returns true
     * only when a request was actually sent.
     */
    public boolean loadOlderThreads(Context context, ApiRequestCallback callback) {
        if (!inboxExhausted && inboxThreads.size() > 0) {
            if (requestLock.tryAcquire()) {
                HCThread thread = inboxThreads.get(inboxThreads.size() - 1);
                ServerApi api = ServerApi.forUser(getProfileId());
                api.loadInboxSince(context, thread.getTimeUpdatedDate(), new InboxLoadCallback(callback));
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the caller's callback so the page lock is released on every outcome; without the
     * release no further page could ever be requested.
     */
    private class InboxLoadCallback implements ApiRequestCallback {

        private final ApiRequestCallback callback;

        InboxLoadCallback(ApiRequestCallback callback) {
            this.callback = callback;
        }

        @Override
        public void apiRequestFailed(Exception ex) {
            requestLock.release();
            if (callback != null) {
                callback.apiRequestFailed(ex);
            }
        }

        @Override
        public void apiRequestSucceeded(Object result) throws JSONException {
            // Only a Boolean true means more pages exist; any other result, null included, marks
            // the inbox exhausted.
            boolean haveMore = result instanceof Boolean && (Boolean) result;
            inboxExhausted = !haveMore;
            // The inbox is sorted and listeners notified before the lock is released and the
            // caller is called, so the caller sees the merged, ordered list.
            sortInbox(true);
            requestLock.release();

            if (callback != null) {
                callback.apiRequestSucceeded(result);
            }
        }
    }

    /**
     * Skips when a refresh is already running or the data set manager reports no update is due;
     * the flag is cleared on both success and failure.
     */
    public void checkClientDataSets(Context context) {
        if (checkingUpdates) {
            return;
        }
        if (!clientDataSets.shouldUpdate()) {
            return;
        }
        LogHelper.logDebug("HCDataStore", "Checking for updated client data sets...");

        checkingUpdates = true;
        ServerApi.forUser(getProfileId()).refreshData(context, new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(Exception ex) {
                checkingUpdates = false;
            }

            @Override
            public void apiRequestSucceeded(Object result) {
                checkingUpdates = false;
            }
        });
    }

    /**
     * Also mirrors the permission into the given preferences with commit, which writes
     * synchronously; null preferences just skip the write.
     */
    public boolean overridesBroadcastMessages(SharedPreferences preferences) {
        boolean broadcast = hasClientPermission("override_broadcast_messages");
        if (preferences != null ) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("OVERRIDE_BROADCAST_MESSAGING", broadcast);
            edit.commit();
        }
        return broadcast;
    }

    /**
     * Same pattern as overridesBroadcastMessages, stored under its own preference key.
     */
    public boolean overridesPeerToPeer(SharedPreferences preferences) {
        boolean peerToPeer = hasClientPermission("override_peer_to_peer");
        if (preferences != null ) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("OVERRIDE_URGENT_MESSAGING", peerToPeer);
            edit.commit();
        }
        return peerToPeer;
    }

    public boolean overridesPagerIntegration(SharedPreferences preferences) {
        boolean pagerIntegration = hasClientPermission("override_pager_integration");
        if (preferences != null ) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("OVERRIDE_PI_MESSAGING", pagerIntegration);
            edit.commit();
        }
        return pagerIntegration;
    }

    public boolean isPagerMute() {
        return pagerMute;
    }

    public boolean shouldPromptAddCellPhone() {
        return hasClientPermission("popup_to_add_cellphone_number");
    }

    /**
     * Zeroing the cursor makes the next loadMessages request start from the beginning of the
     * journal.
     */
    public int resetMaxJournalId() {
        maxJournalId = 0;
        return maxJournalId;
    }

    /**
     * Each entry has its own try, so one bad entry is logged and skipped while the rest are
     * applied; only profiles already in the store are updated, unknown user ids are ignored.
     */
    public void updateUserStatuses(JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject bundle = data.getJSONObject(i);
                if (bundle.has("user_status")) {
                    HCProfile user = objectStore.getProfile(JsonUtils.getIdString(bundle, "user_id"));
                    if (user != null) {
                        user.updateUserStatus(bundle.getJSONObject("user_status"));
                    }
                }
            } catch (JSONException e) {

                LogHelper.logError("HCDataStore", "error updating profile statuses", e);
            }
        }
    }

    /**
     * Marks the message read locally first and re-sorts in unread-first mode, then tells the
     * server; on failure the local mark is undone and the inbox re-sorted. Nothing is sent when
     * the thread is unknown or the thread reports there was nothing to change.
     */
    public void markMessageRead(final Context context, final HCMessage message) {
        HCThread thread = objectStore.getThread(message.getThreadId());
        if (thread == null) {
            LogHelper.logDebug("HCDataStore", "thread not found");
            return;
        }
        if (!thread.markMessageAsRead(message, this)) {
            LogHelper.logDebug("HCDataStore", "no need to mark local message read - skipping update");
            return;
        }
        if (isInboxSortUnreadFirst()) {
            sortInbox(false);
        }
        ServerApi.forUser(getProfileId()).markMessageRead(context, message.get_id(), new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(Exception ex) {
                thread.markMessageAsUnread(message, SessionManager.this);

                if (isInboxSortUnreadFirst()) {
                    sortInbox(false);
                }
            }

            @Override
            public void apiRequestSucceeded(Object result) {
            }
        });
    }

    /**
     * Always adds to the inbox through storeThread; sorting, which also notifies inbox listeners,
     * happens only when asked.
     */
    public void addThread(HCThread thread, boolean createMessages, boolean sort) {
        storeThread(thread, createMessages, true);
        if (sort) {
            sortInbox(true);
        }
    }

    /**
     * Each thread is stored into the inbox and announced on its own; malformed entries are
     * skipped, and the sort runs once at the end only when requested.
     */
    public void importThreads(JSONArray threads, boolean createMessages, boolean sort) {
        for (int i = 0; i < threads.length(); i++) {
            try {
                JSONObject jsonThread = threads.getJSONObject(i);
                HCThread thread = storeThread(new HCThread(jsonThread), createMessages, true);
                DataStoreBroadcastManager.getInstance().notifyThreadUpdated(thread);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (sort) {
            sortInbox(true);
        }
    }

    /**
     * The comparator is chosen on each call from the current sort mode, so a mode change takes
     * effect at the next sort; notify false is used when a caller only needs the order fixed.
     */
    public void sortInbox(boolean notify) {
        Comparator<HCThread> comp = isInboxSortUnreadFirst() ? new UnreadFirstComparator() : new ThreadRecencyComparator();
        Collections.sort(inboxThreads, comp);
        if (notify) {
            DataStoreBroadcastManager.getInstance().notifyInboxUpdated(profile);
        }
    }

    /**
     * Returns the instances the store kept, which can be earlier objects for the same ids;
     * malformed entries are skipped.
     */
    public ArrayList<HCProfile> addProfiles(JSONArray userList) {
        ArrayList<HCProfile> added = new ArrayList<HCProfile>();
        for (int i = 0; i < userList.length(); i++) {
            JSONObject userData;
            try {
                userData = userList.getJSONObject(i);
                HCProfile profile = new HCProfile(userData);
                added.add(storeProfile(profile));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return added;
    }

    /**
     * Threads stored here are not added to the inbox, and their embedded messages are added with
     * createMessages false.
     */
    private void addThreads(JSONArray threadList) {
        for (int i = 0; i < threadList.length(); i++) {
            try {
                JSONObject threadData = threadList.getJSONObject(i);
                HCThread thread = storeThread(new HCThread(threadData), false, false);
                DataStoreBroadcastManager.getInstance().notifyThreadUpdated(thread);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unseen and unread counters are merged separately, with one notification if either was
     * present; "counter_tally" updates the app badge.
     */
    public void updateCounters(Context context, JSONObject bundle) {
        if (bundle.has("counters")) {
            try {
                JSONObject data = bundle.getJSONObject("counters");
                updateUnseenCounters(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (bundle.has("counters_unread")) {
            try {
                JSONObject data = bundle.getJSONObject("counters_unread");
                updateUnreadCounters(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (bundle.has("counters") || bundle.has("counters_unread")) {
            DataStoreBroadcastManager.getInstance().notifyServerCountersUpdated();
        }
        if (bundle.has("counter_tally")) {
            SeldeNoApplication.updateBadgeCount(context, bundle.optInt("counter_tally"));
        }
    }

    /**
     * Counters arrive as JSON text inside an Android Bundle; text that fails to parse is logged
     * and skipped, and no badge update happens here.
     */
    public void updateCountersFromBundle(Bundle bundle) {
        if (bundle.containsKey("counters")) {
            String counters = bundle.getString("counters");
            if (counters != null) {
                try {
                    updateUnseenCounters(new JSONObject(counters));
                } catch (JSONException e) {
                    LogHelper.logError("HCDataStore", "error parsing counters", e);
                }
            }
        }
        if (bundle.containsKey("counters_unread")) {
            String counters = bundle.getString("counters_unread");
            if (counters != null) {
                try {
                    updateUnreadCounters(new JSONObject(counters));
                } catch (JSONException e) {
                    LogHelper.logError("HCDataStore", "error parsing counters", e);
                }
            }
        }
        if (bundle.containsKey("counters") || bundle.containsKey("counters_unread")) {
            DataStoreBroadcastManager.getInstance().notifyServerCountersUpdated();
        }
    }

    /**
     * The store may return an already stored instance for the same id, and that instance is the
     * one used and returned. With archived threads hidden an archived thread is removed from the
     * inbox instead of added. Embedded messages, recipients (only when createMessages is false)
     * and the patient are then stored; a JSON error stops that work but the stored thread is still
     * returned.
     */
    public HCThread storeThread(HCThread thread, boolean createMessages, boolean addToInbox) {
        thread = objectStore.putThread(thread);
        if (addToInbox) {
            if (!showArchivedThreads && thread.isArchived()) {
                removeArchivedThread(thread);
            }
            else if (!inboxThreads.contains(thread)) {
                inboxThreads.add(thread);
            }
        }
        JSONObject threadData = null;
        try {
            threadData = thread.getJson_data();
            if (threadData.has("messages")) {
                JSONArray messageData = threadData.getJSONArray("messages");
                for (int i = 0; i < messageData.length(); i++) {
                    JSONObject messageJson = messageData.getJSONObject(i);
                    HCMessage message = new HCMessage(this, messageJson);
                    addMessage(message, createMessages);
                }
            }
            if (!createMessages && threadData.has("recipients")) {
                JSONArray recipientData = threadData.getJSONArray("recipients");
                for (int i = 0; i < recipientData.length(); i++) {
                    String rid = JsonUtils.getIdValue(recipientData.get(i));
                    thread.addRecipient(rid);
                }
            }
            if (threadData.has("patient")) {
                JSONObject patientData = threadData.getJSONObject("patient");
                HCPatient patient = new HCPatient(patientData);
                objectStore.putPatient(patient);
            }
        } catch (JSONException e) {
            LogHelper.logError("HCDataStore", "error", e);
        }
        return thread;
    }

    /**
     * Returns null when the message's thread is not stored; otherwise whatever the thread returns,
     * which applyJournalEntry compares by identity to detect a new message.
     */
    public HCMessage addMessage(HCMessage message, boolean createMessages) {
        HCThread thread = objectStore.getThread(message.getThreadId());
        if (thread != null) {
            return thread.addMessage(this, message, createMessages);
        }
        LogHelper.logDebug("HCDataStore", "Invalid thread for adding message");
        return null;
    }

    /**
     * Profiles are stored before threads; the threads do not enter the inbox.
     */
    public void importProfilesAndThreads(JSONObject bundle) {
        try {
            if (bundle.has("profiles")) {
                addProfiles(bundle.getJSONArray("profiles"));
            }
            if (bundle.has("threads")) {
                addThreads(bundle.getJSONArray("threads"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Live view of the registry; removing a session while iterating it would break the iteration.
     */
    public static Collection<SessionManager> getAll() {
        return instances.values();
    }

    /**
     * Snapshots the inbox as a copy sorted newest first, keeping only the configured number of
     * threads and of latest messages per thread, together with every profile those threads and
     * messages refer to. Returns null when no config is known, or when any recipient or status
     * user's profile is missing, since the exception is caught below.
     */
    public JSONObject serialize() {
        HCBase profile = getProfile();
        List<HCThread> threads = new ArrayList<HCThread>(inboxThreads);

        Collections.sort(threads, new ThreadRecencyComparator());

        JSONObject json = new JSONObject();
        Map<String, JSONObject> profiles = new HashMap<String, JSONObject>();
        List<JSONObject> jsonThreads = new ArrayList<JSONObject>();

        if (configJson == null) {
            // no config yet (the server has not sent one): the thread limits are unknown
            return null;
        }
        // A missing limit reads as 0 through optInt and writes no threads; for example 35 inbox
        // threads with a limit of 20 keep the 20 newest.
        int threadCount = Math.min(threads.size(), configJson.optInt("config_limit_threads"));
        int messageCount = configJson.optInt("config_limit_messages_per_thread");

        try {
            for (int t = 0; t < threadCount; t++) {
                HCThread thread = threads.get(t);

                HCBase threadProfile = thread.getSender(this);
                if (threadProfile != null) {
                    profiles.put(thread.getUserId(), threadProfile.serialize());
                }
                // Copied so the loop does not iterate the thread's own recipient collection.
                List<String> recipients = new ArrayList<String>(thread.getRecipients());
                // iterate over thread recipients and add their profiles
                for (String recipientId : recipients) {
                    HCProfile recipient = objectStore.getProfile(recipientId);
                    if (recipient == null) {
                        throw new WrappedRuntimeException(String.format("profile missing for recipient: %s", recipientId));
                    }
                    profiles.put(recipientId, recipient.serialize());
                }

                List<HCMessage> messages = thread.getMessages();
                int messageSpan = Math.min(messages.size(), messageCount);
                List<HCMessage> jsonMessages = new ArrayList<HCMessage>();
                for (int m = 0; m < messageSpan; m++) {
                    // Takes the last messageSpan messages in order; for example 10 messages with a
                    // limit of 4 take indices 6 to 9.
                    HCMessage message = messages.get(messages.size() - messageSpan + m);
                    jsonMessages.add(message);
                    HCBase messageProfile = message.getProfile(this);
                    if (messageProfile != null) {
                        profiles.put(messageProfile.get_id(), messageProfile.serialize());
                    }

                    List<HCMessageStatus> messageStatuses = message.getMessageStatuses();
                    if (messageStatuses != null) {
                        List<HCMessageStatus> statuses = new ArrayList<HCMessageStatus>(messageStatuses);
                        for (HCMessageStatus messageStatus : statuses) {
                            String userId = messageStatus.getUserId();
                            // Profiles already collected are not looked up again; a status user
                            // missing from the store aborts the whole snapshot.
                            if (!profiles.containsKey(userId)) {
                                HCProfile statusProfile = objectStore.getProfile(userId);
                                if (statusProfile != null) {
                                    profiles.put(userId, statusProfile.serialize());
                                }
                                else {
                                    throw new WrappedRuntimeException(String.format("profile missing for user status: %s", userId));
                                }
                            }
                        }
                    }
                }

                JSONObject jsonThread = thread.serialize();
                JSONArray messagesArray = new JSONArray();
                for (HCMessage msg : jsonMessages) {
                    messagesArray.put(msg.serialize());
                }
                jsonThread.put("messages", messagesArray);
                jsonThreads.add(jsonThread);
            }

            // The journal cursor is saved so that after restoring, loading resumes after the last
            // applied entry.
            json.put("max_journal_id", maxJournalId);
            JSONArray profileArray = new JSONArray(profiles.values());
            json.put("profiles", profileArray);
            json.put("user", profile.serialize());

            JSONArray threadArray = new JSONArray(jsonThreads);
            json.put("threads", threadArray);

            json.put("client_data_sets", clientDataSets.serialize());
            json.put("show_archived_threads", showArchivedThreads);
            json.put("main_display", mainDisplay);
            return json;

        } catch (JSONException | WrappedRuntimeException e) {

            LogHelper.logError("HCDataStore", "error serializing data store", e);
        }
        return null;
    }

    public String getAttachmentsUrl() {
        return configJson.optString("config_attachments_url");
    }

    public String getProfileImageUrl() {
        return configJson.optString("config_profileimage_url");
    }

    /**
     * False when there is no config, no "client_permissions" object, no such key, or a value that
     * is not a boolean.
     */
    private boolean hasClientPermission(String key) {
        if (configJson == null) {
            return false;
        }
        try {
            JSONObject clientPermissions = configJson.getJSONObject("client_permissions");
            return clientPermissions.getBoolean(key);
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Same lookup as hasClientPermission, against the user JSON's access group actions map.
     */
    private boolean hasAccessGroupAction(String key) {
        if (userJson == null) {
            return false;
        }
        try {
            JSONObject accessGroupActionsMap = userJson.getJSONObject("access_group_actions_map");
            return accessGroupActionsMap.getBoolean(key);
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean isRefreshNeeded() {
        return refreshNeeded;
    }

    public void setRefreshNeeded(boolean refreshNeeded) {
        this.refreshNeeded = refreshNeeded;
    }

    public boolean hasPassword() {
        return profile.hasPassword();
    }

    public boolean isInboxSortUnreadFirst() {
        return inboxSort;
    }

    public boolean isExternalMessagingEnabled() {
        return hasClientPermission("external_messaging");
    }

    public boolean isInstitutionExternalMessagingAllowed() {
        return hasAccessGroupAction("client_institution_external_msg");
    }

    /**
     * Inverted: sending stays enabled unless the config sets the disabling flag.
     */
    public boolean isMessageSendingEnabled() {
        return !hasClientPermission("message_sending_disabled");
    }

    public boolean isCopyPasteDisabled() {
        boolean disabled = false;
        try {
            disabled = hasClientPermission("copy_and_paste_disabled");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return disabled;
    }

    public boolean isScreenshotDisabled() {
        boolean disabled = false;
        try {
            disabled = hasClientPermission("screenshot_disabled");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return disabled;
    }

    public boolean isOtherAttachmentsDisabled() {
        return hasClientPermission("other_attachments_disabled");
    }

    public boolean isAudioAttachmentsDisabled() {
        return hasClientPermission("audio_attachments_disabled");
    }

    public boolean isCameraDisabled() {
        return hasClientPermission("camera_disabled");
    }

    public boolean isCameraRollDisabled() {
        return hasClientPermission("camera_roll_disabled");
    }

    public boolean isDndOverride() {
        return hasClientPermission("dnd_override");
    }

    public boolean isPatientCentricMessaging() {
        return hasClientPermission("patient_centric_messaging");
    }

    public boolean isForceAppPin() {
        return hasClientPermission("force_app_pin");
    }

    public boolean isPagerIntegration() {
        return hasClientPermission("pager_integration");
    }

    public boolean isCellPhoneVerificationEnabled() {
        return hasClientPermission("is_cellphone_verification_enabled");
    }

    public boolean isCellPhoneVerificationRequired() {
        return hasClientPermission("cellphone_verification");
    }

    public boolean isPatientCentricEnabled() {
        return isPatientCentricMessaging();
    }

    public boolean isRoleEnabled() {
        return hasClientPermission("role");
    }

    /**
     * A profile with an empty PIN string counts as having no PIN.
     */
    public boolean hasAppPin() {
        return profile != null && profile.getAppPin().length() > 0;
    }

    /**
     * In unread-first mode this returns the thread with the newest last message, because the
     * recency comparator orders newest first and min therefore picks the newest; otherwise it is
     * the list's first element.
     */
    public HCThread getFirstInboxThread() {
        if (inboxThreads.size() == 0) {
            return null;
        }
        return isInboxSortUnreadFirst() ?Collections.min(inboxThreads, new ThreadRecencyComparator()) : inboxThreads.get(0);
    }

    public JSONObject getDoAgreement() {
        return configJson != null ? configJson.optJSONObject("do_agreement") : null;
    }

    /**
     * All three agreement fields must be present; for example iid "a", document "b", version "c"
     * give the base URL followed by "legal/agreement/a/b/c".
     */
    public String getAgreementUrl() {
        String path = null;
        JSONObject agreement = getDoAgreement();
        if (agreement != null) {
            String iid = JsonUtils.optStringWithDefault(agreement, "iid", null);
            String document = JsonUtils.optStringWithDefault(agreement, "document", null);
            String version = JsonUtils.optStringWithDefault(agreement, "version", null);
            if (iid != null && document != null && version != null) {
                path = AppStartup.getInstance().getBaseUrl() + String.format("legal/agreement/%s/%s/%s", iid, document, version);
            }
        }
        return path;
    }

    /**
     * Restores a snapshot made by serialize. The archived flag comes from the bundle, or from the
     * inbox menu preference when the bundle lacks it. The profile's JSON from before the import is
     * written back afterwards, so the saved bundle's "user" never overwrites the live profile
     * data; messages are imported with createMessages false.
     */
    public boolean restoreFromJson(Context context, JSONObject bundle) {
        if (bundle == null) {
            return false;
        }
        showArchivedThreads = bundle.has("show_archived_threads") ? bundle.optBoolean("show_archived_threads") : PreferenceHelper.getPreferences(context).getBoolean("inbox_menu_show_archived", false);
        mainDisplay = bundle.optString("main_display");

        String json_data = null;
        HCBase p = profile;
        if (p != null) {
            json_data = p.getJson_data().toString();
        }
        boolean success = importBundle(bundle, false);
        if (json_data != null) {
            try {
                profile.setJson_data(new JSONObject(json_data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (bundle.has("client_data_sets")) {
            updateClientDataSets(bundle.optJSONObject("client_data_sets"));
        }
        return success;
    }

    /**
     * Steps run in a fixed order: optional flush, config, own profile, journal cursor, profiles,
     * threads, journal entries, then one sort. Entries come after threads so they can find the
     * threads they refer to. Any JSON error clears all local data and returns false.
     */
    public boolean importBundle(JSONObject bundle, boolean create_messages) {
        boolean success = true;
        try {

            LogHelper.logDebug("HCDataStore", "bundle: journal [%d] entries [%b] threads [%b] users [%b] flush_local [%d]",
                    bundle.optInt("max_journal_id", -1), bundle.has("entries"), bundle.has("threads"),
                    bundle.has("profiles"), bundle.optInt("flush_local", -1));

            // A nonzero flush_local wipes local data first and forces createMessages off, so the
            // bundle is loaded as a fresh copy.
            boolean flush_local = bundle.has("flush_local") && bundle.getInt("flush_local") != 0;
            if (flush_local) {
                resetLocalData();
                create_messages = false;
            }

            // Config is stored before anything else so permission checks made during the rest of
            // the import already see it.
            updateConfig(bundle);

            if (bundle.has("user")) {
                profile = storeProfile(new HCProfile(bundle.getJSONObject("user")));
            }
            if (bundle.has("max_journal_id")) {
                // Only raises the cursor; for example a stored 120 and an incoming 100 keep 120.
                maxJournalId = Math.max(maxJournalId, bundle.getInt("max_journal_id"));
            }
            if (bundle.has("profiles")) {
                addProfiles(bundle.getJSONArray("profiles"));
            }
            if (bundle.has("threads")) {
                importThreads(bundle.getJSONArray("threads"), create_messages, false);
            }
            if (bundle.has("entries")) {
                JSONArray entries = bundle.getJSONArray("entries");
                for (int i = 0; i < entries.length(); i++) {
                    applyJournalEntry(entries.getJSONObject(i), create_messages);
                }
            }
            // Sorting once here instead of per thread; importThreads is called with sort false for
            // that reason.
            sortInbox(true);
        } catch (JSONException e) {
            LogHelper.logError("HCDataStore", "Couldn't import message bundle", e);
            resetLocalData();
            success = false;
        }
        return success;
    }

    /**
     * "message" entries are always applied; every other entry type is applied only when
     * createMessages is true. An entry whose thread is not stored is ignored, and a malformed
     * entry is logged without stopping the others.
     */
    private void applyJournalEntry(JSONObject entry, boolean create_messages) {
        try {
            String type = entry.getString("type");
            if (type.equals("message")) {
                JSONObject message = entry.getJSONObject("message");
                HCMessage msg = new HCMessage(this, message);
                HCMessage addedMsg = addMessage(msg, create_messages);
                DataStoreBroadcastManager.getInstance().notifyThreadIdUpdated(msg.getThreadId());

                // Only a message stored as this very instance counts as newly added; a merged or
                // duplicate message gets only the thread update notification.
                if (addedMsg == msg) {
                    DataStoreBroadcastManager.getInstance().notifyMessageAdded(addedMsg);
                }
            }
            else if (create_messages && type.equals("mr")) {
                // A cached message is marked read through its thread; for an uncached one only the
                // thread's uncached read count is adjusted.
                String rid = JsonUtils.getIdString(entry, "rid");
                HCMessage existingMsg = messagesById.get(rid);
                if (existingMsg != null) {
                    HCThread thread = objectStore.getThread(existingMsg.getThreadId());
                    if (thread != null) {
                        thread.markMessageAsRead(existingMsg, this);
                    }
                    DataStoreBroadcastManager.getInstance().notifyThreadIdUpdated(existingMsg.getThreadId());
                }
                else {
                    String thread_id = JsonUtils.getIdString(entry, "thread_id");
                    HCThread thread = objectStore.getThread(thread_id);
                    if (thread != null) {
                        thread.markUncachedMessageAsRead();
                        DataStoreBroadcastManager.getInstance().notifyThreadIdUpdated(thread.get_id());
                    }
                }
            }
            else if (create_messages && type.equals("tua")) {
                JSONObject ut = entry.getJSONObject("ut");
                String thread_id = JsonUtils.getIdString(ut, "thread_id");
                HCThread thread = objectStore.getThread(thread_id);
                if (thread == null) {
                    return;
                }
                // Reads the same "ut" object again for the user id; its thread id was already
                // resolved above.
                String recipient_id = JsonUtils.getIdString(entry.getJSONObject("ut"), "user_id");
                thread.addRecipient(recipient_id);
                DataStoreBroadcastManager.getInstance().notifyRecipientsUpdated(thread.get_id());
            }
            else if (create_messages && type.equals("tur")) {
                JSONObject ut = entry.getJSONObject("ut");
                String thread_id = JsonUtils.getIdString(ut, "thread_id");
                HCThread thread = objectStore.getThread(thread_id);
                if (thread == null) {
                    return;
                }
                String recipient_id = JsonUtils.getIdString(entry.getJSONObject("ut"), "user_id");
                thread.removeRecipient(recipient_id);
                DataStoreBroadcastManager.getInstance().notifyRecipientsUpdated(thread.get_id());
            }
            else if (create_messages && type.equals("utm")) {
                JSONObject ut = entry.getJSONObject("ut");
                String thread_id = JsonUtils.getIdString(ut, "thread_id");
                HCThread thread = objectStore.getThread(thread_id);
                if (thread == null) {
                    return;
                }
                thread.setMuted(true);
            }
            else if (create_messages && type.equals("utum")) {
                JSONObject ut = entry.getJSONObject("ut");
                String thread_id = JsonUtils.getIdString(ut, "thread_id");
                HCThread thread = objectStore.getThread(thread_id);
                if (thread == null) {
                    return;
                }
                thread.setMuted(false);
            }
            else if (create_messages && type.equals("arch")) {
                JSONObject ut = entry.getJSONObject("ut");
                String thread_id = JsonUtils.getIdString(ut, "thread_id");
                HCThread thread = objectStore.getThread(thread_id);
                if (thread == null) {
                    return;
                }
                // The state changes only on a real transition, so a repeated archive entry does
                // nothing.
                if (!thread.isArchived()) {
                    thread.setArchived(true);
                    removeArchivedThread(thread);
                }
            }
            else if (create_messages && type.equals("uarch")) {
                JSONObject ut = entry.getJSONObject("ut");
                String thread_id = JsonUtils.getIdString(ut, "thread_id");
                HCThread thread = objectStore.getThread(thread_id);
                if (thread == null) {
                    return;
                }
                if (thread.isArchived()) {
                    thread.setArchived(false);
                    // do not add an unarchived thread to a partially loaded inbox if it is older than the last thread in the inbox
                    boolean addThread = true;
                    if (!inboxExhausted) {
                        if (!inboxThreads.isEmpty()) {
                            HCThread lastThread = inboxThreads.get(inboxThreads.size() - 1);
                            if (thread.getTimeLastMessage().compareTo(lastThread.getTimeLastMessage()) < 0) {
                                addThread = false;
                            }
                        } else {
                            addThread = false;
                        }
                    }
                    if (addThread) {
                        // Stored into the inbox without sorting; the sort at the end of
                        // importBundle orders it.
                        addThread(thread, false, false);
                    }
                }
            }
            else if (create_messages && type.equals("mro")) {
                JSONObject jsonMessage = entry.getJSONObject("um");
                String message_id = JsonUtils.getIdString(jsonMessage, "message_id");
                // Status updates for messages that are not cached are dropped.
                HCMessage message = messagesById.get(message_id);
                if (message == null) {
                    return;
                }
                message.updateStatus(this, jsonMessage);
                DataStoreBroadcastManager.getInstance().notifyThreadIdUpdated(message.getThreadId());
            }
            else if (create_messages) {
                LogHelper.logDebug("HCDataStore", "Invalid/unhandled message type");
            }
        }
        catch (JSONException e) {
            LogHelper.logError("HCDataStore", "Unable to add journal entry", e);
        }
    }

    /**
     * Clears all stored objects, the journal cursor, paging state, inbox and caches, then stores
     * the session's own profile again so lookups for it keep working, and notifies inbox and
     * thread listeners; the null thread id notification stands for all threads.
     */
    private void resetLocalData() {
        objectStore.clear();
        maxJournalId = 0;
        inboxExhausted = false;
        inboxThreads.clear();

        messagesById.clear();
        recipientGroups = null;

        if (profile != null) {
            storeProfile(profile);
        }

        DataStoreBroadcastManager bm = DataStoreBroadcastManager.getInstance();
        bm.notifyInboxUpdated(profile);
        bm.notifyThreadIdUpdated(null);
    }

    /**
     * Listeners are notified only when a profile with this id was already stored, and before the
     * new data is put; the returned instance is whatever the store keeps.
     */
    public HCProfile storeProfile(HCProfile profile) {
        if (findProfile(profile.get_id()) != null) {
            DataStoreBroadcastManager.getInstance().notifyUserProfileUpdated(profile.get_id());
        }
        return objectStore.putProfile(profile);
    }

    public HCProfile findProfile(String profileId) {
        return objectStore.getProfile(profileId);
    }

    public HCThread getThread(String threadId) {
        return objectStore.getThread(threadId);
    }

    public void importClientDataSets(JSONObject bundle) {
        JSONObject dataSets = bundle.optJSONObject("client_data_sets");
        if (dataSets != null) {
            updateClientDataSets(dataSets);
        }
    }

    public long getClientDataSetsTimeUpdated() {
        return clientDataSets.getTimeUpdated();
    }

    public void clearSpecialties() {
        specialties.clear();
    }

    public void clearTitles() {
        titles.clear();
    }

    /**
     * A key that is present but not a JSON object sets the field to null, which turns every
     * permission off.
     */
    public void updateConfig(JSONObject bundle) {
        try {
            if (bundle.has("config")) {
                configJson = bundle.optJSONObject("config");
            }
            if (bundle.has("user")) {
                userJson = bundle.optJSONObject("user");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateAdmin(JSONObject bundle) {
        // A bundle without "admin" clears the stored array.
        adminArray = bundle.has("admin") ? bundle.optJSONArray("admin"): null;
    }

    /**
     * optString returns an empty string for a missing key, so the key is never null after this;
     * when the expiration is missing or unparsable it is set to a fixed far-future date, so the
     * key never expires.
     */
    public void updateSecretAuth(JSONObject bundle) {
        JSONObject secretObject = bundle.optJSONObject("secret_auth");
        if (secretObject != null) {
            secretKey = secretObject.optString("key");
            secretExpiration = DateUtils.parseIsoDateTime(secretObject.optString("expiration"));

            // a key without an expiration is treated as never expiring
            if (secretKey != null && secretExpiration == null) {

                Calendar calendar = Calendar.getInstance();
                calendar.set(3000, Calendar.FEBRUARY, 1);
                secretExpiration = calendar.getTime();
            }
        }
    }

    public void setShifts(ArrayList<HCShift> shifts) {
        this.shifts = shifts;
    }

    public ArrayList<HCShift> getShifts() {
        return shifts;
    }

    public void setManualShift(HCManualShift shift) {
        this.manualShift = shift;
    }

    public HCManualShift getManualShift() {
        return manualShift;
    }

    public HCPatient addPatient(HCPatient patient) {
        return objectStore.putPatient(patient);
    }

    public HCPatient getPatient(String reference_id) {
        return objectStore.getPatient(reference_id);
    }

    public HCPatient importPatient(JSONObject json) {
        HCPatient patient = new HCPatient(json);
        return addPatient(patient);
    }

    /**
     * Keeps stored threads that are not archived, and archived ones only when they are shown; ids
     * without a stored thread are skipped.
     */
    public List<HCThread> getPatientThreads(HCPatient patient) {
        List<HCThread> threads = new ArrayList<HCThread>();
        List<String> patientThreads = patient.getThreadIds();
        for (String thread_id : patientThreads) {
            HCThread thread = objectStore.getThread(thread_id);
            if (thread != null && (!thread.isArchived() || isShowArchivedThreads() && thread.isArchived())) {
                threads.add(thread);
            }
        }
        return threads;
    }

    public long getPinTimeoutMillis() {

        // For example 15 minutes gives 15 × 60 × 1000 = 900000 ms.
        return pinTimeoutMinutes * 60 * 1000;
    }

    /**
     * The new value is rounded down to whole minutes, so 90000 ms becomes 1 minute, and a value in
     * the current minute sends nothing. The local value changes at once and is restored if the
     * server rejects it.
     */
    public void setPinTimeout(Context context, long timeoutMillis, final ApiRequestCallback callback) {
        if (pinTimeoutMinutes != timeoutMillis / 60000L) {
            final long previous = pinTimeoutMinutes;
            pinTimeoutMinutes = timeoutMillis / 60000L;
            ServerApi api = ServerApi.forUser(getProfileId());
            api.updatePreference(context, "pin_timeout", Long.toString(pinTimeoutMinutes), new ApiRequestCallback() {
                @Override
                public void apiRequestSucceeded(Object result) throws JSONException {
                    if (callback != null) {
                        callback.apiRequestSucceeded(result);
                    }
                }

                @Override
                public void apiRequestFailed(Exception ex) {
                    pinTimeoutMinutes = previous;
                    if (callback != null) {
                        callback.apiRequestFailed(ex);
                    }
                }
            });
        }
    }

    public ArrayList<HCRecipientGroup> getRecipientGroups() {
        return recipientGroups;
    }

    /**
     * Linear search by id; returns the first match, or null when nothing matches or no groups were
     * loaded.
     */
    public HCRecipientGroup getRecipientGroup(String group_id) {
        if (recipientGroups != null) {
            for (HCRecipientGroup group : recipientGroups) {
                if (group.get_id().equals(group_id)) {
                    return group;
                }
            }
        }
        return null;
    }

    public HCRecipientGroup getRecipientGroupByName(String name) {
        if (recipientGroups != null) {
            for (HCRecipientGroup group : recipientGroups) {
                if (group.getName().equals(name)) {
                    return group;
                }
            }
        }
        return null;
    }

    public void setRecipientGroups(ArrayList<HCRecipientGroup> recipientGroups) {
        this.recipientGroups = recipientGroups;
    }

    public void addRecipientGroup(HCRecipientGroup group) {
        HCRecipientGroup existing = getRecipientGroup(group.get_id());
        if (existing != null) {
            existing.setJson_data(group.getJson_data());
        }
        else {
            if (recipientGroups == null) {
                recipientGroups = new ArrayList<HCRecipientGroup>();
            }
            recipientGroups.add(group);
        }
    }

    /**
     * Returning right after the removal keeps the loop from continuing over the changed list.
     */
    public void removeRecipientGroup(String groupId) {
        if (recipientGroups != null) {
            for (HCRecipientGroup group : recipientGroups) {
                if (group.get_id().equals(groupId)) {
                    recipientGroups.remove(group);
                    // only the first match is removed
                    return;
                }
            }
        }
    }

    /**
     * Builds a lookup of reference data keyed by (type, id); entries whose type marks a user
     * profile are also stored as profiles. A malformed entry stops parsing, and the map keeps the
     * entries read so far.
     */
    public ReferenceMap parseReferences(JSONObject bundle) {
        ReferenceMap referenceMap = new ReferenceMap();
        if (bundle.has("references")) {
            try {
                JSONArray references = bundle.getJSONArray("references");
                for (int i = 0; i < references.length(); i++) {
                    JSONObject reference = references.getJSONObject(i);
                    String id = reference.getString("id");
                    String type = reference.getString("type");
                    JSONObject data = reference.getJSONObject("data");
                    referenceMap.put(new Pair<String, String>(type, id), data);
                    if ("cureatr".equals(type)) {
                        storeProfile(new HCProfile(data));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return referenceMap;
    }

    /**
     * Profile references use the stored profile when one exists and otherwise build one from the
     * reference data; group references are merged into a stored group with the same id; role
     * references are built fresh; any other type returns null.
     */
    public HCBase resolveReference(ReferenceMap referenceMap, String id, String type) {
        HCBase profile = null;
        JSONObject json = referenceMap.get(new Pair<String, String>(type, id));
        if ("cureatr".equals(type)) {
            profile = objectStore.getProfile(id);
            if (profile == null) {
                profile = new HCProfile(json);
            }
        }
        else if ("group".equals(type)) {
            HCRecipientGroup group = new HCRecipientGroup(json);
            profile = mergeRecipientGroup(group);
        }
        else if ("role".equals(type)) {
            profile = new HCRole(json);
        }
        return profile;
    }

    public String getSoundFile() {
        return soundFile;
    }

    public String getMessageRepeats() {
        return messageRepeats;
    }

    /**
     * Parsed once and cached; a null result from a missing or bad resource is retried on the next
     * call.
     */
    public JSONArray getNormalSounds(Context context) {
        if (normalSounds == null) {
            normalSounds = loadSoundList(context, "normal_sounds.json");
        }
        return normalSounds;

    }

    public JSONArray getPagerSounds(Context context) {
        if (pagerSounds == null) {
            pagerSounds = loadSoundList(context, "pager_sounds.json");
        }
        return pagerSounds;

    }

    public JSONArray getUrgentSounds(Context context) {
        if (urgentSounds == null) {
            urgentSounds = loadSoundList(context, "urgent_sounds.json");
        }
        return urgentSounds;
    }


    public String getPagerSound() {
        return pagerSound;
    }

    public String getUrgentRepeats() {
        return urgentRepeats;
    }

    public String getUrgentSound() {
        return urgentSound;
    }

    public String getPagerRepeats() {
        return pagerRepeats;
    }

    public boolean isShowArchivedThreads() {
        return showArchivedThreads;
    }

    public String getMainDisplay() {
        return mainDisplay;
    }

    /**
     * True only when an admin array was stored and has at least one entry.
     */
    public boolean hasAdminMessages() {
        int length = 0;
        try {
            if (adminArray != null) {
                length = adminArray.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return length != 0;
    }

    public boolean hasDoAgreement() {
        return getDoAgreement() != null;
    }

    public Date getSecretExpiration() {
        return secretExpiration;
    }

    public String getSecretKey() {
        return secretKey;
    }


    /**
     * Returns null when the resource cannot be read or is not a JSON array.
     */
    private JSONArray loadSoundList(Context context, String specfileName) {
        JSONArray array = null;
        String s = ResourceNames.readResource(context, specfileName);
        if (s != null) {
            try {
                array = new JSONArray(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    public HCProfile getProfile() {
        return profile;
    }

    public ArrayList<String> getTitles() {
        return titles;
    }

    /**
     * The list instance stays the same, so holders of getTitles see the new contents.
     */
    public void setTitles(Collection<String> newTitles) {
        clearTitles();
        titles.addAll(newTitles);
    }

    public ArrayList<String> getSpecialties() {
        return specialties;
    }

    public void setSpecialties(Collection<String> newSpecialties) {
        clearSpecialties();
        specialties.addAll(newSpecialties);
    }

    /**
     * Choosing the current sound sends nothing. The local name keeps "m4a" while the server gets
     * the "aif" form, for example "chime.m4a" is sent as "chime.aif"; on failure the previous
     * sound is put back.
     */
    public void setSoundFile(Context context, String sound, final ApiRequestCallback callback) {
        if (sound.equals(soundFile)) {
            return;
        }

        final String prev_sound = soundFile;
        soundFile = sound;

        // the server stores m4a sounds under their aif name
        String ext = ResourceNames.getExtension(sound);
        if (ext.equals("m4a")) {
            sound = ResourceNames.replaceExtension(sound, "aif");
        }

        ServerApi api = ServerApi.forUser(getProfileId());
        api.updatePreference(context, "pref_sound", sound, new ApiRequestCallback() {
            @Override
            public void apiRequestSucceeded(Object result) throws JSONException {
                if (callback != null) {
                    callback.apiRequestSucceeded(result);
                }
            }

            @Override
            public void apiRequestFailed(Exception ex) {
                soundFile = prev_sound;
                if (callback != null) {
                    callback.apiRequestFailed(ex);
                }
            }
        });
    }

    /**
     * Unlike the sound setters this sends the value even when it has not changed; a failed request
     * puts back the previous value.
     */
    public void setMessageRepeats(Context context, String value, final ApiRequestCallback callback) {
        final String prev_value = messageRepeats;
        messageRepeats = value;

        ServerApi api = ServerApi.forUser(getProfileId());
        api.updatePreference(context, "pref_message_repeats", value, new ApiRequestCallback() {
            @Override
            public void apiRequestSucceeded(Object result) throws JSONException {
                if (callback != null) {
                    callback.apiRequestSucceeded(result);
                }
            }

            @Override
            public void apiRequestFailed(Exception ex) {
                messageRepeats = prev_value;
                if (callback != null) {
                    callback.apiRequestFailed(ex);
                }
            }
        });
    }

    public void setUrgentRepeats(Context context, String value, final ApiRequestCallback callback) {
        final String prev_value = urgentRepeats;
        urgentRepeats = value;

        ServerApi api = ServerApi.forUser(getProfileId());
        api.updatePreference(context, "pref_urgent_repeats", value, new ApiRequestCallback() {
            @Override
            public void apiRequestSucceeded(Object result) throws JSONException {
                if (callback != null) {
                    callback.apiRequestSucceeded(result);
                }
            }

            @Override
            public void apiRequestFailed(Exception ex) {
                urgentRepeats = prev_value;
                if (callback != null) {
                    callback.apiRequestFailed(ex);
                }
            }
        });
    }

    /**
     * Same flow as setSoundFile for the urgent sound and its own preference key.
     */
    public void setUrgentSound(Context context, String sound, final ApiRequestCallback callback) {
        if (sound.equals(urgentSound)) {
            return;
        }

        final String prev_sound = urgentSound;
        urgentSound = sound;

        String ext = ResourceNames.getExtension(sound);
        if (ext.equals("m4a")) {
            sound = ResourceNames.replaceExtension(sound, "aif");
        }

        ServerApi api = ServerApi.forUser(getProfileId());
        api.updatePreference(context, "pref_urgent_sound", sound, new ApiRequestCallback() {
            @Override
            public void apiRequestSucceeded(Object result) throws JSONException {
                if (callback != null) {
                    callback.apiRequestSucceeded(result);
                }
            }

            @Override
            public void apiRequestFailed(Exception ex) {
                urgentSound = prev_sound;
                if (callback != null) {
                    callback.apiRequestFailed(ex);
                }
            }
        });
    }

    public void setPagerRepeats(Context context, String value, final ApiRequestCallback callback) {
        final String prev_value = pagerRepeats;
        pagerRepeats = value;

        ServerApi api = ServerApi.forUser(getProfileId());
        api.updatePreference(context, "pref_pager_repeats", value, new ApiRequestCallback() {
            @Override
            public void apiRequestSucceeded(Object result) throws JSONException {
                if (callback != null) {
                    callback.apiRequestSucceeded(result);
                }
            }

            @Override
            public void apiRequestFailed(Exception ex) {
                pagerRepeats = prev_value;
                if (callback != null) {
                    callback.apiRequestFailed(ex);
                }
            }
        });
    }

    /**
     * Same flow as setSoundFile for the pager sound.
     */
    public void setPagerSound(Context context, String sound, final ApiRequestCallback callback) {
        if (sound.equals(pagerSound)) {
            return;
        }

        final String prev_sound = pagerSound;
        pagerSound = sound;

        String ext = ResourceNames.getExtension(sound);
        if (ext.equals("m4a")) {
            sound = ResourceNames.replaceExtension(sound, "aif");
        }

        ServerApi api = ServerApi.forUser(getProfileId());
        api.updatePreference(context, "pref_pager_sound", sound, new ApiRequestCallback() {
            @Override
            public void apiRequestSucceeded(Object result) throws JSONException {
                if (callback != null) {
                    callback.apiRequestSucceeded(result);
                }
            }

            @Override
            public void apiRequestFailed(Exception ex) {
                pagerSound = prev_sound;
                if (callback != null) {
                    callback.apiRequestFailed(ex);
                }
            }
        });
    }

    /**
     * The flag goes to the server as "1" or "0", the format the constructor parses back; a failed
     * request restores the previous flag.
     */
    public void setPagerMute(Context context, boolean mute, final ApiRequestCallback callback) {
        final boolean prev_mute = pagerMute;
        pagerMute = mute;

        ServerApi api = ServerApi.forUser(getProfileId());
        api.updatePreference(context, "pref_pager_mute", pagerMute ? "1" : "0", new ApiRequestCallback() {
            @Override
            public void apiRequestSucceeded(Object result) throws JSONException {
                if (callback != null) {
                    callback.apiRequestSucceeded(result);
                }
            }

            @Override
            public void apiRequestFailed(Exception ex) {
                pagerMute = prev_mute;
                if (callback != null) {
                    callback.apiRequestFailed(ex);
                }
            }
        });
    }

    /**
     * Sends nothing when the count already equals the profile's stored count, and passes no
     * callback, so the result is not observed here.
     */
    public void updateBadPinCount(Context context, final int currentBadPinCount) {
        if (currentBadPinCount == getProfile().getNumBadPins()) {
            return;
        }
        ServerApi api = ServerApi.getInstance();
        api.updateBadPinCount(context, currentBadPinCount, null);
    }

    /**
     * Changing the flag clears the inbox and resets the journal cursor and paging state so the
     * next load rebuilds the inbox under the new filter; setting the same value does nothing.
     */
    public void setShowArchivedThreads(boolean show) {
        if (showArchivedThreads != show) {
            showArchivedThreads = show;
            maxJournalId = 0;
            inboxExhausted = false;

            inboxThreads.clear();

            DataStoreBroadcastManager.getInstance().notifyDisplayArchivedUpdated(profile);
        }
    }

    public void setMainDisplay(String display) {
        this.mainDisplay = display;
    }

    public void setInboxFlag(boolean inboxFlag) {
        this.inboxFlag = inboxFlag;
    }

    public boolean getInboxFlag() {

        return inboxFlag;
    }

    /**
     * Re-sorts and notifies at once, then on server failure flips the mode back and sorts again.
     */
    public void setInboxSort(Context context, final boolean sort) {
        inboxSort = sort;
        sortInbox(true);

        ServerApi api = ServerApi.forUser(getProfileId());
        api.updatePreference(context, "inbox_sort", inboxSort ? "1" : "0", new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(Exception ex) {
                inboxSort = !sort;
                sortInbox(true);
            }

            @Override
            public void apiRequestSucceeded(Object result) {
            }
        });
    }

    public void updateClientDataSets(JSONObject dataSets) {
        clientDataSets.update(dataSets);
    }

    /**
     * Reference data keyed by a (type, id) pair, filled by parseReferences and read by
     * resolveReference.
     */
    public class ReferenceMap extends HashMap<Pair<String, String>, JSONObject> {}

    /**
     * Orders newest last message first by comparing rhs to lhs.
     */
    private class ThreadRecencyComparator implements Comparator<HCThread> {

        @Override
        public int compare(HCThread lhs, HCThread rhs) {
            return rhs.getTimeLastMessage().compareTo(lhs.getTimeLastMessage());
        }
    }

    /**
     * Threads with unread messages come before read ones, and within each group the newest comes
     * first; for example an unread thread from yesterday sorts before a read thread from today.
     */
    private class UnreadFirstComparator extends ThreadRecencyComparator {

        @Override
        public int compare(HCThread lhs, HCThread rhs) {
            int diff = 0;
            boolean lhsUnread = lhs.getUnreadCount() > 0;
            boolean rhsUnread = rhs.getUnreadCount() > 0;
            if (lhsUnread != rhsUnread) {
                diff = lhsUnread ? -1 : 1;
            }
            return diff != 0 ? diff : super.compare(lhs, rhs);
        }
    }

    public List<HCMacro> getMacros() {
        return macros;
    }

    public void clearMacros() {
        macros.clear();
    }

    /**
     * Copies into the session's own list, so the caller's collection is not kept.
     */
    public void setMacros(final Collection<HCMacro> macros) {
        this.macros.clear();
        this.macros.addAll(macros);
    }

    public Map<String, HCMessage> getMessagesById() {
        return messagesById;
    }

    public int getMaxJournalId() {
        return maxJournalId;
    }


    /**
     * A call made while a load is running fails at once through the callback with a null
     * exception. Otherwise it requests the page after maxJournalId and clears the flag on both
     * outcomes before calling the caller.
     */
    public void loadMessages(final Context context, final boolean isPull, final ApiRequestCallback callback) {
        if (loadingMessages) {
            LogHelper.logDebug("HCDataStore", "Already loading messages");
            if (callback != null) {
                callback.apiRequestFailed(null);
            }
            return;
        }

        loadingMessages = true;

        ServerApi api = ServerApi.forUser(getProfileId());

        api.loadMessagesPage(context, maxJournalId, isPull, new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(Exception ex) {
                loadingMessages = false;
                if (callback != null) {
                    callback.apiRequestFailed(ex);
                }
            }

            @Override
            public void apiRequestSucceeded(Object result) throws JSONException {
                loadingMessages = false;
                if (callback != null) {
                    callback.apiRequestSucceeded(result);
                }
            }
        });
    }

}
