package com.seldeno.messenger;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amsconnectapp.messenger.R;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.startup.InitializationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import unnamed.SessionManager;

/** Runs the app against stubs/server, started in-process on a free port and named by AppStartup's setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String ALICE = "alice.nguyen@mercy.example";
    protected static final String ALICE_PASSWORD = "Heart2024!";
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = StubServer.start();
        System.setProperty("messenger.server_url", server.getUrl());
    }

    /** Starts the server again on this seed instead of the default one (stubs/server/seed.json), for a class's own data. */
    protected static void restartServerWith(JSONObject seed) throws IOException {
        Path file = Files.createTempFile("seed", ".json");
        file.toFile().deleteOnExit();
        Files.writeString(file, seed.toString());
        server.stop();
        server = StubServer.start(0, file.toString());
        System.setProperty("messenger.server_url", server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * What the system does when it starts the app's process and Robolectric leaves out: grants the manifest's
     * install-time permissions and starts the start-up content providers of the libraries (process lifecycle,
     * WorkManager). The process lifecycle outlives a test: it starts each one with no activity counted, as in a new process.
     */
    @Before
    public void startProcess() {
        shadowOf(app()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS);
        LifecycleOwner process = ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(process, "mStartedCounter", 0);
        ReflectionHelpers.setField(process, "mResumedCounter", 0);
        ReflectionHelpers.setField(process, "mPauseSent", true);
        ReflectionHelpers.setField(process, "mStopSent", true);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Robolectric.setupContentProvider(InitializationProvider.class, app().getPackageName() + ".androidx-startup");
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Whether the server takes this e-mail and password (a sign-in from elsewhere). */
    protected static boolean serverAccepts(String email, String password) throws IOException, JSONException {
        Request request = new Request.Builder().url(server.getUrl() + "2015-09-01/users/login")
                .post(new FormBody.Builder().add("email", email).add("password", password).build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getString("status").equals("ok");
        }
    }

    /** Draws the activity's window, as the screen shows it, to a PNG file. */
    protected static void drawTo(Activity activity, File file) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets the main looper, its timers and the app's background work run until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the main looper and the app's background work run for a while (the answer to a request the server has logged arrives). */
    protected static void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil("the time to pass", () -> System.currentTimeMillis() > end);
    }

    /** Does the action while the server is slow to answer: the requests sent meanwhile are answered after it. */
    protected static void whileServerIsSlow(Runnable action) {
        synchronized (ReflectionHelpers.getField(server, "state")) {
            action.run();
        }
    }

    /** Does what asks for a confirmation, waits for the dialog the app shows and taps its positive button. */
    protected static void confirm(String what, Runnable action) {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        waitUntil(what, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Recreates a running activity from its saved state, as the system does after it ended the app's process:
     * the static fields of the classes named start unset, as in the new process.
     */
    protected static Activity recreateInNewProcess(Activity activity, Class<?>... classes) throws IllegalAccessException {
        for (Class<?> type : classes) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                field.setAccessible(true);
                field.set(null, Array.get(Array.newInstance(field.getType(), 1), 0));
            }
        }
        return controllerOf(activity).recreate().get();
    }

    /** The controller through which Robolectric runs an activity's lifecycle. */
    @SuppressWarnings("unchecked")
    protected static ActivityController<Activity> controllerOf(Activity activity) {
        return (ActivityController<Activity>) ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /** Starts, as the system would, the activity the app asked for last, or returns null when it asked for none. */
    protected static Activity startNext() {
        Intent next = null;
        String name = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            ResolveInfo info = app().getPackageManager().resolveActivity(i, 0);
            if (i.getComponent() != null || info != null) {
                next = i;
                name = i.getComponent() != null ? i.getComponent().getClassName() : info.activityInfo.name;
            }
        }
        if (next == null) return null;
        try {
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app from its launcher activity and follows the activities it opens until one stays for a while. */
    protected static Activity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        shadowOf(app()).clearNextStartedActivities();
        app().startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return settle(null);
    }

    /** Follows the activities the app opens until none has been opened for two seconds; returns the one on top. */
    protected static Activity settle(Activity current) {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 2000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Activity next = startNext();
            if (next != null) {
                current = next;
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return current;
    }

    /** Signs in from the launcher with an e-mail and password, skips the biometric offer, and returns the screen that follows. */
    protected static Activity signIn(String email, String password) {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.boot_login_email_field)).setText(email);
        ((EditText) login.findViewById(R.id.boot_login_password_field)).setText(password);
        login.findViewById(R.id.boot_login_sign_in_button).performClick();
        Activity next = settle(login);
        View skip = next.findViewById(R.id.boot_biometrics_skip_button);
        if (skip == null) return next;
        skip.performClick();
        return settle(next);
    }

    /**
     * Alice's main screen: signs her in from the launcher, or, when an earlier test of the class (the same process)
     * signed her in, starts the app again from the launcher.
     */
    protected static Activity signInAlice() {
        Activity main = SessionManager.getCurrent() != null ? launch() : signIn(ALICE, ALICE_PASSWORD);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        return main;
    }

    /** Clicks the bottom-bar tab with that label on the main screen. */
    protected static void openTab(Activity main, int labelRes) {
        tabItem(main, labelRes).performClick();
        shadowOf(main.getMainLooper()).idle();
    }

    /** The bottom-bar tab with that label on the main screen. */
    protected static View tabItem(Activity main, int labelRes) {
        String label = main.getString(labelRes);
        for (View item : tabItems(main)) {
            if (label.contentEquals(((TextView) item.findViewById(R.id.bar_item_label)).getText())) return item;
        }
        throw new AssertionError("no tab " + label);
    }

    /** The bottom-bar tabs the main screen shows, left to right (the pager's pages). */
    protected static List<View> tabItems(Activity main) {
        List<View> items = new ArrayList<>();
        for (int id : new int[]{R.id.bar_item_0, R.id.bar_item_1, R.id.bar_item_2, R.id.bar_item_3}) {
            View item = main.findViewById(id);
            if (item.getVisibility() == View.VISIBLE) items.add(item);
        }
        return items;
    }
}
