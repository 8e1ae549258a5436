/*
 * Shows the user's watched patients followed by recent patients, and switches to server search
 * results while text is typed into the toolbar search field. Shared state lives in an
 * activity-scoped PatientsViewModel: currentQuery marks which response is current (SEARCH_RECENT
 * for the watched/recent list), pendingRequests counts requests in flight, and showingRecent picks
 * which lists updateVisibleList copies into visiblePatients, the adapter's backing list. Typing is
 * debounced by scheduleSearch into performSearch; a response is applied only if its query still
 * matches currentQuery, and then updateEmptyState refreshes the adapter, the empty and no-results
 * views and the sticky headers. onCreateView must find the views before onActivityCreated wires
 * them up; onResume attaches the text watcher and reloads, and onPause detaches it and cancels any
 * pending search.
 */
package com.seldeno.messenger.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.MainActivity;
import com.seldeno.messenger.PatientProfileActivity;
import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCSearchMatch;
import com.seldeno.messenger.ui.ConfirmDialogFragment;
import com.seldeno.messenger.ui.HCSearchView;
import com.seldeno.messenger.ui.PatientRowView;
import com.seldeno.messenger.ui.ToastHelper;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import unnamed.ApiRequestCallback;
import unnamed.DividerDecoration;
import unnamed.StickyHeaderDecoration;
import unnamed.StickyHeaderDecorationBuilder;
import unnamed.StickyHeaderAdapter;
import unnamed.ServerApi;
import unnamed.StableIdHelper;

