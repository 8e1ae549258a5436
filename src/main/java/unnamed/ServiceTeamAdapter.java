/*
 * Binds the service teams of one type to rows showing the role, a pager line when a number is set
 * and, only for the Restricted type, a start-to-end line. A tap starts
 * AdminAddUserServiceTeamActivity with the type, the role and any dates as extras. The list is
 * kept by reference and read on each bind, so changes to it show once the adapter is notified.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.AdminAddUserServiceTeamActivity;
import com.seldeno.messenger.data.models.HCServiceTeamListItem;
import com.seldeno.messenger.util.DateUtils;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;

/**
 * The service teams of one type (General, Reserved or Restricted): the team, its pager number and, for a
 * restricted team, when it runs. A tap opens the team's users.
 */
public class ServiceTeamAdapter extends RecyclerView.Adapter<ServiceTeamAdapter.ViewHolder> {

    /**
     * Holds one row's three text views so each bind skips the view lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView roleText;
        final TextView pagerText;
        final TextView datesText;

        ViewHolder(View itemView) {
            super(itemView);
            roleText = (TextView) itemView.findViewById(R.id.service_team_row_role);
            pagerText = (TextView) itemView.findViewById(R.id.service_team_row_pager);
            datesText = (TextView) itemView.findViewById(R.id.service_team_row_dates);
        }
    }

    private final Context context;
    private final ArrayList<HCServiceTeamListItem> items;
    /**
     * Compared with "Restricted" ignoring case; only that type shows dates.
     */
    private final String serviceTeamType;

    public ServiceTeamAdapter(Context context, ArrayList<HCServiceTeamListItem> items, String serviceTeamType) {
        this.context = context;
        this.items = items;
        this.serviceTeamType = serviceTeamType;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_team_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position comes from RecyclerView and stays within getItemCount, that is
        // items.size().
        final HCServiceTeamListItem item = items.get(position);

        holder.roleText.setText(item.getRole());

        if (!TextUtils.isEmpty(item.getPagerNumber())) {
            holder.pagerText.setText(context.getString(R.string.service_team_pager_number, item.getPagerNumber()));
            holder.pagerText.setVisibility(View.VISIBLE);
        } else {
            // Visibility is set on both branches because holders are recycled; without it a row
            // could keep the pager line of an earlier team.
            holder.pagerText.setVisibility(View.GONE);
        }

        // Dates show only when a start time is present; both times are ISO strings that are parsed
        // and then formatted as full date-times.
        if (serviceTeamType.equalsIgnoreCase("Restricted") && !TextUtils.isEmpty(item.getStartDateTime())) {
            holder.datesText.setText(context.getString(R.string.service_team_dates,
                    DateUtils.formatFullDateTime(DateUtils.parseIsoDateTime(item.getStartDateTime())),
                    DateUtils.formatFullDateTime(DateUtils.parseIsoDateTime(item.getEndDateTime()))));
            holder.datesText.setVisibility(View.VISIBLE);
        } else {
            holder.datesText.setVisibility(View.GONE);
        }

        // A new listener per bind captures this row's item, so a recycled holder opens the team it
        // now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AdminAddUserServiceTeamActivity.class);
                intent.putExtra("KEY_SERVICE_TEAM_TYPE", serviceTeamType);
                intent.putExtra("KEY_SERVICE_TEAM_ROLE", item.getRole());
                // a team without dates leaves them unset
                if (!TextUtils.isEmpty(item.getStartDateTime())) {
                    intent.putExtra("KEY_ST_ROLE_START_TIME", item.getStartDateTime());
                }
                if (!TextUtils.isEmpty(item.getEndDateTime())) {
                    intent.putExtra("KEY_ST_ROLE_END_TIME", item.getEndDateTime());
                }
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The rows are exactly the teams in the list; an empty list shows no rows.
        return items.size();
    }
}
