package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.InboxFragment;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The inbox's refresh across tab changes; a class of its own, so that alice signs in anew and has all four tabs. */
public class InboxRefreshTest extends MessagingTestBase {
    @Test
    public void aRefreshThatEndsWhileAnotherTabIsShownLetsTheInboxRefreshAgain() {
        Activity main = signInAlice();
        InboxFragment inbox = openInbox(main);
        waitFor(1000); // its first refresh ends
        // the pager keeps the tabs next to the one shown: only with four tabs (Admin among them) is the inbox ever
        // two tabs away, so that it lets its view go (alice's first sign-in in this process shows it); the user goes there
        // one tab at a time
        assertEquals(4, tabItems(main).size());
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
