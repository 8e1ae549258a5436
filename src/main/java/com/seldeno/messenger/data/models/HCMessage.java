/*
 * Wraps a message's JSON, parsing its attachments and per-user read statuses when it is built.
 * Statuses are kept in a map keyed by user id. After each update, buildStatusList rebuilds a
 * filtered, sorted list, using the SessionManager to look up profile names, and that list backs
 * getMessageStatuses and isOneToOne. markAsRead and markAsUnread change both the message's own
 * status field and the current user's entry. shouldUpdateStatuses limits refreshes by the time of
 * the last bulk updateStatuses call, and serialize writes the whole status map back into the JSON.
 */
package com.seldeno.messenger.data.models;

import android.content.Context;

import com.seldeno.messenger.util.DateUtils;
import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.WrappedRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SessionManager;

public class HCMessage extends HCBase {
    public static final int INTERNAL_TYPE_TIMESTAMP = 1;
    public static final int INTERNAL_TYPE_EXTERNAL = 2;
    private final static long STATUS_UPDATE_INTERVAL_MILLIS = 1000 * 5; // 5 seconds
    private final static String TAG = "HCMessage";
    /**
     * Keyed by user id, so a later status for the same user replaces the earlier one; it holds
     * every status, the sender's own included, and is what serialize writes.
     */
    private final HashMap<String, HCMessageStatus> mStatuses = new HashMap<>();
    /**
     * Derived from mStatuses by buildStatusList and returned as is by getMessageStatuses, so it
     * must be rebuilt after any map change to stay in step.
     */
    private final ArrayList<HCMessageStatus> mSortedStatuses = new ArrayList<>();
    private final ArrayList<HCAttachment> mAttachments = new ArrayList<>();
    /**
     * Epoch millis of the last bulk updateStatuses call; 0 means never, which makes
     * shouldUpdateStatuses return true.
     */
    private long statusesUpdated = 0;
    private boolean mLoadingStatuses = false;

    public HCMessage(SessionManager dataStore, JSONObject json_data) {
        super(json_data);
        // A JSONException stops parsing where it occurs: attachments already added stay, statuses
        // may be skipped, and the error is only logged, so the message is still constructed.
        try {
            if (json_data.has("attachments")) {
                JSONArray attachments = json_data.getJSONArray("attachments");
                for (int i = 0; i < attachments.length(); i++) {
                    mAttachments.add(new HCAttachment(attachments.getJSONObject(i)));
                }
            }
            if (json_data.has("statuses")) {
                this.updateStatuses(dataStore, json_data.getJSONArray("statuses"));
            }
        } catch (JSONException e) {
            LogHelper.logError(TAG, "error parsing message", e);
        }

    }

    /**
     * Rebuilds the visible list from scratch; clearing first keeps entries from piling up across
     * repeated updates.
     */
    private void buildStatusList(SessionManager dataStore) {
        mSortedStatuses.clear();
        for (HCMessageStatus status : mStatuses.values()) {
            // Leaves out the sender's own status and any status marked read that has no read time.
            if (!status.getUserId().contentEquals(this.getUserId()) && !(status.isRead() && status.getTimeRead() == null)) {
                mSortedStatuses.add(status);
            }
        }
        // Resulting order is read before unread, read ones by earliest time_read, then by
        // case-insensitive full name, or by user id when either profile is not found.
        Collections.sort(mSortedStatuses, new CompareMessageStatuses(dataStore));
    }

    /**
     * Linear scan by id; returns null when no attachment matches.
     */
    public HCAttachment getAttachment(String attachmentId) {
        for (HCAttachment a : mAttachments) {
            if (a.get_id().equals(attachmentId))
                return a;
        }
        return null;
    }

    public ArrayList<HCAttachment> getAttachments() {
        return mAttachments;
    }

    public String getContent() {
        return getStringField("content");
    }

    public int getInternalType() {
        return getIntField("x_internal_type");
    }

    public ArrayList<HCMessageStatus> getMessageStatuses() {
        return mSortedStatuses;
    }

    public HCProfile getProfile(SessionManager dataStore) {
        return dataStore.findProfile(this.getUserId());
    }

    public int getSeq() {
        return getIntField("seq");
    }

    public String getStatus() {
        return getStringField("status");
    }

    public String getThreadId() {
        return getIdField("thread_id");
    }

    public String getTimePostedSmart(Context context) {
        return DateUtils.formatChatTimestamp(getTimeCreated(), context);
    }

    public String getType() {
        return getStringField("type");
    }

    public String getUserId() {
        return getIdField("user_id");
    }

    /* This is a default getter to retrieve the voice attachment received with the message */
    public HCAttachment getVoiceAttachment() {
        // ArrayList.get(0) throws IndexOutOfBoundsException when there are no attachments, so
        // isVoiceMessage is the check that one exists.
        return mAttachments.get(0);
    }

    public boolean isLoadingStatuses() {
        return mLoadingStatuses;
    }

    public boolean isMine(SessionManager dataStore) {
        return this.getUserId().equals(dataStore.getProfileId());
    }

    public boolean isOneToOne() {
        // Counts only the filtered list, so the sender's own status and read-without-time statuses
        // are ignored; exactly one remaining recipient gives true.
        return this.getMessageStatuses().size() == 1;
    }

    public boolean isPager() {
        return this.getType().equals("pager");
    }

