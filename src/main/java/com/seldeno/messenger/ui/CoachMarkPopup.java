/*
 * Shows a hint bubble beside an anchor view, with arrows chosen by a bit-flag direction. The
 * constructor inflates the layout, routes the background and the dismiss button to one handler and
 * hides each arrow the direction does not ask for. showCoachMark measures the bubble, then posts
 * to the anchor to compute offsets and show it; dismissIfShown hides it and allows a later show.
 * After the user dismisses it, showCoachMark never shows it again.
 */
package com.seldeno.messenger.ui;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.seldeno.messenger.util.CoachMarkManager;
import com.amsconnectapp.messenger.R;

import java.lang.ref.WeakReference;

/**
 * Coach Mark Popup.
 *
 * A popup that displays a hint next to an anchor view until the user
 * selects the dismiss option of the hint tooltip.
 */
public class CoachMarkPopup extends PopupWindow {
    /**
     * Held weakly so this popup does not keep the activity reachable.
     */
    private final WeakReference<Activity> activityRef;
    private final View contentView;
    private final TextView textView;
    private final View anchorView;
    private final int direction;
    /**
     * True while the bubble is not on screen: set at construction and by dismissIfShown, cleared
     * when showCoachMark starts a show.
     */
    private boolean pendingShow;
    /**
     * Set only by the dismiss handler and never cleared, so it blocks every later show and
     * dismissIfShown.
     */
    private boolean dismissedByUser;
    private int offsetX;
    private int offsetY;

    /**
     * Arrow on the right side.
     */
    public static final int COACH_MARK_DIRECTION_RIGHT = 4;
    /**
     * Arrow on the left side.
     */
    public static final int COACH_MARK_DIRECTION_LEFT = 1;
    /**
     * Arrow centered horizontally.
     */
    public static final int COACH_MARK_DIRECTION_CENTER = 2;

    /**
     * Creates a coach mark popup that is shown relative to an anchor view.
     *
     * @param activity  Parent activity.
     * @param anchor    The anchor view for positioning.
     * @param text      The help text for displaying on the coach hint.
     * @param direction The direction of the callout tooltip.
     */
    public CoachMarkPopup(Activity activity, View anchor, String text, int direction) {
        super(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        setFocusable(false);
        setOutsideTouchable(false);
        setBackgroundDrawable(null);

        activityRef = new WeakReference<>(activity);
        anchorView = anchor;
        this.direction = direction;
        pendingShow = true;

        contentView = View.inflate(activity, R.layout.coach_mark, null);
        setContentView(contentView);
        contentView.findViewById(R.id.coach_mark_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDismissClicked();
            }
        });
        textView = (TextView) contentView.findViewById(R.id.coach_mark_text);
        textView.setText(text);

