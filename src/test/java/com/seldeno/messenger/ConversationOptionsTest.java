/*
 * Covers a conversation's options screen, ThreadManageActivity, which is opened from the
 * conversation's settings menu item. goUp checks a screen's toolbar title and then taps its Up
 * arrow, which must finish that screen; it is used for both the new-conversation screen and the
 * options screen. The muting and leaving test confirms each action and then checks the server's
 * log and the thread as another signed-in member reads it. The last test makes the mute endpoint
 * fail and checks that the switch falls back to off without raising a second confirmation,
 * restoring the server afterwards.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A conversation's options (ThreadManageActivity): muting and leaving it; its Up arrow and the new conversation's. */
public class ConversationOptionsTest extends MessagingTestBase {

    /** Checks the screen's toolbar title, then taps its Up arrow: the screen closes, back to the one it came from. */
    private static void goUp(Activity screen, int title) {
        Toolbar toolbar = screen.findViewById(R.id.cureatr_toolbar);
        assertEquals(screen.getString(title), toolbar.getTitle().toString());
        ArrayList<View> up = new ArrayList<>();
        // The Up arrow is found by matching the toolbar's navigation content description;
        // up.get(0) needs at least one match and throws otherwise.
        toolbar.findViewsWithText(up, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theNewConversationAndConversationSettingsScreensGoUp() {
        Activity main = signInAlice();
        // NewConversationTest.compose opens the new-conversation screen from main, so that screen
        // can be checked and closed.
        goUp(NewConversationTest.compose(main), R.string.title_new_thread);

        Activity conversation = openConversation(main, "Critical lab");
        shadowOf(conversation).clickMenuItem(R.id.menu_settings);
        Activity options = settle(conversation);
        assertEquals(ThreadManageActivity.class, options.getClass());
        goUp(options, R.string.title_thread_manage);
        // Going up from the options returns to the conversation, which stays open.
        assertFalse(conversation.isFinishing());
    }

    @Test
    public void mutingAndLeavingFromTheConversationOptions() throws Exception {
        Activity main = signInAlice();
        openInbox(main);
        Activity conversation = openConversation(main, "Critical lab");
        shadowOf(conversation).clickMenuItem(R.id.menu_settings);
        Activity options = settle(conversation);
        assertEquals(ThreadManageActivity.class, options.getClass());

        SwitchCompat sound = options.findViewById(R.id.thread_manage_sound_switch);
        assertTrue(sound.isChecked());
        // Tapping the switch asks first, and confirm answers that question.
        confirm("the mute confirmation", sound::performClick);
        // A separate sign-in as the same user reads the thread as the server has it, apart from
        // the app's own state.
        Member alice = Member.signIn(ALICE, ALICE_PASSWORD);
        waitUntil("the mute on the server", () -> server.getLog().contains("POST /thread/mute/t-3"));
        assertTrue(alice.thread("t-3").getBoolean("muted"));
        assertFalse(sound.isChecked());

        confirm("the leave confirmation", () -> options.findViewById(R.id.thread_manage_leave_button).performClick());
        waitUntil("the options closed", options::isFinishing);
        assertTrue(server.getLog().contains("POST /thread/leave/t-3"));
        JSONObject thread = Member.signIn(BOB, BOB_PASSWORD).thread("t-3");
        // After leaving, u-bob is the only recipient, and the server adds a notice as the thread's
        // last message.
        assertEquals(List.of("u-bob"), recipients(thread));
        List<String> messages = contents(thread);
        assertEquals("Alice Nguyen left the conversation.", messages.get(messages.size() - 1));
    }

    @Test
    public void soundThatTheServerCannotTurnBackOnStaysOffWithoutAskingAgain() {
        Activity main = signInAlice();
        openInbox(main);
        Activity conversation = openConversation(main, "Rounds");
        shadowOf(conversation).clickMenuItem(R.id.menu_settings);
        Activity options = settle(conversation);
        SwitchCompat sound = options.findViewById(R.id.thread_manage_sound_switch);
        confirm("the mute confirmation", sound::performClick);
        // Sound is now off for t-2; the next tap tries to turn it back on.
        waitUntil("the mute on the server", () -> server.getLog().contains("POST /thread/mute/t-2"));

        // From here the server fails requests to the mute endpoint for t-2, so turning the sound
        // back on fails. The finally block restores the server so that later tests are not
        // affected.
        server.makeUnavailable("thread/mute/t-2");
        try {
            Dialog muteDialog = ShadowDialog.getLatestDialog();
            sound.performClick();
            waitUntil("the switch back off", () -> !sound.isChecked());
            // Idling the main looper runs any pending work, so a dialog posted late would appear
            // before the check below.
            shadowOf(Looper.getMainLooper()).idle();
            // no new question whether to turn the sound off
            assertSame(muteDialog, ShadowDialog.getLatestDialog());
        } finally {
            server.restore();
        }
    }

    private static List<String> recipients(JSONObject thread) {
        List<String> ids = new java.util.ArrayList<>();
        // Copies the recipient ids in array order.
        for (int i = 0; i < thread.optJSONArray("recipients").length(); i++) ids.add(thread.optJSONArray("recipients").optString(i));
        return ids;
    }
}
