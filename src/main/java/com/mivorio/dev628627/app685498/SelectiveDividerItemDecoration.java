/*
 * Draws dividers in a RecyclerView only before items whose view holder reports itself selectable,
 * and pads the first and last items. getItemOffsets reserves the space: a leading offset for the
 * first content item, a trailing offset for the last, and, for qualifying items past position 0, a
 * gap of padding plus the divider's intrinsic size. onDraw then paints the divider into that gap
 * for each qualifying attached child except the first, following the child's translation.
 * Orientation 1 stacks the gaps vertically and 0 horizontally.
 */
package com.mivorio.dev628627.app685498;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    // 0 = horizontal, 1 = vertical
    private int orientation;

    /**
     * Read from the theme's listDivider attribute; its intrinsic height or width sets both the
     * reserved gap and the painted thickness.
     */
    private Drawable divider;

    public interface Selectable {
        boolean isSelectable();
    }

    /**
     * Result for view holders that do not implement Selectable; nothing here assigns it, so it
     * holds the Java default false.
     */
    private boolean defaultSelectable;
    /**
     * When true, position 1 rather than 0 gets the leading offset, so position 0 is treated as a
     * header.
     */
    private boolean hasHeader;

    private int padding;
    private int offset;

    /**
     * Throws IllegalArgumentException for any orientation other than 0 or 1; padding and offset
     * both start as the material_padding dimension.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != 0 && orientation != 1) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        offset = padding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        return viewHolder instanceof Selectable ? ((Selectable)viewHolder).isSelectable() : defaultSelectable;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);

        final int itemCount = parent.getAdapter().getItemCount();

        int start = 0;
        int end = 0;
        // With hasHeader true and 5 items, position 1 gets start = offset and position 4 gets end
        // = offset; with only 2 items, position 1 matches this first branch and gets no trailing
        // offset.
        if (position == (hasHeader ? 1 : 0)) {
            start = offset;
            end = 0;
        } else if (position == itemCount - 1) {
            start = 0;
            end = offset;
        }

        // Position 0 never gets a divider gap.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            start = start + padding;
            if (orientation == 1) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // With padding 16 px and a 2 px divider, a middle item gets top 18 and bottom 0.
                outRect.set(0, start + divider.getIntrinsicHeight(), 0, end);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(start + divider.getIntrinsicWidth(), 0, end, 0);
            }
        } else {
            if (orientation == 1) {
                outRect.set(0, start, 0, end);
            } else {
                outRect.set(start, 0, end, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Vertical dividers span the parent's width minus its left and right padding.
        if (orientation == 1) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int step = divider.getIntrinsicHeight();
            // Starting at 1 leaves the first attached child without a divider, whatever its
            // adapter position.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The translation is rounded to the nearest pixel so the divider moves with an
                    // animating child; a translationY of 3.6 gives 4.
                    final int offset = (int) (child.getTranslationY() + 0.5f);
                    // The divider's bottom edge meets the child's top margin edge, so the extra
                    // padding from getItemOffsets lies above the divider.
                    final int top = child.getTop() - params.topMargin - step + offset;
                    divider.setBounds(left, top, right, top + step);
                    divider.draw(c);
                }
            }
        } else {
            // Horizontal counterpart: dividers span the parent's height minus its top and bottom
            // padding and sit just left of each child.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int step = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int offset = (int) (child.getTranslationX() + 0.5f);
                    final int left = child.getLeft() - params.leftMargin - step + offset;
                    divider.setBounds(left, top, left + step, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