        ((ImageButton) contentView.findViewById(R.id.coach_mark_dismiss)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDismissClicked();
            }
        });

        // Side arrows stay only for the exact LEFT or RIGHT value; a combined value hides them and
        // uses the corner arrows.
        if (direction != COACH_MARK_DIRECTION_LEFT) {
            hideArrow(R.id.coach_mark_arrow_left);
        }
        if (direction != COACH_MARK_DIRECTION_RIGHT) {
            hideArrow(R.id.coach_mark_arrow_right);
        }
        // Each direction bit keeps its own arrows; 0x10000 keeps the top row and 0x20000 the
        // bottom row. For plain RIGHT (4) both rows are hidden, so only the right side arrow
        // remains.
        if ((direction & COACH_MARK_DIRECTION_LEFT) == 0) {
            hideArrow(R.id.coach_mark_arrow_left);
            hideArrow(R.id.coach_mark_arrow_top_left);
            hideArrow(R.id.coach_mark_arrow_bottom_left);
        }
        if ((direction & COACH_MARK_DIRECTION_CENTER) == 0) {
            hideArrow(R.id.coach_mark_arrow_top_center);
            hideArrow(R.id.coach_mark_arrow_bottom_center);
        }
        if ((direction & COACH_MARK_DIRECTION_RIGHT) == 0) {
            hideArrow(R.id.coach_mark_arrow_top_right);
            hideArrow(R.id.coach_mark_arrow_bottom_right);
            hideArrow(R.id.coach_mark_arrow_right);
        }
        // top arrow
        if ((direction & 0x10000) == 0) {
            hideArrow(R.id.coach_mark_top_arrows);
        }
        // bottom
        if ((direction & 0x20000) == 0) {
            hideArrow(R.id.coach_mark_bottom_arrows);
        }
    }

    private void onDismissClicked() {
        // Records the dismissal with the manager; this handler does not call dismiss() itself.
        CoachMarkManager.getInstance().markDismissed(getContentView().getContext(), this);
        dismissedByUser = true;
    }

    private void hideArrow(int arrowId) {
        contentView.findViewById(arrowId).setVisibility(View.GONE);
    }

    public String getText() {
        return textView.getText().toString();
    }

    public void dismissIfShown() {
        // Resetting pendingShow lets a later showCoachMark display the bubble again.
        if (!pendingShow && !dismissedByUser) {
            pendingShow = true;
            dismiss();
        }
    }

    public void showCoachMark() {
        if (pendingShow && !dismissedByUser) {
            pendingShow = false;

            // Measured without limits to get the bubble's natural size, which the offsets need
            // before the popup has been laid out.
            int widthMeasure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightMeasure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            contentView.measure(widthMeasure, heightMeasure);
            final int width = contentView.getMeasuredWidth();
            final int height = contentView.getMeasuredHeight();

            // Posted so the anchor's size is read after its layout pass; the state is checked
            // again because dismissIfShown or the user may act before the post runs.
            anchorView.post(new Runnable() {
                @Override
                public void run() {
                    if (!pendingShow && !dismissedByUser) {
                        Activity activity = activityRef.get();
                        // Skips showing on a finishing or destroyed activity, where adding a popup
                        // window would fail.
                        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                            return;
                        }

                        int xOffset = 0;
                        int yOffset = 0;
                        if (direction == COACH_MARK_DIRECTION_LEFT) {
                            throw new RuntimeException("COACH_MARK_DIRECTION_LEFT not implemented");
                        } else if (direction == COACH_MARK_DIRECTION_CENTER) {
                            // showAsDropDown puts the bubble's top-left at the anchor's
                            // bottom-left, so these offsets center it on the anchor: for a 100×40
                            // anchor and a 200×60 bubble, x = -50 and y = -50, spanning from 10
                            // above to 50 below the anchor's top.
                            xOffset = (anchorView.getWidth() - width) / 2;
                            yOffset = -(anchorView.getHeight() + height) / 2;
                        } else if (direction == COACH_MARK_DIRECTION_RIGHT) {
                            // Places the bubble wholly left of the anchor, vertically centered as
                            // in the center case.
                            xOffset = -width;
                            yOffset = -(anchorView.getHeight() + height) / 2;
                        } else {
                            // left
                            if ((direction & COACH_MARK_DIRECTION_LEFT) == 0) {
                                // center
                                if ((direction & COACH_MARK_DIRECTION_CENTER) != 0) {
                                    xOffset = (anchorView.getWidth() - width) / 2;
                                }
                                // right
                                else if ((direction & COACH_MARK_DIRECTION_RIGHT) != 0) {
                                    // Aligns right edges; with the left bit set, or no column bit,
                                    // x stays 0 and left edges align.
                                    xOffset = anchorView.getWidth() - width;
                                }
                            }
                            // top & bottom
                            // top
                            if ((direction & 0x10000) == 0) {
                                // bottom
                                if ((direction & 0x20000) != 0) {
                                    // Moves the bubble fully above the anchor; any other row
                                    // combination leaves y at 0, below it.
                                    yOffset = -(anchorView.getHeight() + height);
                                }
                            }
                        }
                        showAsDropDown(anchorView, xOffset + offsetX, yOffset + offsetY);
                    }
                }
            });
        }
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }
}
