/*
 * Signs in, opens seeded conversations, and compares the message texts shown with what the server
 * holds. In the first test a reply sent through the composer is checked in the server log, in the
 * other member's view of the thread and in a cleared composer. That member's answer is then posted
 * directly and appears after the periodic refresh. In the second test the other member first
 * changes the recipients from his own session, so the app's reply is refused. The refusal shows in
 * a dialog and the typed text stays in the composer.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.amsconnectapp.messenger.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * A conversation: its messages, a reply through the composer that the other member gets, and the other member's answer;
 * a reply the server refuses stays in the composer.
 */
public class ConversationTest extends MessagingTestBase {
    @Test
    public void aReplyReachesTheOtherMemberAndTheirAnswerArrivesInTheOpenConversation() throws Exception {
        Activity main = signInAlice();
        openInbox(main);
        Activity conversation = openConversation(main, "Bed 12 follow-up");
        assertEquals(Arrays.asList("Can you check the telemetry on bed 12?", "Rhythm looks stable, sending the strip now.",
                "Thanks, I'll stop by at 3."), shownMessages(conversation));

        EditText composer = conversation.findViewById(R.id.composerMessageEditText);
        composer.setText("Strip reviewed, no changes.");
        conversation.findViewById(R.id.composer_send_button).performClick();
        waitUntil("the reply shown", () -> shownMessages(conversation).contains("Strip reviewed, no changes."));
        assertTrue(server.getLog().contains("POST /thread/reply/t-1"));
        // The composer is emptied once the send succeeds; the refusal test below checks that a
        // failed send leaves the text in place.
        assertEquals("", composer.getText().toString());

        // Member talks to the server directly as the other user, so these checks do not go through
        // the app.
        Member bob = Member.signIn(BOB, BOB_PASSWORD);
        assertTrue(contents(bob.thread("t-1")).contains("Strip reviewed, no changes."));
        assertEquals("ok", bob.post("thread/reply/t-1", "message", "Thanks, I will recheck at 4.").getString("status"));

        // the app's journal refresh (every 30 seconds while it is in front) brings the answer in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitUntil("bob's answer in the open conversation", () -> shownMessages(conversation).contains("Thanks, I will recheck at 4."));
    }

    @Test
    public void aReplyTheServerRefusesStaysInTheComposer() throws Exception {
        Activity main = signInAlice();
        openInbox(main);
        Activity conversation = openConversation(main, "Rounds");

        // bob takes alice off the conversation from his device: the server refuses her reply
        Member bob = Member.signIn(BOB, BOB_PASSWORD);
        // The recipient list becomes u-dan alone, so u-alice is no longer in t-2 when she replies.
        assertEquals("ok", bob.post("thread/update_users/t-2", "recipients", "u-dan").getString("status"));
        EditText composer = conversation.findViewById(R.id.composerMessageEditText);
        composer.setText("I can take rounds tomorrow.");
        // Kept so that the wait below can recognise the new dialog as the refusal.
        Dialog before = ShadowDialog.getLatestDialog();
        conversation.findViewById(R.id.composer_send_button).performClick();
        waitUntil("the refusal shown", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals("You are not in this conversation.", ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        // The unsent text stays in the composer, so it is not lost.
        assertEquals("I can take rounds tomorrow.", composer.getText().toString());
    }
}
