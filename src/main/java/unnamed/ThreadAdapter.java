package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.ui.InboxRowView;
import com.amsconnectapp.messenger.R;

import java.util.HashSet;

/**
 * The inbox's conversations: the current store's inbox threads, a loading row while the next page loads,
 * an archive mode in which rows are selected (the selected thread ids are kept by the caller), and a flash on
 * the row of the thread being opened.
 */
public class ThreadAdapter extends BaseThreadAdapter {

    private static final int VIEW_TYPE_LOADING = 1;

    private final HashSet<String> selectedThreadIds;
    private boolean archiveMode;
    private boolean loadingPage;
    private String activeThreadId = "";
    private boolean activeThreadShown;

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public ThreadAdapter(HashSet<String> selectedThreadIds) {
        this.selectedThreadIds = selectedThreadIds;
        readThreads();
    }

    private void readThreads() {
        threads.clear();
        SessionManager store = SessionManager.getCurrent();
        if (store != null) {
            threads.addAll(store.getInboxThreads());
        }
    }

    /**
     * Reads the inbox threads again and redraws the rows.
     */
    public void refreshItems() {
        readThreads();
        notifyDataSetChanged();
    }

    /**
     * Shows a new list of threads (search results that replaced the inbox) from its start.
     */
    public void reload() {
        collapseSwipe();
        loadingPage = false;
        refreshItems();
    }

    /**
     * Shows the loading row at the end of the list while the next page loads.
     */
    public void loadNextPage() {
        if (!loadingPage) {
            loadingPage = true;
            notifyItemInserted(threads.size());
        }
    }

    /**
     * The next page has loaded (or failed): the loading row goes and the new threads come in.
     */
    public void onPageLoadFinished() {
        loadingPage = false;
        refreshItems();
    }

    /**
     * The thread of the row at this position as it is shown, or null for the loading row.
     */
    public HCThread getVisibleThreadAt(int position) {
        return getThreadAt(position);
    }

    public boolean isArchiveMode() {
        return archiveMode;
    }

    /**
     * In archive mode the rows show check marks for selecting threads to archive, and are not swiped.
     */
    public void setArchiveMode(boolean archiveMode) {
        if (archiveMode) {
            collapseSwipe();
        }
        this.archiveMode = archiveMode;
        notifyDataSetChanged();
    }

    /**
     * Is there a thread that can be archived?
     */
    public boolean isArchiveEnabled() {
        for (HCThread thread : threads) {
            if (!thread.isArchived()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The number of threads shown.
     */
    public int getSize() {
        return threads.size();
    }

    public int getUnreadCount() {
        int count = 0;
        for (HCThread thread : threads) {
            if (thread.getUnreadCount() > 0) {
                count++;
            }
        }
        return count;
    }

    public int getReadCount() {
        return threads.size() - getUnreadCount();
    }

    /**
     * The text of the inbox's search field, whose results the list shows when it is not empty.
     */
    public String getSearchText() {
        if (recyclerView != null) {
            for (ViewParent parent = recyclerView.getParent(); parent instanceof View; parent = parent.getParent()) {
                View field = ((View) parent).findViewById(R.id.searchText);
                if (field instanceof TextView) {
                    return ((TextView) field).getText().toString().trim();
                }
            }
        }
        return "";
    }

    /**
     * Marks the thread being opened: its row flashes once when drawn. An empty id clears the mark.
     */
    public void setActiveThreadId(String threadId) {
        activeThreadId = threadId != null ? threadId : "";
        activeThreadShown = false;
        int position = activeThreadId.isEmpty() ? -1 : indexOfThread(activeThreadId);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    @Override
    protected void onThreadBound(InboxRowView row, HCThread thread) {
        if (!activeThreadShown && !activeThreadId.isEmpty() && activeThreadId.equals(thread.get_id())) {
            activeThreadShown = true;
            row.animateBackground(thread.isArchived());
        }
    }

    @Override
    protected boolean isSwipeAllowed() {
        return !archiveMode;
    }

    @Override
    protected boolean isSelectionMode() {
        return archiveMode;
    }

    @Override
    protected boolean isSelected(HCThread thread) {
        return selectedThreadIds.contains(thread.get_id());
    }

    @Override
    public int getItemCount() {
        return threads.size() + (loadingPage ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position >= threads.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_THREAD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_LOADING) {
            return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_footer, parent, false));
        }
        return super.onCreateViewHolder(parent, viewType);
    }
}
