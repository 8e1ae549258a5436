package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.seldeno.messenger.data.models.HCProfile;
import com.amsconnectapp.messenger.R;

/**
 * Asks what to do with a recipient who is covered by a colleague: send to the colleague instead, add the
 * colleague, or keep the recipient; cancelling drops the recipient. The answer goes to the listener given to
 * newInstance (a fragment), else to the activity that shows the dialog.
 */
public class CoverageDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_OPTIONS = "ARG_OPTIONS";

    /**
     * @param listener The fragment to answer, or null to answer the activity.
     * @param activity The activity that shows the dialog (its texts are made with it).
     * @param profile The covered recipient.
     * @param coverageProfile The colleague covering the recipient.
     */
    public static CoverageDialogFragment newInstance(RecipientCoverageListener listener, FragmentActivity activity,
            HCProfile profile, HCProfile coverageProfile) {
        CoverageDialogFragment dialog = new CoverageDialogFragment();

        String name = profile.getFullName();
        String coverageName = coverageProfile.getFullName();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, activity.getString(R.string.coverage_dialog_title, name, coverageName));
        args.putStringArray(ARG_OPTIONS, new String[]{
                activity.getString(R.string.coverage_dialog_replace, coverageName),
                activity.getString(R.string.coverage_dialog_add, coverageName),
                activity.getString(R.string.coverage_dialog_keep, name)});
        dialog.setArguments(args);

        if (listener instanceof Fragment) {
            dialog.setTargetFragment((Fragment) listener, 0);
        }
        return dialog;
    }

    private RecipientCoverageListener getListener() {
        Fragment target = getTargetFragment();
        if (target instanceof RecipientCoverageListener) {
            return (RecipientCoverageListener) target;
        }
        if (getActivity() instanceof RecipientCoverageListener) {
            return (RecipientCoverageListener) getActivity();
        }
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(args.getString(ARG_TITLE));
        builder.setItems(args.getStringArray(ARG_OPTIONS), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RecipientCoverageListener listener = getListener();
                if (listener == null) {
                    return;
                }
                switch (which) {
                    case 0:
                        listener.onReplaceWithCoverage(CoverageDialogFragment.this);
                        break;
                    case 1:
                        listener.onAddCoverage(CoverageDialogFragment.this);
                        break;
                    case 2:
                        listener.onKeepOriginal(CoverageDialogFragment.this);
                        break;
                    default:
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RecipientCoverageListener listener = getListener();
                if (listener != null) {
                    listener.onCoverageRemoved(CoverageDialogFragment.this);
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        RecipientCoverageListener listener = getListener();
        if (listener != null) {
            listener.onCoverageRemoved(this);
        }
    }
}
