/*
 * Shows each shift as a row titled with its role names. A manual shift gets a fixed detail line
 * and, below it, the distinct descriptions from the whole integrated-shift list; any other shift
 * gets a one-time or recurring schedule built by getScheduleText. A tap goes to the
 * ShiftClickListener, if one is set. Both lists are held as given and read on every bind.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.data.models.HCIntegratedShift;
import com.seldeno.messenger.data.models.HCRole;
import com.seldeno.messenger.data.models.HCShift;
import com.seldeno.messenger.util.DateUtils;
import com.amsconnectapp.messenger.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The user's shifts, one row each: the services of the shift and when it runs. The manual shift (the services
 * the user covers by hand) also lists the services the user is on through an integrated schedule.
 */
public class ShiftsRecyclerViewAdapter extends RecyclerView.Adapter<ShiftsRecyclerViewAdapter.ShiftViewHolder> {

    public interface ShiftClickListener {
        void onShiftClicked(HCShift shift);

        void openShift(HCShift shift);
    }

    static class ShiftViewHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView detailText;
        final TextView integratedText;

        ShiftViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.shifts_row_title);
            detailText = (TextView) itemView.findViewById(R.id.shifts_row_detail);
            integratedText = (TextView) itemView.findViewById(R.id.shifts_row_integrated);
        }
    }

    private final Context context;
    private final List<HCShift> shifts;
    private final List<HCIntegratedShift> integratedShifts;
    /**
     * Null until setShiftClickListener is called, and taps do nothing until then; it is read at
     * tap time, so it can be set after rows are bound.
     */
    private ShiftClickListener shiftClickListener;

    public ShiftsRecyclerViewAdapter(Context context, List<HCShift> shifts, List<HCIntegratedShift> integratedShifts) {
        this.context = context;
        this.shifts = shifts;
        this.integratedShifts = integratedShifts;
    }

    public void setShiftClickListener(ShiftClickListener listener) {
        this.shiftClickListener = listener;
    }

    @NonNull
    @Override
    public ShiftViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shifts_row, parent, false);
        return new ShiftViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ShiftViewHolder holder, int position) {
        // Each shift's roles are read here, so getRoles must not return null.
        final HCShift shift = shifts.get(position);

        ArrayList<String> names = new ArrayList<>();
        for (HCRole role : shift.getRoles()) {
            names.add(role.getName());
        }

        if (shift.getIsManual()) {
            // A manual shift with no roles shows a placeholder title, while a scheduled shift with
            // none shows an empty title.
            holder.titleText.setText(names.size() > 0 ? TextUtils.join(", ", names)
                    : context.getString(R.string.shifts_manual_no_services));
            holder.detailText.setText(R.string.shifts_manual_detail);

            // The integrated line is built from the whole integrated list, so every manual row
            // shows the same services.
            String integrated = getIntegratedServices();
            if (integrated.length() > 0) {
                holder.integratedText.setText(context.getString(R.string.shifts_integrated_services, integrated));
                holder.integratedText.setVisibility(View.VISIBLE);
            } else {
                // Every branch sets this line's visibility because holders are recycled between
                // manual and scheduled shifts.
                holder.integratedText.setVisibility(View.GONE);
            }
        } else {
            holder.titleText.setText(TextUtils.join(", ", names));
            holder.detailText.setText(getScheduleText(shift));
            holder.integratedText.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shiftClickListener != null) {
                    shiftClickListener.onShiftClicked(shift);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return shifts.size();
    }

    // the integrated services, each once
    private String getIntegratedServices() {
        // LinkedHashSet keeps first-seen order and drops repeats: descriptions A, B, A give "A,
        // B"; empty ones are skipped, and no names give an empty string, which hides the line.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (HCIntegratedShift integratedShift : integratedShifts) {
            if (!TextUtils.isEmpty(integratedShift.getDescription())) {
                names.add(integratedShift.getDescription());
            }
        }
        return TextUtils.join(", ", names);
    }

    private String getScheduleText(HCShift shift) {
        // A one-time shift shows its full start and end date-times.
        if (!shift.getIsRecurring()) {
            return context.getString(R.string.shifts_one_time,
                    DateUtils.formatFullDateTime(shift.getStartDateTime()),
                    DateUtils.formatFullDateTime(shift.getEndDateTime()));
        }

        String days;
        // Every day is checked before every weekday; a shift that matches neither lists its days
        // one by one.
        if (shift.isEveryday()) {
            days = context.getString(R.string.shifts_every_day);
        } else if (shift.isEveryWeekday()) {
            days = context.getString(R.string.shifts_every_weekday);
        } else {
            // day codes: 0 = Sunday ... 6 = Saturday; the symbols start with Sunday at 1
            String[] dayNames = new DateFormatSymbols().getShortWeekdays();
            ArrayList<String> names = new ArrayList<>();
            ArrayList<Integer> codes = shift.getRecurringDays();
            if (codes != null) {
                for (Integer code : codes) {
                    // Codes outside 0 to 6 are skipped; codes 1 and 3 pick symbols 2 and 4, Monday
                    // and Wednesday; null codes give an empty day list.
                    if (code >= 0 && code <= 6) {
                        names.add(dayNames[code + Calendar.SUNDAY]);
                    }
                }
            }
            days = TextUtils.join(", ", names);
        }

        String text = context.getString(R.string.shifts_recurring, days,
                DateUtils.formatTimeAmPm(shift.getRecurringStartTime()),
                DateUtils.formatTimeAmPm(shift.getRecurringEndTime()));
        // For a recurring shift a set end date ends the series, so the text is wrapped with that
        // date, year included.
        if (shift.getEndDateTime() != null) {
            text = context.getString(R.string.shifts_recurring_until, text, DateUtils.formatDateWithYear(shift.getEndDateTime()));
        }
        return text;
    }
}
