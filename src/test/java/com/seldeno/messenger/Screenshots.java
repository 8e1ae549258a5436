/*
 * Draws a fixed walk through the app's main screens to PNG files, with native graphics at one
 * screen size. Each step moves the app forward with the same helpers the other tests use, and draw
 * idles the main looper before writing each image. The walk depends on order: the passcode is set
 * on the server before sign-in so the later relaunch asks for it, and later steps reuse the main
 * activity and conversation opened earlier.
 */
package com.seldeno.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.amsconnectapp.messenger.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Draws the main screens, as StartApp draws its screenshot, to target/screens/NAME.png, to look at.
 * Run by name only (mvn test -Dtest=Screenshots); it is not one of the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Screenshots extends MessagingTestBase {
    @Test
    public void drawScreens() throws Exception {
        draw(launch(), "sign-in");
        // The PIN is set on the server before sign-in, so the app holds a passcode when it is
        // launched again.
        Member.signIn(ALICE, ALICE_PASSWORD).post("users/update_pin", "pin", "2468");
        Activity main = signInAlice();
        ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(main), "controller")).pause().stop();
        // Sixteen minutes of looper time pass while the app is stopped, before the next launch is
        // drawn as the unlock screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        Activity unlock = draw(launch(), "passcode-unlock");
        AccountScreens.typePasscode(unlock, "2468");
        main = settle(unlock);

        openInbox(main);
        draw(main, "inbox");
        Activity thread = draw(openConversation(main, "Bed 12 follow-up"), "conversation");
        shadowOf(thread).clickMenuItem(R.id.menu_settings);
        draw(settle(thread), "conversation-settings");
        draw(ProfileTest.openSenderProfile(thread, "Rhythm looks stable, sending the strip now."), "profile");
        main.findViewById(R.id.inbox_compose_thread_fab).performClick();
        Activity compose = draw(settle(main), "new-conversation-directory");
        NewConversationTest.addRecipient(compose, "Dan", "Dan Okafor");
        draw(compose, "new-conversation");

        AccountScreens.clickPreference(AccountScreens.openAccountTab(main), "inbox_menu_service");
        Activity shifts = AccountScreens.openOver(main);
        // At least two shifts must be listed before the screen is drawn.
        waitUntil("the shifts", () -> ((RecyclerView) shifts.findViewById(R.id.shifts_list)).getAdapter().getItemCount() >= 2);
        draw(shifts, "shifts");

        openTab(main, R.string.menu_patients);
        View patients = main.getWindow().getDecorView();
        waitUntil("the patients", () -> PatientsTest.row(patients, "Jordan Smith") != null);
        draw(main, "patients");
        PatientsTest.row(patients, "Jordan Smith").performClick();
        draw(settle(main), "patient-profile");
    }

    private static Activity draw(Activity activity, String name) throws Exception {
        // Half a second of looper time lets pending layout and posted work run, so the image shows
        // the screen after it has settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens when it does not exist yet.
        file.getParentFile().mkdirs();
        drawTo(activity, file);
        return activity;
    }
}
