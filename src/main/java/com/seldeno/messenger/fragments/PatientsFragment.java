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

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.e0;
import androidx.lifecycle.g0;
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

import unnamed.ApiCallback2;
import unnamed.DividerDecoration;
import unnamed.HeaderDecoration;
import unnamed.HeaderDecorationBuilder;
import unnamed.HeaderProvider;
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
    private HeaderDecoration headerDecoration;
    private Runnable pendingSearch;
    private final List<HCPatient> visiblePatients = new ArrayList<>();
    private PatientsViewModel viewModel;
    private final Handler handler = new Handler();
    private final AdapterView.OnItemClickListener openPatientListener =
                    new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (position != -1) {
                                HCPatient patient = adapter.getPatient(position);
                                if (patient != null) {
                                    Intent intent = PatientProfileActivity.createIntent(N(), patient, null);
                                    e2(intent);
                                    K1().overridePendingTransition(R.anim.slide_in_right_full,
                                        R.anim.slide_out_left_full);
                                    Analytics.logEvent("View_Patient_from_Search");
                                }
                            }
                        }
                    };
    private final AdapterView.OnItemClickListener watchClickListener =
                    new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (position != -1) {
                                HCPatient patient = adapter.getPatient(position);
                                if (patient != null) {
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

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (getSearchText().length() > 0) {
                                scheduleSearch(getSearchText(), false);
                            } else {
                                resetSearch(false);
                            }
                        }
                    };

    private void addWatchedPatient(final HCPatient patient) {
        showProgress();
        ServerApi.getInstance().addWatchedPatient(M1(), patient, new ApiCallback2() {
            public void apiRequestFailed(Exception exception) {
                hideProgress();
                if (isFragmentActive()) {
                    ToastHelper.makeText(M1(),
                        R.string.patients_add_watched_error,
                        1).show();
                }
            }

            public void apiRequestSucceeded(Object result) {
                hideProgress();
                if (isFragmentActive()) {
                    insertPatientInList(patient);
                }
            }
        });
    }

    private void removeWatchedPatient(int position) {
        final HCPatient patient = adapter.getPatient(position);
        if (patient != null) {
            showProgress();
            ServerApi.getInstance().removeWatchedPatient(M1(), patient, new ApiCallback2() {
                public void apiRequestFailed(Exception exception) {
                    hideProgress();
                    if (isFragmentActive()) {
                        ToastHelper.makeText(N(),
                            R.string.patients_remove_watched_error,
                            1).show();
                    }
                }

                public void apiRequestSucceeded(Object result) {
                    hideProgress();
                    if (isFragmentActive()) {
                        removePatientFromList(patient);
                    }
                }
            });
        }
    }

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
        adapter.z();
    }

    private void removePatientFromList(HCPatient patient) {
        viewModel.yourPatients.remove(patient);
        updateVisibleList();
        adapter.z();
        if (viewModel.showingRecent &&
            viewModel.yourPatients.size() == 0 &&
            viewModel.recentPatients.size() == 0) {
            updateEmptyState(true);
        }
    }

    private String getSearchText() {
        if (searchInput == null ||
            searchInput.getText() == null) {
            return "";
        }
        return searchInput.getText().toString().trim();
    }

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
                          if (isFragmentActive()) {
                              ((MainActivity) K1()).setBottomBarVisible(true);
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
        viewModel.pendingRequests--;
        if (viewModel.pendingRequests == 0) {
            viewModel.loading = false;
        }
        if (viewModel.currentQuery != null &&
            viewModel.currentQuery.equals(query)) {
            viewModel.searchResults.clear();
            viewModel.searchResults.addAll(result.patients);
            viewModel.searchMatches = result.matches;
            viewModel.hasMore = result.hasMore;
            updateEmptyState(true);
            // The text may have changed while this request was running
            if (getSearchText().length() > 0 &&
                !getSearchText().equals(viewModel.currentQuery)) {
                scheduleSearch(getSearchText(), false);
            }
        }
    }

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
            viewModel.yourPatients.addAll(result.yourPatients);
            viewModel.recentPatients.clear();
            viewModel.recentPatients.addAll(result.recentPatients);
            updateEmptyState(false);
        }
    }

    private void showRemoveDialog(HCPatient patient, int position) {
        RemovePatientDialog dialog =
                        RemovePatientDialog.newInstance(M1(),
                            patient,
                            position);
        dialog.b2(this, 0);
        dialog.t2(K1()
                        .V(),
            "dialog");
    }

    private void openSearch() {
        toolbar.setNavigationIcon(R.drawable.ic_ab_back_material);
        toolbar.setNavigationContentDescription(R.string.cd_close_search);
        toolbarLogo.setVisibility(View.GONE);
        searchInput.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.GONE);
        ((MainActivity) K1()).setBottomBarVisible(false);
        searchInput.setText("");
        showKeyboard(searchInput);
    }

    private void scheduleSearch(final String query, boolean now) {
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
        }
        pendingSearch = new Runnable() {
            public void run() {
                if (isFragmentActive() &&
                    B0()) {
                    performSearch(query);
                }
            }
        };
        handler.postDelayed(pendingSearch,
            now ? 1 : 300);
    }

    private void performSearch(final String query) {
        if (viewModel.currentQuery != null &&
            viewModel.currentQuery.equals(query)) {
            return;
        }
        viewModel.showingRecent = false;
        viewModel.currentQuery = query;
        viewModel.pendingRequests++;
        ServerApi.getInstance().searchPatients(M1(), query, new ApiCallback2() {
            public void apiRequestFailed(Exception exception) {
                if (isFragmentActive()) {
                    viewModel.pendingRequests--;
                }
            }

            public void apiRequestSucceeded(Object result) {
                if (isFragmentActive()) {
                    if (result instanceof ServerApi.PatientSearchResult) {
                        onSearchSucceeded((ServerApi.PatientSearchResult) result,
                            query);
                    } else {
                        viewModel.pendingRequests--;
                    }
                }
            }
        });
    }

    private void loadRecent(boolean force) {
        if (!(force ||
            viewModel.currentQuery == null ||
            !viewModel.currentQuery.equals(SEARCH_RECENT))) {
            return;
        }
        viewModel.showingRecent = true;
        viewModel.currentQuery = SEARCH_RECENT;
        if (force ||
            viewModel.yourPatients.size() == 0) {
            viewModel.pendingRequests++;
            ServerApi.getInstance().getRecentPatients(M1(), new ApiCallback2() {
                public void apiRequestFailed(Exception exception) {
                    if (isFragmentActive()) {
                        viewModel.pendingRequests--;
                    }
                }

                public void apiRequestSucceeded(Object result) {
                    if (isFragmentActive()) {
                        if (result instanceof ServerApi.PatientListResult) {
                            onRecentLoaded((ServerApi.PatientListResult) result);
                        } else {
                            viewModel.pendingRequests--;
                        }
                    }
                }
            });
        }
    }

    private void updateVisibleList() {
        visiblePatients.clear();
        if (viewModel.showingRecent) {
            visiblePatients.addAll(viewModel.yourPatients);
            visiblePatients.addAll(viewModel.recentPatients);
            return;
        }
        visiblePatients.addAll(viewModel.searchResults);
    }

    private void updateEmptyState(final boolean scrollToTop) {
        boolean hideNoResults = true;
        updateVisibleList();
        adapter.z();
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
        if (!viewModel.loading &&
            !viewModel.showingRecent) {
            hideNoResults = viewModel.searchResults.size() > 0;
            noResultsMessage.setText(j0(R.string.patient_search_no_results_short_msg,
                viewModel.currentQuery));
        }
        noResultsView.setVisibility(hideNoResults ? View.GONE : View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
                      public void run() {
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
    public void E0(Bundle savedInstanceState) {
        super.E0(savedInstanceState);
        LogHelper.logDebug(TAG,
            "onActivityCreated: %s",
            this);
        if (isFragmentActive()) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    closeSearch();
                }
            });
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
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
            listView.setLayoutManager(new LinearLayoutManager(N()));
            listView.setAdapter(adapter);
            listView.addItemDecoration(new DividerDecoration(M1().getDrawable(R.drawable.table_row_divider),
                        true));
            headerDecoration = new HeaderDecorationBuilder().setAdapter(adapter)
                            .setRecyclerView(listView)
                            .setHeaderProvider(new PatientHeaderProvider())
                            .build();
            updateVisibleList();
        }
    }

    @Override
    public View O0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.logDebug(TAG,
            "onCreateView: %s",
            this);
        viewModel = new g0(K1()).a(PatientsViewModel.class);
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
    public void a1() {
        super.a1();
        LogHelper.logDebug(TAG,
            "onPause: %s",
            this);
        searchInput.removeTextChangedListener(searchTextWatcher);
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
            pendingSearch = null;
        }
    }

    @Override
    public void f1() {
        viewModel.showingRecent = true;
        searchInput.setText("");
        super.f1();
        searchInput.addTextChangedListener(searchTextWatcher);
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

    public static class PatientsViewModel extends e0 {
        public boolean hasMore;
        public final List<HCPatient> yourPatients = new ArrayList<>();
        public final List<HCPatient> recentPatients = new ArrayList<>();
        public final List<HCPatient> searchResults = new ArrayList<>();
        public String currentQuery;
        public Map<String, HCSearchMatch> searchMatches;
        public int pendingRequests;
        public boolean loading = true;
        public boolean showingRecent;
    }

    class PatientListAdapter extends RecyclerView.g<PatientListAdapter.BaseViewHolder> {
        private final StableIdHelper idProvider = new StableIdHelper();
        private AdapterView.OnItemClickListener buttonClickListener;
        private AdapterView.OnItemClickListener itemClickListener;

        abstract class BaseViewHolder extends RecyclerView.d0 {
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
                PatientRowView.RowAction watch = patient.getIsWatched()
                                ? PatientRowView.RowAction.REMOVE
                                : PatientRowView.RowAction.ADD;
                HCSearchMatch match =
                        (viewModel.showingRecent || viewModel.searchMatches == null)
                                        ? null
                                        : viewModel.searchMatches.get(patient.get_id());
                this.row.setPatient(patient, watch, match);
            }
        }

        class FooterViewHolder extends BaseViewHolder {
            FooterViewHolder(View view) {
                super(view);
            }
        }

        PatientListAdapter() {
            S(true);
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
        public int w(int position) {
            return position < visiblePatients.size() ? 0 : 1;
        }

        @Override
        public int u() {
            return visiblePatients.size() + (viewModel.hasMore ? 1 : 0);
        }

        @Override
        public long v(int position) {
            HCPatient patient = getPatient(position);
            if (patient != null) {
                return idProvider.getId(patient.get_id());
            }
            return idProvider.getId("-\u0192O\u00f8\u2020\u00ebr");
        }

        @Override
        public BaseViewHolder L(ViewGroup parent, int viewType) {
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
                throw new RuntimeException(String.format("Unknown view type (%s)",
                    new Object[]{Integer.valueOf(viewType)}));
            }
            return holder;
        }

        @Override
        public void J(final BaseViewHolder holder, int position) {
            if (holder instanceof PatientViewHolder) {
                final PatientViewHolder patientHolder = (PatientViewHolder) holder;
                HCPatient patient = getPatient(position);
                if (patient != null) {
                    patientHolder.bind(patient);
                }
                if (itemClickListener != null) {
                    patientHolder.row.setOnItemClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            int position = holder.B();
                            if (position != -1) {
                                itemClickListener.onItemClick(null,
                                    patientHolder.row,
                                    position,
                                    v(position));
                            }
                        }
                    });
                }
                if (buttonClickListener != null) {
                    patientHolder.row.setOnButtonClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            int position = holder.B();
                            if (position != -1) {
                                buttonClickListener.onItemClick(null,
                                    patientHolder.row,
                                    position,
                                    v(position));
                            }
                        }
                    });
                }
            }
        }
    }

    class PatientHeaderProvider implements HeaderProvider<PatientHeaderProvider.HeaderViewHolder> {
        class HeaderViewHolder extends RecyclerView.d0 {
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
        public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                           .inflate(R.layout.inbox_header,
                               parent,
                               false);
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int position) {
            long headerId = getHeaderId(position);
            int labelResId = -1;
            if (headerId == 2) {
                labelResId = R.string.patients_yours_header;
            } else if (headerId == 3) {
                labelResId = R.string.patients_recent_header;
            }
            viewHolder.label.setText(labelResId > 0 ? n0(labelResId) : null);
            viewHolder.label.setVisibility(labelResId > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public static class RemovePatientDialog extends ConfirmDialogFragment {
        static RemovePatientDialog newInstance(Context context, HCPatient patient, int position) {
            RemovePatientDialog dlg = new RemovePatientDialog();
            dlg.setTitle2(context.getString(R.string.patients_remove_prompt_title,
                patient.getName()));
            dlg.setPositiveText(context.getString(R.string.remove));
            dlg.putIntArg("ARG_POSITION", position);
            return dlg;
        }

        @Override
        public void customizeDialog(androidx.appcompat.app.b alertDialog) {
            super.customizeDialog(alertDialog);
            final int position = L1().getInt("ARG_POSITION");
            setPositiveListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PatientsFragment parent = (PatientsFragment) l0();
                    if (parent != null &&
                        parent.isFragmentActive()) {
                        parent.removeWatchedPatient(position);
                    }
                }
            });
        }
    }
}
