/*
 * Item decoration for a RecyclerView that reserves bottom space in getItemOffsets and paints the
 * divider in onDrawOver, after the rows, so it sits on top of them. Both steps skip the row at the
 * adapter's last position through isLastItem, and both use the same dividerHeight, computed once
 * from the drawable.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider under each row of a vertical list but the last. With overlap the divider is drawn over the
 * bottom of the row; otherwise the row is given room for it below. The divider follows a row that moves.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final boolean overlap;
    private final int dividerHeight;

    public DividerDecoration(Drawable divider, boolean overlap) {
        this.divider = divider;
        this.overlap = overlap;
        // At least 1 px, so a drawable with no intrinsic height (-1) or a zero height still shows;
        // a null drawable gives 0 and turns both steps off.
        this.dividerHeight = divider != null ? Math.max(1, divider.getIntrinsicHeight()) : 0;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // With overlap no room is added, because the divider is painted over the row's bottom edge
        // instead.
        if (overlap || divider == null || isLastItem(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(0, 0, 0, dividerHeight);
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (isLastItem(child, parent)) {
                continue;
            }
            // Adding 0.5 before the cast rounds a non-negative translation to the nearest pixel,
            // e.g. 3.6 becomes 4.
            int translationX = (int) (child.getTranslationX() + 0.5f);
            int translationY = (int) (child.getTranslationY() + 0.5f);
            // Example: bottom 200, translationY 10, height 2; without overlap the divider spans
            // 210 to 212, inside the reserved room, and with overlap it spans 208 to 210, over the
            // row.
            int top = child.getBottom() + translationY - (overlap ? dividerHeight : 0);
            // The divider fades with its row: a row alpha of 0.5 gives 0.5 × 255 + 0.5 = 128.
            divider.setAlpha((int) (child.getAlpha() * 255 + 0.5f));
            divider.setBounds(child.getLeft() + translationX, top, child.getRight() + translationX, top + dividerHeight);
            divider.draw(c);
        }
    }

    private static boolean isLastItem(View view, RecyclerView parent) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        int position = parent.getChildAdapterPosition(view);
        // A missing adapter or an unknown position (NO_POSITION, e.g. a view being removed) counts
        // as not last, so such a row still gets a divider.
        return adapter != null && position != RecyclerView.NO_POSITION && position == adapter.getItemCount() - 1;
    }
}
