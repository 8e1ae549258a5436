/*
 * Wraps a thread's JSON record and keeps its messages in a local list sorted by seq, next to the
 * attachments waiting to be sent. Messages enter through addMessage, which first checks the
 * session store's id map so each message is held once. For a new arrival, addMessage also moves
 * the JSON's last-message and update times and its unread_count. Recipients are kept in the JSON
 * as ids and turned into profiles through the store, and display names are HTML-escaped before
 * return. The methods that need a session take the store as a parameter.
 */
package com.seldeno.messenger.data.models;

import android.text.TextUtils;
import android.util.Pair;

import com.seldeno.messenger.util.JsonUtils;
import com.seldeno.messenger.util.LogHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SessionManager;

/**
 * A conversation: its recipients, its messages (oldest first, by seq), its flags and its patient.
 */
public class HCThread extends HCBase {
    public static final String THREAD_TYPE_PAGER = "pager";
    public static final String THREAD_TYPE_EXTERNAL = "external";
    public static final String THREAD_TYPE_BROADCAST = "broadcast";
    private static final String TAG = "HCThread";

    /**
     * Kept in ascending seq order by the insertion loop in addMessage.
     */
    private final ArrayList<HCMessage> mMessages = new ArrayList<>();
    /**
     * Returned as the live list, so changes made by callers show up here.
     */
    private final ArrayList<HCAttachment> mPendingAttachments = new ArrayList<>();

    // region Creation

    public HCThread() {
    }

    public HCThread(JSONObject json_data) {
        super(json_data);
    }

    // endregion

    // region Messages

    /**
     * Add a message to the thread, unless the store already holds it. When createMessages is set, a message
     * newer than the thread's last one is a new arrival: it moves the thread's times and counts as unread.
     * Returns the message held by the store.
     */
    public HCMessage addMessage(SessionManager store, HCMessage message, boolean createMessages) {
        // The store's map is the one source for duplicates: a message already in it is returned as
        // it is and is not inserted into this thread's list.
        Map<String, HCMessage> messagesById = store.getMessagesById();
        HCMessage existing = messagesById.get(message.get_id());
        if (existing != null) {
            return existing;
        }

        // Scans back from the end, which costs little when the message is the newest. With seqs 1,
        // 3, 5, a message of seq 4 stops at index 2 and goes between 3 and 5; a message with an
        // equal seq goes after the existing one.
        int index = mMessages.size();
        while (index > 0 && mMessages.get(index - 1).getSeq() > message.getSeq()) {
            index--;
        }
        mMessages.add(index, message);
        messagesById.put(message.get_id(), message);

        // Only a message created after the current last-message time moves the times and the
        // count. An older message, or one with no creation time, changes none of them.
        if (createMessages) {
            Date created = message.getTimeCreated();
            Date last = getDateTimeField("time_last_message");
            if (created != null && (last == null || created.after(last))) {
                setDateField("time_last_message", created);
                setDateField("time_updated", created);
                if (message.isUnread()) {
                    // The unread count grows only for such a newest message; an older unread
                    // message added here leaves the count unchanged.
                    setIntField("unread_count", getUnreadCount() + 1);
                }
            }
        }
        return message;
    }

    public void addMessages(SessionManager store, JSONArray messages, boolean createMessages) throws JSONException {
        for (int i = 0; i < messages.length(); i++) {
            // Each message object is built before the duplicate check, so for a duplicate the new
            // object is dropped and the stored one kept. A JSONException stops the loop, and the
            // messages before it stay added.
            addMessage(store, new HCMessage(store, messages.getJSONObject(i)), createMessages);
        }
    }

    /**
     * A system row shown in the thread only (a time separator or the external expiry notice), not stored.
     */
    public HCMessage createLocalSystemMessage(SessionManager store, String text, Date date, int internalType) {
        // Nothing here adds the message to mMessages or to the store's map. Returns null if
        // building the JSON fails.
        try {
            JSONObject json = new JSONObject();
            json.put("thread_id", get_id());
            json.put("type", "system");
            json.put("status", "read");
            json.put("content", text);
            json.put("x_internal_type", internalType);
            if (date != null) {
                // Written in the same {"$date": millis} shape that setDateField writes.
                json.put("time_created", new JSONObject().put("$date", date.getTime()));
            }
            return new HCMessage(store, json);
        } catch (JSONException e) {
            LogHelper.logError(TAG, "error creating system message", e);
            return null;
        }
    }

