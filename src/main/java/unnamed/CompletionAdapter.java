package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.seldeno.messenger.data.models.HCBase;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of a search for a token text view: filtering by the completion text starts a search, whose answer
 * (on the main thread) replaces the results; answers to earlier searches are dropped. When the server limited the
 * results, a footer row says so.
 */
public abstract class CompletionAdapter extends BaseAdapter implements Filterable {
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_FOOTER = 1;

    protected final Context context;
    protected final List<Object> items = new ArrayList<>();
    protected final List<HCBase> existingItems = new ArrayList<>();
    protected DirectorySearchCallbacks.SearchListener searchListener;
    protected DirectorySearchCallbacks.ResultsListener resultsListener;

    private boolean limited;
    private int searchId;

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.values = constraint != null ? constraint.toString().trim() : "";
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            startSearch((String) results.values);
        }
    };

    public CompletionAdapter(Context context) {
        this.context = context;
    }

    public void setSearchListener(DirectorySearchCallbacks.SearchListener listener) {
        searchListener = listener;
    }

    public void setResultsListener(DirectorySearchCallbacks.ResultsListener listener) {
        resultsListener = listener;
    }

    /**
     * The items that are tokens already; searches leave them out.
     */
    public void setExistingItems(List<HCBase> existing) {
        existingItems.clear();
        existingItems.addAll(existing);
    }

    /**
     * Filters the results by the completion text.
     */
    public void updateFilter(String text) {
        filter.filter(text);
    }

    /**
     * Empties the results; an answer still on its way is dropped.
     */
    public void clearResults() {
        searchId++;
        items.clear();
        limited = false;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Starts the search for the query (the trimmed completion text), on the main thread. Subclasses call
     * beginSearch, then showResults with the answer.
     */
    protected abstract void startSearch(String query);

    /**
     * The view of the result at position.
     */
    protected abstract View getItemView(int position, View convertView, ViewGroup parent);

    /**
     * Tells the search listener that a search started, and returns the search's number for showResults.
     */
    protected int beginSearch() {
        searchId++;
        if (searchListener != null) {
            searchListener.onSearchStarted();
        }
        return searchId;
    }

    /**
     * Shows the answer of search number id (unless a later search or clear came since) and tells the search
     * listener.
     */
    protected void showResults(int id, List<?> found, boolean resultsLimited) {
        if (id != searchId) {
            return;
        }

        items.clear();
        items.addAll(found);
        limited = resultsLimited;
        notifyDataSetChanged();

        if (searchListener != null) {
            searchListener.onSearchFinished(items.size());
        }
    }

    @Override
    public int getCount() {
        return items.size() + (limited ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? VIEW_TYPE_ITEM : VIEW_TYPE_FOOTER;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == VIEW_TYPE_FOOTER) {
            if (convertView != null) {
                return convertView;
            }
            return LayoutInflater.from(parent.getContext()).inflate(R.layout.directory_footer, parent, false);
        }
        return getItemView(position, convertView, parent);
    }
}
