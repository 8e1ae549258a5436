package unnamed;

import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets the rows of a list be swiped sideways. Only the row's swipeable part moves (what lies under it, such
 * as an archive button, stays in place), and a finished swipe is handed to the adapter with the row's position.
 * Wrap the adapter before it is set on the list, then attach the manager to the list.
 */
public class SwipeManager {

    /**
     * What the adapter of a swipeable list tells the manager and hears from it.
     */
    public interface SwipeableAdapter {
        /**
         * May the row at this position be swiped now?
         */
        boolean isSwipeEnabled(int position);

        /**
         * The part of the row that moves with the finger.
         */
        View getSwipeView(RecyclerView.ViewHolder holder);

        /**
         * The row at this position was swiped all the way, to the left or the right (ItemTouchHelper.LEFT/RIGHT).
         */
        void onItemSwiped(int position, int direction);
    }

    private RecyclerView.Adapter<?> adapter;
    private ItemTouchHelper touchHelper;

    private final ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            SwipeableAdapter swipeable = getSwipeableAdapter();
            int position = viewHolder.getAdapterPosition();
            if (swipeable == null || position == RecyclerView.NO_POSITION || !swipeable.isSwipeEnabled(position)) {
                return 0;
            }
            return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            // rows are not dragged
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            SwipeableAdapter swipeable = getSwipeableAdapter();
            int position = viewHolder.getAdapterPosition();
            if (swipeable != null && position != RecyclerView.NO_POSITION) {
                swipeable.onItemSwiped(position, direction);
            }
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if (viewHolder != null) {
                getDefaultUIUtil().onSelected(getSwipeView(viewHolder));
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            getDefaultUIUtil().clearView(getSwipeView(viewHolder));
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            getDefaultUIUtil().onDraw(c, recyclerView, getSwipeView(viewHolder), dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onChildDrawOver(@NonNull Canvas c, @NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
            getDefaultUIUtil().onDrawOver(c, recyclerView, viewHolder != null ? getSwipeView(viewHolder) : null, dX, dY, actionState, isCurrentlyActive);
        }
    };

    private SwipeableAdapter getSwipeableAdapter() {
        return adapter instanceof SwipeableAdapter ? (SwipeableAdapter) adapter : null;
    }

    private View getSwipeView(RecyclerView.ViewHolder holder) {
        SwipeableAdapter swipeable = getSwipeableAdapter();
        View view = swipeable != null ? swipeable.getSwipeView(holder) : null;
        return view != null ? view : holder.itemView;
    }

    /**
     * Takes the adapter whose rows are to be swiped and returns the adapter to set on the list. Swipes reach the
     * adapter when it is a SwipeableAdapter; the rows of any other adapter stay in place.
     */
    public RecyclerView.Adapter wrapAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        return adapter;
    }

    /**
     * Starts following the touches on the list's rows.
     */
    public void attach(RecyclerView recyclerView) {
        if (touchHelper == null) {
            touchHelper = new ItemTouchHelper(callback);
        }
        touchHelper.attachToRecyclerView(recyclerView);
    }
}
