package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.InboxFragment;
import com.seldeno.messenger.ui.InboxRowView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class InboxTest extends MessagingTestBase {
    @Test
    public void theInboxListsTheUsersConversationsWithUnreadAndUrgentMarked() {
        Activity main = signInAlice();
        InboxFragment inbox = openInbox(main);
        assertTrue(server.getLog().contains("GET /2015-09-01/journal/0"));

        // alice's three conversations; the archived one and the St. Luke's one are not hers
        assertEquals(new HashSet<>(Arrays.asList("Bed 12 follow-up", "Rounds", "Critical lab")), new HashSet<>(inboxSubjects(inbox)));

        InboxRowView lab = inboxRow(inbox, "Critical lab");
        assertTrue(shown(lab, R.id.inbox_urgent_label_view));
        assertEquals("1", text(lab, R.id.inbox_thread_unread_count));
        assertEquals("Potassium 6.1 for Maria Garcia, repeat drawn.", text(lab, R.id.inbox_thread_last_message));

        InboxRowView rounds = inboxRow(inbox, "Rounds");
        assertFalse(shown(rounds, R.id.inbox_urgent_label_view));
        assertEquals("1", text(rounds, R.id.inbox_thread_unread_count));

        // read: alice wrote the last message herself
        InboxRowView bed = inboxRow(inbox, "Bed 12 follow-up");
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
        waitUntil("the search results", () -> inboxSubjects(inbox).size() == 1);
        assertTrue(server.getLog().contains("GET /thread/search"));
        assertEquals(List.of("Bed 12 follow-up"), inboxSubjects(inbox));

        main.findViewById(R.id.xButton).performClick();
        waitUntil("the whole inbox again", () -> inboxSubjects(inbox).size() == 3);
    }

    @Test
    public void aSearchTheServerCannotAnswerEndsTheWait() {
        Activity main = signInAlice();
        openInbox(main);
        EditText search = main.findViewById(R.id.searchText);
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

    @Test
    public void aRefreshThatEndsWhileAnotherTabIsShownLetsTheInboxRefreshAgain() {
        Activity main = signInAlice();
        InboxFragment inbox = openInbox(main);
        waitFor(1000); // its first refresh ends
        // the pager keeps the tabs next to the one shown: only with four tabs (Admin among them) is the inbox ever
        // two tabs away, so that it lets its view go; the user goes there one tab at a time
        List<View> tabs = tabItems(main);
        assumeTrue("Admin tab shown", tabs.size() == 4);
        openTab(main, R.string.menu_admin);
        openTab(main, R.string.menu_account);
        int loads = journalLoads();
        // back on the inbox it refreshes; the user moves on to Account before the refresh ends
        for (int tab : new int[]{R.string.menu_admin, R.string.menu_inbox, R.string.menu_admin, R.string.menu_account}) {
            tabItem(main, tab).performClick();
        }
        waitUntil("the refresh", () -> journalLoads() > loads);
        waitFor(1000);

        openTab(main, R.string.menu_admin);
        openTab(main, R.string.menu_inbox);
        waitUntil("the inbox", inbox::isResumed);
        // the user pulls the list down: the spinner shows until the refresh ends
        SwipeRefreshLayout swipe = inbox.requireView().findViewById(R.id.inbox_swipe_layout);
        ReflectionHelpers.callInstanceMethod(swipe, "setRefreshing",
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, true));
        waitUntil("the refresh to end", () -> !swipe.isRefreshing());
    }

    private static int journalLoads() {
        int n = 0;
        for (String line : server.getLog()) if (line.startsWith("GET /2015-09-01/journal/")) n++;
        return n;
    }
}
