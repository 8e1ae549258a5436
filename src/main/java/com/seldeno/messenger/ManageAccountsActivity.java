package com.seldeno.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.seldeno.messenger.data.models.HCAccount;
import com.seldeno.messenger.ui.ConfirmDialogFragment;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.MainController;
import com.amsconnectapp.messenger.R;

import unnamed.AccountListener;
import unnamed.AccountManager;
import unnamed.SessionManager;

/**
 * The accounts signed in on this device: the current one, and the others to switch to or remove; and
 * adding an account, which signs in through BootRootActivity. Returns RESULT_OK when the accounts changed.
 */
public class ManageAccountsActivity extends BaseActivity implements AccountListener.SelectionListener {

    private static final String TAG = "ManageAccountsActivity";
    private static final String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";
    private static final int REQUEST_ADD_ACCOUNT = 1;
    private static final int REQUEST_REMOVE_ACCOUNT = 2;

    private AccountListener accountsAdapter;

    public static Intent createIntent(Context context) {
        return new Intent(context, ManageAccountsActivity.class);
    }

    /**
     * The result that the sign-in of an added account returns to this screen.
     *
     * @param accountId The id of the account that was added.
     */
    public static Intent createAddAccountIntent(String accountId) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);

        if (isFinishing()) {
            return;
        }

        SessionManager sessionManager = SessionManager.getCurrent();
        if (sessionManager != null && sessionManager.isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.manage_accounts);
        setupToolbar(R.string.title_manage_accounts, true);

        ListView accountsList = (ListView) findViewById(R.id.manage_accounts_list);
        accountsAdapter = new AccountListener(this);
        accountsAdapter.setShowDividers(true);
        accountsAdapter.setShowIcons(true);
        accountsAdapter.setShowTitles(true);
        accountsAdapter.setShowDelete(true);
        accountsAdapter.setSelectionListener(this);
        accountsList.setAdapter(accountsAdapter);

        Button addButton = (Button) findViewById(R.id.manage_accounts_add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAccount();
            }
        });

        showCurrentAccount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // an account added through a sign-in that did not return here (the biometrics offer replaces it) shows too
        accountsAdapter.refresh();
    }

    private void showCurrentAccount() {
        TextView nameView = (TextView) findViewById(R.id.manage_accounts_current_name);
        TextView emailView = (TextView) findViewById(R.id.manage_accounts_current_email);
        HCAccount account = AccountManager.getInstance().getAccount(SessionManager.getCurrentProfileId());
        if (account != null) {
            nameView.setText(account.getFullName());
            emailView.setText(account.getEmailAddress());
        }
    }

    private void addAccount() {
        Analytics.logEvent("Add_Account_Clicked");
        Intent intent = BootRootActivity.Companion.createLoginIntent(this, null, null, true, true, true, true);
        startActivityForResult(intent, REQUEST_ADD_ACCOUNT);
    }

    @Override
    public void onAccountClicked(HCAccount account) {
        MainController.switchAccount(this, account);
    }

    @Override
    public void onDeleteClicked(final HCAccount account) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setTitle(getString(R.string.manage_accounts_remove_title));
        dialog.setMessage(getString(R.string.manage_accounts_remove_message, account.getEmailAddress()));
        dialog.setPositiveText(getString(R.string.manage_accounts_remove_button));
        dialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Analytics.logEvent("Remove_Account_Clicked");
                // signs the account out and forgets it; the result comes back to onActivityResult
                MainController.getInstance().switchUser(ManageAccountsActivity.this, account.get_id(), true, REQUEST_REMOVE_ACCOUNT);
            }
        });
        dialog.show(getSupportFragmentManager(), "remove-account-dialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        setResult(Activity.RESULT_OK);
        accountsAdapter.refresh();

        if (requestCode == REQUEST_ADD_ACCOUNT && data != null) {
            // go on with the account that was added
            HCAccount account = AccountManager.getInstance().getAccount(data.getStringExtra(EXTRA_ACCOUNT_ID));
            if (account != null) {
                MainController.switchAccount(this, account);
            }
        }
    }
}