    public HCMessage getLastMessage() {
        // The message with the highest seq, which is the last one in the sorted list.
        return mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1);
    }

    public List<HCMessage> getMessages() {
        return mMessages;
    }

    public ArrayList<HCAttachment> getPendingAttachments() {
        return mPendingAttachments;
    }

    public int getUnreadCount() {
        return getIntField("unread_count");
    }

    public boolean hasMessages() {
        return !mMessages.isEmpty();
    }

    public boolean hasUrgentUnreadMessage() {
        for (HCMessage message : mMessages) {
            if (message.isUrgent() && message.isUnread()) {
                return true;
            }
        }
        return false;
    }

    // return true if the message was unread, false if there was no change
    public boolean markMessageAsRead(HCMessage message, SessionManager store) {
        if (!message.markAsRead(store)) {
            return false;
        }
        // Clamped at zero, so a count that is already out of step with the messages does not go
        // negative.
        setIntField("unread_count", Math.max(0, getUnreadCount() - 1));
        return true;
    }

    public boolean markMessageAsUnread(HCMessage message, SessionManager store) {
        if (!message.markAsUnread(store)) {
            return false;
        }
        // The count changes only when the message actually switched state, so repeated calls don't
        // add more than one.
        setIntField("unread_count", getUnreadCount() + 1);
        return true;
    }

    // a message that is not held locally was read elsewhere
    public void markUncachedMessageAsRead() {
        // Lowers the count without touching any message, and is clamped at zero like
        // markMessageAsRead.
        setIntField("unread_count", Math.max(0, getUnreadCount() - 1));
    }

    // endregion

    // region Recipients

    public void addRecipient(String recipientId) {
        // Null and ids already present are skipped. Otherwise the id is appended to the existing
        // JSON array, or a new array is created and stored first.
        if (recipientId == null || getRecipients().contains(recipientId)) {
            return;
        }
        JSONArray recipients = getJson_data().optJSONArray("recipients");
        if (recipients == null) {
            recipients = new JSONArray();
            setJSONArrayField("recipients", recipients);
        }
        recipients.put(recipientId);
    }

    public void removeRecipient(String recipientId) {
        // Rebuilds the array from getRecipients, so every copy of recipientId is removed, along
        // with any entry that getIdValue cannot read.
        JSONArray recipients = new JSONArray();
        for (String id : getRecipients()) {
            if (!id.equals(recipientId)) {
                recipients.put(id);
            }
        }
        setJSONArrayField("recipients", recipients);
    }

    public boolean currentUserIsRecipient(SessionManager store) {
        return getRecipients().contains(store.getProfileId());
    }

    public ArrayList<HCProfile> getAllRecipientsProfile(SessionManager store) {
        return getProfiles(store, getRecipients());
    }

    /**
     * The names the thread was addressed to (groups, services), when it has them.
     */
    public List<String> getReceivers() {
        List<String> result = new ArrayList<>();
        JSONArray receivers = getJson_data().optJSONArray("receivers");
        if (receivers != null) {
            for (int i = 0; i < receivers.length(); i++) {
                // Entries whose name cannot be read are left out, so the list can be shorter than
                // the JSON array.
                String name = JsonUtils.getNameString(receivers.opt(i));
                if (name != null) result.add(name);
            }
        }
        return result;
    }

    /**
     * Return a Pair of an HTML String of the receivers' names and the number of names in it.
     */
    public Pair<String, Integer> getReceiverNameString(int maxNames) {
        Pair<String, Integer> names = getCommaSeparatedString(getReceivers(), maxNames);
        // The names are joined first and then HTML-escaped as one string, so a name containing '<'
        // or '&' shows as plain text.
        return new Pair<>(TextUtils.htmlEncode(names.first), names.second);
    }

    public ArrayList<HCProfile> getRecipientInitiator(SessionManager store) {
        ArrayList<HCProfile> initiator = new ArrayList<>();
        // Holds at most one profile: the initiator, or nothing when the store cannot find that
        // profile.
        HCProfile sender = getSender(store);
        if (sender != null) {
            initiator.add(sender);
        }
        return initiator;
    }

    public List<String> getRecipientIdsWithoutMe(SessionManager store) {
        List<String> ids = new ArrayList<>(getRecipients());
        // Removes only the first occurrence of the user's id; a String argument selects
        // List.remove(Object), not removal by index.
        ids.remove(store.getProfileId());
        return ids;
    }

    public List<String> getRecipients() {
        List<String> result = new ArrayList<>();
        JSONArray recipients = getJson_data().optJSONArray("recipients");
        if (recipients != null) {
            for (int i = 0; i < recipients.length(); i++) {
                String id = JsonUtils.getIdValue(recipients.opt(i));
                if (id != null) result.add(id);
            }
        }
        return result;
    }

    /**
     * Return a Pair of an HTML String of the recipients' names and the number of names in it.
     */
    public Pair<String, Integer> getRecipientsString(SessionManager store, int maxNames, boolean excludeMe) {
        // Recipients the store cannot find are left out, so the count returned can be lower than
        // the number of recipient ids.
        ArrayList<HCProfile> profiles = excludeMe ? getRecipientsWithoutMe(store) : getAllRecipientsProfile(store);
        Pair<String, Integer> names;
        // A single profile is shown by full name with the short institution. Two or more are shown
        // by first name and last initial, passing maxNames on to getCommaSeparatedList.
        if (profiles.size() == 1) {
            names = new Pair<>(profiles.get(0).getFullNameShortInstitution(store), 1);
        } else {
            names = HCBase.getCommaSeparatedList(profiles, "getFirstNameLastInitial", maxNames);
        }
        return new Pair<>(TextUtils.htmlEncode(names.first), names.second);
    }

    public ArrayList<HCProfile> getRecipientsWithoutMe(SessionManager store) {
        return getProfiles(store, getRecipientIdsWithoutMe(store));
    }

    public HCProfile getSender(SessionManager store) {
        return store.findProfile(getUserId());
    }

    // the initiator of the thread
    public String getUserId() {
        return getIdField("user_id");
    }

    public boolean isOneToOne(SessionManager store) {
        // Counts ids, not found profiles, so a recipient without a local profile still counts. A
        // user who is not among the recipients, in a thread with exactly one recipient, also gets
        // true.
        return getRecipientIdsWithoutMe(store).size() == 1;
    }

    private static ArrayList<HCProfile> getProfiles(SessionManager store, List<String> ids) {
        ArrayList<HCProfile> profiles = new ArrayList<>();
        for (String id : ids) {
            HCProfile profile = store.findProfile(id);
            if (profile != null) {
                profiles.add(profile);
            }
        }
        return profiles;
    }

    // endregion

    // region Fields

    public Date getExpiration() {
        return getDateTimeField("expiration");
    }

    public String getFreeTextPatientName() {
        return getStringField("patient_name");
    }

    public JSONObject getPatient() {
        return getJson_data().optJSONObject("patient");
    }

    public String getPatientName() {
        return getStringSubfield("patient", "name");
    }

    public String getSubject() {
        return getStringField("subject");
    }

    public Date getTimeLastMessage() {
        return getDateTimeField("time_last_message");
    }

    public Date getTimeUpdatedDate() {
        return getDateTimeField("time_updated");
    }

    // the paging cursor, as the server sent it
    public String getTimeUpdatedString() {
        return JsonUtils.getDateAsString(getJson_data(), "time_updated");
    }

    private String getType() {
        return getStringField("type");
    }

    public boolean hasPatient() {
        return getPatient() != null;
    }

    public boolean isArchived() {
        return getBooleanField("archived");
    }

    public boolean isBroadcast() {
        return getType().equals(THREAD_TYPE_BROADCAST);
    }

    public boolean isExpired() {
        Date expiration = getExpiration();
        // A thread with no expiration is never expired; otherwise it is compared with the device
        // clock at call time.
        return expiration != null && expiration.before(new Date());
    }

    public boolean isExternal() {
        return getType().equals(THREAD_TYPE_EXTERNAL);
    }

    public boolean isMuted() {
        return getBooleanField("muted");
    }

    public boolean isPagerThread() {
        return getType().equals(THREAD_TYPE_PAGER);
    }

    public void setArchived(boolean archived) {
        setBooleanField("archived", archived);
    }

    private void setDateField(String field, Date date) {
        try {
            // Stores the milliseconds as {"$date": millis}. A JSONException is only logged, and
            // the field keeps its old value.
            setJSONField(field, new JSONObject().put("$date", date.getTime()));
        } catch (JSONException e) {
            LogHelper.logError(TAG, "unable to set date", e);
        }
    }

    public void setMuted(boolean muted) {
        setBooleanField("muted", muted);
    }

    // endregion
}
