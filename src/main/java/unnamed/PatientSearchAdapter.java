/*
 * Fills the patient field's suggestion list from the server. startSearch sends a patient search
 * for typed text. With empty text it clears the results, or in RECENT mode loads the watched
 * patients and then the recent ones. Each request takes an id from beginSearch and returns it with
 * the found list to showResults. Patients already in existingItems or already listed are skipped,
 * and search match details are kept by patient id for binding rows.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCPatientPlaceholder;
import com.seldeno.messenger.data.models.HCSearchMatch;
import com.seldeno.messenger.ui.PatientRowView;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The patient search of the patient field: typed text searches the patients; the last row offers the typed text
 * as a patient who is not in the records (unless unknown patients are hidden). Without text, the RECENT mode shows
 * the user's watched and recent patients; the SEARCH mode shows nothing.
 *
 * Tapping a row adds the patient as a token; its info button opens the patient.
 */
public class PatientSearchAdapter extends CompletionAdapter {

    public enum SearchMode {
        SEARCH, RECENT
    }

    /**
     * SEARCH is the default, so an empty query clears the list until RECENT is set.
     */
    private SearchMode searchMode = SearchMode.SEARCH;
    /**
     * When true, no placeholder row for the typed text is added.
     */
    private boolean hideUnknownPatients;
    /**
     * Match details from the last successful answer, keyed by patient id. Each successful answer,
     * search or RECENT, empties the map first, so patients from a RECENT load bind with no match.
     */
    private final Map<String, HCSearchMatch> matches = new HashMap<>();

    public PatientSearchAdapter(Context context) {
        super(context);
    }

    public SearchMode getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(SearchMode mode) {
        searchMode = mode;
    }

    public void setHideUnknownPatients(boolean hide) {
        hideUnknownPatients = hide;
    }

    @Override
    protected void startSearch(final String query) {
        // Empty text never reaches the server search. For example, "" in RECENT mode fetches
        // watched and recent patients instead.
        if (query.length() == 0) {
            if (searchMode == SearchMode.RECENT) {
                loadRecentPatients();
            } else {
                clearResults();
            }
            return;
        }

        // The id is taken before the request, and both callbacks hand the same id to showResults.
        final int id = beginSearch();
        ServerApi.getInstance().searchQuery(context, query, new ApiRequestCallback() {
            @Override
            public void apiRequestSucceeded(Object result) {
                List<HCPatient> found = new ArrayList<>();
                boolean resultsLimited = false;
                // Cleared before the new matches are copied, so match data from an earlier query
                // cannot attach to these rows.
                matches.clear();
                // Any other result type leaves only the placeholder, if one is added.
                if (result instanceof ServerApi.PatientSearchResult) {
                    ServerApi.PatientSearchResult searchResult = (ServerApi.PatientSearchResult) result;
                    matches.putAll(searchResult.matches);
                    // Keeps the server's order while dropping patients already chosen or already
                    // in the list.
                    addNew(searchResult.patients, found);
                    resultsLimited = searchResult.limited;
                }
                if (!hideUnknownPatients) {
                    // The placeholder always comes last. For example, the query "ab" with two hits
                    // gives three rows.
                    found.add(new HCPatientPlaceholder(query));
                }
                showResults(id, found, resultsLimited);
            }

            @Override
            public void apiRequestFailed(Exception error) {
                // A failed search shows an empty list, with no placeholder even when unknown
                // patients are allowed.
                showResults(id, new ArrayList<HCPatient>(), false);
            }
        });
    }

    private void loadRecentPatients() {
        final int id = beginSearch();
        ServerApi.getInstance().fetchWatchedPatients(context, new ApiRequestCallback() {
            @Override
            public void apiRequestSucceeded(Object result) {
                List<HCPatient> found = new ArrayList<>();
                matches.clear();
                if (result instanceof ServerApi.PatientListResult) {
                    ServerApi.PatientListResult listResult = (ServerApi.PatientListResult) result;
                    // Watched patients are added first, so a patient who is both watched and
                    // recent appears once, in the watched position.
                    addNew(listResult.watchedPatients, found);
                    addNew(listResult.recentPatients, found);
                }
                showResults(id, found, false);
            }

            @Override
            public void apiRequestFailed(Exception error) {
                showResults(id, new ArrayList<HCPatient>(), false);
            }
        });
    }

    // Adds the patients that are neither tokens nor listed yet
    private void addNew(List<HCPatient> patients, List<HCPatient> found) {
        for (HCPatient patient : patients) {
            // Both checks use List.contains, so what counts as the same patient depends on
            // HCPatient's equals.
            if (!existingItems.contains(patient) && !found.contains(patient)) {
                found.add(patient);
            }
        }
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        final PatientRowView row;
        // Only a recycled PatientRowView is reused. Any other view is replaced by a fresh inflate,
        // and findViews must run on it before bind.
        if (convertView instanceof PatientRowView) {
            row = (PatientRowView) convertView;
        } else {
            row = (PatientRowView) LayoutInflater.from(parent.getContext()).inflate(R.layout.patient_row, parent, false);
            row.findViews();
        }

        final HCPatient patient = (HCPatient) items.get(position);
        // The match is null when the map has no entry for the patient's id, as after a RECENT
        // load.
        row.bind(patient, PatientRowView.RowAction.INFO, matches.get(patient.get_id()));
        row.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the row body adds the patient; with no resultsListener the tap is
                // ignored.
                if (resultsListener != null) {
                    resultsListener.onResultAdded(patient);
                }
            }
        });
        row.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button goes to onResultSelected, while the row body goes to onResultAdded.
                if (resultsListener != null) {
                    resultsListener.onResultSelected(patient);
                }
            }
        });
        return row;
    }
}
