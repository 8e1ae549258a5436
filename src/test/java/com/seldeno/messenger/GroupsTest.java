/*
 * Covers the user's recipient groups. openGroups signs in, opens the Account tab, waits for the
 * resumed preference fragment inside SettingsFragment, scrolls to the groups row and taps it; the
 * other group test classes reuse it, together with menu and groupNames. The tests check how a
 * group row is listed, create a group with one member, and refuse to save a group without members.
 * Creating a group starts a member picker for a result, and returnResult hands the picker's result
 * back to the edit screen. groupOnServer looks up a group's id by name in the current session,
 * then fetches that group from the server.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.SettingsFragment;
import com.seldeno.messenger.ui.DirectoryCompletionView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import unnamed.ServerApi;
import unnamed.SessionManager;

/** The user's recipient groups: the list, and making a new group with members. */
@Config(qualifiers = "w411dp-h891dp")
public class GroupsTest extends AppTestBase {

    /** Opens "My groups" from the Account tab's settings. */
    static Activity openGroups() {
        Activity main = signInAlice();
        openTab(main, R.string.menu_account);
        // The one-element array lets the wait's lambda keep the fragment it finds, because a
        // lambda can only capture effectively final locals.
        PreferenceFragmentCompat[] prefs = new PreferenceFragmentCompat[1];
        waitUntil("the settings", () -> {
            for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
                // Both the outer fragment and its child must be resumed; the preference fragment
                // is a child of SettingsFragment, not of the activity.
                if (f instanceof SettingsFragment && f.isResumed()) {
                    for (Fragment c : f.getChildFragmentManager().getFragments()) {
                        if (c instanceof PreferenceFragmentCompat && c.isResumed()) prefs[0] = (PreferenceFragmentCompat) c;
                    }
                }
            }
            return prefs[0] != null;
        });
        // scroll down to the groups section and tap its row
        String label = main.getString(R.string.settings_manage_groups_title);
        // Scrolling first creates a row view for the groups entry, so the search below can find it
        // even when it starts off screen.
        prefs[0].scrollToPreference("inbox_menu_manage_groups");
        RecyclerView list = prefs[0].getListView();
        waitUntil("the groups row", () -> PeopleScreens.childWithText(list, label) != null);
        PeopleScreens.childWithText(list, label).performClick();
        Activity groups = settle(main);
        assertEquals(GroupsActivity.class, groups.getClass());
        return groups;
    }

    /** Taps an item of the screen's toolbar menu. */
    static void menu(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.cureatr_toolbar);
        // performIdentifierAction returns false when the menu has no item with that id, which
        // fails this assertion.
        assertTrue("menu item", toolbar.getMenu().performIdentifierAction(itemId, 0));
    }

    static List<String> groupNames(Activity groups) {
        // Returns every text in the list, member summaries included, so a contains check matches
        // either a group's name or its summary.
        return PeopleScreens.texts(groups.findViewById(R.id.groups_list));
    }

    @Test
    public void myGroupsListsTheGroupsTheUserHas() {
        Activity groups = openGroups();
        waitUntil("the groups", () -> groupNames(groups).contains("Cardiology Team"));
        // the name, then its first members
        View row = PeopleScreens.childWithText(groups.findViewById(R.id.groups_list), "Cardiology Team");
        // A row shows the group's name, then its members as first name and last initial.
        assertEquals(List.of("Cardiology Team", "Alice N, Bob P, Dan O"), PeopleScreens.texts(row));
        assertTrue(server.getLog().contains("GET /profile/search3"));
    }

    @Test
    public void makingAGroupWithAMemberSavesItOnTheServer() {
        Activity groups = openGroups();
        menu(groups, R.id.menu_add);
        Activity edit = settle(groups);
        assertEquals(GroupEditActivity.class, edit.getClass());
        ((EditText) edit.findViewById(R.id.group_edit_name_edit_text)).setText("Night Float");

        // the last item of the member grid opens the member picker; find Bob in the directory and add him
        ViewGroup grid = edit.findViewById(R.id.group_edit_recipient_grid);
        // The grid's last child is the add tile that opens the member picker.
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        Activity picker = settle(edit);
        assertEquals(GroupRecipientsActivity.class, picker.getClass());
        DirectoryCompletionView to = picker.findViewById(R.id.recipients_completion_view);
        to.requestFocus();
        // Typing into the focused completion view starts the directory search.
        to.getText().append("patel");
        ListView results = picker.findViewById(R.id.recipients_list);
        waitUntil("the directory results", () -> results.isShown() && PeopleScreens.childWithText(results, "Bob Patel") != null);
        PeopleScreens.childWithText(results, "Bob Patel").performClick();
        // Waits until the tapped result has been added as a token, so that saving the picker
        // returns exactly one member.
        waitUntil("Bob among the members", () -> to.getObjects().size() == 1);
        menu(picker, R.id.menu_save);
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver the finished picker's result by itself, so it is handed to
        // the edit screen here.
        returnResult(edit, picker);
        waitUntil("the member grid", () -> PeopleScreens.texts(grid).contains("Bob Patel"));

        menu(edit, R.id.menu_save);
        waitUntil("the group saved", () -> edit.isFinishing());
        assertTrue(server.getLog().contains("POST /group/create"));

        // the server has it, with Bob; opening "My groups" again lists it
        JSONObject saved = groupOnServer("Night Float");
        // The saved group holds only u-bob, the one member that was picked.
        assertEquals("[\"u-bob\"]", saved.optJSONArray("recipient_ids").toString());
        Activity again = openGroups();
        waitUntil("the new group", () -> groupNames(again).contains("Night Float"));
    }

    @Test
    public void aGroupWithoutMembersIsNotSaved() {
        Activity groups = openGroups();
        menu(groups, R.id.menu_add);
        Activity edit = settle(groups);
        ((EditText) edit.findViewById(R.id.group_edit_name_edit_text)).setText("Empty Group");
        // The log size before saving marks where new requests start, so the check below looks only
        // at this save.
        int logged = server.getLog().size();
        menu(edit, R.id.menu_save);
        assertEquals(app().getString(R.string.edit_thread_no_recipients_message), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // Letting pending work run first makes sure that a late create request would be caught.
        settle(edit);
        assertFalse(server.getLog().subList(logged, server.getLog().size()).contains("POST /group/create"));
    }

    /** The group of the user's with this name, as the server has it now. */
    static JSONObject groupOnServer(String name) {
        // The id comes from the current session's copy of the user's groups, found by exact name.
        String id = SessionManager.getCurrent().getRecipientGroupByName(name).get_id();
        Object answer = PeopleScreens.ask(callback -> ServerApi.getInstance().fetchRecipientGroup(app(), id, callback));
        return ((JSONObject) answer).optJSONObject("group");
    }

    /** What the system does when an activity started for a result finishes: hands its result to the one that started it. */
    static void returnResult(Activity caller, Activity finished) {
        // Takes the caller's next pending start-for-result, so each call consumes one request; it
        // is null if none is pending.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull(request);
        // Passes the picker's result code and intent to the caller as if the system delivered
        // them.
        shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
