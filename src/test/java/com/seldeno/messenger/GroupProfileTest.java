/*
 * Provides the openGroup and editGroup steps that other group tests reuse, and tests a group's
 * profile and renaming it. The profile test finds its group by the member summary shown in My
 * groups rather than by name, then checks the title, the owner, the member count and the member
 * names. The rename test edits Cardiology Team and saves it, then reads the group back from the
 * server to check that its id and its members are unchanged. The Config qualifier fixes the screen
 * size.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.amsconnectapp.messenger.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** A group's profile, opened from "My groups", and changing the group from there. */
@Config(qualifiers = "w411dp-h891dp")
public class GroupProfileTest extends AppTestBase {

    /** Opens the group's profile from "My groups". */
    static Activity openGroup(String name) {
        Activity groups = GroupsTest.openGroups();
        // The list fills after the screen opens, so the name is waited for before its row is
        // tapped.
        waitUntil("the groups", () -> GroupsTest.groupNames(groups).contains(name));
        PeopleScreens.tapRow(groups.findViewById(R.id.groups_list), name);
        Activity group = settle(groups);
        assertEquals(GroupProfileActivity.class, group.getClass());
        return group;
    }

    /** Opens the group's edit screen from its profile (which loads the group from the server first). */
    static Activity editGroup(Activity group) {
        // Opens the edit screen through the toolbar menu item; settle returns the edit screen that
        // the item starts.
        GroupsTest.menu(group, R.id.menu_edit_profile);
        Activity edit = settle(group);
        assertEquals(GroupEditActivity.class, edit.getClass());
        return edit;
    }

    @Test
    public void aGroupsProfileShowsItsOwnerAndMembers() {
        // the group whose members are alice, Bob and Dan (another test of this class may have renamed it)
        Activity groups = GroupsTest.openGroups();
        // The row is matched by its member summary because the rename test may already have
        // changed the group's name; the name is then read as the row's first text.
        String members = "Alice N, Bob P, Dan O";
        waitUntil("the groups", () -> PeopleScreens.texts(groups.findViewById(R.id.groups_list)).contains(members));
        String name = PeopleScreens.texts(PeopleScreens.childWithText(groups.findViewById(R.id.groups_list), members)).get(0);
        PeopleScreens.tapRow(groups.findViewById(R.id.groups_list), members);
        Activity group = settle(groups);
        assertEquals(GroupProfileActivity.class, group.getClass());

        assertEquals(name, ((AppCompatActivity) group).getSupportActionBar().getTitle().toString());
        assertEquals("Owner: Alice Nguyen", PeopleScreens.text(group, R.id.group_profile_owner_label));
        assertEquals("3 members", PeopleScreens.text(group, R.id.group_profile_recipient_count));
        assertEquals(List.of("Alice Nguyen", "Bob Patel", "Dan Okafor"),
                PeopleScreens.texts(group.findViewById(R.id.group_profile_recipient_grid)));
    }

    @Test
    public void renamingAGroupSavesItOnTheServer() {
        Activity edit = editGroup(openGroup("Cardiology Team"));
        // The edit screen's fields come from this fetch of g-cardio, as the server log shows.
        assertTrue(server.getLog().contains("GET /group/get/g-cardio"));
        EditText name = edit.findViewById(R.id.group_edit_name_edit_text);
        assertEquals("Cardiology Team", name.getText().toString());
        assertEquals("3 members", PeopleScreens.text(edit, R.id.group_edit_recipient_count));
        name.setText("Cardiology Consults");
        GroupsTest.menu(edit, R.id.menu_save);
        waitUntil("the group saved", edit::isFinishing);
        assertTrue(server.getLog().contains("POST /group/update"));

        JSONObject saved = GroupsTest.groupOnServer("Cardiology Consults");
        assertEquals("g-cardio", saved.optString("_id"));
        // After the rename the group keeps its id and its three members in the same order.
        assertEquals("[\"u-alice\",\"u-bob\",\"u-dan\"]", saved.optJSONArray("recipient_ids").toString());
    }
}
