package unnamed;

import androidx.fragment.app.DialogFragment;

/**
 * The answer to CoverageDialogFragment: a recipient who is covered by a colleague was added.
 */
public interface RecipientCoverageListener {

    /**
     * Send to the covering colleague instead of the recipient.
     */
    void onReplaceWithCoverage(DialogFragment dialog);

    /**
     * Send to both, the recipient and the covering colleague.
     */
    void onAddCoverage(DialogFragment dialog);

    /**
     * Do not add the recipient after all (the dialog was cancelled).
     */
    void onCoverageRemoved(DialogFragment dialog);

    /**
     * Keep the recipient only.
     */
    void onKeepOriginal(DialogFragment dialog);
}
