/*
 * Drives the new-conversation screen end to end. compose opens it from the inbox's button (one
 * test opens it from a patient profile's menu), addRecipient types into the To field and picks a
 * directory result, and send fills the subject and message, then waits for the create request and
 * for the screen to close. The successful tests then sign a recipient in over HTTP as a separate
 * Member and find the conversation by subject in that member's journal to check its messages,
 * patient or receivers. The last test has the service refuse the conversation and checks the
 * screen keeps what was typed.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.InboxFragment;
import com.seldeno.messenger.ui.DirectoryCompletionView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A new conversation (NewThreadActivity) to someone found in the directory, and to a service. */
public class NewConversationTest extends MessagingTestBase {

    /** Opens the new-conversation screen from the inbox's compose button. */
    static Activity compose(Activity main) {
        // openInbox returns only once the conversations have loaded, so the compose button is in a
        // laid-out view when it is tapped.
        InboxFragment inbox = openInbox(main);
        inbox.requireView().findViewById(R.id.inbox_compose_thread_fab).performClick();
        // settle returns the activity that opened over the inbox's screen.
        Activity compose = settle(main);
        assertEquals(NewThreadActivity.class, compose.getClass());
        return compose;
    }

    /** Types into the To field and picks the result with this name. */
    static void addRecipient(Activity compose, String typed, String name) {
        DirectoryCompletionView to = compose.findViewById(R.id.newThreadRecipientsCompletionView);
        // Focus, then the caret to the end, so the appended text lands after anything already in
        // the field and starts the directory search.
        to.requestFocus();
        to.setSelection(to.length());
        to.append(typed);
        ListAdapter results = to.getAdapter();
        // Results arrive asynchronously, so the adapter is polled, each row drawn fresh with
        // getView and its name compared.
        waitUntil(name + " in the results", () -> {
            for (int i = 0; i < results.getCount(); i++) {
                if (name.equals(text(results.getView(i, null, (ViewGroup) to.getParent()), R.id.profile_row_name))) return true;
            }
            return false;
        });
        // pickResult draws the rows against the dropdown list and taps the one with this name,
        // failing with an AssertionError when it is missing.
        pickResult(results, compose.findViewById(R.id.new_thread_dropdown_list_view), name);
        // The pick counts as done only once the token is in the field; a count of one holds
        // because each test adds a single recipient to an empty field.
        waitUntil(name + " in the To field", () -> to.getObjects().size() == 1);
    }

    /** The thread with this subject among the member's conversations on the server. */
    private static JSONObject threadWithSubject(Member member, String subject) throws Exception {
        // Reads the member's first journal page and returns the first thread whose subject matches
        // exactly, or null when there is none.
        JSONArray threads = member.get("2015-09-01/journal/0").getJSONArray("threads");
        for (int i = 0; i < threads.length(); i++) {
            if (subject.equals(threads.getJSONObject(i).optString("subject"))) return threads.getJSONObject(i);
        }
        return null;
    }

    private static void send(Activity compose, String subject, String message) {
        ((EditText) compose.findViewById(R.id.newThreadSubjectInput)).setText(subject);
        ((EditText) compose.findViewById(R.id.composerMessageEditText)).setText(message);
        compose.findViewById(R.id.composer_send_button).performClick();
        // The screen is checked for closing only after the create request shows in the server's
        // log.
        waitUntil("the conversation created", () -> server.getLog().contains("POST /thread/create"));
        waitUntil("the new-conversation screen closed", compose::isFinishing);
    }

    @Test
    public void aNewConversationToAPersonFoundInTheDirectory() throws Exception {
        Activity compose = compose(signInAlice());
        addRecipient(compose, "Dan", "Dan Okafor");
        send(compose, "Night coverage", "Can you cover bed 14 tonight?");

        // Dan is signed in only after the app has sent, and the conversation is read from his side
        // as a recipient.
        JSONObject thread = threadWithSubject(Member.signIn("dan.okafor@mercy.example", "Scrub2024!"), "Night coverage");
        assertNotNull(thread);
        assertEquals(List.of("Can you cover bed 14 tonight?"), contents(thread));
    }

    @Test
    public void aNewConversationAboutAPatientFromThePatientsProfile() throws Exception {
        signInAlice();
        Activity patient = PatientProfileTest.openPatient("Jordan Smith");
        shadowOf(patient).clickMenuItem(R.id.menu_new_thread);
        Activity compose = settle(patient);
        assertEquals(NewThreadActivity.class, compose.getClass());
        addRecipient(compose, "Dan", "Dan Okafor");
        send(compose, "Telemetry review", "Please review the overnight strips.");

        JSONObject thread = threadWithSubject(Member.signIn("dan.okafor@mercy.example", "Scrub2024!"), "Telemetry review");
        assertNotNull(thread);
        // The conversation carries the patient whose profile it was started from.
        assertEquals("p-100", thread.getJSONObject("patient").getString("id"));
    }

    @Test
    public void aNewConversationToAService() throws Exception {
        Activity compose = compose(signInAlice());
        addRecipient(compose, "Rapid", "Rapid Response");
        send(compose, "Bed 3", "Patient in bed 3 is desaturating.");

        // Bob's journal is read because the conversation reaches him through the service.
        JSONObject thread = threadWithSubject(Member.signIn(BOB, BOB_PASSWORD), "Bed 3");
        assertNotNull(thread);
        // The receivers list names the service rather than a person.
        assertEquals("Rapid Response", thread.getJSONArray("receivers").getString(0));
        assertEquals("Patient in bed 3 is desaturating.", contents(thread).get(0));
    }

    @Test
    public void aRefusedNewConversationKeepsTheSubjectAndMessage() {
        Activity compose = compose(signInAlice());
        addRecipient(compose, "Cardio", "Cardiology On Call"); // a service that only alice covers
        EditText subject = compose.findViewById(R.id.newThreadSubjectInput);
        EditText message = compose.findViewById(R.id.composerMessageEditText);
        subject.setText("Consult");
        message.setText("Please see the patient in bed 9.");
        // The latest dialog is kept before sending, so the wait below accepts only a new
        // AlertDialog that is showing, not one left from earlier steps.
        Dialog before = ShadowDialog.getLatestDialog();
        compose.findViewById(R.id.composer_send_button).performClick();
        waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());

        assertEquals("Consult", subject.getText().toString());
        assertEquals("Please see the patient in bed 9.", message.getText().toString());
        // After the refusal the subject and message are still in their fields and the screen stays
        // open.
        assertFalse(compose.isFinishing());
    }
}
