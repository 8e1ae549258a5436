/*
 * Shows a patient's message history in a pull-to-refresh list that pages in older entries as the
 * user scrolls to the bottom. Every load goes through requestHistory, which lets only one server
 * request run at a time. That request's callback records whether more data exists and ends in
 * finishRequest and resetRefreshState, which clear the loading flags and refresh the list. A
 * coach-mark popup is anchored to the second visible row; it is hidden on pause, and any scroll or
 * row tap discards it. Tapping a row opens either a single thread or the full threads list.
 */
package com.seldeno.messenger.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.seldeno.messenger.ThreadActivity;
import com.seldeno.messenger.ThreadsListActivity;
import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.ui.CoachMarkPopup;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.CoachMarkManager;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import unnamed.ApiRequestCallback;
import unnamed.PatientHistoryAdapter;
import unnamed.ServerApi;
import unnamed.SessionManager;

public class PatientHistoryFragment extends BaseActivityFragment implements SwipeRefreshLayout.OnRefreshListener
{
    private SessionManager dataStore;
    private HCPatient patient;
    private String threadId;

    private ProgressBar progressBar;
    private ListView historyList;
    private RelativeLayout emptyView;
    private SwipeRefreshLayout swipeRefresh;

    private PatientHistoryAdapter historyAdapter;
    private View loadingFooter;
    private Parcelable listState;

    /**
     * True while a history request is in flight. It blocks requestHistory and the scroll paging,
     * and only finishRequest clears it.
     */
    private boolean loadingMore;
    /**
     * Set by onRefresh and cleared in the runnable that resetRefreshState posts, so repeat pulls
     * are ignored until the indicator is cleared.
     */
    private boolean refreshing;
    /**
     * Tracks whether loadingFooter is attached, so each add and remove happens at most once.
     */
    private boolean footerShown;
    /**
     * Start point for the next page. It is null until a successful load reports more data, and
     * null stops scroll paging.
     */
    private String pagingTimestamp;

    private CoachMarkPopup coachMark;

