package unnamed;

import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps touches from reaching a list's rows while its item animations run (a row swiped away, rows moving
 * into place), so that a tap cannot land on a row that is moving. With scrolling intercepted, a gesture that
 * starts during an animation does not scroll the list either.
 */
public class TouchGuardManager {

    private boolean enabled;
    private boolean interceptScrolling;
    private boolean guarding;

    private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            if (!enabled) {
                return false;
            }
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    guarding = rv.isAnimating();
                    // take the whole gesture, scrolling included
                    return guarding && interceptScrolling;
                case MotionEvent.ACTION_UP:
                    // a tap that began during an animation is cancelled for the row
                    return guarding;
                case MotionEvent.ACTION_CANCEL:
                    guarding = false;
                    return false;
                default:
                    return false;
            }
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                guarding = false;
            }
        }
    };

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setInterceptScrolling(boolean interceptScrolling) {
        this.interceptScrolling = interceptScrolling;
    }

    public void attach(RecyclerView recyclerView) {
        recyclerView.addOnItemTouchListener(touchListener);
    }
}
