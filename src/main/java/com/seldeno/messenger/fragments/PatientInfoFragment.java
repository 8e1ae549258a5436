/*
 * Shows a patient's detail fields in a list, with a footer button that adds or removes the patient
 * from the watched list. onActivityCreated wires the button and starts the field fetch. When the
 * fetch succeeds, populateInfo builds the row adapter, attaches the footer and restores any saved
 * scroll position. Adding to the watched list happens at once. Removing first shows
 * RemovePatientDialog, which calls back into this fragment through its target-fragment link. Each
 * watch change brackets its request with notifyListenerAction and notifyListenerFinished and
 * rereads the watched flag to relabel the button.
 */
package com.seldeno.messenger.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.seldeno.messenger.data.models.HCDetailInfoItem;
import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.ui.ConfirmDialogFragment;
import com.seldeno.messenger.ui.DetailInfoRowView;
import com.seldeno.messenger.ui.ToastHelper;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.List;

import unnamed.ApiRequestCallback;
import unnamed.ServerApi;
import unnamed.SessionManager;

public class PatientInfoFragment extends BaseActivityFragment
{
    private HCPatient patient;
    private String threadId;
    private ProgressBar progressBar;
    private Parcelable listState;

    private Button watchedButton;
    private View watchedFooter;
    private ListView infoList;

    /**
     * Null until the fetch succeeds; populateInfo does nothing while it is null.
     */
    private List<HCDetailInfoItem> infoItems;

    /**
     * Only the patient id is stored; onCreate looks the patient up again in the current session.
     */
    public static PatientInfoFragment newInstance(HCPatient patient, String threadId)
    {
        LogHelper.logDebug("PatientInfoFragment", "newInstance");
        PatientInfoFragment fragment = new PatientInfoFragment();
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

        // extract the patient and thread id
        Bundle args = requireArguments();
        String patientId = args.getString("ARG_PATIENT_ID");
        patient = SessionManager.requireCurrent().getPatient(patientId);
        threadId = args.getString("ARG_THREAD_ID");

        if (savedInstanceState != null) {
            // Applied only in populateInfo, once the list has rows to scroll to.
            listState = savedInstanceState.getParcelable("INFO_LIST_VIEW_STATE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.patient_info_fragment, container, false);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        infoList = (ListView)rootView.findViewById(R.id.profileInfoList);

        // Inflated now but attached only after data arrives, so the button does not show above an
        // empty list.
        watchedFooter = inflater.inflate(R.layout.watched_button_footer, infoList, false);
        watchedButton = (Button) watchedFooter.findViewById(R.id.watched_button);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LogHelper.logDebug("PatientInfoFragment", "onActivityCreated: %s", this);
        // When the fragment is inactive or the patient is missing, no click listener is set and no
        // fetch starts, so the spinner is left as it is.
        if (!isAttachedAndActive()) {
            return;
        }

        if (patient == null) {
            // We can't display the information if the patient can't be found
            LogHelper.logDebug("PatientInfoFragment", "Patient not found");
            return;
        }

        // A watched patient needs confirmation before removal; an unwatched one is added without a
        // prompt.
        watchedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (patient.getIsWatched()) {
                    showRemoveDialog();
                } else {
                    addToWatched();
                }
            }
        });

