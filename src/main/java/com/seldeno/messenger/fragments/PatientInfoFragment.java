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

import unnamed.ApiCallback2;
import unnamed.DataStore;
import unnamed.ServerApi;

public class PatientInfoFragment extends BaseActivityFragment
{
    private HCPatient patient;
    private String threadId;
    private ProgressBar progressBar;
    private Parcelable listState;

    private Button watchedButton;
    private View watchedFooter;
    private ListView infoList;

    private List<HCDetailInfoItem> infoItems;

    public static PatientInfoFragment newInstance(HCPatient patient, String threadId)
    {
        LogHelper.logDebug("PatientInfoFragment", "newInstance");
        PatientInfoFragment fragment = new PatientInfoFragment();
        Bundle args = new Bundle();
        args.putString("ARG_PATIENT_ID", patient.get_id());
        if (threadId != null) {
            args.putString("ARG_THREAD_ID", threadId);
        }
        fragment.S1(args);
        return fragment;
    }

    @Override
    public void K0(Bundle savedInstanceState) {
        super.K0(savedInstanceState);

        // extract the patient and thread id
        Bundle args = L1();
        String patientId = args.getString("ARG_PATIENT_ID");
        patient = DataStore.requireCurrent().getPatient(patientId);
        threadId = args.getString("ARG_THREAD_ID");

        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("INFO_LIST_VIEW_STATE");
        }
    }

    @Override
    public View O0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.patient_info_fragment, container, false);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        infoList = (ListView)rootView.findViewById(R.id.profileInfoList);

        watchedFooter = inflater.inflate(R.layout.watched_button_footer, infoList, false);
        watchedButton = (Button) watchedFooter.findViewById(R.id.watched_button);

        return rootView;
    }

    @Override
    public void E0(Bundle savedInstanceState) {
        super.E0(savedInstanceState);

        LogHelper.logDebug("PatientInfoFragment", "onActivityCreated: %s", this);
        if (!isAttachedAndActive()) {
            return;
        }

        if (patient == null) {
            // We can't display the information if the patient can't be found
            LogHelper.logDebug("PatientInfoFragment", "Patient not found");
            return;
        }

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
        ServerApi.getInstance().getPatientInfo(
                M1(), patient, threadId,
                new ApiCallback2() {
                    @Override
                    public void apiRequestFailed(Exception e) {
                    }

                    @Override
                    public void apiRequestSucceeded(Object response) {
                        infoItems = (List<HCDetailInfoItem>)response;
                        populateInfo();
                    }
                });
    }

    @Override
    public void f1() {
        super.f1();
        // Update the button based on the latest watched status
        if (patient != null) {
            updateWatchedButton();
        }
    }

    @Override
    public void g1(Bundle savedInstanceState) {
        super.g1(savedInstanceState);
        if (infoList != null) {
            savedInstanceState.putParcelable("INFO_LIST_VIEW_STATE", infoList.onSaveInstanceState());
        }
    }

    //
    // private
    //
    private class DetailInfoAdapter extends ArrayAdapter<HCDetailInfoItem> {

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
        if (o0() != null && infoItems != null) {
            progressBar.setVisibility(View.GONE);
            DetailInfoAdapter adapter = new DetailInfoAdapter(C(), infoItems);
            infoList.setAdapter(adapter);
            // Add the button footer
            infoList.addFooterView(watchedFooter, null, false);

            if (listState != null) {
                infoList.onRestoreInstanceState(listState);
            }
        }
    }

    private void updateWatchedButton() {
        watchedButton.setText(patient.getIsWatched() ? R.string.patient_remove_watched_button : R.string.patient_add_watched_button);
    }

    private void showRemoveDialog() {
        RemovePatientDialog dialog = RemovePatientDialog.createRemoveDialog(M1(), patient);
        dialog.b2(this, 0);
        dialog.t2(K1().V(), "dialog");
    }

    private void addToWatched() {
        notifyListenerAction();
        // Add the patient to the watched list
        ServerApi.getInstance().addWatchedPatient(
                M1(), patient,
                new ApiCallback2()
                {
                    @Override
                    public void apiRequestFailed(Exception e)
                    {
                        notifyListenerFinished();
                        if (isAttachedAndActive())
                        {
                            ToastHelper.makeText(N(),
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
        notifyListenerAction();
        // Remove the patient from the watched list
        ServerApi.getInstance().removeWatchedPatient(
                M1(), patient,
                new ApiCallback2() {
                    @Override
                    public void apiRequestFailed(Exception e)
                    {
                        notifyListenerFinished();
                        if (isAttachedAndActive())
                        {
                            ToastHelper.makeText(N(),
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

    public static class RemovePatientDialog extends ConfirmDialogFragment
    {
        static RemovePatientDialog createRemoveDialog(Context context, HCPatient patient) {
            RemovePatientDialog dialog = new RemovePatientDialog();
            dialog.setTitle2(context.getString(R.string.patients_remove_prompt_title, patient.getName()));
            dialog.setPositiveText(context.getString(R.string.remove));
            return dialog;
        }

        @Override
        public void customizeDialog(androidx.appcompat.app.b dialog) {
            super.customizeDialog(dialog);
            setPositiveListener(
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Get the parent fragment and remove the patient
                            PatientInfoFragment parentFrag = (PatientInfoFragment) l0();
                            if (parentFrag != null && parentFrag.isAttachedAndActive()) {
                                parentFrag.removeFromWatched();
                            }
                        }
                    });
        }
    }
}
