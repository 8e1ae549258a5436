/*
 * Edits one HCShift in memory and sends it to the server. onCreate builds the shift from saved
 * state, from the intent's JSON, or as a blank shift with preset services, then wires each field
 * to a picker or dialog. Every change writes into the shift and then calls updateViews, which
 * redraws all views from it. Save checks isValid and then creates or updates the shift, and Delete
 * asks for confirmation first; all three requests share saveCallback, which closes the screen on
 * an "ok" status. The shift is written out as JSON in onSaveInstanceState, so edits survive
 * recreation.
 */
package com.seldeno.messenger;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.seldeno.messenger.data.models.HCRole;
import com.seldeno.messenger.data.models.HCShift;
import com.seldeno.messenger.util.DateUtils;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import unnamed.ApiRequestCallback;
import unnamed.ServerApi;
import unnamed.SessionManager;

/**
 * A scheduled shift: its services, and either a start and an end, or the days of the week it repeats on, its
 * hours, its first day and optionally its last day. Save sends the shift; Delete removes it.
 */
public class ShiftEditActivity extends BaseActivity {

    private static final String TAG = "ShiftEditActivity";

    private static final String EXTRA_SHIFT = "EXTRA_SHIFT";
    private static final String EXTRA_ROLES = "EXTRA_ROLES";
    /**
     * Key under which onSaveInstanceState stores the edited shift's JSON and onCreate reads it
     * back.
     */
    private static final String SAVED_SHIFT = "SAVED_SHIFT";

    // day codes 0 (Sunday) to 6 (Saturday)
    private static final int[] DAY_IDS = {R.id.shift_edit_sunday, R.id.shift_edit_monday, R.id.shift_edit_tuesday,
            R.id.shift_edit_wednesday, R.id.shift_edit_thursday, R.id.shift_edit_friday, R.id.shift_edit_saturday};

    /**
     * @param shift The shift to edit, or null for a new shift.
     * @param roles The services of a new shift, or null.
     */
    public static Intent createIntent(Context context, HCShift shift, ArrayList<HCRole> roles) {
        Intent intent = new Intent(context, ShiftEditActivity.class);
        if (shift != null) {
            // The shift travels as JSON text. The presence of this extra alone makes the screen
            // edit an existing shift rather than create one.
            intent.putExtra(EXTRA_SHIFT, shift.getJson_data().toString());
        }
        if (roles != null) {
            intent.putStringArrayListExtra(EXTRA_ROLES, HCRole.itemsToJson(roles));
        }
        return intent;
    }

    /**
     * Lets pickDate and pickTime write into whichever date field of the shift was tapped; the
     * setter runs before updateViews.
     */
    private interface DateSetter {
        void setDate(Date date);
    }

    /**
     * The only model state. Views hold no values of their own and are redrawn from it.
     */
    private HCShift shift;
    /**
     * True when the intent carries no shift. It chooses between the create and update calls, sets
     * the title and hides Delete.
     */
    private boolean isNew;

    private TextView servicesText;
    private CheckBox recurringCheck;
    private TextView startDateText;
    private TextView startTimeText;
    private TextView endDateText;
    private TextView endTimeText;
    private LinearLayout recurringContainer;
    private TextView recurringStartText;
    private TextView recurringEndText;
    /**
     * Indexed by day code, in the same order as DAY_IDS.
     */
    private final CheckBox[] dayChecks = new CheckBox[7];

    /**
     * Called after every change except day-check clicks, whose boxes already show the new state.
     */
    private void updateViews() {
        ArrayList<String> names = new ArrayList<>();
        for (HCRole role : shift.getRoles()) {
            names.add(role.getName());
        }
        // An empty service list shows a prompt instead of names.
        servicesText.setText(names.size() > 0 ? TextUtils.join(", ", names) : getString(R.string.shift_edit_choose_services));

        boolean recurring = shift.getIsRecurring();
        recurringCheck.setChecked(recurring);
        recurringContainer.setVisibility(recurring ? View.VISIBLE : View.GONE);
        // a repeating shift has its hours in the week days' times; its end is its last day, if any
        startTimeText.setVisibility(recurring ? View.GONE : View.VISIBLE);
        endTimeText.setVisibility(recurring ? View.GONE : View.VISIBLE);

        startDateText.setText(dateText(shift.getStartDateTime()));
        startTimeText.setText(timeText(shift.getStartDateTime()));
        // A missing end date reads "no end date" only for a repeating shift. A one-time shift
        // without an end shows the choose-date prompt, since dateText(null) returns it.
        endDateText.setText(shift.getEndDateTime() != null || !recurring ? dateText(shift.getEndDateTime())
                : getString(R.string.shift_edit_no_end_date));
        endTimeText.setText(timeText(shift.getEndDateTime()));

        recurringStartText.setText(timeText(shift.getRecurringStartTime()));
        recurringEndText.setText(timeText(shift.getRecurringEndTime()));
        for (int day = 0; day < dayChecks.length; day++) {
            dayChecks[day].setChecked(shift.isDayRecurring(day));
        }
    }

