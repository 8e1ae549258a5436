package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.seldeno.messenger.BaseActivity;
import com.seldeno.messenger.BootRootActivity;
import com.seldeno.messenger.ui.BaseDialogFragment;
import com.amsconnectapp.messenger.R;

/**
 * The base of the sign-in and security screens that BootRootActivity hosts (its navigation host):
 * progress, errors, help, the keyboard and links.
 * A screen's error line is the view {@code boot_error_text} of its layout.
 */
public class BaseFragment extends Fragment {

    /**
     * The activity hosting the sign-in screens.
     */
    public BootRootActivity getNavigationHost() {
        return (BootRootActivity) requireActivity();
    }

    /**
     * May the user leave this screen with back? Screens that must be completed override it.
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Back is allowed (the host asks before it goes back).
     */
    public boolean isActive() {
        return onBackPressed();
    }

    /**
     * Is the fragment attached to its activity and not being removed (a request's answer may still be shown)?
     */
    public boolean isFragmentActive() {
        Activity activity = getActivity();
        return isAdded() && !isRemoving() && !isDetached() && activity != null && !activity.isFinishing();
    }

    public void showProgress() {
        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showProgress();
        }
    }

    public void hideProgress() {
        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).hideProgress();
        }
    }

    /**
     * The answer to a sign-in request: the account goes to the host (its e-mail, when given, is remembered for the
     * sign-in screen); the server's refusal, or a failure, shows on the error line.
     */
    protected ApiRequestCallback signInCallback(final String email) {
        return new ApiRequestCallback() {
            @Override
            public void apiRequestSucceeded(Object result) {
                hideProgress();
                if (!isFragmentActive()) {
                    return;
                }
                ServerApi.ApiResponse response = (ServerApi.ApiResponse) result;
                // the server's refusal (wrong password...) arrives as an answer with its message
                if (!response.isOk()) {
                    apiRequestFailed(response.getMessage() != null ? new ApiException(response.getMessage()) : null);
                    return;
                }
                if (email != null) {
                    LoginScreens.saveLastEmailAddress(requireContext(), email);
                }
                getNavigationHost().processLoginJson(response.getJson());
            }

            @Override
            public void apiRequestFailed(Exception error) {
                hideProgress();
                if (!isFragmentActive()) {
                    return;
                }
                if (error != null && error.getLocalizedMessage() != null) {
                    showErrorMessage(error.getLocalizedMessage(), true);
                } else {
                    showError(R.string.boot_login_failed_error, true);
                }
            }
        };
    }

    public void hideKeyboard() {
        Activity activity = getActivity();
        View view = getView();
        if (activity != null && view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * The host's row of buttons under the sign-in screens (view {@code boot_buttons_parent}), if it has one.
     */
    public View getButtonsParentView() {
        Activity activity = getActivity();
        return activity != null ? activity.findViewById(R.id.boot_buttons_parent) : null;
    }

    public void showErrorDialog(int titleRes, int messageRes, DialogInterface.OnClickListener listener) {
        if (!isFragmentActive()) {
            return;
        }
        BaseDialogFragment dialog = new BaseDialogFragment();
        dialog.setTitle(getString(titleRes));
        dialog.setMessage(getString(messageRes));
        dialog.setPositiveListener(listener);
        dialog.show(getParentFragmentManager(), "error-dialog");
    }

    /**
     * Shows an error on the screen's error line (or as a toast when the screen has none).
     */
    public void showErrorMessage(String message, boolean animate) {
        if (!isFragmentActive()) {
            return;
        }
        TextView errorView = getErrorView();
        if (errorView == null) {
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            }
            return;
        }
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
        float alpha = TextUtils.isEmpty(message) ? 0.0f : 1.0f;
        if (animate) {
            errorView.animate().alpha(alpha);
        } else {
            errorView.setAlpha(alpha);
        }
    }

    public void showError(int messageRes, boolean animate) {
        if (isFragmentActive()) {
            showErrorMessage(getString(messageRes), animate);
        }
    }

    /**
     * Clears the screen's error line.
     */
    public void resetErrorState(boolean animate) {
        TextView errorView = getErrorView();
        if (errorView == null) {
            return;
        }
        if (animate) {
            errorView.animate().alpha(0.0f);
        } else {
            errorView.setAlpha(0.0f);
        }
    }

    /**
     * Opens the sign-in help screen for the user's e-mail address and institution.
     */
    public void showHelpScreen(String emailAddress, String institutionName) {
        BootRootActivity host = getNavigationHost();
        startActivity(BootRootActivity.Companion.createHelpIntent(host, host.getAddingAccount(), emailAddress, institutionName));
    }

    /**
     * Goes back to the first sign-in screen.
     */
    public void returnToLogin() {
        getNavigationHost().loginWithAccount(null, null, null, true);
    }

    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The user has changed the screen's fields: an error shown for the old values goes away.
     */
    public void setEdited(boolean edited) {
        if (edited) {
            resetErrorState(true);
        }
    }

    private TextView getErrorView() {
        View view = getView();
        return view != null ? (TextView) view.findViewById(R.id.boot_error_text) : null;
    }
}
