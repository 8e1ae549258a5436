package com.seldeno.messenger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.ApiCallback2;
import unnamed.ServerApi;
import unnamed.SessionManager;

/** What the patient, profile, group and service tests share: alice's main screen, its tabs, and reading screens. */
final class PeopleScreens {
    private PeopleScreens() {
    }

    /**
     * Alice's main screen: signs her in from the launcher, or, when an earlier test of the class (the same process)
     * signed her in, starts the app again from the launcher.
     */
    static Activity signInAlice() {
        Activity main = SessionManager.getCurrent() != null ? AppTestBase.launch()
                : AppTestBase.signIn("alice.nguyen@mercy.example", "Heart2024!");
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        return main;
    }

    /** Taps the bottom-bar item with this label. */
    static void openTab(Activity main, int labelId) {
        String label = main.getString(labelId);
        for (int id : new int[]{R.id.bar_item_0, R.id.bar_item_1, R.id.bar_item_2, R.id.bar_item_3}) {
            View item = main.findViewById(id);
            TextView text = item.findViewById(R.id.bar_item_label);
            if (item.getVisibility() == View.VISIBLE && label.contentEquals(text.getText())) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no tab " + label);
    }

    /** The texts of the TextViews shown under a view, in layout order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The child of a list (or other view group) that shows this text. */
    static View childWithText(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** Taps the row of a list that shows this text, as a tap on a list row does (the list's item click). */
    static void tapRow(ListView list, String text) {
        View row = childWithText(list, text);
        assertNotNull(text + " in " + texts(list), row);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The dialog fragment shown under that tag, once its dialog is up. */
    static DialogFragment dialog(Activity activity, String tag) {
        DialogFragment[] shown = new DialogFragment[1];
        AppTestBase.waitUntil("the dialog", () -> (shown[0] = (DialogFragment) ((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag(tag)) != null && shown[0].getDialog() != null
                && shown[0].getDialog().isShowing());
        return shown[0];
    }

    /** Sends a request through the app's ServerApi and returns what its callback got (the answer, or the failure). */
    static Object ask(java.util.function.Consumer<ApiCallback2> request) {
        Object[] answer = new Object[1];
        request.accept(new ApiCallback2() {
            @Override
            public void apiRequestFailed(Exception e) {
                answer[0] = e;
            }

            @Override
            public void apiRequestSucceeded(Object result) {
                answer[0] = result == null ? "" : result;
            }
        });
        AppTestBase.waitUntil("the server's answer", () -> answer[0] != null);
        return answer[0];
    }

    /** A person's profile as the server has it now. */
    static JSONObject profileOnServer(String userId) {
        Object answer = ask(callback -> ServerApi.getInstance().fetchPatient(AppTestBase.app(), userId, null, null, callback));
        assertNotNull(answer);
        return ((JSONObject) answer).optJSONObject("profile");
    }
}
