package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCServiceTeamUserListItem;

import java.util.ArrayList;

/**
 * The users already on the service team, each with a check box: unchecking one takes the user off the team when the
 * selection is saved. The rows are those of UserListAdapter.
 */
public class AddedUserListAdapter extends UserListAdapter {
    public AddedUserListAdapter(Context context, ArrayList<HCServiceTeamUserListItem> users) {
        super(context, users);
    }
}
