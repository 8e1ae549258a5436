package com.seldeno.messenger;

import static org.junit.Assert.assertNotNull;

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

import unnamed.ApiRequestCallback;
import unnamed.ServerApi;

/** What the patient, profile, group and service tests share: reading screens, and asking the server. */
final class PeopleScreens {
    private PeopleScreens() {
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
    static Object ask(java.util.function.Consumer<ApiRequestCallback> request) {
        Object[] answer = new Object[1];
        request.accept(new ApiRequestCallback() {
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
        Object answer = ask(callback -> ServerApi.getInstance().fetchProfile(AppTestBase.app(), userId, null, null, callback));
        assertNotNull(answer);
        return ((JSONObject) answer).optJSONObject("profile");
    }
}
