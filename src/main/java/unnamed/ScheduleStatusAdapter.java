/*
 * Binds each HCScheduleStatusItem from the list passed in by ScheduleStatusActivity to a row,
 * turning the raw status and auto-response mode into localized text. The list belongs to the
 * caller and is not copied; after changing it, the caller calls refresh, which redraws every row.
 * The delete button passes the item's id to activity.deleteStatus; this adapter does not remove
 * the item itself.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.ScheduleStatusActivity;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCScheduleStatusItem;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;

/**
 * The user's scheduled status changes: when, the status, the coverage and the auto-response, and a button that
 * deletes the scheduled status through its screen.
 */
public class ScheduleStatusAdapter extends RecyclerView.Adapter<ScheduleStatusAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView durationText;
        final TextView statusText;
        final TextView coverageText;
        final TextView autoResponseText;
        final Button deleteButton;

        ViewHolder(View itemView) {
            super(itemView);
            durationText = (TextView) itemView.findViewById(R.id.schedule_status_row_duration);
            statusText = (TextView) itemView.findViewById(R.id.schedule_status_row_status);
            coverageText = (TextView) itemView.findViewById(R.id.schedule_status_row_coverage);
            autoResponseText = (TextView) itemView.findViewById(R.id.schedule_status_row_auto_response);
            deleteButton = (Button) itemView.findViewById(R.id.schedule_status_row_delete);
        }
    }

    private final Context context;
    private final ScheduleStatusActivity activity;
    /**
     * The caller's list; getItemCount and onBindViewHolder read it directly.
     */
    private final ArrayList<HCScheduleStatusItem> items;

    public ScheduleStatusAdapter(Context context, ScheduleStatusActivity activity, ArrayList<HCScheduleStatusItem> items) {
        this.context = context;
        this.activity = activity;
        this.items = items;
    }

    /**
     * Redraws every row, because the adapter is not told which items changed.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_status_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final HCScheduleStatusItem item = items.get(position);

        holder.durationText.setText(item.getDuration());
        holder.statusText.setText(getStatusText(item.getStatus()));

        // The else branch is needed because a recycled row may still show the coverage line of a
        // previous item.
        if (!TextUtils.isEmpty(item.getCoverage())) {
            holder.coverageText.setText(context.getString(R.string.schedule_status_coverage, item.getCoverage()));
            holder.coverageText.setVisibility(View.VISIBLE);
        } else {
            holder.coverageText.setVisibility(View.GONE);
        }

        holder.autoResponseText.setText(getAutoResponseText(item));

        // The listener is set again on each bind, so a recycled row deletes the item it now shows.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.deleteStatus(item.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Compares with the profile status constants ignoring case, so a value that differs from
     * USER_STATUS_BUSY only in case still gets the busy label. An unknown status is shown as it
     * is, and a null status returns null, which leaves the text empty.
     */
    private String getStatusText(String status) {
        if (HCProfile.USER_STATUS_BUSY.equalsIgnoreCase(status)) {
            return context.getString(R.string.user_status_busy);
        } else if (HCProfile.USER_STATUS_OFF_SERVICE.equalsIgnoreCase(status)) {
            return context.getString(R.string.user_status_off);
        } else if (HCProfile.USER_STATUS_AVAILABLE.equalsIgnoreCase(status)) {
            return context.getString(R.string.user_status_available);
        }
        return status;
    }

    /**
     * Three cases are checked in order: a mode of "disable" in any case wins even when a message
     * is set, so mode "DISABLE" with the message "Back at 5" shows the off text. Otherwise a
     * non-empty message is put into the template, and otherwise the default text is used.
     */
    private String getAutoResponseText(HCScheduleStatusItem item) {
        if ("disable".equalsIgnoreCase(item.getAutoResponseMode())) {
            return context.getString(R.string.schedule_status_auto_response_off);
        } else if (!TextUtils.isEmpty(item.getAutoResponse())) {
            return context.getString(R.string.schedule_status_auto_response, item.getAutoResponse());
        }
        return context.getString(R.string.schedule_status_auto_response_default);
    }
}
