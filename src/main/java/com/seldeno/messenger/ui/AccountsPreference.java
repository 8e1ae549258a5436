/*
 * Settings preference that lists the accounts inline. Each bind rebuilds a LinearLayout with one
 * row per entry of an AccountListener adapter, which the preference creates once and refreshes on
 * every later request.
 */
package com.seldeno.messenger.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.preference.PreferenceViewHolder;

import com.amsconnectapp.messenger.R;

import unnamed.AccountListener;

public class AccountsPreference extends CustomLayoutPreference {
    private AccountListener accountsAdapter;

    public AccountsPreference(Context context) {
        super(context);
    }

    public AccountsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccountsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.preference_accounts;
    }

    /**
     * The first call builds and configures the adapter. Each later call refreshes the existing one
     * instead, so every bind shows current data.
     */
    public AccountListener getAccountsAdapter(Context context) {
        if (accountsAdapter == null) {
            accountsAdapter = new AccountListener(context);
            accountsAdapter.setShowDividers(true);
            accountsAdapter.setShowIcons(true);
            accountsAdapter.setShowTitles(true);
        }
        else {
            accountsAdapter.refresh();
        }
        return accountsAdapter;
    }

    /**
     * The adapter is null until getAccountsAdapter has run, so call this only after the preference
     * has been bound or the adapter fetched.
     */
    public void setAccountsSelectionListener(AccountListener.SelectionListener selectionListener) {
        accountsAdapter.setSelectionListener(selectionListener);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        LinearLayout accountsContainer = (LinearLayout)holder.findViewById(R.id.accounts_container);
        AccountListener adapter = getAccountsAdapter(getContext());
        // Rows are cleared and recreated with no recycled view, so repeated binds never duplicate
        // entries.
        accountsContainer.removeAllViews();
        for (int i = 0; i < adapter.getCount(); ++i) {
            View view = adapter.getView(i, null, accountsContainer);
            accountsContainer.addView(view);
        }
    }
}
