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

import unnamed.ApiCallback2;
import unnamed.DataStore;
import unnamed.ServerApi;
import unnamed.ThreadsAdapter;

public class PatientThreadsFragment extends ThreadListFragment
{
    private DataStore dataStore;
    private HCPatient patient;
    private String threadId;
    private boolean canLoadMore;

    public static PatientThreadsFragment newInstance(String patientId, String threadId)
    {
        LogHelper.logDebug("PatientThreadsFragment", "newInstance");
        PatientThreadsFragment fragment = new PatientThreadsFragment();
        Bundle args = new Bundle();
        args.putString("ARG_PATIENT_ID", patientId);
        if (threadId != null) {
            args.putString("ARG_THREAD_ID", threadId);
        }
        fragment.S1(args);
        return fragment;
    }

    @Override
    public void K0(Bundle savedInstanceState) {
        super.K0(savedInstanceState);
        dataStore = DataStore.requireCurrent();
        // extract the patient and thread id
        Bundle args = L1();
        String patientId = args.getString("ARG_PATIENT_ID");
        patient = dataStore.getPatient(patientId);
        threadId = args.getString("ARG_THREAD_ID");

    }

    @Override
    public View O0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LogHelper.logDebug("PatientThreadsFragment", "onCreateView: %s", this);
        View rootView = super.O0(inflater, container, savedInstanceState);

        // Update the header
        headerTitle.setText(i0(R.string.history_threads_header));

        // Setup the list adapter
        adapter = new ThreadsAdapter(patient);
        adapter.setItemClickListener(itemClickListener);
        // keep pulling more data when the user scrolls
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleCount = layoutManager.f0();
                int totalItemCount = layoutManager.u0();
                int firstVisiblePosition = layoutManager.u2();
                if ((totalItemCount - firstVisiblePosition) <= visibleCount && canLoadMore) {
                    // Scrolled down to the end
                    resetAdapter();
                    HCThread thread =
                            dataStore.getThread(patient.getThreadIds().get(patient.getThreadIds().size() - 1));
                    if (thread != null) {
                        String timeStamp = thread.getTimeUpdatedString();
                        showContent(timeStamp);
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    protected void showContent(String timeStamp) {
        // Now make the call to get the contents...
        ServerApi.getInstance().getPatientHistory(
                M1(), patient, threadId, timeStamp, requestCallback);
    }

    //
    // private
    //
    private final ApiCallback2 requestCallback = new ApiCallback2()
    {
        @Override
        public void apiRequestFailed(Exception e)
        {
            refreshAdapterData();
            onRefreshComplete();
        }

        @Override
        public void apiRequestSucceeded(Object response)
        {
            adapter.reloadData();
            refreshAdapterData();

            // Stop the animation
            onRefreshComplete();

            canLoadMore = (response != null) && (Boolean)response;
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
            // mark the clicked row as selected
            HCBase item = adapter.getItemAt(i);
            if (item != null) {
                adapter.setSelectedId(item.get_id());
            }

            // Launch the selected thread
            HCThread thread = dataStore.getThread(patient.getThreadIds().get(i));
            if (thread != null) {
                Intent intent = ThreadActivity.createIntent(N(), thread.get_id());
                e2(intent);
                K1().overridePendingTransition(R.anim.slide_in_right_full, R.anim.slide_out_left_full);
                Analytics.logEvent("View_Thread_from_Patient_History");
            }
        }
    };
}
