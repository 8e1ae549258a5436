/*
 * Drives a service's member screen under Robolectric against the test server. One test reaches it
 * from a conversation's sender profile, checks the members and their count, and follows the
 * message button to a new conversation addressed to the service. The other builds the screen
 * directly and recreates it while the member request is slow, then checks that the members still
 * arrive.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.data.models.HCRole;
import com.seldeno.messenger.ui.DirectoryCompletionView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A service's members, opened from a service on a person's profile. */
@Config(qualifiers = "w411dp-h891dp")
public class ServiceUsersTest extends AppTestBase {

    @Test
    public void aServiceOnAProfileListsItsMembersAndCanBeMessaged() {
        Activity profile = ProfileTest.openSenderProfile(ProfileTest.openConversation("Bed 12 follow-up"),
                "Rhythm looks stable, sending the strip now.");
        // Tapping the service's row on the profile is what opens the service screen; the title
        // check below confirms which service opened.
        PeopleScreens.childWithText(profile.findViewById(R.id.profile_roles_list), "Rapid Response").performClick();
        Activity service = settle(profile);
        assertEquals(ServiceUsersActivity.class, service.getClass());
        assertEquals("Rapid Response", ((AppCompatActivity) service).getSupportActionBar().getTitle().toString());

        // the members come from the server
        ListView members = service.findViewById(R.id.usersList);
        // Members load asynchronously, so the test polls until both names show before it checks
        // the request log and the count in the subtitle.
        waitUntil("the members", () -> PeopleScreens.texts(members).containsAll(List.of("Bob Patel", "Dan Okafor")));
        assertTrue(server.getLog().contains("POST /roles/users"));
        assertEquals("2 members", ((AppCompatActivity) service).getSupportActionBar().getSubtitle().toString());

        // the service takes messages: a new conversation to it
        View send = service.findViewById(R.id.sendMessageButton);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        Activity compose = settle(service);
        assertEquals(NewThreadActivity.class, compose.getClass());
        // The compose screen starts with exactly one recipient, and that recipient is the service
        // itself as an HCRole, not any of its members.
        List<Object> to = ((DirectoryCompletionView) compose.findViewById(R.id.newThreadRecipientsCompletionView)).getObjects();
        assertEquals(1, to.size());
        assertEquals("Rapid Response", ((HCRole) to.get(0)).getName());
    }

    @Test
    public void theMembersShowWhenTheScreenTurnsWhileTheyLoad() {
        signInAlice();
        ActivityController<ServiceUsersActivity> controller = Robolectric.buildActivity(ServiceUsersActivity.class,
                ServiceUsersActivity.createRoleNameIntent(app(), "Rapid Response"));
        // The recreate runs while the server holds back responses, so the member request started
        // by the first instance is still pending; the list read afterwards belongs to the new
        // instance that controller.get() returns.
        whileServerIsSlow(() -> controller.setup().recreate());
        ListView members = controller.get().findViewById(R.id.usersList);
        waitUntil("the members", () -> PeopleScreens.texts(members).containsAll(List.of("Bob Patel", "Dan Okafor")));
        assertEquals("2 members", controller.get().getSupportActionBar().getSubtitle().toString());
    }
}
