package com.seldeno.messenger.fragments;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.seldeno.messenger.BaseActivity;

/**
 * The base of the fragments that the app's activities host: their state, the host's progress dialog,
 * the soft keyboard and the host itself.
 */
public class BaseActivityFragment extends Fragment {

    /**
     * May the host go back from this fragment? A fragment that handles back itself returns false.
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Is the fragment attached to a living activity, with its view in place?
     */
    public boolean isAttachedAndActive() {
        Activity activity = getActivity();
        return isAdded() && !isRemoving() && getView() != null
                && activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Called when the user selects the fragment's tab again.
     */
    public void onTabReselected() {
    }

    /**
     * The host activity.
     */
    public BaseActivity getListener() {
        return (BaseActivity) getActivity();
    }

    public BaseActivity getActivityHost() {
        return getListener();
    }

    public AppCompatActivity getCompatActivity() {
        return (AppCompatActivity) getActivity();
    }

    // Progress, shown by the host

    /**
     * Shows the host's progress dialog with a message.
     */
    public void notifyListenerItem(int messageRes) {
        BaseActivity host = getListener();
        if (host != null) {
            host.showProgress(messageRes);
        }
    }

    /**
     * Shows the host's progress dialog without a message.
     */
    public void notifyListenerAction() {
        notifyListenerItem(0);
    }

    /**
     * Hides the host's progress dialog.
     */
    public void notifyListenerFinished() {
        BaseActivity host = getListener();
        if (host != null) {
            host.hideProgress();
        }
    }

    // Keyboard

    public void hideKeyboard() {
        BaseActivity host = getListener();
        if (host != null) {
            host.hideKeyboard();
        }
    }

    public void showKeyboard(View view) {
        BaseActivity host = getListener();
        if (host != null) {
            host.showKeyboard(view);
        }
    }
}
