/*
 * Lists the patients linked to one profile, loading them from the server page by page as the user
 * scrolls. onCreate asks for the first page with a null cursor. Each response stores the next
 * cursor, merges per-patient access tokens into a map and appends the patients to the adapter. The
 * loading flag and the footer row are set when a request starts and cleared when it ends, so at
 * most one page request runs at a time. Tapping a row opens that patient's profile with the token
 * gathered for its ID.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.ui.PatientRowView;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.ApiRequestCallback;
import unnamed.SessionManager;
import unnamed.ServerApi;

public class ProfilePatientsActivity extends BaseActivity implements ApiRequestCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private HCProfile profile;
    private boolean loading;
    /**
     * Cursor from the last response. It is null before the first response and once the server
     * returns no cursor, which stops further loads.
     */
    private String nextPageToken;
    private ListView listView;
    private View loadingFooter;
    private PatientAdapter patientAdapter;
    /**
     * Maps patient ID to access token, built up from every page's labels; a later page overwrites
     * an equal key.
     */
    private final HashMap<String, String> patientAccessTokens = new HashMap<>();

    public static Intent createIntent(Context context, HCProfile profile) {
        Intent intent = new Intent(context, ProfilePatientsActivity.class);
        intent.putExtra("com.seldeno.messenger.profile_id", profile.get_id());
        return intent;
    }

    private void loadNextPage() {
        // A null cursor means either that no page has arrived yet or that the last page was
        // reached; in both cases no request is sent.
        if (nextPageToken != null) {
            loading = true;
            listView.addFooterView(loadingFooter);
            ServerApi.getInstance().loadProfilePatients(this, profile, nextPageToken, this);
        }
    }

    private void hideLoadingFooter() {
        loading = false;
        listView.removeFooterView(loadingFooter);
    }

    /**
     * A failure keeps the old cursor, so the next scroll to the end retries the same page.
     */
    public void apiRequestFailed(Exception exc) {
        hideLoadingFooter();
    }

    public void apiRequestSucceeded(Object obj) {
        // A null result still ends the loading state below and leaves the cursor and the list
        // unchanged.
        if (obj != null) {
            ServerApi.PatientsPage patientsPage = (ServerApi.PatientsPage) obj;
            nextPageToken = patientsPage.cursor;
            patientAccessTokens.putAll(patientsPage.labels);
            patientAdapter.addPatients(patientsPage.patients);
        }
        hideLoadingFooter();
    }

    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left_full, R.anim.slide_out_right_full);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LogHelper.logDebug("ProfilePatientsActivity", "onCreate: %s", this);
        if (!isFinishing()) {
            profile = SessionManager.requireCurrent().findProfile(getIntent().getStringExtra("com.seldeno.messenger.profile_id"));
            if (profile == null) {
                LogHelper.logDebug("ProfilePatientsActivity", "profile not found in cache");
                finish();
                return;
            }
            if (SessionManager.getCurrent().isScreenshotDisabled()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
            setContentView(R.layout.profile_patients);
            setupToolbar(R.string.title_profile_patients, true);
            listView = (ListView) findViewById(R.id.list);
            loadingFooter = LayoutInflater.from(this).inflate(R.layout.loading_footer, listView, false);
            // The footer is added before the first request, to match loading being set to true
            // after it; hideLoadingFooter removes it when the first page answers.
            listView.addFooterView(loadingFooter);
            patientAdapter = new PatientAdapter();
            listView.setAdapter(patientAdapter);
            listView.setOnScrollListener(this);
            listView.setOnItemClickListener(this);
            nextPageToken = null;
            ServerApi.getInstance().loadProfilePatients(this, profile, null, this);
            loading = true;
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer row sits at position getCount(), so this check ignores taps on it. A patient
        // without a label gets a null token.
        if (position < patientAdapter.getCount()) {
            HCPatient item = (HCPatient) patientAdapter.getItem(position);
            startActivity(PatientProfileActivity.createIntent(this, item, patientAccessTokens.get(item.get_id())));
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads when the last row is on screen. Example: with 20 rows including the footer, first
        // visible 12 and 8 visible, 20 − 12 = 8 ≤ 8, so a page is requested unless one is already
        // loading.
        if (totalItemCount - firstVisibleItem <= visibleItemCount && !loading) {
            loadNextPage();
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    class PatientAdapter extends BaseAdapter {
        final List<HCPatient> patients = new ArrayList<>();

        private void bindPatientRow(View view, HCPatient patient) {
            ((PatientRowView) view).bind(patient, PatientRowView.RowAction.NONE, null);
        }

        private View createPatientRowView(ViewGroup viewGroup) {
            PatientRowView patientRowView = (PatientRowView) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.patient_row, viewGroup, false);
            patientRowView.findViews();
            return patientRowView;
        }

        void addPatients(List<HCPatient> list) {
            patients.addAll(list);
            notifyDataSetChanged();
        }

        public int getCount() {
            return patients.size();
        }

        public Object getItem(int i) {
            return patients.get(i);
        }

        /**
         * The position serves as the ID, since addPatients only ever appends rows.
         */
        public long getItemId(int i) {
            return i;
        }

        /**
         * A recycled row is reused as it is and a new one is inflated only when the list offers
         * none; every row is rebound to its patient.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = createPatientRowView(viewGroup);
            }
            bindPatientRow(view, (HCPatient) getItem(i));
            return view;
        }
    }
}
