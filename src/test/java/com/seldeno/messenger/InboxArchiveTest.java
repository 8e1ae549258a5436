/*
 * Signs alice in, swipes the "Rounds" row left to reveal its archive button, taps it, and checks
 * both the server (through a separate Member signed in over HTTP as alice) and the inbox list; it
 * then taps the snackbar's action and waits for the row and the unarchived flag to come back. The
 * swipe helper feeds a hand-built stream of touch events straight to the RecyclerView, then runs
 * the main looper so the swipe settles before the row is read again.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.InboxFragment;
import com.seldeno.messenger.ui.InboxRowView;

import java.time.Duration;

import org.junit.Test;

/** Archiving conversations from the inbox: a row swiped open on its archive button (undone from the snackbar). */
public class InboxArchiveTest extends MessagingTestBase {

    /** Drags the row to the left across most of the list, as a finger would. */
    private static void swipeLeft(RecyclerView list, View row) {
        // Every event shares this down time so the list sees one gesture, and event times step by
        // 16 ms, about one frame each.
        long down = SystemClock.uptimeMillis();
        // The finger starts at 90% of the list's width on the row's vertical centre; 16 moves of
        // 5% each cover 80%, so a list 400 pixels wide is dragged from x=360 to x=40.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() * 0.9f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 16; i++) {
            x -= list.getWidth() * 0.05f;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 17 * 16, MotionEvent.ACTION_UP, x, y, 0));
        // A second of looper time lets the swipe's settling and any posted work finish before the
        // test looks the row up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipingARowArchivesTheConversationAndUndoBringsItBack() throws Exception {
        Activity main = signInAlice();
        InboxFragment inbox = openInbox(main);
        Member alice = Member.signIn(ALICE, ALICE_PASSWORD);

        swipeLeft(inboxList(inbox), inboxRow(inbox, "Rounds"));
        InboxRowView row = inboxRow(inbox, "Rounds");
        View archive = row.findViewById(R.id.inbox_archive_button);
        // The revealed button's label shows the swipe opened the row on its archive action.
        assertEquals(main.getString(R.string.reveal_archive), ((android.widget.TextView) archive).getText().toString());
        archive.performClick();
        // Waiting on the server's request log first keeps the next line from reading the thread
        // before the app's archive request has reached the server.
        waitUntil("the archive on the server", () -> server.getLog().contains("POST /thread/archive"));
        assertTrue(alice.thread("t-2").getBoolean("archived"));
        waitUntil("the row gone", () -> !inboxSubjects(inbox).contains("Rounds"));

        // The undo action is looked up from the window's decor view, which covers the whole window
        // the snackbar is shown in.
        View undo = main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        undo.performClick();
        waitUntil("the row back", () -> inboxSubjects(inbox).contains("Rounds"));
        // thread() throws checked exceptions, so the polled condition wraps them in an unchecked
        // one.
        waitUntil("the conversation unarchived on the server", () -> {
            try {
                return !alice.thread("t-2").getBoolean("archived");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertFalse(alice.thread("t-2").getBoolean("archived"));
    }
}
