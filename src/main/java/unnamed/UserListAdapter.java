/*
 * Binds each search result to a row with a name, an e-mail and a check box that mirrors and
 * updates the item's selected flag. Each change of a box is also reported to the hosting activity
 * through updateAddedCount, and tapping anywhere on the row toggles the box. The list is held as
 * given, not copied.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.AdminAddUserServiceTeamActivity;
import com.seldeno.messenger.data.models.HCServiceTeamUserListItem;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;

/**
 * The users found by the search who are not on the service team, each with a check box: checking one adds the user
 * to the team when the selection is saved.
 */
public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final TextView nameText;
        final TextView emailText;

        ViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.service_team_user_checkbox);
            nameText = (TextView) itemView.findViewById(R.id.service_team_user_name);
            emailText = (TextView) itemView.findViewById(R.id.service_team_user_email);
        }
    }

    /**
     * The context is cast to AdminAddUserServiceTeamActivity on every check change, so the adapter
     * only works inside that activity.
     */
    private final Context context;
    private final ArrayList<HCServiceTeamUserListItem> users;

    public UserListAdapter(Context context, ArrayList<HCServiceTeamUserListItem> users) {
        this.context = context;
        this.users = users;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_team_user_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final HCServiceTeamUserListItem user = users.get(position);

        holder.nameText.setText(user.getName());
        holder.emailText.setText(user.getEmail());

        // a recycled row drops its old listener first, so that setting its state reports nothing
        holder.checkBox.setOnCheckedChangeListener(null);
        // The box is set from the item, not from the recycled view, so a reused row never shows
        // the previous user's state.
        holder.checkBox.setChecked(user.isSelected());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag lives on the item, so it outlives the row when the row scrolls away and
                // is rebound to another user.
                user.setSelected(isChecked);
                ((AdminAddUserServiceTeamActivity) context).updateAddedCount(isChecked);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling fires the check listener above, so tapping the row updates the item and
                // the activity just as tapping the box does.
                holder.checkBox.toggle();
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
