/*
 * Tests walk the admin screens from the Admin tab down to a service team's user list. Others start
 * single admin screens directly from built intents, to check how they behave after the user leaves
 * and returns, before their data loads, and with nobody signed in. Membership is checked on the
 * stub server through membersOf, which signs in as another user of the institution and reads the
 * roles list. Screens are chained with openOver, each opened over the one before, so the order of
 * clicks matters.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.AdminFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import unnamed.SessionManager;

/** The Admin tab (alice administers Mercy General): staffing a service team with users. */
public class AdminServiceTeamsTest extends AccountScreens {

    /** The members of a service as the server holds them (by hand or by a shift on now), seen by bob, a user of the institution. */
    private static String membersOf(String service) throws Exception {
        // Signs in as a second user of the institution and fetches the roles list; each role
        // carries a description, which is the team's name, and its user ids.
        JSONArray roles = new ServerView(server.getUrl(), "bob.patel@mercy.example", "Pulse2024!").get("2021-05-20/roles").getJSONArray("roles");
        for (int i = 0; i < roles.length(); i++) {
            JSONObject role = roles.getJSONObject(i);
            // The first role whose description matches wins; its ids come back as the array's JSON
            // text, so callers look for quoted ids such as "u-bob" and do not match a longer id
            // that begins the same way. With no match the result is null.
            if (service.equals(role.getString("description"))) return role.getJSONArray("user_ids").toString();
        }
        return null;
    }

