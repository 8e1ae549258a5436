package unnamed;

import android.view.View;

/**
 * The base of the rows of a ModeListAdapter: a layout, a view binding and the listener of the screen that
 * owns the row. A plain item is an action: its click goes to the listener's onSettingsItemClicked.
 */
public abstract class ListItem implements ModeListAdapter.ModeRow {

    protected ModeListAdapter.ModeRow.ModeRowListener listener;

    @Override
    public void setListener(ModeListAdapter.ModeRow.ModeRowListener listener) {
        this.listener = listener;
    }

    @Override
    public abstract int getLayoutResource();

    @Override
    public abstract void bindView(View view);

    @Override
    public void refreshState() {
        if (listener != null) {
            listener.refreshItemState(this);
        }
    }

    @Override
    public void onClick() {
        if (listener != null) {
            listener.onSettingsItemClicked(this);
        }
    }
}