    /**
     * Only the patient id goes into the arguments; onCreate reads the patient again from the
     * session store. When threadId is null the key is left out, and getString then returns null.
     */
    public static PatientHistoryFragment newInstance(HCPatient patient, String threadId)
    {
        LogHelper.logDebug("PatientHistoryFragment", "newInstance");
        PatientHistoryFragment fragment = new PatientHistoryFragment();
        Bundle args = new Bundle();
        args.putString("ARG_PATIENT_ID", patient.get_id());
        if (threadId != null) {
            args.putString("ARG_THREAD_ID", threadId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataStore = SessionManager.requireCurrent();

        // extract the patient and thread id
        Bundle args = requireArguments();
        String patientId = args.getString("ARG_PATIENT_ID");
        patient = dataStore.getPatient(patientId);
        threadId = args.getString("ARG_THREAD_ID");

        if (savedInstanceState != null) {
            // Kept until onCreateView restores it on the newly inflated list.
            listState = savedInstanceState.getParcelable("HISTORY_LIST_VIEW_STATE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.patient_history_fragment, container, false);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        historyList = (ListView)rootView.findViewById(R.id.historyList);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.historyEmptyView);

        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(
                R.color.seldeno_tint, R.color.seldeno_dark_tint,
                R.color.seldeno_tint, R.color.seldeno_dark_tint
        );

        // The footer is added before setAdapter so the ListView wraps its adapter in one that
        // supports footers, which lets addLoadingFooter attach it later.
        loadingFooter = inflater.inflate(R.layout.loading_footer, historyList, false);
        historyList.addFooterView(loadingFooter, null, false);

        // initialize the list view and adapter
        historyAdapter = new PatientHistoryAdapter(getActivity(), patient);
        historyList.setOnItemClickListener(itemClickListener);
        historyList.setAdapter(historyAdapter);
        historyAdapter.setItemClickListener(itemClickListener);
        // Detached at once, so the footer appears only while a page is loading.
        historyList.removeFooterView(loadingFooter);
        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any drag or fling discards the coach mark rather than just hiding it.
                if (scrollState != SCROLL_STATE_IDLE) {
                    dismissCoachMark();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen, e.g. total 20, first visible 12, visible 8
                // gives 8 <= 8. Paging also needs no request running, paging enabled on the
                // adapter, and a timestamp from an earlier successful load.
                if ((totalItemCount - firstVisibleItem) <= visibleItemCount && !loadingMore
                    && !historyAdapter.isPagingDisabled() && (pagingTimestamp != null)) {

                    // Load more history
                    addLoadingFooter();
                    requestHistory(pagingTimestamp);
                }
            }
        });

        if (listState != null) {
            historyList.onRestoreInstanceState(listState);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing false hides the popup but keeps the instance, so onResume can show it again.
        showCoachMark(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LogHelper.logDebug("PatientHistoryFragment", "onResume: %s", this);

        // Let the adapter know that the data might have changed
        historyAdapter.notifyDataSetChanged();
        // Each resume reloads the first page, unless a refresh is still marked in progress.
        onRefresh();

        Analytics.logEvent("View_Event_from_Patient_History");
        showCoachMark(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (historyList != null) {
            savedInstanceState.putParcelable("HISTORY_LIST_VIEW_STATE", historyList.onSaveInstanceState());
        }
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, final View view, final int index, final long itemId) {
            // Taps that map to no row are ignored.
            if (index == AdapterView.INVALID_POSITION) {
                return;
            }

            // remove the coach mark
            dismissCoachMark();

            HCBase item; Intent intent;
            String analyticsLabel = "";
            // Only thread rows and the all-threads row do anything. Other row types leave the
            // label empty, so nothing is logged.
            switch (historyAdapter.getItemViewType(index))
            {
                case PatientHistoryAdapter.VIEW_TYPE_THREAD:
                    item = (HCThread) historyAdapter.getItem(index);
                    intent = ThreadActivity.createIntent(getContext(), item.get_id());
                    startActivity(intent);

                    requireActivity().overridePendingTransition(R.anim.slide_in_right_full, R.anim.slide_out_left_full);
                    analyticsLabel = "View_Thread_from_Patient_History";
                    break;
                case PatientHistoryAdapter.VIEW_TYPE_ALL_THREADS:
                    // The current threadId may be null and is passed on as is.
                    intent = ThreadsListActivity.createIntent(getActivity(), threadId, patient.get_id());
                    startActivity(intent);

                    requireActivity().overridePendingTransition(R.anim.slide_in_right_full, R.anim.slide_out_left_full);
                    analyticsLabel = "View_All_Threads_from_Patient_History";
                default:
                    break;
            }

            if (!analyticsLabel.isEmpty()) {
                Analytics.logEvent(analyticsLabel);
            }
        }
    };

    @Override
    public void onRefresh() {
        LogHelper.logDebug("PatientHistoryFragment", "onRefresh");
        // The flag stays set until resetRefreshState's posted runnable runs, so a pull during a
        // load does nothing.
        if (refreshing) {
            return;
        }

        // Don't allow back to back refreshes
        refreshing = true;

        // No paging start, unlike the scroll path. If another request is already running, this
        // call is dropped, and that request's finish resets the refresh state.
        requestHistory(null);
    }

    private final ApiRequestCallback requestCallback = new ApiRequestCallback() {
        @Override
        public void apiRequestFailed(Exception e) {
            // A failure goes through the same cleanup but leaves pagingTimestamp unchanged.
            finishRequest();
        }

        @Override
        public void apiRequestSucceeded(Object response) {
            // The response is read as a Boolean meaning "more data"; null counts as false.
            boolean hasMoreData = (response != null) && (Boolean) response;
            // Cleared first, so paging stops unless a next timestamp is found below.
            pagingTimestamp = null;
            if (hasMoreData) {
                // Update the timestamp for pagination
                HCThread thread =
                        dataStore.getThread(patient.getThreadIds().get(patient.getThreadIds().size() - 1));
                if (thread != null) {
                    pagingTimestamp = thread.getTimeUpdatedString();
                }
            }

            // Finished requesting the list update
            finishRequest();
        }
    };

    /**
     * loadingMore is cleared before the UI reset so a new request can start right away.
     */
    private void finishRequest() {
        loadingMore = false;
        resetRefreshState();
    }

    private void requestHistory(String pagingStart) {
        // The single gate for both refresh and scroll paging, so at most one request runs at a
        // time.
        if (!loadingMore) {
            loadingMore = true;

            ServerApi.getInstance().loadPatientThreads(
                    requireContext(), patient, threadId, pagingStart, requestCallback
            );
        } else {
            // request already exists: its end resets the loading and refresh state
        }
    }

    //
    // private
    //
    private void addLoadingFooter() {
        if (!footerShown) {
            footerShown = true;
            historyList.addFooterView(loadingFooter, null, false);
        }
    }

    private void removeLoadingFooter() {
        if (footerShown) {
            footerShown = false;
            historyList.removeFooterView(loadingFooter);
        }
    }

    /**
     * Runs after every request ends. It hides the first-load spinner and the paging footer,
     * redraws the list, then updates the empty view and coach mark from the new row count.
     */
    private void resetRefreshState() {
        progressBar.setVisibility(View.GONE);
        removeLoadingFooter();

        historyAdapter.notifyDataSetChanged();

        // The flag is cleared inside the posted runnable together with the spinner, so both change
        // at the same moment.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                refreshing = false;
                swipeRefresh.setRefreshing(false);
            }
        });

        updateEmptyView();

        showCoachMark(true);
    }

    private void updateEmptyView() {
        // The empty view shows only when the adapter has zero rows.
        if (emptyView != null && historyAdapter != null) {
            emptyView.setVisibility(historyAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    private void showCoachMark(final boolean show) {
        if (historyList == null) {
            return;
        }
        // Posted so it runs after layout, when list rows exist. isResumed is checked at run time,
        // not at call time.
        historyList.post(new Runnable() {
            @Override
            public void run() {
                boolean shouldShow = show && isResumed() && isAttachedAndActive();
                if (shouldShow && coachMark == null) {
                    // add coach mark to the second row
                    View anchor = historyList.getChildAt(1);
                    if (anchor != null) {
                        coachMark = CoachMarkManager.getInstance()
                                .createCoachMark(getActivity(), anchor,
                                        R.string.coach_mark_ctn_events, 1, CoachMarkPopup.COACH_MARK_DIRECTION_CENTER);
                    }
                }
                // A hide request keeps the instance for a later show.
                if (coachMark != null) {
                    if (shouldShow) {
                        coachMark.showCoachMark();
                    } else {
                        coachMark.dismissIfShown();
                    }
                }
            }
        });
    }

    /**
     * The popup goes to CoachMarkManager and the reference is dropped, so a later
     * showCoachMark(true) builds a new one.
     */
    private void dismissCoachMark() {
        if (coachMark != null) {
            CoachMarkManager.getInstance().dismissCoachMark(getContext(), coachMark);
            coachMark = null;
        }
    }
}
