/*
 * Draws section headers from a StickyHeaderAdapter over a vertical list: getItemOffsets makes room
 * above each section's first row unless overlay is set, and onDrawOver draws those headers plus
 * the header of the first visible row, pinned to the top padding until the next section's header
 * pushes it up. Header views are cached per section id; any adapter change clears the cache and
 * posts a redraw of the offsets.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * Section headers for a vertical list: a header above the first row of each section, and the header of the
 * section at the top of the list kept in view while its rows scroll under it, pushed away by the next one.
 * Made by StickyHeaderDecorationBuilder.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private final RecyclerView.Adapter<?> adapter;
    private final RecyclerView recyclerView;
    @SuppressWarnings("rawtypes")
    private final StickyHeaderAdapter headerAdapter;
    /**
     * When true, no room is made above rows and each header is drawn over the top of its first
     * row.
     */
    private final boolean overlay;
    // one header view per section, bound when made; dropped when the list's data change
    private final Map<Long, RecyclerView.ViewHolder> headers = new HashMap<>();

    StickyHeaderDecoration(RecyclerView.Adapter<?> adapter, RecyclerView recyclerView, StickyHeaderAdapter<?> headerAdapter, boolean overlay) {
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        this.headerAdapter = headerAdapter;
        this.overlay = overlay;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                onDataChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                onDataChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onDataChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onDataChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onDataChanged();
            }
        });
    }

    // rows whose section changed keep their old room for a header unless the list measures them again
    private void onDataChanged() {
        // Cleared so the next lookup makes and binds headers from the current data, for example
        // after a section is renamed.
        headers.clear();
        // Posted because invalidating decorations during a layout or scroll makes RecyclerView
        // throw; the check skips it if a layout is still running.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    recyclerView.invalidateItemDecorations();
                }
            }
        });
    }

    private boolean isSectionStart(int position) {
        // A row starts a section when its header id differs from the row above: ids 1, 1, 2 make
        // positions 0 and 2 section starts.
        return position == 0 || headerAdapter.getHeaderId(position) != headerAdapter.getHeaderId(position - 1);
    }

    @SuppressWarnings("unchecked")
    private View getHeaderView(RecyclerView parent, int position) {
        long headerId = headerAdapter.getHeaderId(position);
        // The cache is keyed by header id, so a header is bound once, with the position of the
        // first row that asked for it.
        RecyclerView.ViewHolder holder = headers.get(headerId);
        if (holder == null) {
            holder = headerAdapter.createHeaderViewHolder(parent);
            headerAdapter.bindHeaderViewHolder(holder, position);
            headers.put(headerId, holder);
        }
        View header = holder.itemView;
        // Measured again only when the list's width changed or the header requested a layout.
        if (header.getWidth() != parent.getWidth() || header.isLayoutRequested()) {
            measureHeader(parent, header);
        }
        return header;
    }

    private static void measureHeader(RecyclerView parent, View header) {
        int width = parent.getWidth() > 0 ? parent.getWidth() : parent.getMeasuredWidth();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        // Height is unspecified so the header takes the height it needs; without layout params it
        // matches the list's width and wraps its content.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        ViewGroup.LayoutParams params = header.getLayoutParams();
        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(),
                params != null ? params.width : ViewGroup.LayoutParams.MATCH_PARENT);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(),
                params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT);
        header.measure(childWidth, childHeight);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // No room for overlay headers, rows without a position, stale positions past the end, or
        // rows inside a section.
        if (overlay || position == RecyclerView.NO_POSITION || position >= adapter.getItemCount() || !isSectionStart(position)) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        outRect.set(0, getHeaderView(parent, position).getHeight(), 0, 0);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int childCount = parent.getChildCount();
        int itemCount = adapter.getItemCount();
        boolean first = true;
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= itemCount) {
                continue;
            }
            // The first valid child gets a header even in the middle of a section; that one is the
            // sticky header.
            if (!first && !isSectionStart(position)) {
                continue;
            }
            View header = getHeaderView(parent, position);
            // In overlay mode the header sits on the row's top; otherwise it sits just above it,
            // in the room made by getItemOffsets.
            int top = (int) child.getY() - (overlay ? 0 : header.getHeight());
            if (first) {
                // the top section's header sticks to the top until the next section's header pushes it away
                top = Math.max(parent.getPaddingTop(), top);
                long headerId = headerAdapter.getHeaderId(position);
                // Looks down the visible rows for the first one in another section; only that
                // row's header can push.
                for (int j = i + 1; j < childCount; j++) {
                    View next = parent.getChildAt(j);
                    int nextPosition = parent.getChildAdapterPosition(next);
                    if (nextPosition == RecyclerView.NO_POSITION || nextPosition >= itemCount) {
                        continue;
                    }
                    if (headerAdapter.getHeaderId(nextPosition) != headerId) {
                        View nextHeader = getHeaderView(parent, nextPosition);
                        int nextTop = (int) next.getY() - (overlay ? 0 : nextHeader.getHeight());
                        // For example, a 40-pixel header pinned at 0 and the next header at 25: 25
                        // < 40, so top becomes -15 and the header slides up by 15.
                        if (nextTop < top + header.getHeight()) {
                            top = nextTop - header.getHeight();
                        }
                        break;
                    }
                }
                first = false;
            }
            // Saving and restoring keeps the translation from affecting later drawing; the left
            // padding lines the headers up with the rows.
            c.save();
            c.translate(parent.getPaddingLeft(), top);
            header.draw(c);
            c.restore();
        }
    }
}
