package com.seldeno.messenger;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.amsconnectapp.messenger.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The Patients tab: taking a patient off the watched list (asks first; the server's list changes). */
@Config(qualifiers = "w411dp-h891dp") // a phone tall enough to show every row of the list
public class PatientUnwatchTest extends AppTestBase {
    @Test
    public void unwatchingAPatientAsksFirstAndRemovesThemOnTheServer() {
        View tab = PatientsTest.openPatientsTab();
        waitUntil("the patient lists", () -> PatientsTest.rowNames(tab).contains("Maria Garcia"));
        PatientsTest.row(tab, "Jordan Smith").findViewById(R.id.patientMessageButton).performClick();
        DialogFragment confirm = PeopleScreens.dialog((Activity) tab.getContext(), "dialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the unwatch request", () -> server.getLog().contains("POST /2014-11-01/patients/unwatch/p-100"));
        waitUntil("the list without the watched patient", () -> PatientsTest.rowNames(tab).equals(List.of("Maria Garcia", "Jordan Smith")));
        assertTrue(PatientsTest.watchedOnServer().isEmpty());
    }
}
