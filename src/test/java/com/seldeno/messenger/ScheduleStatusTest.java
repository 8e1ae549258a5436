/*
 * Robolectric tests for the scheduled-status screens reached from the Account tab, comparing what
 * the app shows or sends with what the server holds. schedulesOnServer reads the list back over a
 * separate ServerView connection as the same user, so each test can check the server side apart
 * from the screen. openSchedules signs in and opens the list screen, and rowCount reports -1 until
 * the list has an adapter. The tests cover a seeded schedule and its deletion, times written by
 * the server, a new schedule with a custom auto-response, and a date range the app must refuse
 * without sending anything.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.SettingsPrefsFragment;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Scheduled statuses (Account tab, "Scheduled statuses"): the list from the server, a new one, and deleting one. */
public class ScheduleStatusTest extends AccountScreens {
    private static final String SEEDED_MESSAGE = "In a procedure; please message Bob Patel.";

    private static JSONArray schedulesOnServer() throws Exception {
        // The schedules come back under the user key; optJSONArray yields null if that key is
        // absent.
        return new ServerView(server.getUrl(), ALICE, ALICE_PASSWORD).post("users/scheduled_statuses", "user_id=u-alice").optJSONArray("user");
    }

    private static Activity openSchedules() {
        Activity main = signInAlice();
        SettingsPrefsFragment settings = openAccountTab(main);
        clickPreference(settings, "inbox_menu_schedule_status");
        Activity schedules = settle(main);
        assertEquals(ScheduleStatusActivity.class, schedules.getClass());
        return schedules;
    }

    private static RecyclerView list(Activity schedules) {
        return schedules.findViewById(R.id.schedule_status_list_view);
    }