    @Test
    public void anAdminAddsUsersToAServiceTeam() throws Exception {
        // The team starts without that user, so the later check shows that the save added it.
        assertTrue(!membersOf("Cardiology On Call").contains("\"u-bob\""));
        Activity main = signInAlice();
        openTab(main, R.string.menu_admin);
        AdminFragment[] admin = new AdminFragment[1];
        // The fragment is found inside the lambda and kept in a one-element array, since a lambda
        // cannot assign a captured local; the wait ends once the fragment is resumed.
        waitUntil("the Admin tab", () -> (admin[0] = find(((FragmentActivity) main).getSupportFragmentManager(), AdminFragment.class)) != null && admin[0].isResumed());
        View teamsEntry = admin[0].requireView().findViewById(R.id.admin_service_teams);
        // The entry must be visible for the signed-in admin before it is clicked.
        assertEquals(View.VISIBLE, teamsEntry.getVisibility());
        teamsEntry.performClick();
        Activity types = openOver(main);
        assertEquals(AdminServiceTeamListActivity.class, types.getClass());

        // the general service teams
        types.findViewById(R.id.layout_service_team_general).performClick();
        // The general type leads to the list of general teams, opened over the type screen.
        Activity teams = openOver(types);
        assertEquals(AdminAddServiceTeamActivity.class, teams.getClass());
        RecyclerView teamList = teams.findViewById(R.id.service_team_list_view);
        // The team list fills from the server, so it is polled until its adapter exists and has
        // rows.
        waitUntil("the teams", () -> teamList.getAdapter() != null && teamList.getAdapter().getItemCount() > 0);
        View onCall = rowWithText(teamList, "Cardiology On Call");
        // The team's row must show its pager number with the "Pager:" prefix.
        assertEquals("Pager: 7001", ((TextView) onCall.findViewById(R.id.service_team_row_pager)).getText().toString());

        // its users: nobody yet; saving nobody is refused
        onCall.performClick();
        Activity users = openOver(teams);
        assertEquals(AdminAddUserServiceTeamActivity.class, users.getClass());
        RecyclerView userList = users.findViewById(R.id.st_user_list_view);
        waitUntil("the users", () -> userList.getAdapter() != null && userList.getAdapter().getItemCount() > 0);
        // With no user added yet, the added-users section stays hidden.
        assertEquals(View.GONE, users.findViewById(R.id.layout_added_user_list).getVisibility());
        shadowOf(users).clickMenuItem(R.id.menu_save);
        // Saving with nobody added shows the error dialog, found by its tag, and the server log
        // must hold no update request.
        waitUntil("the refusal", () -> ((FragmentActivity) users).getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment") != null);
        assertTrue(server.getLog().stream().noneMatch(l -> l.contains("update_service_team_users")));

        rowWithText(userList, "bob.patel@mercy.example").performClick();
        rowWithText(userList, "dan.okafor@mercy.example").performClick();
        // Each row click adds that user; the counter reads the label resource, a space and the
        // count, here 2 after two clicks.
        assertEquals(users.getString(R.string.label_user_added) + " 2", ((TextView) users.findViewById(R.id.tv_user_added)).getText().toString());
        shadowOf(users).clickMenuItem(R.id.menu_save);
        // A successful save finishes the screen, which is what the wait looks for.
        waitUntil("the users saved", users::isFinishing);

        String members = membersOf("Cardiology On Call");
        // The members text is the assertion message, so a failure shows what the server holds.
        assertTrue(members, members.contains("\"u-bob\"") && members.contains("\"u-dan\""));
    }

    @Test
    public void theUserSearchWorksAgainWhenTheUserReturnsToTheScreen() {
        signInAlice();
        // The users screen is started directly with the team type and name as extras, skipping the
        // screens that lead to it.
        Intent intent = new Intent(app(), AdminAddUserServiceTeamActivity.class)
                .putExtra("KEY_SERVICE_TEAM_TYPE", "General").putExtra("KEY_SERVICE_TEAM_ROLE", "Cardiology On Call");
        ActivityController<AdminAddUserServiceTeamActivity> controller = Robolectric.buildActivity(AdminAddUserServiceTeamActivity.class, intent).setup();
        Activity users = controller.get();
        RecyclerView userList = users.findViewById(R.id.st_user_list_view);
        // More than one user must load first, so a result of exactly one row shows that the search
        // narrowed the list.
        waitUntil("the users", () -> userList.getAdapter() != null && userList.getAdapter().getItemCount() > 1);

        // the user leaves the screen and comes back, then searches
        controller.pause().stop().restart().resume();
        ((EditText) users.findViewById(R.id.searchText)).setText("ivan");
        View search = users.findViewById(R.id.btn_search);
        // After the pause, stop, restart and resume, the search button must still be enabled and
        // must still query.
        assertTrue(search.isEnabled());
        search.performClick();
        waitUntil("the search result", () -> userList.getAdapter().getItemCount() == 1);
        // The single remaining row must carry the searched user's e-mail.
        rowWithText(userList, "ivan.cruz@mercy.example");
    }

    @Test
    public void theServiceTeamPickerTakesTypingAndSaveBeforeItsListHasLoaded() {
        signInAlice();
        // The picker is started for service teams with a search text already in its extras.
        Intent intent = new Intent(app(), CheckBoxGenericActivity.class).putExtra("GENERIC_TYPE", "SERVICE_TEAM").putExtra("SEARCH_TEXT", "mercy");
        Activity[] picker = new Activity[1];
        // whileServerIsSlow holds the server's state lock, so requests the picker sends at setup
        // are answered only after the block; the typing and the save both happen before any list
        // has loaded.
        whileServerIsSlow(() -> {
            picker[0] = Robolectric.buildActivity(CheckBoxGenericActivity.class, intent).setup().get();
            ((EditText) picker[0].findViewById(R.id.et_search)).setText("Cardio");
            shadowOf(picker[0]).clickMenuItem(R.id.menu_save);
        });
        assertTrue(picker[0].isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker[0]).getResultCode());
        // Saving before the load still finishes the picker with RESULT_OK and an empty list of
        // picked items.
        assertEquals(0, shadowOf(picker[0]).getResultIntent().getParcelableArrayListExtra("GENERIC_DATA").size());
    }

    @Test
    public void aTeamScreenRestoredWithNobodySignedInCloses() {
        // The current session is kept, cleared and restored in finally, because signInAlice
        // relaunches instead of signing in when a session exists.
        SessionManager signedIn = SessionManager.getCurrent();
        SessionManager.setCurrent(null);
        try {
            Intent intent = new Intent(app(), AdminAddServiceTeamActivity.class).putExtra("KEY_SERVICE_TEAM_TYPE", "General");
            // Creating with a non-null Bundle makes this a restore from saved state; with no
            // session the screen must finish at once.
            assertTrue(Robolectric.buildActivity(AdminAddServiceTeamActivity.class, intent).create(new Bundle()).get().isFinishing());
        } finally {
            SessionManager.setCurrent(signedIn);
        }
    }
}
