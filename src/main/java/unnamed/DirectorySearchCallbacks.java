package unnamed;

import com.seldeno.messenger.data.models.HCBase;

/**
 * Listeners of the directory and patient searches and of the lists that show their results.
 */
public final class DirectorySearchCallbacks {

    private DirectorySearchCallbacks() {
    }

    /**
     * A search started, or finished with so many results.
     */
    public interface SearchListener {
        void onSearchStarted();

        void onSearchFinished(int resultCount);
    }

    /**
     * A result row was opened (its details shown), or picked to be added as a token.
     */
    public interface ResultsListener {
        void onResultSelected(HCBase item);

        void onResultAdded(HCBase item);
    }

    /**
     * A row of a list of people: send it a message, or view it.
     */
    public interface ItemListener {
        void onSendMessage(HCBase item);

        void onViewItem(HCBase item);
    }

    /**
     * Leaves results out of a search: true drops the item.
     */
    public interface FilterListener {
        boolean shouldFilter(HCBase item);
    }
}
