package unnamed;

/**
 * Listeners of the token text views (DirectoryCompletionView, PatientCompletionView): a token added or removed,
 * a token tapped.
 */
public final class TokenEventListeners {

    private TokenEventListeners() {
    }

    public interface TokenListener {
        void onTokenAdded(Object token);

        void onTokenRemoved(Object token);
    }

    public interface TokenClickListener {
        void onTokenClicked(Object token);
    }
}
