/*
 * Tests the Patients tab of the main screen against the stub server and holds static helpers that
 * the profile and unwatch tests call: opening the tab, reading the patient rows the RecyclerView
 * has laid out, finding a row by name, starting a search and fetching the watched list straight
 * from the server. The lists load asynchronously, so every check polls with waitUntil and reads
 * the server's request log to see which endpoints the tab called. Some tests make an endpoint fail
 * for a while to check the empty, retry and reload behaviour.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.fragments.PatientsFragment;
import com.seldeno.messenger.ui.PatientRowView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.ServerApi;

/** The Patients tab: the user's watched and recent patients, patient search, and watching and unwatching a patient. */
@Config(qualifiers = "w411dp-h891dp") // a phone tall enough to show every row of the list
public class PatientsTest extends AppTestBase {

    /** Signs alice in and opens the Patients tab (shown where patient-centric messaging is on). */
    static View openPatientsTab() {
        // Signs in through the base class and hands the resulting main screen to the overload
        // below.
        return openPatientsTab(signInAlice());
    }

    static View openPatientsTab(Activity main) {
        // The tab is chosen by its menu label.
        openTab(main, R.string.menu_patients);
        // A one-element array lets the polling lambda keep the fragment it found.
        PatientsFragment[] tab = new PatientsFragment[1];
        waitUntil("the Patients tab", () -> {
            for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
                // Only a resumed PatientsFragment counts, so a fragment the pager keeps for a
                // neighbouring tab is not taken; if several qualify, the last one in the list
                // wins.
                if (f instanceof PatientsFragment && f.isResumed()) tab[0] = (PatientsFragment) f;
            }
            return tab[0] != null;
        });
        // requireView throws if the fragment has no view.
        return tab[0].requireView();
    }

    /** The names in the patient rows the list shows, top to bottom. */
    static List<String> rowNames(View tab) {
        RecyclerView list = tab.findViewById(R.id.patients_list_view);
        List<String> names = new ArrayList<>();
        // Only the children laid out are read, and children that are not patient rows are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof PatientRowView) {
                names.add(((TextView) list.getChildAt(i).findViewById(R.id.patientNameView)).getText().toString());
            }
        }
        return names;
    }

    /**
     * Returns the first match from the top, or null: a name that appears in both lists yields the
     * upper row, which is why the watched row is found at the top.
     */
    static PatientRowView row(View tab, String name) {
        RecyclerView list = tab.findViewById(R.id.patients_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof PatientRowView
                    && ((TextView) child.findViewById(R.id.patientNameView)).getText().toString().equals(name)) {
                return (PatientRowView) child;
            }
        }
        return null;
    }

    static void search(View tab, String text) {
        // The button opens the search input before its text is set; the search starts from the
        // text change alone, with no submit action.
        tab.findViewById(R.id.patients_search_button).performClick();
        ((EditText) tab.findViewById(R.id.patients_search_input)).setText(text);
    }

    /** The names of the patients the server says the user watches, fetched as the tab fetches them. */
    static List<String> watchedOnServer() {
        // ask waits for the callback; on a failure it returns the exception, and the cast then
        // throws ClassCastException.
        Object answer = PeopleScreens.ask(callback -> ServerApi.getInstance().fetchWatchedPatients(app(), callback));
        List<String> names = new ArrayList<>();
        for (HCPatient p : ((ServerApi.PatientListResult) answer).watchedPatients) names.add(p.getName());
        return names;
    }

    @Test
    public void patientsTabShowsWatchedThenRecentPatients() {
        View tab = openPatientsTab();
        // Waiting for a recent patient means the watched and recent lists have both been bound.
        waitUntil("the patient lists", () -> rowNames(tab).contains("Maria Garcia"));
        // alice watches Jordan Smith (first, as watched patients come first); she recently looked at Maria Garcia
        // and Jordan Smith (last)
        List<String> names = rowNames(tab);
        // Watched patients come first, so the watched one is at index 0 and appears again among
        // the recent ones at the end.
        assertEquals("Jordan Smith", names.get(0));
        assertEquals(List.of("Maria Garcia", "Jordan Smith"), names.subList(names.size() - 2, names.size()));
        // Both lists are fetched through the graphql endpoint.
        assertTrue(server.getLog().contains("POST /graphql"));
        // The content description tells add from remove, as the button shows an icon rather than a
        // text.
        assertEquals(app().getString(R.string.cd_add_patient),
                row(tab, "Maria Garcia").findViewById(R.id.patientMessageButton).getContentDescription());
        PatientRowView watched = row(tab, "Jordan Smith");
        assertEquals("MRN100234", ((TextView) watched.findViewById(R.id.pidValue)).getText().toString());
        assertEquals(app().getString(R.string.cd_remove_patient),
                watched.findViewById(R.id.patientMessageButton).getContentDescription());
    }

    @Test
    public void searchingFindsAPatientAndWatchingAddsThemOnTheServer() {
        View tab = openPatientsTab();
        waitUntil("the patient lists", () -> rowNames(tab).contains("Maria Garcia"));
        search(tab, "brooks");
        // Search results replace both lists, so the one match is the only row.
        waitUntil("the search results", () -> rowNames(tab).equals(List.of("Samuel Brooks")));
        PatientRowView brooks = row(tab, "Samuel Brooks");
        assertEquals(app().getString(R.string.cd_add_patient),
                brooks.findViewById(R.id.patientMessageButton).getContentDescription());

        brooks.findViewById(R.id.patientMessageButton).performClick();
        waitUntil("the watch request", () -> server.getLog().contains("POST /2014-11-01/patients/watch/p-102"));

        // with the search cleared, the watched patients hold the new one; so does the server's list
        ((EditText) tab.findViewById(R.id.patients_search_input)).setText("");
        // Cleared, the list is the two watched patients, then the two recent ones, so one name
        // shows twice.
        waitUntil("the watched patients", () -> rowNames(tab).equals(List.of("Jordan Smith", "Samuel Brooks", "Maria Garcia", "Jordan Smith")));
        // The server's order matches the watched part of the list: the earlier patient first, the
        // new one second.
        assertEquals(List.of("Jordan Smith", "Samuel Brooks"), watchedOnServer());
    }

    @Test
    public void searchWithNoMatchSaysSo() {
        View tab = openPatientsTab();
        waitUntil("the patient lists", () -> rowNames(tab).contains("Maria Garcia"));
        search(tab, "zzyzx");
        View noResults = tab.findViewById(R.id.patients_no_results_view);
        waitUntil("the no-results message", () -> noResults.getVisibility() == View.VISIBLE);
        assertTrue(rowNames(tab).isEmpty());
        assertTrue(((TextView) tab.findViewById(R.id.no_results_message)).getText().toString().contains("zzyzx"));
        assertTrue(server.getLog().contains("GET /2014-11-01/patients/search"));
    }

    @Test
    public void aListThatFailsToLoadShowsAsEmptyAndAFailedSearchCanBeRunAgain() {
        // With the lists endpoint failing, the tab must fall back to its empty view instead of a
        // spinner.
        server.makeUnavailable("graphql");
        View tab;
        try {
            tab = openPatientsTab();
            View empty = tab.findViewById(R.id.patients_empty_view);
            waitUntil("the empty list", () -> empty.getVisibility() == View.VISIBLE);
        } finally {
            server.restore();
        }

        server.makeUnavailable("2014-11-01/patients/search");
        try {
            // Earlier searches are counted so that the wait below notices only the new one.
            int searches = Collections.frequency(server.getLog(), "GET /2014-11-01/patients/search");
            search(tab, "brooks");
            waitUntil("the search", () -> Collections.frequency(server.getLog(), "GET /2014-11-01/patients/search") > searches);
            // Waits a second so the failed search is handled before the endpoint is restored.
            waitFor(1000);
        } finally {
            server.restore();
        }
        // the user asks again for the same text
        ((EditText) tab.findViewById(R.id.patients_search_input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Resending the same text must run the search again and show the match.
        waitUntil("the search results", () -> rowNames(tab).equals(List.of("Samuel Brooks")));
    }

    @Test
    public void aListThatLoadsWhileAnotherTabIsShownLoadsAgainOnReturn() {
        Activity main = signInAlice();
        // the pager keeps the tabs next to the one shown: the user goes from tab to tab one at a time, to the last
        List<View> tabs = tabItems(main);
        // Tapping each tab in order, with the looper idled in between, ends on the last tab.
        for (View item : tabs) {
            item.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        int loads = Collections.frequency(server.getLog(), "POST /graphql");
        // the Patients tab (the first) starts its load; the user moves on two tabs before it ends
        for (int i = tabs.size() - 2; i >= 0; i--) tabs.get(i).performClick();
        tabs.get(1).performClick();
        // At the third tab the Patients tab is no longer next to the shown one, so its load ends
        // while it is off screen.
        tabs.get(2).performClick();
        waitUntil("the load", () -> Collections.frequency(server.getLog(), "POST /graphql") > loads);
        // Gives the load's answer time to arrive while another tab is shown.
        waitFor(1000);

        // Counts loads so far, so the next wait notices only a new load.
        int done = Collections.frequency(server.getLog(), "POST /graphql");
        tabs.get(1).performClick();
        View tab = openPatientsTab(main);
        // A new load must be logged, proving the returning tab fetches again instead of keeping
        // the answer that came while it was off screen.
        waitUntil("the list to load again", () -> Collections.frequency(server.getLog(), "POST /graphql") > done);
        waitUntil("the patient lists", () -> rowNames(tab).contains("Maria Garcia"));
    }
}
