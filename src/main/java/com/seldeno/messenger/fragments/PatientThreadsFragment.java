/*
 * Lists one patient's threads in the recycler view inherited from ThreadListFragment, and fetches
 * an older page when the last row scrolls into view. Every load goes through loadThreads and the
 * shared requestCallback, which reloads the adapter, ends the refresh animation and records
 * whether more data exists in canLoadMore. Tapping a row marks it selected and opens that thread.
 */
package com.seldeno.messenger.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.ThreadActivity;
import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import unnamed.ApiRequestCallback;
import unnamed.ServerApi;
import unnamed.SessionManager;
import unnamed.ThreadsAdapter;

public class PatientThreadsFragment extends ThreadListFragment
{
    private SessionManager dataStore;
    private HCPatient patient;
    private String threadId;
    /**
     * False until a successful load reports more data. It is cleared before each scroll-triggered
     * request, so only one page request starts per load.
     */
    private boolean canLoadMore;

    /**
     * Unlike the other patient fragments, this one takes the patient id string directly.
     */
    public static PatientThreadsFragment newInstance(String patientId, String threadId)
    {
        LogHelper.logDebug("PatientThreadsFragment", "newInstance");
        PatientThreadsFragment fragment = new PatientThreadsFragment();
        Bundle args = new Bundle();
        args.putString("ARG_PATIENT_ID", patientId);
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

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LogHelper.logDebug("PatientThreadsFragment", "onCreateView: %s", this);
        // The superclass builds the view and sets headerTitle, recyclerView and layoutManager,
        // which the code below uses.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Update the header
        headerTitle.setText(getString(R.string.history_threads_header));

        // Setup the list adapter
        adapter = new ThreadsAdapter(patient);
        adapter.setItemClickListener(itemClickListener);
        // keep pulling more data when the user scrolls
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                // True when the last item is visible, e.g. total 30, first visible 24, visible 6
                // gives 6 <= 6. It also needs canLoadMore.
                if ((totalItemCount - firstVisiblePosition) <= visibleCount && canLoadMore) {
                    // Scrolled down to the end
                    canLoadMore = false;
                    resetAdapter();
                    HCThread thread =
                            dataStore.getThread(patient.getThreadIds().get(patient.getThreadIds().size() - 1));
                    if (thread != null) {
                        String timeStamp = thread.getTimeUpdatedString();
                        loadThreads(timeStamp);
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    protected void loadThreads(String timeStamp) {
        // Now make the call to get the contents...
        ServerApi.getInstance().loadPatientThreads(
                requireContext(), patient, threadId, timeStamp, requestCallback);
    }

    //
    // private
    //
    private final ApiRequestCallback requestCallback = new ApiRequestCallback()
    {
        @Override
        public void apiRequestFailed(Exception e)
        {
            // A failure leaves canLoadMore as it was, which is false after a scroll-triggered
            // request.
            refreshAdapterData();
            onRefreshComplete();
        }

        @Override
        public void apiRequestSucceeded(Object response)
        {
            // The adapter reloads its data before the view refresh so the refresh shows the new
            // rows.
            adapter.reloadData();
            refreshAdapterData();

            // Stop the animation
            onRefreshComplete();

            // The response is read as a Boolean meaning "more data"; null counts as false.
            canLoadMore = (response != null) && (Boolean)response;
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            // mark the clicked row as selected
            HCBase item = adapter.getItemAt(position);
            // With no item at that position, the selection is left unchanged, but the thread is
            // still looked up.
            if (item != null) {
                adapter.setSelectedId(item.get_id());
            }

            // Launch the selected thread
            HCThread thread = dataStore.getThread(patient.getThreadIds().get(position));
            if (thread != null) {
                Intent intent = ThreadActivity.createIntent(getContext(), thread.get_id());
                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.slide_in_right_full, R.anim.slide_out_left_full);
                Analytics.logEvent("View_Thread_from_Patient_History");
            }
        }
    };
}
