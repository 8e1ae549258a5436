/*
 * Checks what the inbox shows alice and how its search behaves: the rows with their unread, urgent
 * and reply markers; a search that narrows the list, survives a pull to refresh and is undone by
 * the clear button; and a search whose endpoint the test server is told to fail. Each test signs
 * alice in afresh and reads rows back through the base class's inboxRow and inboxSubjects helpers.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.InboxFragment;
import com.seldeno.messenger.ui.InboxRowView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class InboxTest extends MessagingTestBase {
    /** What a pull that goes far enough does: the spinner shows and the layout tells its listener. */
    private static void pullToRefresh(SwipeRefreshLayout swipe) {
        // setRefreshing(true) only shows the spinner without calling the listener, so the listener
        // is read from the layout's private field and called directly, giving both effects of a
        // real pull.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    @Test
    public void theInboxListsTheUsersConversationsWithUnreadAndUrgentMarked() {
        Activity main = signInAlice();
        InboxFragment inbox = openInbox(main);
        // The server's request log proves the inbox loaded through the journal endpoint.
        assertTrue(server.getLog().contains("GET /2015-09-01/journal/0"));

        // alice's three conversations; the archived one and the St. Luke's one are not hers
        assertEquals(new HashSet<>(Arrays.asList("Bed 12 follow-up", "Rounds", "Critical lab")), new HashSet<>(inboxSubjects(inbox)));

        InboxRowView lab = inboxRow(inbox, "Critical lab");
        assertTrue(shown(lab, R.id.inbox_urgent_label_view));
        // The unread count is read as the text of its view, so "1" means one unread message.
        assertEquals("1", text(lab, R.id.inbox_thread_unread_count));
        assertEquals("Potassium 6.1 for Maria Garcia, repeat drawn.", text(lab, R.id.inbox_thread_last_message));

        InboxRowView rounds = inboxRow(inbox, "Rounds");
        assertFalse(shown(rounds, R.id.inbox_urgent_label_view));
        assertEquals("1", text(rounds, R.id.inbox_thread_unread_count));

        // read: alice wrote the last message herself
        InboxRowView bed = inboxRow(inbox, "Bed 12 follow-up");
        // A read conversation hides the unread count rather than showing "0", and the reply icon
        // marks that alice wrote the last message.
        assertFalse(shown(bed, R.id.inbox_thread_unread_count));
        assertTrue(shown(bed, R.id.inbox_thread_reply_view));
    }

    @Test
    public void searchingTheInboxShowsTheMatchingConversationsUntilCleared() {
        Activity main = signInAlice();
        InboxFragment inbox = openInbox(main);

        EditText search = main.findViewById(R.id.searchText);
        search.setText("telemetry");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Search results arrive asynchronously, so the list is polled until exactly one row
        // remains.
        waitUntil("the search results", () -> inboxSubjects(inbox).size() == 1);
        assertTrue(server.getLog().contains("GET /thread/search"));
        assertEquals(List.of("Bed 12 follow-up"), inboxSubjects(inbox));

        // a pull to refresh while searching loads nothing: the spinner goes away and the results stay
        SwipeRefreshLayout swipe = main.findViewById(R.id.inbox_swipe_layout);
        pullToRefresh(swipe);
        // Waiting for the spinner to go away shows the refresh was handled, while the next line
        // proves it loaded nothing over the results.
        waitUntil("the spinner gone", () -> !swipe.isRefreshing());
        assertEquals(List.of("Bed 12 follow-up"), inboxSubjects(inbox));

        main.findViewById(R.id.xButton).performClick();
        // The clear button drops the search; three is the number of alice's conversations listed
        // in the first test.
        waitUntil("the whole inbox again", () -> inboxSubjects(inbox).size() == 3);
    }

    @Test
    public void aSearchTheServerCannotAnswerEndsTheWait() {
        Activity main = signInAlice();
        openInbox(main);
        EditText search = main.findViewById(R.id.searchText);
        // The server fails this one endpoint; the progress dialog must be open right after the
        // search is sent and close once the failure comes back.
        server.makeUnavailable("thread/search");
        try {
            search.setText("telemetry");
            search.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertTrue(((BaseActivity) main).isBlocking());
            waitUntil("the progress dialog to close", () -> !((BaseActivity) main).isBlocking());
        } finally {
            server.restore();
            main.findViewById(R.id.xButton).performClick();
        }
    }
}
