package unnamed;

import android.view.View;
import android.widget.TextView;

import com.amsconnectapp.messenger.R;

/**
 * A section title between the rows of a ModeListAdapter; without a title (0) it is a plain gap.
 */
public class SectionHeader extends ListItem {

    private final int titleRes;

    public SectionHeader(int titleRes) {
        this.titleRes = titleRes;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.section_header;
    }

    @Override
    public void bindView(View view) {
        TextView titleView = (TextView) view.findViewById(R.id.section_header_title);
        if (titleRes != 0) {
            titleView.setText(titleRes);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick() {
        // a header is not a choice
    }
}
