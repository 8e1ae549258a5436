package unnamed;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The section headers of a list: which section a row is in, and the header view of a section.
 *
 * @param <VH> The header's view holder.
 */
public interface StickyHeaderAdapter<VH extends RecyclerView.ViewHolder> {

    /**
     * The id of the section of the row at this position; rows in a row with the same id share one header.
     */
    long getHeaderId(int position);

    VH createHeaderViewHolder(ViewGroup parent);

    /**
     * Fills the header of the section that the row at this position is in.
     */
    void bindHeaderViewHolder(VH holder, int position);
}
