package com.seldeno.messenger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.InboxFragment;
import com.seldeno.messenger.ui.InboxRowView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.annotation.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * What the inbox, conversation and push tests share: alice signed in on the app, bob on the server's other side. The
 * screen is tall enough for the inbox to show every conversation.
 */
@Config(qualifiers = "w400dp-h1600dp")
public abstract class MessagingTestBase extends AppTestBase {
    protected static final String BOB = "bob.patel@mercy.example";
    protected static final String BOB_PASSWORD = "Pulse2024!";

    /** Taps the inbox tab; returns the inbox once its conversations have loaded. */
    protected static InboxFragment openInbox(Activity main) {
        openTab(main, R.string.menu_inbox);
        waitUntil("the inbox", () -> inboxOf(main) != null && inboxOf(main).isResumed());
        InboxFragment inbox = inboxOf(main);
        waitUntil("the conversations", () -> inboxList(inbox).getAdapter() != null && inboxList(inbox).getAdapter().getItemCount() > 0);
        return inbox;
    }

    protected static InboxFragment inboxOf(Activity main) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof InboxFragment) return (InboxFragment) f;
        }
        return null;
    }

    protected static RecyclerView inboxList(InboxFragment inbox) {
        return inbox.requireView().findViewById(R.id.inbox_list);
    }

    /** The rows the inbox shows (after the next layout pass), top to bottom. */
    protected static List<InboxRowView> inboxRows(InboxFragment inbox) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView list = inboxList(inbox);
        List<InboxRowView> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof InboxRowView) rows.add((InboxRowView) list.getChildAt(i));
        }
        return rows;
    }

    protected static List<String> inboxSubjects(InboxFragment inbox) {
        List<String> subjects = new ArrayList<>();
        for (InboxRowView row : inboxRows(inbox)) subjects.add(text(row, R.id.inbox_thread_subject_or_workflow));
        return subjects;
    }

    /** The row of the conversation with this subject, or null when the inbox does not show it. */
    protected static InboxRowView inboxRow(InboxFragment inbox, String subject) {
        for (InboxRowView row : inboxRows(inbox)) {
            if (subject.equals(text(row, R.id.inbox_thread_subject_or_workflow))) return row;
        }
        return null;
    }

    /** Taps the conversation's row in the inbox and returns the conversation screen that opens. */
    protected static Activity openConversation(Activity main, String subject) {
        InboxRowView row = inboxRow(inboxOf(main), subject);
        assertNotNull("row of " + subject, row);
        row.getContainerView().performClick();
        Activity thread = settle(main);
        assertTrue(thread instanceof ThreadActivity);
        return thread;
    }

    /** The texts of the messages a conversation screen shows, top to bottom. */
    protected static List<String> shownMessages(Activity threadActivity) {
        ListView list = threadActivity.findViewById(R.id.threadList);
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView content = row.findViewById(R.id.threadMessageContent);
            if (content != null && content.getVisibility() == View.VISIBLE) texts.add(content.getText().toString());
        }
        return texts;
    }

    /** Taps the row of a directory search result whose name is this one. */
    protected static void pickResult(ListAdapter results, ViewGroup parent, String name) {
        for (int i = 0; i < results.getCount(); i++) {
            View row = results.getView(i, null, parent);
            if (name.equals(text(row, R.id.profile_row_name))) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError(name + " is not among the results");
    }

    protected static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    protected static boolean shown(View parent, int id) {
        View view = parent.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** The contents of a conversation's messages as this member's server view has them. */
    protected static List<String> contents(JSONObject thread) {
        List<String> out = new ArrayList<>();
        JSONArray messages = thread.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            out.add(messages.optJSONObject(i).optString("content"));
        }
        return out;
    }

    /**
     * Another user, signed in to the server over HTTP (as another device would be). It keeps its own cookie: the app
     * has made its cookie store the process's default, which HttpURLConnection would share.
     */
    protected static final class Member {
        private static final OkHttpClient http = new OkHttpClient();
        final String userId;
        private final String auth;

        private Member(String userId, String auth) {
            this.userId = userId;
            this.auth = auth;
        }

        static Member signIn(String email, String password) throws IOException, JSONException {
            Request request = new Request.Builder().url(server.getUrl() + "2015-09-01/users/login")
                    .post(form("app_platform", "web", "email", email, "password", password)).build();
            try (Response response = http.newCall(request).execute()) {
                JSONObject json = new JSONObject(response.body().string());
                if (!"ok".equals(json.optString("status"))) throw new IOException("sign-in failed: " + json);
                for (String cookie : response.headers("Set-Cookie")) {
                    if (cookie.startsWith("a=")) {
                        return new Member(json.getJSONObject("user").getString("_id"), cookie.substring(2, cookie.indexOf(';')));
                    }
                }
                throw new IOException("no auth cookie");
            }
        }

        JSONObject get(String path) throws IOException, JSONException {
            return call(new Request.Builder().url(server.getUrl() + path));
        }

        JSONObject post(String path, String... fields) throws IOException, JSONException {
            return call(new Request.Builder().url(server.getUrl() + path).post(form(fields)));
        }

        /** The conversation as this member's server view has it (its newest messages). */
        JSONObject thread(String threadId) throws IOException, JSONException {
            return get("thread/load/" + threadId).getJSONArray("thread").getJSONObject(0);
        }

        private JSONObject call(Request.Builder request) throws IOException, JSONException {
            request.header("Cookie", "a=" + auth).header("X-cureatr-user", userId);
            try (Response response = http.newCall(request.build()).execute()) {
                return new JSONObject(response.body().string());
            }
        }

        private static FormBody form(String... fields) {
            FormBody.Builder body = new FormBody.Builder();
            for (int i = 0; i + 1 < fields.length; i += 2) body.add(fields[i], fields[i + 1]);
            return body.build();
        }
    }
}