    private String dateText(Date date) {
        // A null date shows the prompt to choose one; timeText below works the same way.
        return date != null ? DateUtils.formatDateWithYear(date) : getString(R.string.shift_edit_choose_date);
    }

    private String timeText(Date date) {
        return date != null ? DateUtils.formatTimeAmPm(date) : getString(R.string.shift_edit_choose_time);
    }

    // sets the day of the date, keeping its time of day
    private void pickDate(Date current, final DateSetter setter) {
        // The calendar starts from the field's value, or from now when it is null, so the picker
        // opens there. Only the chosen fields are replaced: with a null field at 14:37:12, picking
        // a date gives that day at 14:37:12.
        final Calendar calendar = Calendar.getInstance();
        if (current != null) {
            calendar.setTime(current);
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Sets only year, month and day; the month is zero-based as DatePickerDialog
                // passes it, and the time of day stays.
                calendar.set(year, month, dayOfMonth);
                setter.setDate(calendar.getTime());
                updateViews();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    // sets the time of day of the date, keeping its day
    private void pickTime(Date current, final DateSetter setter) {
        final Calendar calendar = Calendar.getInstance();
        if (current != null) {
            calendar.setTime(current);
        }
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // Seconds and milliseconds are zeroed, so picked times fall on whole minutes; the
                // day stays that of the field, or today if it was null.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                setter.setDate(calendar.getTime());
                updateViews();
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
    }

    private void chooseServices() {
        showProgress();
        // Fetches the full list each time the dialog opens. A failure only hides progress, and no
        // dialog appears.
        ServerApi.getInstance().fetchRoles(this, new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(Exception e) {
                hideProgress();
            }

            @Override
            public void apiRequestSucceeded(Object result) {
                hideProgress();
                // No dialog opens when the activity is gone or the result is null.
                if (!isActive() || result == null) {
                    return;
                }
                showServicesDialog(((ServerApi.RolesResult) result).roles);
            }
        });
    }

    private void showServicesDialog(final ArrayList<HCRole> roles) {
        // The current services are matched to the fetched ones by name, because the fetched roles
        // are separate objects.
        ArrayList<String> current = new ArrayList<>();
        for (HCRole role : shift.getRoles()) {
            current.add(role.getName());
        }

        String[] names = new String[roles.size()];
        // The dialog's listener updates this array and the OK button reads it. Cancel leaves the
        // shift unchanged.
        final boolean[] checked = new boolean[roles.size()];
        for (int i = 0; i < roles.size(); i++) {
            names[i] = roles.get(i).getName();
            checked[i] = current.contains(names[i]);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.shift_edit_services)
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The selection follows the fetched list's order. A service of the shift
                        // that the fetched list lacks is dropped on OK.
                        ArrayList<HCRole> selected = new ArrayList<>();
                        for (int i = 0; i < roles.size(); i++) {
                            if (checked[i]) {
                                selected.add(roles.get(i));
                            }
                        }
                        shift.setRoles(selected);
                        updateViews();
                    }
                })
                .setNegativeButton(R.string.label_cancel, null)
                .create()
                .show();
    }

    /**
     * Shared by save and delete, so a successful delete also returns RESULT_OK, and a failed one
     * shows the save-failure text.
     */
    private final ApiRequestCallback saveCallback = new ApiRequestCallback() {
        @Override
        public void apiRequestFailed(Exception e) {
            // Progress is hidden before the isActive check so the indicator is cleared in both
            // cases.
            hideProgress();
            if (isActive()) {
                Toast.makeText(ShiftEditActivity.this, R.string.shift_edit_save_failure, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void apiRequestSucceeded(Object result) {
            hideProgress();
            if (!isActive()) {
                return;
            }

            JSONObject json = (JSONObject) result;
            if (json != null && "ok".equals(json.optString("status"))) {
                // RESULT_OK is set with no data intent; the caller gets no copy of the shift.
                setResult(RESULT_OK);
                finish();
            } else {
                String message = json != null ? json.optString("message") : "";
                Toast.makeText(ShiftEditActivity.this,
                        message.length() > 0 ? message : getString(R.string.shift_edit_save_failure), Toast.LENGTH_LONG).show();
            }
        }
    };

    private void saveShift() {
        // The rules live in HCShift.isValid. An invalid shift shows a toast and sends nothing.
        if (!shift.isValid()) {
            Toast.makeText(this, R.string.shift_edit_invalid, Toast.LENGTH_LONG).show();
            return;
        }

        showProgress();
        // New shifts go through updateShiftRecord, existing ones through updateShift.
        if (isNew) {
            ServerApi.getInstance().updateShiftRecord(this, shift, saveCallback);
        } else {
            ServerApi.getInstance().updateShift(this, shift, saveCallback);
        }
    }

    private void deleteShift() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.shift_edit_delete_title)
                .setMessage(R.string.shift_edit_delete_message)
                .setPositiveButton(R.string.shift_edit_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Progress starts only after the user confirms.
                        showProgress();
                        ServerApi.getInstance().deleteShift(ShiftEditActivity.this, shift, saveCallback);
                    }
                })
                .setNegativeButton(R.string.label_cancel, null)
                .create()
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);
        if (isFinishing()) {
            return;
        }

        if (SessionManager.requireCurrent().isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        Intent intent = getIntent();
        // Decided from the intent even when state is restored, so a restored new shift is still
        // created rather than updated.
        isNew = !intent.hasExtra(EXTRA_SHIFT);
        // Saved state takes precedence over the intent so that in-progress edits are not lost on
        // recreation.
        if (savedInstanceState != null && savedInstanceState.getString(SAVED_SHIFT) != null) {
            shift = new HCShift(savedInstanceState.getString(SAVED_SHIFT));
        } else if (!isNew) {
            shift = new HCShift(intent.getStringExtra(EXTRA_SHIFT));
        } else {
            shift = new HCShift();
            ArrayList<HCRole> roles = HCRole.jsonToItems(intent.getStringArrayListExtra(EXTRA_ROLES), HCRole.class);
            // The roles extra is optional; without it the new shift keeps its default services.
            if (roles != null) {
                shift.setRoles(roles);
            }
        }

        setContentView(R.layout.shift_edit);
        setupToolbar(isNew ? R.string.title_new_shift : R.string.title_edit_shift, true);

        servicesText = (TextView) findViewById(R.id.shift_edit_services);
        recurringCheck = (CheckBox) findViewById(R.id.shift_edit_recurring);
        startDateText = (TextView) findViewById(R.id.shift_edit_start_date);
        startTimeText = (TextView) findViewById(R.id.shift_edit_start_time);
        endDateText = (TextView) findViewById(R.id.shift_edit_end_date);
        endTimeText = (TextView) findViewById(R.id.shift_edit_end_time);
        recurringContainer = (LinearLayout) findViewById(R.id.shift_edit_recurring_container);
        recurringStartText = (TextView) findViewById(R.id.shift_edit_recurring_start);
        recurringEndText = (TextView) findViewById(R.id.shift_edit_recurring_end);

        servicesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseServices();
            }
        });

        // A click listener, so updateViews calling setChecked does not feed back into the shift.
        recurringCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shift.setIsRecurring(recurringCheck.isChecked());
                updateViews();
            }
        });

        // The start date and start time both write startDateTime, each changing only its part; the
        // end fields below work the same way.
        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(shift.getStartDateTime(), new DateSetter() {
                    @Override
                    public void setDate(Date date) {
                        shift.setStartDateTime(date);
                    }
                });
            }
        });

        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(shift.getStartDateTime(), new DateSetter() {
                    @Override
                    public void setDate(Date date) {
                        shift.setStartDateTime(date);
                    }
                });
            }
        });

        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(shift.getEndDateTime(), new DateSetter() {
                    @Override
                    public void setDate(Date date) {
                        shift.setEndDateTime(date);
                    }
                });
            }
        });

        endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(shift.getEndDateTime(), new DateSetter() {
                    @Override
                    public void setDate(Date date) {
                        shift.setEndDateTime(date);
                    }
                });
            }
        });

        // A repeating shift's hours are kept separately in its recurring start and end times.
        recurringStartText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(shift.getRecurringStartTime(), new DateSetter() {
                    @Override
                    public void setDate(Date date) {
                        shift.setRecurringStartTime(date);
                    }
                });
            }
        });

        recurringEndText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(shift.getRecurringEndTime(), new DateSetter() {
                    @Override
                    public void setDate(Date date) {
                        shift.setRecurringEndTime(date);
                    }
                });
            }
        });

        // Loop index i is the day code, 0 for Sunday to 6 for Saturday, and matches the DAY_IDS
        // order.
        for (int day = 0; day < DAY_IDS.length; day++) {
            final int dayCode = day;
            dayChecks[day] = (CheckBox) findViewById(DAY_IDS[day]);
            dayChecks[day].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes straight into the shift with no updateViews, since the box already
                    // shows the new state.
                    shift.setDayRecurring(dayCode, ((CompoundButton) v).isChecked());
                }
            });
        }

        // Initial render from the shift built above.
        updateViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the whole shift as JSON; onCreate reads it back before looking at the intent.
        outState.putString(SAVED_SHIFT, shift.getJson_data().toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.shift_edit_menu, menu);
        // Delete is shown only when an existing shift is being edited.
        menu.findItem(R.id.menu_delete).setVisible(!isNew);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            saveShift();
            return true;
        } else if (item.getItemId() == R.id.menu_delete) {
            deleteShift();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
