package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The item animator of lists whose rows are swiped: a row that was swiped off the screen is removed at once
 * instead of fading out where it used to be. A changed row gets a new view (the swiped one is let go), as with
 * the default animator.
 */
public class SwipeItemAnimator extends DefaultItemAnimator {

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        if (isSwipedAway(holder.itemView)) {
            dispatchRemoveFinished(holder);
            return false;
        }
        return super.animateRemove(holder);
    }

    // the row itself, or the part of it that follows the finger, is moved sideways by its whole width
    private static boolean isSwipedAway(View row) {
        int width = row.getWidth();
        if (width > 0 && Math.abs(row.getTranslationX()) >= width) {
            return true;
        }
        if (row instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getWidth() > 0 && Math.abs(child.getTranslationX()) >= child.getWidth()) {
                    return true;
                }
            }
        }
        return false;
    }
}
