package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Builds the section-header decoration of a list: the list, its adapter and the headers' adapter.
 */
public class StickyHeaderDecorationBuilder {

    private RecyclerView.Adapter<?> adapter;
    private RecyclerView recyclerView;
    private StickyHeaderAdapter<?> headerAdapter;
    private boolean overlay;

    public StickyHeaderDecorationBuilder setAdapter(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
        return this;
    }

    public StickyHeaderDecorationBuilder setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        return this;
    }

    public StickyHeaderDecorationBuilder setHeaderAdapter(StickyHeaderAdapter<?> headerAdapter) {
        this.headerAdapter = headerAdapter;
        return this;
    }

    /**
     * With overlay the headers are drawn over the first rows of their sections; without it (the default) the
     * first row of each section is moved down to make room for its header.
     */
    public StickyHeaderDecorationBuilder setOverlay(boolean overlay) {
        this.overlay = overlay;
        return this;
    }

    public StickyHeaderDecoration build() {
        if (adapter == null || recyclerView == null || headerAdapter == null) {
            throw new IllegalStateException("the adapter, the list and the header adapter are all needed");
        }
        return new StickyHeaderDecoration(adapter, recyclerView, headerAdapter, overlay);
    }
}
