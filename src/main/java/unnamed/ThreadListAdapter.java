package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.ui.InboxRowView;
import com.amsconnectapp.messenger.R;

import java.util.List;

/**
 * A list of conversations shown as inbox rows, with a loading row at the end while the next page loads.
 * A row swiped all the way to either side is handed to the swipe listener (to archive or unarchive its
 * thread) and comes back showing the thread's new state. Wrap it with a SwipeManager to let rows be swiped.
 */
public class ThreadListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SwipeManager.SwipeableAdapter {

    /**
     * Told when the row at a position was swiped away.
     */
    public interface SwipeListener {
        void onItemSwiped(int position);
    }

    private static final int VIEW_TYPE_THREAD = 0;
    private static final int VIEW_TYPE_LOADING = 1;

    protected final List<HCThread> threads;

    private AdapterView.OnItemClickListener itemClickListener;
    private SwipeListener swipeListener;
    private boolean loadingFooterShown;
    private String selectedId;

    static class ThreadViewHolder extends RecyclerView.ViewHolder {
        final InboxRowView row;

        ThreadViewHolder(InboxRowView row) {
            super(row);
            this.row = row;
        }
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View view) {
            super(view);
        }
    }

    /**
     * @param threads The threads to show; the owner changes the list and then tells the adapter.
     */
    public ThreadListAdapter(List<HCThread> threads) {
        this.threads = threads;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    /**
     * The thread of the row at this position, or null for the loading row.
     */
    public HCThread getThreadAt(int position) {
        if (position < 0 || position >= threads.size()) {
            return null;
        }
        return threads.get(position);
    }

    public HCBase getItemAt(int position) {
        return getThreadAt(position);
    }

    /**
     * Marks the row of this thread as the selected one (null for none).
     */
    public void setSelectedId(String threadId) {
        selectedId = threadId;
        notifyDataSetChanged();
    }

    public void showLoadingFooter() {
        if (!loadingFooterShown) {
            loadingFooterShown = true;
            notifyDataSetChanged();
        }
    }

    public void hideLoadingFooter() {
        if (loadingFooterShown) {
            loadingFooterShown = false;
            notifyDataSetChanged();
        }
    }

    /**
     * The list moved: the row marked as selected loses its mark.
     */
    public void onListScrolled() {
        if (selectedId != null) {
            setSelectedId(null);
        }
    }

    /**
     * Reads the rows again from their source and redraws them. Here the source is the list given to the
     * constructor; a subclass that keeps its own source reads it first.
     */
    public void reloadData() {
        notifyDataSetChanged();
    }

    /**
     * A load finished: the loading row goes and the rows are redrawn.
     */
    public void refreshData() {
        loadingFooterShown = false;
        notifyDataSetChanged();
    }

    /**
     * A load of the next page starts: the loading row shows at the end until refreshData.
     */
    public void reset() {
        showLoadingFooter();
    }

    @Override
    public int getItemCount() {
        return threads.size() + (loadingFooterShown ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < threads.size() ? VIEW_TYPE_THREAD : VIEW_TYPE_LOADING;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_LOADING) {
            return new LoadingViewHolder(inflater.inflate(R.layout.loading_footer, parent, false));
        }
        InboxRowView row = (InboxRowView) inflater.inflate(R.layout.inbox_row, parent, false);
        row.findViews();
        return new ThreadViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof ThreadViewHolder)) {
            return;
        }
        final ThreadViewHolder threadHolder = (ThreadViewHolder) holder;
        final InboxRowView row = threadHolder.row;
        HCThread thread = getThreadAt(position);
        if (thread == null) {
            return;
        }
        // the archive button lies under the row while it is swiped
        row.bindThread(thread, swipeListener != null, false, false);
        row.setActivated(selectedId != null && selectedId.equals(thread.get_id()));
        // a row that was swiped away comes back in place
        row.getContainerView().setTranslationX(0);
        row.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = threadHolder.getAdapterPosition();
                if (itemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(null, row, adapterPosition, getItemId(adapterPosition));
                }
            }
        });
    }

    @Override
    public boolean isSwipeEnabled(int position) {
        return swipeListener != null && getThreadAt(position) != null;
    }

    @Override
    public View getSwipeView(RecyclerView.ViewHolder holder) {
        if (holder instanceof ThreadViewHolder) {
            return ((ThreadViewHolder) holder).row.getContainerView();
        }
        return holder.itemView;
    }

    @Override
    public void onItemSwiped(int position, int direction) {
        if (swipeListener != null && getThreadAt(position) != null) {
            swipeListener.onItemSwiped(position);
        }
        // redraw the row in place, showing the thread's new state
        notifyItemChanged(position);
    }
}
