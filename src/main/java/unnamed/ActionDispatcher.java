package unnamed;

import android.os.Bundle;

import com.seldeno.messenger.data.models.HCAppAction;

/**
 * Holds what the app was launched to do until the screen that does it is reached:
 * <ul>
 * <li>the launch data: a notification's bundle (its "thread_id" and "notified_user_id") or a link's action;</li>
 * <li>the thread to open once the main screen shows;</li>
 * <li>the action for the next sign-in screen (the message to show after the user was signed out);</li>
 * <li>the thread on screen now, whose new messages make no sound.</li>
 * </ul>
 */
public class ActionDispatcher {

    private static final ActionDispatcher instance = new ActionDispatcher();

    private HCAppAction action;
    private Bundle bundle;
    private String pendingThread;
    private String pendingAction;
    private String activeThread;

    private ActionDispatcher() {
    }

    public static ActionDispatcher getInstance() {
        return instance;
    }

    /**
     * A link was opened: its action waits until the app has validated the user.
     */
    public synchronized void dispatch(HCAppAction action) {
        this.action = action;
    }

    /**
     * The action of the launch data, or null.
     */
    public synchronized HCAppAction getAction() {
        return action;
    }

    /**
     * The launch data of a (re)start; a notification's bundle also names the thread to open.
     */
    public synchronized void storeBundle(Bundle bundle) {
        this.bundle = bundle;
        if (bundle != null) {
            String threadId = bundle.getString("thread_id");
            if (threadId != null && threadId.length() != 0) {
                pendingThread = threadId;
            }
        }
    }

    public synchronized Bundle getBundle() {
        return bundle;
    }

    /**
     * Replaces the launch data; the link's action is part of it, so it is dropped too.
     */
    public synchronized void setBundle(Bundle bundle) {
        this.bundle = bundle;
        this.action = null;
    }

    public synchronized String getPendingThread() {
        return pendingThread;
    }

    /**
     * Forgets the thread to open: the given one, or any with null.
     */
    public synchronized void clearPendingThread(String threadId) {
        if (threadId == null || threadId.equals(pendingThread)) {
            pendingThread = null;
        }
    }

    /**
     * The action waiting for the next sign-in screen (BootRootActivity.handleAppAction), or null.
     */
    public synchronized String getPendingAction() {
        return pendingAction;
    }

    public synchronized void setPendingAction(String pendingAction) {
        this.pendingAction = pendingAction;
    }

    /**
     * The user was signed out: the next sign-in screen shows this message.
     */
    public synchronized void showMessage(String message) {
        setPendingAction(message);
    }

    public synchronized void setActiveThread(String threadId) {
        activeThread = threadId;
    }

    public synchronized void clearActiveThread() {
        activeThread = null;
    }

    public synchronized boolean isThreadActive(String threadId) {
        return threadId != null && threadId.equals(activeThread);
    }
}
