/*
 * Exercises the shifts screen reached from the Account tab's services preference, and checks each
 * change both on screen and in the server's stored shifts. A shared opener signs in, opens the
 * screen and waits for its list; each test then acts through the UI and reads the result back from
 * the server as the signed-in user. One test turns automatic scheduling off, one picks a service
 * by hand on a second screen, and one gives a scheduled shift a last day through a date picker.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.SettingsPrefsFragment;
import com.seldeno.messenger.util.DateUtils;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Services and shifts (Account tab, "Using services"): the user's shifts, automatic scheduling, services by hand, a shift changed. */
public class ShiftsTest extends AccountScreens {

    /**
     * Reads the stored shifts straight from the server with the user's own credentials, so
     * assertions see what was saved rather than what the screen shows.
     */
    private static JSONObject shiftsOnServer() throws Exception {
        return new ServerView(server.getUrl(), ALICE, ALICE_PASSWORD).get("shifts");
    }

    private static Activity openShifts() {
        Activity main = signInAlice();
        SettingsPrefsFragment settings = openAccountTab(main);
        clickPreference(settings, "inbox_menu_service");
        Activity shifts = openOver(main);
        assertEquals(ShiftsActivity.class, shifts.getClass());
        RecyclerView list = shifts.findViewById(R.id.shifts_list);
        // The list fills after a server call; waiting for at least two rows lets the tests find
        // the two services they look up by name.
        waitUntil("the shifts", () -> list.getAdapter().getItemCount() >= 2);
        return shifts;
    }

    private static RecyclerView list(Activity shifts) {
        return shifts.findViewById(R.id.shifts_list);
    }

    @Test
    public void theShiftsAreListedAndAutomaticShiftsTurnedOff() throws Exception {
        Activity shifts = openShifts();
        View onCall = rowWithText(list(shifts), "Cardiology On Call");
        // A daily shift's detail line begins with the every-day label followed by a comma and a
        // space, before whatever the screen appends.
        assertTrue(((TextView) onCall.findViewById(R.id.shifts_row_detail)).getText().toString().startsWith(shifts.getString(R.string.shifts_every_day) + ", "));
        rowWithText(list(shifts), "Rapid Response");

        Button automatic = shifts.findViewById(R.id.shifts_auto_schedule_button);
        assertEquals(View.VISIBLE, automatic.getVisibility());
        assertEquals(shifts.getString(R.string.shifts_disable_automated), automatic.getText().toString());
        automatic.performClick();
        // The click's effects are asynchronous, so the test waits for the notice dialog before
        // reading the setting from the server.
        waitUntil("the notice", () -> ((FragmentActivity) shifts).getSupportFragmentManager().findFragmentByTag("shifts-automated-dialog") != null);
        assertEquals("off", shiftsOnServer().getString("auto_schedule"));
    }

    @Test
    public void servicesCoveredByHandAreSaved() throws Exception {
        Activity shifts = openShifts();
        shadowOf(shifts).clickMenuItem(R.id.menu_add);
        Activity services = openOver(shifts);
        assertEquals(ServicesActivity.class, services.getClass());
        RecyclerView serviceList = services.findViewById(R.id.services_list);
        waitUntil("the services", () -> serviceList.getAdapter().getItemCount() > 0);
        CheckBox rapid = rowWithText(serviceList, "Rapid Response").findViewById(R.id.services_row_checkbox);
        // The service starts unchecked, so the single click selects it; the saved list must then
        // hold exactly this one entry.
        assertFalse(rapid.isChecked());
        rapid.performClick();
        shadowOf(services).clickMenuItem(R.id.menu_save);
        returnTo(services, shifts);

        JSONArray byHand = shiftsOnServer().getJSONArray("roles");
        assertEquals(1, byHand.length());
        assertEquals("Rapid Response", byHand.getJSONObject(0).getString("description"));
        // the shifts screen shows them as the shift covered by hand
        waitUntil("the services covered by hand", () -> {
            // The list updates asynchronously after returning; the services picked by hand show as
            // one row whose detail is the manual label and whose title names the service.
            View row = rowWithText(list(shifts), shifts.getString(R.string.shifts_manual_detail));
            return "Rapid Response".contentEquals(((TextView) row.findViewById(R.id.shifts_row_title)).getText());
        });
    }

    @Test
    public void aScheduledShiftIsGivenALastDayAndSaved() throws Exception {
        Activity shifts = openShifts();
        rowWithText(list(shifts), "Cardiology On Call").performClick();
        Activity edit = openOver(shifts);
        assertEquals(ShiftEditActivity.class, edit.getClass());
        assertEquals("Cardiology On Call", ((TextView) edit.findViewById(R.id.shift_edit_services)).getText().toString());
        assertTrue(((CheckBox) edit.findViewById(R.id.shift_edit_sunday)).isChecked());
        TextView lastDay = edit.findViewById(R.id.shift_edit_end_date);
        assertEquals(edit.getString(R.string.shift_edit_no_end_date), lastDay.getText().toString());

        // the last day: four weeks from now
        lastDay.performClick();
        // Opening the end date shows a DatePickerDialog; setting its date and pressing the
        // positive button acts as the user's choice.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Calendar rolls the date over month and year ends, so from 20 December adding 28 days
        // gives 17 January of the next year.
        day.add(Calendar.DAY_OF_MONTH, 28);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets any work posted by the dialog's click run before the field
        // is read.
        shadowOf(edit.getMainLooper()).idle();
        assertEquals(DateUtils.formatDateWithYear(day.getTime()), lastDay.getText().toString());
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        returnTo(edit, shifts);

        // The test takes the shift with id s-1 to be the one it edited and picks it out of the
        // saved shifts.
        JSONObject onCall = null;
        JSONArray saved = shiftsOnServer().getJSONArray("shifts");
        for (int i = 0; i < saved.length(); i++) {
            if ("s-1".equals(saved.getJSONObject(i).getString("id"))) onCall = saved.getJSONObject(i);
        }
        Calendar end = Calendar.getInstance();
        end.setTime(DateUtils.parseIsoDateTime(onCall.getString("end")));
        // Only the day of the year is compared, with the server's end time read into a local
        // calendar; the seven-entry repeat list shows that setting an end left the every-day
        // schedule as it was.
        assertEquals(day.get(Calendar.DAY_OF_YEAR), end.get(Calendar.DAY_OF_YEAR));
        assertEquals("[0,1,2,3,4,5,6]", onCall.getJSONObject("recurring").getJSONArray("days").toString());
    }
}
