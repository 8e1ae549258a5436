/*
 * Tests a patient's profile screen against the stub server, reached by tapping a row on the
 * Patients tab through the static helpers of PatientsTest. Before the tests run, the stub server
 * is restarted with its seed altered so the first seeded patient's last field holds a long note.
 * Each test then reads the info list, the watched button or the history list straight from the
 * view tree. Because details and history load asynchronously, every check polls with waitUntil
 * until both the server's request log and the screen show the expected state.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.data.models.HCDetailInfoItem;
import com.seldeno.messenger.ui.DetailInfoRowView;
import com.seldeno.messenger.ui.InboxRowView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** A patient's profile, opened from the Patients tab: the details from the server, watching, and the history. */
@Config(qualifiers = "w411dp-h891dp")
public class PatientProfileTest extends AppTestBase {
    /**
     * The note has to be longer than the info tab's cutoff: the tab shows only its first 94
     * characters followed by " ...more", as the reuse test checks.
     */
    private static final String LONG_NOTE = "Admitted for chest pain; troponin negative x2. Cardiology to review the echo "
            + "and the stress test before discharge.";

    /** The default seed with a note on Jordan Smith long enough for the info tab to shorten it. */
    @BeforeClass
    public static void seedALongNote() throws Exception {
        // The path is relative, so it resolves against the working directory of the test run.
        JSONObject seed = new JSONObject(Files.readString(Path.of("stubs/server/seed.json")));
        // Only the last field of the first seeded patient is overwritten; the reuse test finds the
        // note through the row labelled Notes, so that field must carry that label in the seed.
        JSONArray fields = seed.getJSONArray("patients").getJSONObject(0).getJSONArray("fields");
        fields.getJSONObject(fields.length() - 1).put("value", LONG_NOTE);
        // As a BeforeClass step this runs once, so every test in the class sees the altered seed.
        restartServerWith(seed);
    }

    /** Opens the profile of the patient in that row of the Patients tab. */
    static Activity openPatient(String name) {
        // The tab lists load after it opens, so the row is polled for before it is tapped.
        View tab = PatientsTest.openPatientsTab();
        waitUntil("the patient lists", () -> PatientsTest.row(tab, name) != null);
        PatientsTest.row(tab, name).performClick();
        // settle returns the activity shown after the tap; the assertion fails if the tap did not
        // open a profile.
        Activity profile = settle((Activity) tab.getContext());
        assertEquals(PatientProfileActivity.class, profile.getClass());
        return profile;
    }