public class PatientsFragment extends BaseActivityFragment {
    private static final String TAG = "PatientsFragment";
    // Sentinel query value meaning the watched/recent list is shown instead of search results
    private static final String SEARCH_RECENT = "r\u00e9cent m\u00c4gIc";
    private Toolbar toolbar;
    private ImageView toolbarLogo;
    private HCSearchView searchInput;
    private ImageView searchButton;
    private RecyclerView listView;
    private View emptyView;
    private View noResultsView;
    private TextView noResultsMessage;
    private PatientListAdapter adapter;
    private StickyHeaderDecoration headerDecoration;
    /**
     * The single debounced search posted on handler, kept so that a newer keystroke, a reset or
     * onPause can cancel it.
     */
    private Runnable pendingSearch;
    /**
     * Rebuilt by updateVisibleList; indexes into this list are the positions that the adapter,
     * click listeners and header provider work with.
     */
    private final List<HCPatient> visiblePatients = new ArrayList<>();
    private PatientsViewModel viewModel;
    /**
     * A Handler built with no arguments uses the looper of the thread that constructs the
     * fragment, and debounced searches run on that thread.
     */
    private final Handler handler = new Handler();
    private final AdapterView.OnItemClickListener openPatientListener =
                    new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // getPatient returns null for any position at or past
                            // visiblePatients.size(), such as the footer row, so those taps do
                            // nothing.
                            if (position != AdapterView.INVALID_POSITION) {
                                HCPatient patient = adapter.getPatient(position);
                                if (patient != null) {
                                    Intent intent = PatientProfileActivity.createIntent(getContext(), patient, null);
                                    startActivity(intent);
                                    requireActivity().overridePendingTransition(R.anim.slide_in_right_full,
                                        R.anim.slide_out_left_full);
                                    Analytics.logEvent("View_Patient_from_Search");
                                }
                            }
                        }
                    };
    private final AdapterView.OnItemClickListener watchClickListener =
                    new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (position != AdapterView.INVALID_POSITION) {
                                HCPatient patient = adapter.getPatient(position);
                                if (patient != null) {
                                    // The row button toggles: a watched patient needs confirmation
                                    // through RemovePatientDialog, while an unwatched one is added
                                    // at once.
                                    if (patient.getIsWatched()) {
                                        showRemoveDialog(patient, position);
                                    } else {
                                        addWatchedPatient(patient);
                                    }
                                }
                            }
                        }
                    };
    private final TextWatcher searchTextWatcher =
                    new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        // Only onTextChanged acts: trimmed non-empty text schedules a debounced
                        // search, and empty or all-space text returns to the cached recent list
                        // without forcing a reload.
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (getSearchText().length() > 0) {
                                scheduleSearch(getSearchText(), false);
                            } else {
                                resetSearch(false);
                            }
                        }
                    };

    /**
     * Watches the patient on the server; on success the patient is inserted into the local
     * yourPatients list instead of refetching it. Callbacks check isAttachedAndActive because they
     * may arrive after the view has gone.
     */
    private void addWatchedPatient(final HCPatient patient) {
        notifyListenerAction();
        ServerApi.getInstance().watchPatient(requireContext(), patient, new ApiRequestCallback() {
            public void apiRequestFailed(Exception exception) {
                notifyListenerFinished();
                if (isAttachedAndActive()) {
                    ToastHelper.makeText(requireContext(),
                        R.string.patients_add_watched_error,
                        Toast.LENGTH_LONG).show();
                }
            }

            public void apiRequestSucceeded(Object result) {
                notifyListenerFinished();
                if (isAttachedAndActive()) {
                    insertPatientInList(patient);
                }
            }
        });
    }

    private void removeWatchedPatient(int position) {
        // The patient is looked up by the position captured when the dialog opened, read against
        // visiblePatients as it is now; on success removal is by object.
        final HCPatient patient = adapter.getPatient(position);
        if (patient != null) {
            notifyListenerAction();
            ServerApi.getInstance().unwatchPatient(requireContext(), patient, new ApiRequestCallback() {
                public void apiRequestFailed(Exception exception) {
                    notifyListenerFinished();
                    if (isAttachedAndActive()) {
                        ToastHelper.makeText(getContext(),
                            R.string.patients_remove_watched_error,
                            Toast.LENGTH_LONG).show();
                    }
                }

                public void apiRequestSucceeded(Object result) {
                    notifyListenerFinished();
                    if (isAttachedAndActive()) {
                        removePatientFromList(patient);
                    }
                }
            });
        }
    }

    /**
     * Clears search results and cancels any pending search, then goes back to the watched/recent
     * list. When force is false and watched patients are cached, it only flips the flags and sends
     * no request. Otherwise loadRecent(force) runs, and it may still return early if currentQuery
     * is already SEARCH_RECENT. scrollToTop is !force: closing search scrolls to the top, while
     * the forced reload in onResume does not.
     */
    private void resetSearch(boolean force) {
        viewModel.searchResults.clear();
        viewModel.searchMatches = null;
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
            pendingSearch = null;
        }
        if (!force && viewModel.yourPatients.size() != 0) {
            viewModel.showingRecent = true;
            viewModel.currentQuery = SEARCH_RECENT;
        } else {
            loadRecent(force);
        }
        updateEmptyState(!force);
    }

    /**
     * Keeps yourPatients ordered by name ignoring case, which binarySearch needs the list already
     * to be. A miss returns -(insertion point) - 1, so -3 inserts at index 2. A non-negative
     * result means an entry with an equal name (ignoring case) exists, and nothing is added.
     */
    private void insertPatientInList(HCPatient patient) {
        int pos = Collections.binarySearch(viewModel.yourPatients,
            patient,
            new Comparator<HCPatient>() {
                public int compare(HCPatient o1, HCPatient o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
        if (pos < 0) {
            viewModel.yourPatients.add((-pos) - 1,
                patient);
        }
        updateVisibleList();
        adapter.notifyDataSetChanged();
    }

    private void removePatientFromList(HCPatient patient) {
        // Removal uses equals. The empty view is re-evaluated and the list scrolled to the top
        // only when the recent view ends up with both lists empty.
        viewModel.yourPatients.remove(patient);
        updateVisibleList();
        adapter.notifyDataSetChanged();
        if (viewModel.showingRecent &&
            viewModel.yourPatients.size() == 0 &&
            viewModel.recentPatients.size() == 0) {
            updateEmptyState(true);
        }
    }

    /**
     * Returns the trimmed text, or "" before the views exist.
     */
    private String getSearchText() {
        if (searchInput == null ||
            searchInput.getText() == null) {
            return "";
        }
        return searchInput.getText().toString().trim();
    }

    /**
     * Reverses openSearch and returns to the recent list. The bottom bar is shown 100 ms later,
     * guarded because the fragment may be detached by then.
     */
    private void closeSearch() {
        toolbar.setNavigationIcon(null);
        toolbar.setNavigationContentDescription(null);
        toolbarLogo.setVisibility(View.VISIBLE);
        searchInput.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
        searchInput.clearFocus();
        hideKeyboard();
        resetSearch(false);
        new Handler().postDelayed(new Runnable() {
                      public void run() {
                          if (isAttachedAndActive()) {
                              ((MainActivity) requireActivity()).setBottomBarVisible(true);
                          }
                      }
                  },
            100);
    }

    public static PatientsFragment newInstance() {
        LogHelper.logDebug(TAG, "newInstance");
        return new PatientsFragment();
    }

    private void onSearchSucceeded(ServerApi.PatientSearchResult result, String query) {
        // The counter is decremented before the query check, so loading can clear even when the
        // response is stale.
        viewModel.pendingRequests--;
        if (viewModel.pendingRequests == 0) {
            viewModel.loading = false;
        }
        // A response for a query that is no longer current is dropped. limited becomes hasMore,
        // which adds the footer row.
        if (viewModel.currentQuery != null &&
            viewModel.currentQuery.equals(query)) {
            viewModel.searchResults.clear();
            viewModel.searchResults.addAll(result.patients);
            viewModel.searchMatches = result.matches;
            viewModel.hasMore = result.limited;
            updateEmptyState(true);
            // The text may have changed while this request was running
            if (getSearchText().length() > 0 &&
                !getSearchText().equals(viewModel.currentQuery)) {
                scheduleSearch(getSearchText(), false);
            }
        }
    }

    /**
     * Applied only while currentQuery is still SEARCH_RECENT, so a list arriving after a search
     * has started is dropped. Both lists are replaced whole, and the view does not scroll.
     */
    private void onRecentLoaded(ServerApi.PatientListResult result) {
        viewModel.pendingRequests--;
        if (viewModel.pendingRequests == 0) {
            viewModel.loading = false;
        }
        if (viewModel.currentQuery != null &&
            viewModel.currentQuery.equals(SEARCH_RECENT)) {
            viewModel.searchResults.clear();
            viewModel.searchMatches = null;
            viewModel.yourPatients.clear();
            viewModel.yourPatients.addAll(result.watchedPatients);
            viewModel.recentPatients.clear();
            viewModel.recentPatients.addAll(result.recentPatients);
            updateEmptyState(false);
        }
    }

    private void showRemoveDialog(HCPatient patient, int position) {
        // The position is stored in the dialog's arguments, and the target fragment lets the
        // dialog call removeWatchedPatient back on this instance.
        RemovePatientDialog dialog =
                        RemovePatientDialog.newInstance(requireContext(),
                            patient,
                            position);
        dialog.setTargetFragment(this, 0);
        dialog.show(requireActivity()
                        .getSupportFragmentManager(),
            "dialog");
    }

    private void openSearch() {
        toolbar.setNavigationIcon(R.drawable.ic_ab_back_material);
        toolbar.setNavigationContentDescription(R.string.cd_close_search);
        toolbarLogo.setVisibility(View.GONE);
        searchInput.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.GONE);
        ((MainActivity) requireActivity()).setBottomBarVisible(false);
        // With the text watcher attached, clearing the field calls resetSearch(false).
        searchInput.setText("");
        showKeyboard(searchInput);
    }

    /**
     * Replaces any pending search with a new one after 300 ms while typing, or 1 ms when now is
     * true (the keyboard search action). When it fires, it runs only if the fragment is still
     * attached, active and resumed.
     */
    private void scheduleSearch(final String query, boolean now) {
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
        }
        pendingSearch = new Runnable() {
            public void run() {
                if (isAttachedAndActive() &&
                    isResumed()) {
                    performSearch(query);
                }
            }
        };
        handler.postDelayed(pendingSearch,
            now ? 1 : 300);
    }

    private void performSearch(final String query) {
        // A repeat of the current query sends no second request. currentQuery is set before the
        // request so responses to older queries are discarded in onSearchSucceeded.
        if (viewModel.currentQuery != null &&
            viewModel.currentQuery.equals(query)) {
            return;
        }
        viewModel.showingRecent = false;
        viewModel.currentQuery = query;
        viewModel.pendingRequests++;
        ServerApi.getInstance().searchQuery(requireContext(), query, new ApiRequestCallback() {
            public void apiRequestFailed(Exception exception) {
                viewModel.pendingRequests--;
                if (isAttachedAndActive()) {
                    // the same text can be searched again
                    if (query.equals(viewModel.currentQuery)) {
                        viewModel.currentQuery = null;
                    }
                }
            }

            public void apiRequestSucceeded(Object result) {
                // Every path out of this callback lowers pendingRequests once, either here or
                // inside onSearchSucceeded.
                if (isAttachedAndActive()) {
                    if (result instanceof ServerApi.PatientSearchResult) {
                        onSearchSucceeded((ServerApi.PatientSearchResult) result,
                            query);
                    } else {
                        viewModel.pendingRequests--;
                    }
                } else {
                    viewModel.pendingRequests--;
                }
            }
        });
    }

    private void loadRecent(boolean force) {
        // Proceeds when forced, when currentQuery is null, or when it is some other query; a
        // non-forced call while the recent list is already current returns at once.
        if (!(force ||
            viewModel.currentQuery == null ||
            !viewModel.currentQuery.equals(SEARCH_RECENT))) {
            return;
        }
        viewModel.showingRecent = true;
        viewModel.currentQuery = SEARCH_RECENT;
        // The fetch runs only when forced or when no watched patients are cached; otherwise the
        // cached lists are shown as they are.
        if (force ||
            viewModel.yourPatients.size() == 0) {
            viewModel.pendingRequests++;
            ServerApi.getInstance().fetchWatchedPatients(requireContext(), new ApiRequestCallback() {
                public void apiRequestFailed(Exception exception) {
                    viewModel.pendingRequests--;
                    if (isAttachedAndActive()) {
                        if (viewModel.pendingRequests == 0) {
                            viewModel.loading = false;
                        }
                        updateEmptyState(false);
                    }
                }

                public void apiRequestSucceeded(Object result) {
                    if (isAttachedAndActive()) {
                        if (result instanceof ServerApi.PatientListResult) {
                            onRecentLoaded((ServerApi.PatientListResult) result);
                        } else {
                            viewModel.pendingRequests--;
                        }
                    } else {
                        viewModel.pendingRequests--;
                    }
                }
            });
        }
    }

    /**
     * Watched patients come first and then recent ones; PatientHeaderProvider relies on this
     * order, treating positions below yourPatients.size() as watched.
     */
    private void updateVisibleList() {
        visiblePatients.clear();
        if (viewModel.showingRecent) {
            visiblePatients.addAll(viewModel.yourPatients);
            visiblePatients.addAll(viewModel.recentPatients);
            return;
        }
        visiblePatients.addAll(viewModel.searchResults);
    }

    /**
     * Refreshes the whole list, then sets the overlays. The empty view shows only when not
     * loading, on the recent list, with both lists empty. The no-results view shows only after a
     * finished search with zero results, and its message includes the query.
     */
    private void updateEmptyState(final boolean scrollToTop) {
        boolean hideNoResults = true;
        updateVisibleList();
        adapter.notifyDataSetChanged();
        int hideEmptyView;
        if (viewModel.loading ||
            !viewModel.showingRecent ||
            viewModel.yourPatients.size() != 0 ||
            viewModel.recentPatients.size() != 0) {
            hideEmptyView = 1;
        } else {
            hideEmptyView = 0;
        }
        emptyView.setVisibility(hideEmptyView != 0 ? View.GONE : View.VISIBLE);
        // While loading or on the recent list, hideNoResults keeps its initial true.
        if (!viewModel.loading &&
            !viewModel.showingRecent) {
            hideNoResults = viewModel.searchResults.size() > 0;
            noResultsMessage.setText(getString(R.string.patient_search_no_results_short_msg,
                viewModel.currentQuery));
        }
        noResultsView.setVisibility(hideNoResults ? View.GONE : View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
                      public void run() {
                          // Removing the decoration first means it is never added twice; sticky
                          // headers appear only on the recent list.
                          listView.removeItemDecoration(headerDecoration);
                          if (viewModel.showingRecent) {
                              listView.addItemDecoration(headerDecoration);
                          }
                          if (scrollToTop) {
                              listView.scrollToPosition(0);
                          }
                      }
                  },
            10);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.logDebug(TAG,
            "onActivityCreated: %s",
            this);
        // Relies on the views found in onCreateView. The divider decoration stays for good, while
        // headerDecoration is attached and detached later by updateEmptyState.
        if (isAttachedAndActive()) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    closeSearch();
                }
            });
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // The search action always consumes the key, and searches only when there is
                    // text.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        if (getSearchText().length() > 0) {
                            scheduleSearch(getSearchText(), true);
                        }
                        return true;
                    }
                    return false;
                }
            });
            searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus closes search, which also resets to the recent list.
                    if (!hasFocus) {
                        closeSearch();
                    }
                }
            });
            searchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    openSearch();
                }
            });
            adapter = new PatientListAdapter();
            adapter.setItemClickListener(openPatientListener);
            adapter.setButtonClickListener(watchClickListener);
            listView.setLayoutManager(new LinearLayoutManager(getContext()));
            listView.setAdapter(adapter);
            listView.addItemDecoration(new DividerDecoration(requireContext().getDrawable(R.drawable.table_row_divider),
                        true));
            headerDecoration = new StickyHeaderDecorationBuilder().setAdapter(adapter)
                            .setRecyclerView(listView)
                            .setHeaderAdapter(new PatientHeaderProvider())
                            .build();
            updateVisibleList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.logDebug(TAG,
            "onCreateView: %s",
            this);
        // Scoped to the activity, so the lists, query and counters outlive this fragment's view.
        viewModel = new ViewModelProvider(requireActivity()).get(PatientsViewModel.class);
        View v = inflater.inflate(R.layout.patients_fragment,
            container,
            false);
        toolbar = v.findViewById(R.id.cureatr_toolbar);
        toolbarLogo = v.findViewById(R.id.patients_toolbar_logo);
        searchInput = v.findViewById(R.id.patients_search_input);
        searchButton = v.findViewById(R.id.patients_search_button);
        listView = v.findViewById(R.id.patients_list_view);
        emptyView = v.findViewById(R.id.patients_empty_view);
        noResultsView = v.findViewById(R.id.patients_no_results_view);
        noResultsMessage = v.findViewById(R.id.no_results_message);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.logDebug(TAG,
            "onPause: %s",
            this);
        // Removing the watcher here and adding it back in onResume keeps onResume's setText("")
        // from triggering a reset.
        searchInput.removeTextChangedListener(searchTextWatcher);
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
            pendingSearch = null;
        }
    }

    @Override
    public void onResume() {
        // These run before the text watcher is added, so clearing the field sends no callback.
        viewModel.showingRecent = true;
        searchInput.setText("");
        super.onResume();
        searchInput.addTextChangedListener(searchTextWatcher);
        // With nothing in flight the list is reloaded by force; otherwise the screen is only
        // redrawn, and the pending callbacks update it.
        if (viewModel.pendingRequests == 0) {
            if (getSearchText().length() > 0) {
                viewModel.currentQuery = null;
                scheduleSearch(getSearchText(), false);
            } else {
                resetSearch(true);
            }
        } else {
            updateEmptyState(false);
        }
        Analytics.logEvent("View_Patients_List");
    }

    public static class PatientsViewModel extends ViewModel {
        /**
         * When true, the adapter adds one footer row after the patients.
         */
        public boolean hasMore;
        public final List<HCPatient> yourPatients = new ArrayList<>();
        public final List<HCPatient> recentPatients = new ArrayList<>();
        public final List<HCPatient> searchResults = new ArrayList<>();
        /**
         * SEARCH_RECENT while the watched/recent list is current; null after a failed search so
         * the same text can be retried.
         */
        public String currentQuery;
        public Map<String, HCSearchMatch> searchMatches;
        /**
         * Raised once for each request sent, and lowered once on each callback path.
         */
        public int pendingRequests;
        /**
         * Starts true, so the empty and no-results views stay hidden until a response brings
         * pendingRequests back to zero.
         */
        public boolean loading = true;
        public boolean showingRecent;
    }

    /**
     * Items are visiblePatients followed by an optional footer: view type 0 is a patient row and 1
     * is the footer. Stable ids come from idProvider, keyed by the patient's id string.
     */
    class PatientListAdapter extends RecyclerView.Adapter<PatientListAdapter.BaseViewHolder> {
        private final StableIdHelper idProvider = new StableIdHelper();
        private AdapterView.OnItemClickListener buttonClickListener;
        private AdapterView.OnItemClickListener itemClickListener;

        abstract class BaseViewHolder extends RecyclerView.ViewHolder {
            BaseViewHolder(View itemView) {
                super(itemView);
            }
        }

        class PatientViewHolder extends BaseViewHolder {
            final PatientRowView row;

            PatientViewHolder(PatientRowView row) {
                super(row);
                this.row = row;
                row.findViews();
            }

            void bind(HCPatient patient) {
                // Watched patients get a remove button and others an add button; search match
                // details are passed only for search results.
                PatientRowView.RowAction watch = patient.getIsWatched()
                                ? PatientRowView.RowAction.REMOVE
                                : PatientRowView.RowAction.ADD;
                HCSearchMatch match =
                        (viewModel.showingRecent || viewModel.searchMatches == null)
                                        ? null
                                        : viewModel.searchMatches.get(patient.get_id());
                this.row.bind(patient, watch, match);
            }
        }

        class FooterViewHolder extends BaseViewHolder {
            FooterViewHolder(View view) {
                super(view);
            }
        }

        PatientListAdapter() {
            setHasStableIds(true);
        }

        void setItemClickListener(AdapterView.OnItemClickListener listener) {
            itemClickListener = listener;
        }

        void setButtonClickListener(AdapterView.OnItemClickListener listener) {
            buttonClickListener = listener;
        }

        HCPatient getPatient(int position) {
            if (position < visiblePatients.size()) {
                return visiblePatients.get(position);
            }
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            return position < visiblePatients.size() ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            // For example, 5 patients with hasMore true give 6 items, and position 5 is the
            // footer.
            return visiblePatients.size() + (viewModel.hasMore ? 1 : 0);
        }

        @Override
        public long getItemId(int position) {
            HCPatient patient = getPatient(position);
            if (patient != null) {
                return idProvider.getId(patient.get_id());
            }
            // Every position without a patient maps to one fixed key, so the footer keeps a single
            // stable id.
            return idProvider.getId("-\u0192O\u00f8\u2020\u00ebr");
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            BaseViewHolder holder;
            if (viewType == 0) {
                holder =
                                new PatientViewHolder((PatientRowView) layoutInflater.inflate(R.layout.patient_row,
                                    parent,
                                    false));
            } else if (viewType == 1) {
                holder = new FooterViewHolder(layoutInflater.inflate(R.layout.directory_footer,
                        parent,
                        false));
            } else {
                // getItemViewType only returns 0 or 1.
                throw new RuntimeException(String.format("Unknown view type (%s)", viewType));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final BaseViewHolder holder, int position) {
            // Only patient rows get listeners. Clicks read holder.getAdapterPosition() at click
            // time rather than the bound position, since rows can shift after binding; NO_POSITION
            // is ignored.
            if (holder instanceof PatientViewHolder) {
                final PatientViewHolder patientHolder = (PatientViewHolder) holder;
                HCPatient patient = getPatient(position);
                if (patient != null) {
                    patientHolder.bind(patient);
                }
                if (itemClickListener != null) {
                    patientHolder.row.setOnItemClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            int position = holder.getAdapterPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                itemClickListener.onItemClick(null,
                                    patientHolder.row,
                                    position,
                                    getItemId(position));
                            }
                        }
                    });
                }
                if (buttonClickListener != null) {
                    patientHolder.row.setOnButtonClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            int position = holder.getAdapterPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                buttonClickListener.onItemClick(null,
                                    patientHolder.row,
                                    position,
                                    getItemId(position));
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Rows with the same header id share one sticky header: 1 is the footer, 2 is watched patients
     * and 3 is recent ones. With 2 watched and 4 recent, positions 0–1 give 2, 2–5 give 3, and
     * footer position 6 gives 1; with no watched patients every patient row gives 3.
     */
    class PatientHeaderProvider implements StickyHeaderAdapter<PatientHeaderProvider.HeaderViewHolder> {
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView label;

            HeaderViewHolder(View itemView) {
                super(itemView);
                this.label = itemView.findViewById(R.id.labelText);
            }
        }

        PatientHeaderProvider() {
        }

        @Override
        public long getHeaderId(int position) {
            if (adapter.getPatient(position) == null) {
                return 1;
            }
            return (viewModel.yourPatients.size() <= 0 ||
                position >= viewModel.yourPatients.size()) ? 3 : 2;
        }

        @Override
        public HeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                           .inflate(R.layout.inbox_header,
                               parent,
                               false);
            return new HeaderViewHolder(view);
        }

        @Override
        public void bindHeaderViewHolder(HeaderViewHolder viewHolder, int position) {
            long headerId = getHeaderId(position);
            // Header 1 keeps -1, so its label is hidden; the > 0 test separates real resource ids
            // from -1.
            int labelResId = -1;
            if (headerId == 2) {
                labelResId = R.string.patients_yours_header;
            } else if (headerId == 3) {
                labelResId = R.string.patients_recent_header;
            }
            viewHolder.label.setText(labelResId > 0 ? getText(labelResId) : null);
            viewHolder.label.setVisibility(labelResId > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Confirms removal of a watched patient. On the positive button it calls back to the target
     * PatientsFragment with the stored position, and only if that fragment is still attached and
     * active.
     */
    public static class RemovePatientDialog extends ConfirmDialogFragment {
        static RemovePatientDialog newInstance(Context context, HCPatient patient, int position) {
            RemovePatientDialog dlg = new RemovePatientDialog();
            dlg.setTitle(context.getString(R.string.patients_remove_prompt_title,
                patient.getName()));
            dlg.setPositiveText(context.getString(R.string.remove));
            dlg.putIntArg("ARG_POSITION", position);
            return dlg;
        }

        @Override
        public void customizeDialog(androidx.appcompat.app.AlertDialog alertDialog) {
            super.customizeDialog(alertDialog);
            final int position = requireArguments().getInt("ARG_POSITION");
            setPositiveListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PatientsFragment parent = (PatientsFragment) getTargetFragment();
                    if (parent != null &&
                        parent.isAttachedAndActive()) {
                        parent.removeWatchedPatient(position);
                    }
                }
            });
        }
    }
}