    private static int rowCount(Activity schedules) {
        RecyclerView list = list(schedules);
        // Returning -1 when no adapter is set lets a wait for 0 or more mean the list is bound
        // even with no rows, while more than 0 means rows have arrived.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    @Test
    public void theScheduledStatusesAreListedAndOneIsDeleted() throws Exception {
        Activity schedules = openSchedules();
        waitUntil("the scheduled statuses", () -> rowCount(schedules) > 0);
        // The row is found by the auto-response text that the seeded schedule carries.
        View row = rowWithText(list(schedules), "Auto-response: " + SEEDED_MESSAGE);
        assertEquals("Busy", ((TextView) row.findViewById(R.id.schedule_status_row_status)).getText().toString());
        assertEquals("Covered by Bob Patel", ((TextView) row.findViewById(R.id.schedule_status_row_coverage)).getText().toString());
        int before = rowCount(schedules);

        row.findViewById(R.id.schedule_status_row_delete).performClick();
        // The row count must drop by exactly one, for example from 2 to 1.
        waitUntil("the list without it", () -> rowCount(schedules) == before - 1);
        JSONArray left = schedulesOnServer();
        for (int i = 0; i < left.length(); i++) {
            // No schedule left on the server may have the object id ss-1.
            assertTrue(!"ss-1".equals(left.getJSONObject(i).getString("object_id")));
        }
    }

    @Test
    public void aScheduledStatusShowsTheTimesTheServerSent() throws Exception {
        // set from another device; the server writes its times with microseconds
        JSONObject set = new ServerView(server.getUrl(), ALICE, ALICE_PASSWORD).post("users/schedule_status",
                "status=off&start_date=2031-03-04T09:00:00.900000&end_date=2031-03-04T17:30:00.900000");
        // The status must be ok before the list is opened, or the row looked for below could never
        // appear.
        assertEquals("ok", set.getString("status"));
        // The expected text parses the same instants as UTC, keeping three fractional digits, and
        // formats them in the default time zone; the minute pattern drops both the seconds and the
        // fraction.
        SimpleDateFormat shown = new SimpleDateFormat("EEE, MMM d, y, h:mm a", Locale.US);
        String times = shown.format(Date.from(Instant.parse("2031-03-04T09:00:00.900Z"))) + " To "
                + shown.format(Date.from(Instant.parse("2031-03-04T17:30:00.900Z")));

        Activity schedules = openSchedules();
        waitUntil("the scheduled statuses", () -> rowCount(schedules) > 0);
        // Finding a row with exactly this text is the whole check.
        rowWithText(list(schedules), times);
    }

    @Test
    public void aNewScheduledStatusIsSaved() throws Exception {
        Activity schedules = openSchedules();
        // Waiting for a count of at least 0 waits only for the adapter, since an empty list is
        // allowed here.
        waitUntil("the scheduled statuses", () -> rowCount(schedules) >= 0);
        int before = schedulesOnServer().length();
        shadowOf(schedules).clickMenuItem(R.id.menu_add);
        Activity create = settle(schedules);
        assertEquals(NewScheduleStatusActivity.class, create.getClass());

        ((RadioButton) create.findViewById(R.id.new_schedule_status_off)).performClick();
        // a custom auto-response, from the auto-response screen
        create.findViewById(R.id.new_schedule_status_auto_response).performClick();
        Activity autoResponse = openOver(create);
        RecyclerView modes = autoResponse.findViewById(R.id.auto_response_mode_list);
        // The list is laid out first because findViewHolderForAdapterPosition returns null for
        // positions that have no view holder yet.
        layout(modes);
        modes.findViewHolderForAdapterPosition(1).itemView.performClick(); // custom
        ((EditText) autoResponse.findViewById(R.id.auto_response_custom_text_view)).setText("On leave this week");
        // The custom text is handed back to the create screen, which must then show it in its
        // auto-response field.
        backWithResult(autoResponse, create);
        assertEquals("On leave this week", ((TextView) create.findViewById(R.id.new_schedule_status_auto_response)).getText().toString());

        shadowOf(create).clickMenuItem(R.id.menu_save);
        // The create screen finishing marks the save as done before the server is read back.
        waitUntil("the screen to close", create::isFinishing);
        JSONArray saved = schedulesOnServer();
        assertEquals(before + 1, saved.length());
        JSONObject added = null;
        // The new entry is found by its away_message, so the order of the server's list does not
        // matter.
        for (int i = 0; i < saved.length(); i++) {
            if ("On leave this week".equals(saved.getJSONObject(i).getString("away_message"))) added = saved.getJSONObject(i);
        }
        assertEquals("off", added.getString("status"));
        assertEquals("custom", added.getString("away_message_mode"));
    }

    @Test
    public void aScheduleThatEndsBeforeItStartsIsNotSent() throws Exception {
        Activity schedules = openSchedules();
        shadowOf(schedules).clickMenuItem(R.id.menu_add);
        Activity create = settle(schedules);
        // The log size now marks where the requests made after this point begin.
        int requests = server.getLog().size();

        // the end a day before the start
        create.findViewById(R.id.new_schedule_status_end_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar dayBefore = Calendar.getInstance();
        // Calendar.add carries across month and year ends; for example, on the first day of a
        // month it gives the previous month's last day.
        dayBefore.add(Calendar.DAY_OF_MONTH, -1);
        // DatePickerDialog takes the same zero-based month that Calendar stores, so no adjustment
        // is needed.
        picker.updateDate(dayBefore.get(Calendar.YEAR), dayBefore.get(Calendar.MONTH), dayBefore.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the dialog's pending work before save is tapped.
        shadowOf(create.getMainLooper()).idle();

        shadowOf(create).clickMenuItem(R.id.menu_save);
        shadowOf(create.getMainLooper()).idle();
        assertEquals(create.getString(R.string.new_schedule_status_invalid_dates), ShadowToast.getTextOfLatestToast());
        assertTrue(!create.isFinishing());
        // Only requests logged after the create screen opened are checked, and none may contain
        // schedule_status.
        assertTrue(server.getLog().subList(requests, server.getLog().size()).stream().noneMatch(l -> l.contains("schedule_status")));
    }
}
