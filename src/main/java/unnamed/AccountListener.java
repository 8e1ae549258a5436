/*
 * Adapter for a list of every stored account except the current one: it copies the accounts from
 * AccountManager when built and on each refresh(), and skips the one whose id matches
 * SessionManager's current profile id. getView fills a recycled or newly inflated account_row with
 * a photo, name, e-mail, unseen-count badge, remove button and divider, each shown or hidden by a
 * flag; the flags start false. The setters only store flags, so rows already drawn change only
 * when the list redraws them, for example after refresh(). Taps on a row or its remove button go
 * to the SelectionListener, if one is set.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldeno.messenger.data.models.HCAccount;
import com.seldeno.messenger.util.AvatarLoader;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in accounts other than the current one, a row each: photo, name, e-mail, the count of unseen
 * messages of an account that is signed in, and (where accounts are managed) a remove button.
 */
public class AccountListener extends BaseAdapter {

    /**
     * Told when the user picks an account or removes one.
     */
    public interface SelectionListener {
        void onDeleteClicked(HCAccount account);

        void onAccountClicked(HCAccount account);
    }

    private final Context context;
    /**
     * A copy taken from AccountManager, so accounts added or removed there show up only after
     * refresh().
     */
    private final List<HCAccount> accounts = new ArrayList<>();
    private SelectionListener selectionListener;
    private boolean showDividers;
    private boolean showIcons;
    private boolean showTitles;
    private boolean showDelete;

    public AccountListener(Context context) {
        this.context = context;
        // The rows are loaded in the constructor, so the adapter has its count before any setter
        // runs.
        loadAccounts();
    }

    private void loadAccounts() {
        accounts.clear();
        String currentId = SessionManager.getCurrentProfileId();
        for (HCAccount account : AccountManager.getInstance().getAccounts()) {
            // When no profile is current, currentId is null and equals is false for every account,
            // so all of them are listed.
            if (!account.get_id().equals(currentId)) {
                accounts.add(account);
            }
        }
    }

    /**
     * Reloads the accounts (one may have been added, removed or become current) and redraws the rows.
     */
    public void refresh() {
        loadAccounts();
        // This makes the list call getView again, which also picks up flags changed since the rows
        // were drawn.
        notifyDataSetChanged();
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Draws a divider line below each row.
     */
    public void setShowDividers(boolean showDividers) {
        this.showDividers = showDividers;
    }

    /**
     * Shows each account's photo.
     */
    public void setShowIcons(boolean showIcons) {
        this.showIcons = showIcons;
    }

    /**
     * Shows each account's name above its e-mail address.
     */
    public void setShowTitles(boolean showTitles) {
        this.showTitles = showTitles;
    }

    /**
     * Shows a remove button on each row.
     */
    public void setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public HCAccount getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so after refresh() the same id can name a different account.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still holds the visibility and listeners of the account it showed before,
        // which is why each view below is set on every call, in both the shown and the hidden
        // case.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.account_row, parent, false);
        }
        // Final so that the click listeners below capture this row's account; each call sets new
        // listeners, replacing those of the recycled row.
        final HCAccount account = accounts.get(position);

        ImageView iconView = (ImageView) view.findViewById(R.id.account_icon);
        if (showIcons) {
            iconView.setVisibility(View.VISIBLE);
            AvatarLoader.loadAccountAvatar(context, iconView, account);
        } else {
            iconView.setVisibility(View.GONE);
        }

        TextView titleView = (TextView) view.findViewById(R.id.account_title);
        titleView.setText(account.getFullName());
        // The name is set even when hidden, so turning titles on later needs no other change to
        // the row.
        titleView.setVisibility(showTitles ? View.VISIBLE : View.GONE);

        TextView subtitleView = (TextView) view.findViewById(R.id.account_subtitle);
        subtitleView.setText(account.getEmailAddress());

        // unseen messages of a signed-in account
        TextView badgeView = (TextView) view.findViewById(R.id.account_badge);
        // The count stays 0 unless SessionManager has a store for this account's id and the
        // account is authorized; a store reporting 3 unseen shows "3", and 0 hides the badge.
        int unseen = 0;
        SessionManager store = SessionManager.get(account.get_id());
        if (store != null && account.getIsAuthorizedAccount()) {
            unseen = store.getTotalUnseenCount();
        }
        if (unseen > 0) {
            badgeView.setText(String.valueOf(unseen));
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }

        View deleteButton = view.findViewById(R.id.account_delete);
        deleteButton.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        // The listener is attached even when the button is hidden; a GONE view receives no taps.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is checked at tap time, so one set after the rows were drawn still
                // gets the taps.
                if (selectionListener != null) {
                    selectionListener.onDeleteClicked(account);
                }
            }
        });

        view.findViewById(R.id.account_divider).setVisibility(showDividers ? View.VISIBLE : View.GONE);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionListener != null) {
                    selectionListener.onAccountClicked(account);
                }
            }
        });
        return view;
    }
}
