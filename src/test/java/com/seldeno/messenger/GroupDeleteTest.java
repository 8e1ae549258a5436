/*
 * Opens a group's edit screen through GroupProfileTest's helpers, taps delete, accepts the
 * confirmation dialog found by its fragment tag, and waits for the screen to finish. It then
 * checks the result twice. Fetching the deleted id through ServerApi must return status "error".
 * Opening My groups again must no longer list the group and must show the empty view. The Config
 * qualifier fixes the screen size for every screen the test opens.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.amsconnectapp.messenger.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.ServerApi;

/** Deleting a group from its edit screen (asks first; the server no longer has it). */
@Config(qualifiers = "w411dp-h891dp")
public class GroupDeleteTest extends AppTestBase {

    @Test
    public void deletingAGroupRemovesItOnTheServer() {
        Activity edit = GroupProfileTest.editGroup(GroupProfileTest.openGroup("Cardiology Team"));
        View delete = edit.findViewById(R.id.group_edit_delete_button);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The confirmation is a dialog fragment tagged "dialog"; its positive button confirms the
        // deletion.
        AlertDialog confirm = (AlertDialog) PeopleScreens.dialog(edit, "dialog").getDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the group deleted", edit::isFinishing);
        assertTrue(server.getLog().contains("POST /group/delete"));

        // PeopleScreens.ask turns the callback call into a returned value, so the server's raw
        // answer can be inspected.
        JSONObject answer = (JSONObject) PeopleScreens.ask(callback -> ServerApi.getInstance().fetchRecipientGroup(app(), "g-cardio", callback));
        assertEquals("error", answer.optString("status"));
        Activity groups = GroupsTest.openGroups();
        waitUntil("the list loaded", () -> groups.findViewById(R.id.groups_progress).getVisibility() != View.VISIBLE);
        assertFalse(GroupsTest.groupNames(groups).contains("Cardiology Team"));
        // The empty view shows, so no group is left in the list once this one is gone.
        assertEquals(View.VISIBLE, groups.findViewById(R.id.groups_empty_view).getVisibility());
    }
}