    /** The label and value of each detail row the info tab shows. */
    private static Map<String, String> fields(Activity profile) {
        // A LinkedHashMap keeps the rows in list order; a repeated label overwrites the earlier
        // value.
        Map<String, String> out = new LinkedHashMap<>();
        ListView list = profile.findViewById(R.id.profileInfoList);
        // The null check returns an empty map while the info list is not inflated yet, so
        // waitUntil can poll this safely from the start.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Only the list's current child views are read, not its adapter, and children of other
            // row types are skipped.
            if (list.getChildAt(i) instanceof DetailInfoRowView) {
                View row = list.getChildAt(i);
                out.put(((TextView) row.findViewById(R.id.labelText)).getText().toString(),
                        ((TextView) row.findViewById(R.id.valueText)).getText().toString());
            }
        }
        return out;
    }

    /**
     * Returns null until the button is inflated, which is why callers check it before reading its
     * text.
     */
    private static Button watchedButton(Activity profile) {
        return profile.findViewById(R.id.watched_button);
    }

    @Test
    public void infoTabShowsThePatientsDetailsFromTheServer() {
        Activity profile = openPatient("Jordan Smith");
        // The record number is in the header, which shows before the details arrive.
        assertTrue(((TextView) profile.findViewById(R.id.patient_profile_pid)).getText().toString().contains("MRN100234"));
        // Location comes from the fetched details, so its row appearing means the details response
        // has been bound.
        waitUntil("the patient's details", () -> fields(profile).containsKey("Location"));
        assertTrue(server.getLog().contains("GET /2014-11-01/patients/p-100"));
        Map<String, String> fields = fields(profile);
        assertEquals("CCU Bed 12", fields.get("Location"));
        assertEquals("Alice Nguyen, MD", fields.get("Attending"));
        // alice watches this patient: the button under the details takes the patient off the list
        waitUntil("the watched button", () -> watchedButton(profile) != null && watchedButton(profile).isShown());
        // The button offers removal because the signed-in user already watches this patient in the
        // seed.
        assertEquals(app().getString(R.string.patient_remove_watched_button), watchedButton(profile).getText().toString());
    }

    /** A row that the list takes back (as it does on a scroll) for another field shows that field's value, also when tapped. */
    @Test
    public void aReusedRowKeepsItsFieldsValueWhenTapped() {
        // Exercises the adapter directly, handing a row back as the list does when it recycles one
        // on a scroll.
        Activity profile = openPatient("Jordan Smith");
        waitUntil("the patient's details", () -> fields(profile).containsKey("Location"));
        ListView list = profile.findViewById(R.id.profileInfoList);
        // Each index stays -1 if no item carries that label.
        int notes = -1, location = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not detail items get an empty label, so they never match.
            String label = item instanceof HCDetailInfoItem ? ((HCDetailInfoItem) item).getLabel() : "";
            if (label.equals("Notes")) notes = i;
            if (label.equals("Location")) location = i;
        }
        // A null convertView makes the adapter build a fresh row, as for a first display.
        View row = list.getAdapter().getView(notes, null, list);
        TextView value = row.findViewById(R.id.valueText);
        // With the 94-character cutoff the value reads the note's first 94 characters plus "
        // ...more", not the whole note.
        assertEquals(LONG_NOTE.substring(0, 94) + " ...more", value.getText().toString());

        // Passing the same row as convertView rebinds it to Location; value still refers to that
        // row's TextView.
        list.getAdapter().getView(location, row, list);
        // A tap on the rebound value must leave the Location text in place rather than bring back
        // the note the row showed before.
        value.performClick();
        assertEquals("CCU Bed 12", value.getText().toString());
        // the note, not tapped, is still shortened when its row comes back
        list.getAdapter().getView(notes, row, list);
        // The rebound note row is shortened again, so tapping the other field did not mark the
        // note as expanded.
        assertEquals(LONG_NOTE.substring(0, 94) + " ...more", value.getText().toString());
    }

    @Test
    public void detailsTheServerCannotSendStopTheSpinner() {
        // The details endpoint for this patient fails for the test; the finally block restores it
        // even if an assertion fails, so later tests see a working server.
        server.makeUnavailable("2014-11-01/patients/p-102");
        try {
            View tab = PatientsTest.openPatientsTab();
            // This patient is in neither default list, so it is reached through a search.
            PatientsTest.search(tab, "brooks");
            waitUntil("the search results", () -> PatientsTest.row(tab, "Samuel Brooks") != null);
            PatientsTest.row(tab, "Samuel Brooks").performClick();
            Activity profile = settle((Activity) tab.getContext());
            // The spinner is looked up in the info list's parent, where it sits beside the list.
            View spinner = ((View) profile.findViewById(R.id.profileInfoList).getParent()).findViewById(R.id.progressBar);
            waitUntil("the details request", () -> server.getLog().contains("GET /2014-11-01/patients/p-102"));
            // isShown turns false once the spinner or an ancestor is hidden, so this passes when
            // the failure is handled.
            waitUntil("the spinner to stop", () -> !spinner.isShown());
        } finally {
            server.restore();
        }
    }

    @Test
    public void watchingFromTheProfileAddsThePatientOnTheServer() {
        // This patient is not watched in the seed, so the button starts with the add label.
        Activity profile = openPatient("Maria Garcia");
        // Potassium is one of this patient's fetched fields, so its row means the details have
        // loaded.
        waitUntil("the patient's details", () -> fields(profile).containsKey("Potassium"));
        assertEquals(app().getString(R.string.patient_add_watched_button), watchedButton(profile).getText().toString());
        watchedButton(profile).performClick();
        waitUntil("the watch request", () -> server.getLog().contains("POST /2014-11-01/patients/watch/p-101"));
        // The label is polled because it changes only after the watch request is answered.
        waitUntil("the button to change", () -> watchedButton(profile).getText().toString()
                .equals(app().getString(R.string.patient_remove_watched_button)));
        // Checks with a fresh fetch from the server, not with what the screen shows.
        assertTrue(PatientsTest.watchedOnServer().contains("Maria Garcia"));
    }

    @Test
    public void historyTabListsTheConversationsAboutThePatientAndOpensOne() {
        Activity profile = openPatient("Jordan Smith");
        ((ViewPager) profile.findViewById(R.id.patient_profile_pager)).setCurrentItem(1);
        // A one-element array lets the lambda keep the list it found, since a captured local must
        // be effectively final.
        ListView[] history = new ListView[1];
        // The history list exists only once the second page has been built, so it may be null at
        // first.
        waitUntil("the history", () -> (history[0] = profile.findViewById(R.id.historyList)) != null
                && subjects(history[0]).contains("Bed 12 follow-up"));
        assertTrue(server.getLog().contains("GET /2015-02-01/patients/threads/p-100"));
        // only the conversations about this patient
        assertEquals(List.of("Bed 12 follow-up"), subjects(history[0]));

        // The tap goes to the row's inner layout view rather than to the list row itself.
        rowWithSubject(history[0], "Bed 12 follow-up").findViewById(R.id.inbox_main_layout).performClick();
        Activity thread = settle(profile);
        assertEquals(ThreadActivity.class, thread.getClass());
    }

    @Test
    public void aPatientWithNoConversationsHasAnEmptyHistory() {
        View tab = PatientsTest.openPatientsTab();
        PatientsTest.search(tab, "brooks");
        waitUntil("the search results", () -> PatientsTest.row(tab, "Samuel Brooks") != null);
        PatientsTest.row(tab, "Samuel Brooks").performClick();
        Activity profile = settle((Activity) tab.getContext());
        assertEquals(PatientProfileActivity.class, profile.getClass());
        ((ViewPager) profile.findViewById(R.id.patient_profile_pager)).setCurrentItem(1);
        // Both the request and the shown empty view are required, so the wait does not end before
        // the answer is handled.
        waitUntil("the history", () -> server.getLog().contains("GET /2015-02-01/patients/threads/p-102")
                && profile.findViewById(R.id.historyEmptyView) != null && profile.findViewById(R.id.historyEmptyView).isShown());
        // A zero adapter count shows the list holds no rows at all, not merely hidden ones.
        assertEquals(0, ((ListView) profile.findViewById(R.id.historyList)).getAdapter().getCount());
    }

    /**
     * Reads only the laid-out InboxRowView children, so it reflects what is on screen.
     */
    private static List<String> subjects(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof InboxRowView) {
                out.add(((TextView) list.getChildAt(i).findViewById(R.id.inbox_thread_subject_or_workflow)).getText().toString());
            }
        }
        return out;
    }

    /**
     * Returns null when no shown row has that subject.
     */
    private static View rowWithSubject(ViewGroup list, String subject) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof InboxRowView && ((TextView) row.findViewById(R.id.inbox_thread_subject_or_workflow))
                    .getText().toString().equals(subject)) {
                return row;
            }
        }
        return null;
    }
}
