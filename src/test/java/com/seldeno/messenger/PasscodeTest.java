package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.amsconnectapp.messenger.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import unnamed.PasscodeFragment;

public class PasscodeTest extends AppTestBase {
    private final List<Activity> shown = new ArrayList<>();

    @Before
    public void trackActivities() {
        app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) { if (!shown.contains(a)) shown.add(a); }
            @Override public void onActivityPaused(Activity a) { shown.remove(a); }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    /** The lifecycle driver that started a running activity. */
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> running(Activity activity) {
        return (ActivityController<Activity>) ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /** The user leaves the app (home button): every activity on screen is paused and stopped, the finished ones go. */
    private void leaveApp() {
        for (Activity a : new ArrayList<>(shown)) {
            ActivityController<Activity> c = running(a).pause().stop();
            if (a.isFinishing()) c.destroy();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void assertAsksForThePin(Activity unlock) {
        assertEquals(BootRootActivity.class, unlock.getClass());
        PasscodeFragment passcode = (PasscodeFragment) ((FragmentActivity) unlock).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(PasscodeFragment.PasscodeUsage.UNLOCK, passcode.getUsage());
    }

    private static void enterPin(Activity unlock, String pin) {
        View keypad = unlock.findViewById(R.id.boot_passcode_buttons_container);
        for (char digit : pin.toCharArray()) keypad.findViewWithTag(String.valueOf(digit)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void openingTheAppAfterTheTimeoutAsksForTheAppPin() {
        Activity main = signIn("bob.patel@mercy.example", "Pulse2024!");
        assertEquals(MainActivity.class, main.getClass());

        leaveApp();
        // opened again from the launcher after more than the 15 minutes the PIN lasts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        Activity unlock = launch();
        assertAsksForThePin(unlock);

        // the PIN screen's view made again on the same screen (as on a return from the back stack): its dots follow the keys
        FragmentManager fragments = ((FragmentActivity) unlock).getSupportFragmentManager();
        Fragment passcode = fragments.findFragmentById(R.id.fragment_container);
        fragments.beginTransaction().detach(passcode).commitNow();
        fragments.beginTransaction().attach(passcode).commitNow();
        enterPin(unlock, "1");
        assertEquals(1f, unlock.findViewById(R.id.boot_passcode_digit_1).getAlpha(), 0f);
        enterPin(unlock, "357");
        TextView error = unlock.findViewById(R.id.boot_passcode_error_text);
        assertEquals("1 failed attempt", error.getText().toString());
        assertFalse(unlock.isFinishing());
        waitUntil("the bad PIN count", () -> server.getLog().contains("POST /users/update_bad_pins"));

        enterPin(unlock, "2468");
        Activity next = settle(unlock);
        assertTrue(unlock.isFinishing());
        assertEquals(MainActivity.class, next.getClass());
    }

    /** The PIN timer reads the wall clock too: it runs on Robolectric's clock, as it does on the device's. */
    @Test
    @Config(instrumentedPackages = "com.seldeno.messenger.util")
    public void returningToTheRunningAppAsksForTheAppPinOnlyAfterTheTimeout() {
        Activity main = signIn("bob.patel@mercy.example", "Pulse2024!");
        assertEquals(MainActivity.class, main.getClass());

        // back from recents within the 15 minutes: the same main screen, no PIN
        leaveApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        running(main).restart().resume();
        assertEquals(main, settle(main));

        // back to the same main screen after the timeout
        leaveApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        running(main).restart().resume();
        Activity unlock = settle(main);
        assertAsksForThePin(unlock);

        // the right PIN closes the PIN screen over the same main screen
        enterPin(unlock, "2468");
        assertEquals(unlock, settle(unlock));
        assertTrue(unlock.isFinishing());
        assertFalse(main.isFinishing());

        // opened again from the launcher while it runs, within the timeout: the main screen, no PIN
        leaveApp();
        assertEquals(MainActivity.class, launch().getClass());
    }
}
