package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.ui.InboxRowView;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of conversations shown as inbox rows. A row swiped sideways stays open on its archive (or unarchive)
 * button; tapping the button asks the archive listener to archive the thread. Only one row is open at a time.
 */
public abstract class BaseThreadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SwipeManager.SwipeableAdapter {

    /**
     * Told when the user asks to archive (or unarchive) the thread of a row.
     */
    public interface ArchiveListener {
        void onArchiveRequested(int position);
    }

    protected static final int VIEW_TYPE_THREAD = 0;

    protected final List<HCThread> threads = new ArrayList<>();

    private AdapterView.OnItemClickListener itemClickListener;
    private ArchiveListener archiveListener;
    protected RecyclerView recyclerView;

    // the row swiped open on its archive button, and the side it went to
    private String openThreadId;
    private int openDirection;

    static class ThreadViewHolder extends RecyclerView.ViewHolder {
        final InboxRowView row;

        ThreadViewHolder(InboxRowView row) {
            super(row);
            this.row = row;
        }
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setArchiveListener(ArchiveListener listener) {
        archiveListener = listener;
    }

    /**
     * The thread of the row at this position, or null when the row shows no thread.
     */
    public HCThread getThreadAt(int position) {
        if (position < 0 || position >= threads.size()) {
            return null;
        }
        return threads.get(position);
    }

    /**
     * Closes the row that was swiped open.
     */
    public void collapseSwipe() {
        if (openThreadId == null) {
            return;
        }
        int position = indexOfThread(openThreadId);
        openThreadId = null;
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    protected int indexOfThread(String threadId) {
        for (int i = 0; i < threads.size(); i++) {
            if (threadId.equals(threads.get(i).get_id())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * May rows be swiped now (a subclass turns it off while the rows are being selected)?
     */
    protected boolean isSwipeAllowed() {
        return true;
    }

    /**
     * Do the rows show a check mark for selection?
     */
    protected boolean isSelectionMode() {
        return false;
    }

    protected boolean isSelected(HCThread thread) {
        return false;
    }

    /**
     * Called after a thread's row has been filled.
     */
    protected void onThreadBound(InboxRowView row, HCThread thread) {
    }

    @Override
    public int getItemCount() {
        return threads.size();
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_THREAD;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        InboxRowView row = (InboxRowView) LayoutInflater.from(parent.getContext()).inflate(R.layout.inbox_row, parent, false);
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
        final HCThread thread = getThreadAt(position);
        if (thread == null) {
            return;
        }
        boolean selecting = isSelectionMode();
        boolean open = thread.get_id() != null && thread.get_id().equals(openThreadId);
        // the archive button lies under the row whenever the row can be swiped open
        row.bindThread(thread, open || (isSwipeAllowed() && archiveListener != null), selecting, !isSelected(thread));
        row.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = threadHolder.getAdapterPosition();
                if (itemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(null, row, adapterPosition, getItemId(adapterPosition));
                }
            }
        });
        View container = row.getContainerView();
        if (open) {
            row.setOnArchiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = threadHolder.getAdapterPosition();
                    openThreadId = null;
                    if (archiveListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                        archiveListener.onArchiveRequested(adapterPosition);
                    }
                    notifyDataSetChanged();
                }
            });
            int width = recyclerView != null && recyclerView.getWidth() > 0 ? recyclerView.getWidth() : row.getWidth();
            container.animate().cancel();
            container.setTranslationX(openDirection == ItemTouchHelper.LEFT ? -width : width);
        } else if (container.getTranslationX() != 0) {
            // slide a row that was open back into place
            container.animate().translationX(0).setDuration(200).start();
        }
        onThreadBound(row, thread);
    }

    @Override
    public boolean isSwipeEnabled(int position) {
        HCThread thread = getThreadAt(position);
        return thread != null && archiveListener != null && isSwipeAllowed()
                && !(thread.get_id() != null && thread.get_id().equals(openThreadId));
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
        HCThread thread = getThreadAt(position);
        if (thread == null) {
            return;
        }
        // one open row at a time
        collapseSwipe();
        openThreadId = thread.get_id();
        openDirection = direction;
        notifyItemChanged(position);
    }
}
