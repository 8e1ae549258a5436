/*
 * Lays out children in two passes that follow the same wrapping rule. onMeasure walks the visible
 * children and wraps whenever the running line width would pass the available width; it sums the
 * widest line and the line heights into the measured size. onLayout repeats the wrapping with the
 * final width and places each child at its margin-offset position. Children marked GONE take no
 * space in either pass. checkLayoutParams requires the margin-carrying LayoutParams, and the
 * generate methods convert other params to it, so both passes can read margins from every child.
 */
package com.seldeno.messenger.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, starting a new line when the next child does not fit in the width.
 * Children's margins are kept.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Margin-aware params. The three constructors cover inflation from XML, creation in code and
     * conversion of another parent's params.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an UNSPECIFIED width there is no limit, so every child stays on one line; otherwise
        // the limit is the spec size minus the horizontal padding.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int usedHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is measured against the full parent spec with no space marked as used, so
            // a child's size does not depend on how much of its line is already taken.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            // A child starts a new line only if the line already holds something, so a first child
            // wider than maxWidth keeps a line of its own and overflows. Example with maxWidth 300
            // and children 120, 120 and 100 wide: the first two make a 240-wide line; 240 + 100 >
            // 300 starts a second line, giving usedWidth 240 and usedHeight equal to the two line
            // heights added together.
            if (lineWidth > 0 && lineWidth + childWidth > maxWidth) {
                // next line
                usedWidth = Math.max(usedWidth, lineWidth);
                usedHeight += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
        // The last line is closed here, because the loop closes a line only when a later child
        // wraps.
        usedWidth = Math.max(usedWidth, lineWidth);
        usedHeight += lineHeight;

        // resolveSize returns the spec size for an EXACTLY spec and caps at the spec size for
        // AT_MOST, so the content size plus padding applies only where it fits.
        int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(usedHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions are relative to this view, so the right limit is its width minus the right
        // padding.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            // Follows the wrap rule of onMeasure, with x past the left padding standing for a line
            // that already holds a child.
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            // The margins offset the child inside its slot, while x advances by the full slot
            // width, both margins included.
            int left = x + params.leftMargin;
            int top = y + params.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += childWidth;
            // The tallest slot on the line, margins included, sets how far down the next line
            // starts.
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's params pass, so ViewGroup converts any others through
        // generateLayoutParams when a child is added, and the casts in onMeasure and onLayout
        // hold.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }
}
