/*
 * Binds each recipient through ProfileListAdapter.RowViews with no search highlights and no status
 * line, hides the row's image button, and sends taps to a ProfileListAdapter.Listener. The adapter
 * reads the caller's list directly, so after changing that list the caller must call one of the
 * RecyclerView notify methods. setActionMode redraws every row.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.data.models.HCBase;
import com.amsconnectapp.messenger.R;

import java.util.List;

/**
 * The recipients of a conversation (its settings screen): tapping a row opens the recipient; with ActionMode.ACTION
 * each row has a button (such as Remove) for the listener. Shows the caller's list as it changes.
 */
public class RecipientListAdapter extends RecyclerView.Adapter<RecipientListAdapter.ViewHolder> {

    private final Context context;
    /**
     * The caller's list, not a copy; getItemCount and onBindViewHolder read it directly.
     */
    private final List<HCBase> recipients;
    private ProfileListAdapter.Listener listener;
    private ProfileListAdapter.ActionMode actionMode = ProfileListAdapter.ActionMode.NONE;
    /**
     * A string resource id, read only when actionMode is ACTION.
     */
    private int actionLabelRes;

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ProfileListAdapter.RowViews row;

        ViewHolder(View itemView) {
            super(itemView);
            row = new ProfileListAdapter.RowViews(itemView);
        }
    }

    public RecipientListAdapter(Context context, List<HCBase> recipients) {
        this.context = context;
        this.recipients = recipients;
    }

    public void setListener(ProfileListAdapter.Listener listener) {
        this.listener = listener;
    }

    /**
     * @param mode ACTION to show the action button on each row, NONE for none.
     * @param labelRes The button's text (with ACTION).
     */
    public void setActionMode(ProfileListAdapter.ActionMode mode, int labelRes) {
        actionMode = mode;
        actionLabelRes = labelRes;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final HCBase recipient = recipients.get(position);
        ProfileListAdapter.RowViews row = holder.row;
        // A null match and false mean no highlights and no status line.
        row.bind(context, recipient, null, false);
        // Recipient rows never show the image button; the text button takes its place when there
        // is an action.
        row.button.setVisibility(View.GONE);

        if (actionMode == ProfileListAdapter.ActionMode.ACTION) {
            row.action.setText(actionLabelRes);
            row.action.setVisibility(View.VISIBLE);
            row.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onActionClick(recipient);
                    }
                }
            });
        } else {
            // ViewHolders are reused, so without clearing it, a row first bound with ACTION and
            // later rebound with NONE would keep its old handler.
            row.action.setVisibility(View.GONE);
            row.action.setOnClickListener(null);
        }

        // The listener is read at tap time, so a later setListener applies without rebinding.
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onProfileClick(recipient);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return recipients.size();
    }
}
