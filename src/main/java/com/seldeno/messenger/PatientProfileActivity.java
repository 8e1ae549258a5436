package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.fragments.PatientHistoryFragment;
import com.seldeno.messenger.fragments.PatientInfoFragment;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;
import com.google.android.material.tabs.TabLayout;

import unnamed.SessionManager;

/**
 * A patient's profile: the patient's details on one tab, and the history of conversations about the patient
 * (from which all of them open) on the other.
 */
public class PatientProfileActivity extends BaseActivity {
    private static final String TAG = "PatientProfileActivity";

    private static final String EXTRA_PATIENT_JSON = "EXTRA_PATIENT_JSON";
    private static final String EXTRA_PATIENT_ACCESS_TOKEN = "EXTRA_PATIENT_ACCESS_TOKEN";

    private HCPatient patient;
    private String accessToken;

    /**
     * @param patient The patient.
     * @param accessToken What gives access to the patient here: the conversation the patient was opened
     *                    from, or a profile's patient access token; null when the patient is the user's own.
     */
    public static Intent createIntent(Context context, HCPatient patient, String accessToken) {
        Intent intent = new Intent(context, PatientProfileActivity.class);
        intent.putExtra(EXTRA_PATIENT_JSON, patient.getJson_data().toString());
        if (accessToken != null) {
            intent.putExtra(EXTRA_PATIENT_ACCESS_TOKEN, accessToken);
        }
        return intent;
    }

    private class PatientPagerAdapter extends FragmentPagerAdapter {
        PatientPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return PatientInfoFragment.newInstance(patient, accessToken);
            }
            return PatientHistoryFragment.newInstance(patient, accessToken);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.patient_profile_tab_info : R.string.patient_profile_tab_history);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left_full, R.anim.slide_out_right_full);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);
        if (isFinishing()) {
            return;
        }

        SessionManager session = SessionManager.getCurrent();
        String patientJson = getIntent().getStringExtra(EXTRA_PATIENT_JSON);
        if (session == null || patientJson == null) {
            LogHelper.logDebug(TAG, "started with no patient");
            finish();
            return;
        }

        // the pages find the patient in the store by its id
        patient = session.addPatient(new HCPatient(patientJson));
        accessToken = getIntent().getStringExtra(EXTRA_PATIENT_ACCESS_TOKEN);

        if (session.isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.patient_profile);
        setupToolbar(patient.getDisplayName(), true);

        TextView detailsText = (TextView) findViewById(R.id.patient_profile_details);
        TextView pidText = (TextView) findViewById(R.id.patient_profile_pid);
        detailsText.setText(TextUtils.concat(patient.getSex(), " • ", patient.getAgeAndDob()));
        pidText.setText(getString(R.string.patient_profile_pid, patient.getPid()));

        ViewPager pager = (ViewPager) findViewById(R.id.patient_profile_pager);
        TabLayout tabs = (TabLayout) findViewById(R.id.patient_profile_tabs);
        pager.setAdapter(new PatientPagerAdapter(getSupportFragmentManager()));
        tabs.setupWithViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (SessionManager.requireCurrent().isMessageSendingEnabled()) {
            getMenuInflater().inflate(R.menu.patient_profile_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_new_thread) {
            Intent intent = NewThreadActivity.createIntent(this);
            NewThreadActivity.putPatientExtra(intent, patient);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