        // Now make the call to get the contents...
        ServerApi.getInstance().fetchPatientFields(
                requireContext(), patient, threadId,
                new ApiRequestCallback() {
                    @Override
                    public void apiRequestFailed(Exception e) {
                        // The view may be destroyed before the callback arrives, so the spinner is
                        // touched only while a view exists.
                        if (getView() != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void apiRequestSucceeded(Object response) {
                        // Unchecked cast; the response is expected to be the list of rows. A null
                        // list is skipped by populateInfo.
                        infoItems = (List<HCDetailInfoItem>)response;
                        populateInfo();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Update the button based on the latest watched status
        if (patient != null) {
            // The patient check matches onActivityCreated; the button itself was created in
            // onCreateView, which runs before onResume.
            updateWatchedButton();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (infoList != null) {
            savedInstanceState.putParcelable("INFO_LIST_VIEW_STATE", infoList.onSaveInstanceState());
        }
    }

    //
    // private
    //
    private class DetailInfoAdapter extends ArrayAdapter<HCDetailInfoItem> {

        /**
         * The adapter keeps its own reference to the list so getView can index it directly.
         */
        private final List<HCDetailInfoItem> items;
        private final LayoutInflater inflater;

        DetailInfoAdapter(Context context, List<HCDetailInfoItem> items) {
            super(context, R.layout.detail_info_row, items);
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HCDetailInfoItem item = items.get(position);
            DetailInfoRowView view;
            // New rows are inflated and get bindViews once; recycled rows skip that. Every row,
            // new or reused, gets reset and then bindItem.
            if (convertView == null) {
                view = (DetailInfoRowView) inflater.inflate(R.layout.detail_info_row, parent, false);
                view.bindViews();
            } else {
                view = (DetailInfoRowView) convertView;
            }
            view.reset();
            view.bindItem(item);
            return view;
        }
    }

    private void populateInfo() {
        // Both the view and the data must exist. Otherwise nothing changes, and the spinner stays.
        if (getView() != null && infoItems != null) {
            progressBar.setVisibility(View.GONE);
            DetailInfoAdapter adapter = new DetailInfoAdapter(getActivity(), infoItems);
            infoList.setAdapter(adapter);
            // Add the button footer
            infoList.addFooterView(watchedFooter, null, false);

            // Restored after the adapter is set so the saved position refers to real rows.
            if (listState != null) {
                infoList.onRestoreInstanceState(listState);
            }
        }
    }

    private void updateWatchedButton() {
        // The label follows the patient's current watched flag.
        watchedButton.setText(patient.getIsWatched() ? R.string.patient_remove_watched_button : R.string.patient_add_watched_button);
    }

    private void showRemoveDialog() {
        RemovePatientDialog dialog = RemovePatientDialog.createRemoveDialog(requireContext(), patient);
        // The target link is how the dialog's positive button reaches removeFromWatched.
        dialog.setTargetFragment(this, 0);
        dialog.show(requireActivity().getSupportFragmentManager(), "dialog");
    }

    private void addToWatched() {
        // Every notifyListenerAction is matched by notifyListenerFinished in both callbacks. The
        // finish call comes before the isAttachedAndActive check, so it runs even if the fragment
        // has gone.
        notifyListenerAction();
        // Add the patient to the watched list
        ServerApi.getInstance().watchPatient(
                requireContext(), patient,
                new ApiRequestCallback()
                {
                    @Override
                    public void apiRequestFailed(Exception e)
                    {
                        notifyListenerFinished();
                        if (isAttachedAndActive())
                        {
                            ToastHelper.makeText(getContext(),
                                R.string.patients_add_watched_error, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void apiRequestSucceeded(Object response) {
                        notifyListenerFinished();
                        if (isAttachedAndActive()) {
                            // Update the UI based on the result
                            updateWatchedButton();
                        }
                    }
                });
    }

    private void removeFromWatched() {
        // Same bracketing as addToWatched: the finish call runs on success and on failure.
        notifyListenerAction();
        // Remove the patient from the watched list
        ServerApi.getInstance().unwatchPatient(
                requireContext(), patient,
                new ApiRequestCallback() {
                    @Override
                    public void apiRequestFailed(Exception e)
                    {
                        notifyListenerFinished();
                        if (isAttachedAndActive())
                        {
                            ToastHelper.makeText(getContext(),
                                R.string.patients_remove_watched_error, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void apiRequestSucceeded(Object response) {
                        notifyListenerFinished();
                        if (isAttachedAndActive()) {
                            // Update the UI based on the result
                            updateWatchedButton();
                        }
                    }
                });
    }

    /**
     * Declared public static so the framework can recreate the dialog without an outer fragment
     * instance.
     */
    public static class RemovePatientDialog extends ConfirmDialogFragment
    {
        static RemovePatientDialog createRemoveDialog(Context context, HCPatient patient) {
            RemovePatientDialog dialog = new RemovePatientDialog();
            // The title string is formatted with the patient's name.
            dialog.setTitle(context.getString(R.string.patients_remove_prompt_title, patient.getName()));
            dialog.setPositiveText(context.getString(R.string.remove));
            return dialog;
        }

        @Override
        public void customizeDialog(androidx.appcompat.app.AlertDialog dialog) {
            super.customizeDialog(dialog);
            setPositiveListener(
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Get the parent fragment and remove the patient
                            PatientInfoFragment parentFrag = (PatientInfoFragment) getTargetFragment();
                            // The removal runs only if the target fragment still exists and is
                            // attached and active; otherwise the tap does nothing.
                            if (parentFrag != null && parentFrag.isAttachedAndActive()) {
                                parentFrag.removeFromWatched();
                            }
                        }
                    });
        }
    }
}