    public boolean isRead() {
        return !this.isUnread();
    }

    public boolean isSystem() {
        return this.getType().equals("system");
    }

    public boolean isUnread() {
        return this.getStatus().equals("unread");
    }

    public boolean isUrgent() {
        return getBooleanField("urgent");
    }


    /* Verifies there is exactly one audio attachment and
     the content text is empty.*/

    public boolean isVoiceMessage() {
        // The size check comes first, so get(0) is reached only when an attachment exists.
        return mAttachments.size() == 1 && getContent().isEmpty() && mAttachments.get(0).isAudio();

    }

    // return true if status was updates, false if was no change
    public boolean markAsRead(SessionManager dataStore) {
        // Decided by the message-level status field, not by the current user's status entry.
        if (isRead())
            return false;

        this.setStatus("read");

        // Only the current user's entry is changed, and mSortedStatuses is not re-sorted here, so
        // the list order catches up on the next status update.
        HCMessageStatus status = this.mStatuses.get(dataStore.getProfileId());
        if (status != null) {
            status.setRead();
        }
        return true;
    }

    // return true if status was updates, false if was no change
    public boolean markAsUnread(SessionManager dataStore) {
        if (isUnread())
            return false;

        this.setStatus("unread");

        HCMessageStatus status = this.mStatuses.get(dataStore.getProfileId());
        if (status != null) {
            status.setUnread();
        }
        return true;
    }

    @Override
    public JSONObject serialize() {
        try {
            JSONObject jsonObject = super.serialize();
            JSONArray a = new JSONArray();
            // Writes every entry of mStatuses, including ones filtered out of the sorted list, and
            // replaces any statuses array the base serialization produced.
            for (HCMessageStatus s : mStatuses.values()) {
                a.put(s.json_data);
            }
            jsonObject.put("statuses", a);

            return jsonObject;
        } catch (JSONException e) {
            LogHelper.logError(TAG, "error serializing statuses", e);
            // The failure is logged and rethrown unchecked, so callers never receive a partly
            // built object.
            throw new WrappedRuntimeException(e);
        }
    }

    // set statuses loading state
    public void setLoadingStatuses(boolean val) {
        mLoadingStatuses = val;
    }

    public void setStatus(String status) {
        setStringField("status", status);
    }

    /**
     * Only update the statuses if they haven't been updated recently
     */
    public boolean shouldUpdateStatuses() {
        if (this.statusesUpdated == 0) {
            return true;
        } // if reads haven't been checked yet, check reads

        long now = System.currentTimeMillis();
        // The comparison is strict: with an update at time t, a call at t + 5000 gives false and
        // one at t + 5001 gives true.
        return (now - this.statusesUpdated) > STATUS_UPDATE_INTERVAL_MILLIS;
    }

    // insert/update status information into the message
    public void updateStatus(SessionManager dataStore, JSONObject status_json_data) {
        // Does not set statusesUpdated, so single updates leave the limit in shouldUpdateStatuses
        // unchanged.
        HCMessageStatus status = new HCMessageStatus(status_json_data);
        this.mStatuses.put(status.getUserId(), status);
        this.buildStatusList(dataStore);
    }

    public void updateStatuses(SessionManager dataStore, JSONArray statuses) throws JSONException {
        // If an element is not an object, the exception escapes after earlier entries were stored,
        // and the timestamp and sorted list stay unchanged.
        for (int i = 0; i < statuses.length(); i++) {
            JSONObject status_jsonObject = statuses.getJSONObject(i);
            HCMessageStatus status = new HCMessageStatus(status_jsonObject);
            this.mStatuses.put(status.getUserId(), status);
        }
        this.statusesUpdated = System.currentTimeMillis();
        this.buildStatusList(dataStore);
    }

    /**
     * A comparator that orders two statuses by read and then by read time and then by name
     */
    private class CompareMessageStatuses implements Comparator<HCMessageStatus> {
        final SessionManager dataStore;

        CompareMessageStatuses(SessionManager dataStore) {
            this.dataStore = dataStore;
        }

        @Override
        public int compare(HCMessageStatus lhs, HCMessageStatus rhs) {
            if (lhs.isRead() == rhs.isRead()) {
                if (lhs.isRead()) { // both read
                    Date lt = lhs.getTimeRead();
                    Date rt = rhs.getTimeRead();
                    if (lt == null || rt == null) {
                        // one of them is null, will sort separately

                        if (lt != rt) {
                            // one is null but not the other
                            if (lt == null) return 1;
                            if (rt == null) return -1;
                        }
                        // both are null, fall through to sort by name

                    } else {
                        // An earlier read time sorts first.
                        int diff = lt.compareTo(rt);
                        if (diff != 0)
                            return diff;
                    }
                }

                // The name tiebreak needs both profiles; if either is missing, both sides use raw
                // user ids, so the two values being compared are always of the same kind.
                HCProfile lp = dataStore.findProfile(lhs.getUserId());
                HCProfile rp = dataStore.findProfile(rhs.getUserId());
                String ln = lhs.getUserId();
                String rn = rhs.getUserId();
                if (lp != null && rp != null) {
                    ln = lp.getFullName();
                    rn = rp.getFullName();
                }
                return ln.compareToIgnoreCase(rn);

            } else {
                if (lhs.isRead())
                    return -1;
                else
                    return 1;
            }
        }
    }
}
