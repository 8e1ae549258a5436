/*
 * Robolectric tests that sign in a user and reach another person's profile, either from a
 * conversation or from the directory search of a new conversation. They check the fields the
 * profile shows and the lists it loads from the server, and one test edits the user's own title.
 * openConversation and openSenderProfile are chained: the first finds the resumed inbox fragment's
 * list and taps a conversation, and the second taps a message sender's picture. Both assert which
 * screen opened and are static, so other tests reuse them. Each step waits for asynchronous
 * content and checks the server log for the requests behind it.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.data.models.HCRecipient;
import com.seldeno.messenger.fragments.InboxFragment;
import com.seldeno.messenger.fragments.InputFragment;
import com.seldeno.messenger.fragments.SettingsFragment;
import com.seldeno.messenger.ui.DirectoryCompletionView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import unnamed.ServerApi;
import unnamed.SessionManager;

/** A person's profile: opened from a conversation, what it shows from the server, and editing one's own. */
@Config(qualifiers = "w411dp-h891dp")
public class ProfileTest extends AppTestBase {

    /** Opens the conversation with this subject from alice's inbox. */
    static Activity openConversation(String subject) {
        Activity main = signInAlice();
        openTab(main, R.string.menu_inbox);
        // A one-element array lets the waitUntil lambda store the list, since a lambda can only
        // capture effectively final locals.
        RecyclerView[] list = new RecyclerView[1];
        waitUntil("the inbox", () -> {
            for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
                // Only a resumed InboxFragment counts, because the fragment manager can hold
                // others; if several match, the last one found in the loop wins.
                if (f instanceof InboxFragment && f.isResumed()) list[0] = f.requireView().findViewById(R.id.inbox_list);
            }
            // The wait ends only once the list exists and holds a row with the subject text, so
            // the lookup on the next line cannot come back null.
            return list[0] != null && PeopleScreens.childWithText(list[0], subject) != null;
        });
        PeopleScreens.childWithText(list[0], subject).findViewById(R.id.inbox_main_layout).performClick();
        Activity thread = settle(main);
        assertEquals(ThreadActivity.class, thread.getClass());
        return thread;
    }

    /** Opens, from a conversation, the profile of the sender of a message (a tap on the sender's picture). */
    static Activity openSenderProfile(Activity thread, String message) {
        ListView[] list = new ListView[1];
        // The list is looked up again on every poll because the thread screen may not have
        // inflated it yet; the assignment inside the condition keeps the last list found for the
        // next line.
        waitUntil("the message", () -> (list[0] = thread.findViewById(R.id.threadList)) != null
                && PeopleScreens.childWithText(list[0], message) != null);
        View row = PeopleScreens.childWithText(list[0], message);
        row.findViewById(R.id.threadProfileImageView).performClick();
        // Asserting the class of the activity settle returns fails early if the tap opened
        // something other than a profile.
        Activity profile = settle(thread);
        assertEquals(ProfileActivity.class, profile.getClass());
        return profile;
    }

    @Test
    public void aSendersProfileShowsTheirDetailsAndWhatTheyShareWithTheUser() {
        Activity profile = openSenderProfile(openConversation("Bed 12 follow-up"), "Rhythm looks stable, sending the strip now.");
        assertEquals("Bob Patel", PeopleScreens.text(profile, R.id.profile_name));
        assertEquals("RN", PeopleScreens.text(profile, R.id.profile_title));
        assertEquals("Critical Care", PeopleScreens.text(profile, R.id.profile_specialty));
        assertEquals("4420", PeopleScreens.text(profile, R.id.profile_pager_number));
        // his services, the conversations alice shares with him and the patients they were about, from the server
        List<String> services = PeopleScreens.texts(profile.findViewById(R.id.profile_roles_list));
        // Each list's toString is the failure message, so a failed check prints what was actually
        // shown; containment alone is checked, so extra services do not fail it.
        assertTrue(services.toString(), services.contains("Rapid Response"));
        waitUntil("the shared conversations", () -> profile.findViewById(R.id.profile_threads_container).isShown());
        List<String> threads = PeopleScreens.texts(profile.findViewById(R.id.profile_threads_list));
        assertTrue(threads.toString(), threads.containsAll(List.of("Bed 12 follow-up", "Rounds", "Critical lab")));
        waitUntil("the patients", () -> profile.findViewById(R.id.profile_patients_container).isShown());
        List<String> patients = PeopleScreens.texts(profile.findViewById(R.id.profile_patients_list));
        // Exactly three patient rows must show, and two of the names are checked.
        assertTrue(patients.toString(), patients.size() == 3 && patients.containsAll(List.of("Jordan Smith", "Maria Garcia")));
        // The log must hold both per-user requests, showing the two lists were fetched from the
        // server for this user id.
        assertTrue(server.getLog().contains("GET /profile/threads/u-bob"));
        assertTrue(server.getLog().contains("GET /profile/patients/u-bob"));

        // a patient there opens that patient's profile
        PeopleScreens.childWithText(profile.findViewById(R.id.profile_patients_list), "Maria Garcia").performClick();
        Activity patient = settle(profile);
        assertEquals(PatientProfileActivity.class, patient.getClass());
        // The patient screen loads its details asynchronously, so the test waits for the room text
        // instead of reading it at once.
        waitUntil("the patient's details", () -> PeopleScreens.texts(patient).contains("4 West Room 18"));
    }

    @Test
    public void allConversationsWithAPersonOpenFromTheirProfile() {
        Activity thread = openConversation("Bed 12 follow-up");
        // a fourth conversation with Bob: the profile shows three, and a link to all of them
        Object sent = PeopleScreens.ask(callback -> ServerApi.getInstance().sendMessage(app(),
                List.of(HCRecipient.from(SessionManager.getCurrent().findProfile("u-bob"))), null, null, null, null,
                "Echo results", "The echo is normal.", false, List.of(), callback));
        // An Exception coming back through ask means the send failed, and the rest of the test
        // would rest on three conversations only.
        assertFalse(String.valueOf(sent), sent instanceof Exception);
        Activity profile = openSenderProfile(thread, "Rhythm looks stable, sending the strip now.");
        View all = profile.findViewById(R.id.profile_threads_footer);
        // The footer shows once the shared conversations have loaded; waiting on it first keeps
        // the row count below from being read too early.
        waitUntil("the link to all conversations", all::isShown);
        // Four conversations exist, but the profile's list holds exactly three rows.
        assertEquals(3, ((ViewGroup) profile.findViewById(R.id.profile_threads_list)).getChildCount());
        all.performClick();
        Activity threads = settle(profile);
        assertEquals(ProfileThreadsActivity.class, threads.getClass());
        RecyclerView list = threads.findViewById(R.id.profile_threads_list);
        // The full list must include the newly sent conversation as well as the three the profile
        // showed.
        waitUntil("the conversations", () -> PeopleScreens.texts(list).containsAll(
                List.of("Echo results", "Bed 12 follow-up", "Rounds", "Critical lab")));
        PeopleScreens.childWithText(list, "Rounds").findViewById(R.id.inbox_main_layout).performClick();
        assertEquals(ThreadActivity.class, settle(threads).getClass());
    }

    @Test
    public void theConversationsWithAPersonShowOnceAfterTheScreenTurns() {
        signInAlice();
        // The threads screen is built directly from its intent for u-bob through a controller, so
        // the same controller can recreate it later.
        ActivityController<ProfileThreadsActivity> controller = Robolectric.buildActivity(ProfileThreadsActivity.class,
                ProfileThreadsActivity.createIntent(app(), SessionManager.getCurrent().findProfile("u-bob"), null)).setup();
        RecyclerView list = controller.get().findViewById(R.id.profile_threads_list);
        waitUntil("the conversations", () -> PeopleScreens.texts(list).contains("Rounds"));
        // The row count before recreation is the baseline; for example, a count of 3 must stay 3
        // afterwards, not become 6 from a second load added on top.
        int shown = list.getAdapter().getItemCount();

        boolean[] answered = new boolean[1];
        // Recreating while the server is slow means the new screen's reload cannot answer before
        // the observer below is registered on the new adapter.
        whileServerIsSlow(() -> {
            controller.recreate();
            ((RecyclerView) controller.get().findViewById(R.id.profile_threads_list)).getAdapter()
                    .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                        @Override
                        public void onChanged() {
                            // Set on the first data change of the recreated adapter, which marks
                            // that the reload has answered.
                            answered[0] = true;
                        }
                    });
        });
        waitUntil("the conversations again", () -> answered[0]);
        RecyclerView turned = controller.get().findViewById(R.id.profile_threads_list);
        // The list is read from the recreated activity, since the count must come from the new
        // adapter.
        assertEquals(shown, turned.getAdapter().getItemCount());
    }

    @Test
    public void allPatientsOfAPersonOpenFromTheirProfile() {
        Activity profile = openSenderProfile(openConversation("Bed 12 follow-up"), "Rhythm looks stable, sending the strip now.");
        // bob has four patients: the profile shows three, and a link to all of them
        View all = profile.findViewById(R.id.profile_patients_footer);
        // The footer shows once the patients load, and the profile then lists three of the four
        // patients.
        waitUntil("the link to all patients", all::isShown);
        assertEquals(3, ((ViewGroup) profile.findViewById(R.id.profile_patients_list)).getChildCount());
        all.performClick();
        Activity patients = settle(profile);
        assertEquals(ProfilePatientsActivity.class, patients.getClass());
        ListView list = patients.findViewById(R.id.list);
        waitUntil("the patients", () -> PeopleScreens.texts(list).containsAll(
                List.of("Jordan Smith", "Maria Garcia", "Samuel Brooks", "Lena Ortiz")));
    }

    @Test
    public void aPersonFoundInTheDirectoryOpensTheirProfile() {
        Activity main = signInAlice();
        openTab(main, R.string.menu_inbox);
        // The button is checked for null first because it is absent until the inbox has inflated,
        // and it must also be shown before it is tapped.
        waitUntil("the inbox", () -> main.findViewById(R.id.inbox_compose_thread_fab) != null
                && main.findViewById(R.id.inbox_compose_thread_fab).isShown());
        main.findViewById(R.id.inbox_compose_thread_fab).performClick();
        Activity compose = settle(main);
        assertEquals(NewThreadActivity.class, compose.getClass());

        // the directory search of the "To" field; a result's details button opens the person
        DirectoryCompletionView to = compose.findViewById(R.id.newThreadRecipientsCompletionView);
        to.requestFocus();
        // Text appended to the focused recipient field drives the directory search, whose results
        // fill the dropdown list waited on below.
        to.getText().append("okafor");
        ListView results = compose.findViewById(R.id.new_thread_dropdown_list_view);
        waitUntil("the directory results", () -> results.isShown() && PeopleScreens.childWithText(results, "Dan Okafor") != null);
        PeopleScreens.childWithText(results, "Dan Okafor").findViewById(R.id.profile_row_button).performClick();
        Activity profile = settle(compose);
        assertEquals(ProfileActivity.class, profile.getClass());
        assertEquals("Dan Okafor", PeopleScreens.text(profile, R.id.profile_name));
        assertEquals("Resident", PeopleScreens.text(profile, R.id.profile_title));
        assertEquals("Surgery", PeopleScreens.text(profile, R.id.profile_specialty));
        waitUntil("the shared conversations", () -> PeopleScreens.texts(profile.findViewById(R.id.profile_threads_list)).contains("Rounds"));
        // The directory result's profile is requested from the server by user id, as the logged
        // GET shows.
        assertTrue(server.getLog().contains("GET /profile/get/u-dan"));
    }

    @Test
    public void editingOnesTitleSavesItOnTheServer() {
        Activity main = signInAlice();
        openTab(main, R.string.menu_account);
        Fragment[] account = new Fragment[1];
        waitUntil("the Account tab", () -> {
            for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
                if (f instanceof SettingsFragment && f.isResumed()) account[0] = f;
            }
            return account[0] != null;
        });
        Toolbar toolbar = account[0].requireView().findViewById(R.id.cureatr_toolbar);
        // performIdentifierAction returns true only when the menu holds an item with this id and
        // its action ran, so the assert also proves the menu entry exists.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_edit_profile, 0));
        Activity edit = settle(main);
        assertEquals(ProfileActivity.class, edit.getClass());
        assertEquals("MD", PeopleScreens.text(edit, R.id.profile_edit_title));

        // the title list comes from the server's institutions
        edit.findViewById(R.id.profile_edit_title_container).performClick();
        // The title picker is an InputFragment added under its simple class name as tag, and the
        // wait ends once the manager finds it.
        waitUntil("the title list", () -> ((FragmentActivity) edit).getSupportFragmentManager()
                .findFragmentByTag(InputFragment.class.getSimpleName()) != null);
        // Settling again gives the picker's view time to come up before input_list is read from
        // the activity.
        settle(edit);
        ListView titles = edit.findViewById(R.id.input_list);
        assertNotNull(titles);
        PeopleScreens.tapRow(titles, "Resident");

        // The null check keeps the text lookup from failing while the edit screen's title view is
        // not present.
        waitUntil("the edit screen again", () -> edit.findViewById(R.id.profile_edit_title) != null
                && "Resident".equals(PeopleScreens.text(edit, R.id.profile_edit_title)));
        // No save step is taken: choosing a title alone must send the update request.
        waitUntil("the saved title", () -> server.getLog().contains("POST /users/update_user_info"));
        // The wait repeats until the server's stored profile holds the new title.
        waitUntil("the server's profile", () -> "Resident".equals(PeopleScreens.profileOnServer("u-alice")
                .optJSONObject("profile").optString("title")));
    }
}
