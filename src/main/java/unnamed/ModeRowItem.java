/*
 * One choice row of a ModeListAdapter. It shows its title, shows the check image only while
 * checked, and forwards clicks to its listener. The checked flag is set from outside and takes
 * effect on the next bindView; the adapter refreshes the row's state just before binding.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amsconnectapp.messenger.R;

/**
 * A choice of a ModeListAdapter: a title, the value it stands for and a check mark when it is chosen.
 */
public class ModeRowItem extends ListItem {

    private final String title;
    private final String value;
    private boolean checked;

    public ModeRowItem(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.mode_row_item;
    }

    @Override
    public void bindView(View view) {
        TextView titleView = (TextView) view.findViewById(R.id.mode_row_title);
        titleView.setText(title);
        ImageView checkView = (ImageView) view.findViewById(R.id.mode_row_check);
        // INVISIBLE rather than GONE keeps the check's space, so titles line up whether or not a
        // row is checked.
        checkView.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick() {
        // The listener field comes from ListItem; when none is set, a click does nothing.
        if (listener != null) {
            listener.onItemClicked(this);
        }
    }
}
