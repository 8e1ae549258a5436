/*
 * Robolectric tests that feed the app push payloads the way Firebase hands them to
 * FCMListenerService, then check the posted notification and what its actions send to the server.
 * pushBobsMessage first posts a real reply as the second member, so the server holds the message,
 * then builds the data bundle with that message's id and delivers it. The tests read the resulting
 * notification through the shadow notification manager. Push is switched on through system
 * properties set before the class runs and cleared after it, and the last test runs the token
 * registration job by hand.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;

import com.amsconnectapp.messenger.R;
import com.google.firebase.messaging.RemoteMessage;
import com.seldeno.messenger.services.FCMListenerService;
import com.seldeno.messenger.services.NotificationService;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Push: a message handed to the app as Firebase would hand it, the notification's actions, and a new push token. */
public class PushTest extends MessagingTestBase {

    @BeforeClass
    public static void configurePush() {
        // the build's settings that switch push on (AppStartup reads them when the app starts)
        System.setProperty("messenger.sender_id", "104729");
        System.setProperty("messenger.push_enabled", "true");
    }

    @AfterClass
    public static void unconfigurePush() {
        // Clearing both properties keeps push switched off for test classes that run later in the
        // same JVM.
        System.clearProperty("messenger.sender_id");
        System.clearProperty("messenger.push_enabled");
    }

    /** Bob writes in the conversation; the server pushes it to alice, as Firebase delivers it. Returns the message id. */
    private static String pushBobsMessage(Member bob, String threadId, String text) throws Exception {
        // The message is posted on the server first, so the id carried by the push names a real
        // message.
        JSONObject message = bob.post("thread/reply/" + threadId, "message", text).getJSONObject("message");
        Bundle data = new Bundle();
        data.putString("notified_user_id", "u-alice");
        data.putString("thread_id", threadId);
        data.putString("message_id", message.getString("_id"));
        data.putString("message", "Bob Patel sent you a message");
        data.putString("display_message", "true");
        // The actions string lists the buttons the notification should carry, and the tests look
        // up the reply and mark-read actions among them.
        data.putString("actions", "reply,read,archive");
        data.putString("count", "1");
        // The service is created through Robolectric and onMessageReceived is called directly, the
        // method Firebase calls with an incoming message.
        Robolectric.buildService(FCMListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        return message.getString("_id");
    }

    private static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    private static Notification.Action action(Notification n, int title) {
        for (Notification.Action a : n.actions) {
            // Action titles are CharSequences, so contentEquals compares them with the resource
            // string; the first match is returned.
            if (app().getString(title).contentEquals(a.title)) return a;
        }
        throw new AssertionError("no action " + app().getString(title));
    }

    private static Notification posted() {
        waitUntil("the notification", () -> !shadowOf(notifications()).getAllNotifications().isEmpty());
        // Only the first posted notification is returned; a test that cares about more counts them
        // itself.
        return shadowOf(notifications()).getAllNotifications().get(0);
    }

    @Test
    public void aPushedMessageIsNotifiedAndAReplyFromTheNotificationReachesTheServer() throws Exception {
        signInAlice();
        Member bob = Member.signIn(BOB, BOB_PASSWORD);
        pushBobsMessage(bob, "t-1", "Telemetry alarm on bed 12 again.");

        Notification n = posted();
        assertEquals("Bob Patel sent you a message", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Telemetry alarm on bed 12 again.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Notification.Action reply = action(n, R.string.notification_action_reply);
        Intent answer = new Intent();
        Bundle typed = new Bundle();
        // The key must match the result key of the reply action's RemoteInput, because
        // addResultsToIntent copies only the results whose key a given RemoteInput names.
        typed.putCharSequence("REPLY_INPUT_KEY", "Coming now.");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
        // The typed text travels as fill-in data merged into the action's pending intent when it
        // is sent.
        reply.actionIntent.send(app(), 0, answer);
        // pushBobsMessage already posted to this path once, so the wait needs a second logged
        // entry: lastIndexOf beyond indexOf means at least two.
        waitUntil("the reply on the server", () -> server.getLog().contains("POST /thread/reply/t-1")
                && server.getLog().lastIndexOf("POST /thread/reply/t-1") > server.getLog().indexOf("POST /thread/reply/t-1"));
        assertTrue(contents(bob.thread("t-1")).contains("Coming now."));
        waitUntil("the notification gone", () -> shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void tappingTheNotificationOpensItsConversation() throws Exception {
        Activity main = signInAlice();
        pushBobsMessage(Member.signIn(BOB, BOB_PASSWORD), "t-1", "New strip attached for bed 12.");

        posted().contentIntent.send(); // the system starts the notification's intent
        Activity thread = settle(main);
        assertEquals(ThreadActivity.class, thread.getClass());
        assertTrue(shownMessages(thread).contains("New strip attached for bed 12."));
    }

    @Test
    public void markingReadFromTheNotificationReachesTheServer() throws Exception {
        signInAlice();
        Member bob = Member.signIn(BOB, BOB_PASSWORD);
        Member alice = Member.signIn(ALICE, ALICE_PASSWORD);
        String messageId = pushBobsMessage(bob, "t-1", "Strip looks fine now.");
        // The message starts unread for the recipient on the server, so a later read status can
        // only come from the notification's action.
        assertEquals("unread", alice.get("message/get/" + messageId).getJSONObject("message").getString("status"));

        action(posted(), R.string.notification_action_mark_read).actionIntent.send();
        waitUntil("the read mark on the server", () -> server.getLog().contains("POST /message/read/" + messageId));
        assertEquals("read", alice.get("message/get/" + messageId).getJSONObject("message").getString("status"));
        waitUntil("the notification gone", () -> shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void aMessageForTheConversationOnScreenIsNotNotified() throws Exception {
        Activity main = signInAlice();
        openInbox(main);
        openConversation(main, "Critical lab");
        Member bob = Member.signIn(BOB, BOB_PASSWORD);
        String onScreen = pushBobsMessage(bob, "t-3", "Repeat potassium is 5.2.");
        pushBobsMessage(bob, "t-1", "Telemetry is quiet now.");

        // only the other conversation's message is notified (notifications are tagged with their thread)
        posted();
        // Two messages were pushed, but exactly one notification is posted, and it is found under
        // tag t-1 with id 2.
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        assertNotNull(shadowOf(notifications()).getNotification("t-1", 2));
        // No request fetched the on-screen conversation's message by its id.
        assertTrue(server.getLog().stream().noneMatch(line -> line.equals("GET /message/get/" + onScreen)));
    }

    @Test
    public void aNewPushTokenIsRegisteredWithTheServer() {
        signInAlice();
        Robolectric.buildService(FCMListenerService.class).create().get().onNewToken("fcm-token-7f3a");

        // the system runs the registration job NotificationService scheduled
        JobInfo job = app().getSystemService(JobScheduler.class).getPendingJob(2000);
        // The job with id 2000 must be pending, run by NotificationService, and carry the new
        // token in its extras.
        assertNotNull(job);
        assertEquals(NotificationService.class.getName(), job.getService().getClassName());
        assertEquals("fcm-token-7f3a", job.getExtras().getString("EXTRA_FCM_TOKEN"));
        NotificationService service = Robolectric.buildService(NotificationService.class).create().bind().get();
        // onStartJob is called by hand with parameters built from the pending job's id and extras,
        // in place of the scheduler starting it.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        waitUntil("the token on the server", () -> server.getLog().contains("POST /users/push_token/register"));
    }
}
