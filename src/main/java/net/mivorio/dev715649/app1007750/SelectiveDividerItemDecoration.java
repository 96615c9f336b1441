/*
 * Spaces and draws dividers between RecyclerView items along one axis, drawing a divider only
 * before items whose view holder reports itself selected. The divider drawable comes from the
 * theme's listDivider attribute at construction, and the orientation chosen there decides which
 * edges get offsets. getItemOffsets reserves room for each selected item's divider plus padding,
 * and onDraw paints the divider at each selected child's leading edge. Both ask isSelectable, so
 * the two agree for the same child.
 */
package net.mivorio.dev715649.app1007750;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
	
	public interface SelectableItem {
		public boolean isSelected();
	}
	
    private Drawable divider;
	// RecyclerView.HORIZONTAL or RecyclerView.VERTICAL
	private int orientation;
	private boolean hasHeader;
	private int padding;
	private int defaultPadding;
	private boolean selectAllByDefault;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {

        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only HORIZONTAL and VERTICAL are accepted; any other value fails at construction.
        if (orientation != RecyclerView.HORIZONTAL && orientation != RecyclerView.VERTICAL ) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
		hasHeader = true;

        defaultPadding = context.getResources().getDimensionPixelOffset( R.dimen.material_padding );
        padding = defaultPadding;
    }
	
	/**
	 * A holder implementing SelectableItem decides for itself. Any other holder falls back to
	 * selectAllByDefault, a private field this class never assigns, so it stays false and plain
	 * holders get no divider.
	 */
	private boolean isSelectable(View child, RecyclerView parent) {
		RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
		if( viewHolder instanceof SelectableItem ) {
			return( ( (SelectableItem)viewHolder ).isSelected() );
		}
		return( selectAllByDefault );
	}

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view with no adapter position gets NO_POSITION (-1), which fails the pos > 0 test
        // below, so it never gets divider space.
        int pos = parent.getChildLayoutPosition(view);
		int leftOffset = 0;
		int rightOffset = 0;
		// The first content item is position 1 because the constructor sets hasHeader true, which
		// makes position 0 the header. The first item gets padding on its leading edge and the
		// last on its trailing edge. A lone item that is both gets only the leading padding,
		// because the branches exclude each other.
		if( pos == ( ( hasHeader ) ? 1 : 0 ) ) {
			// first item
			leftOffset = padding;
		}
		else if( pos == parent.getAdapter().getItemCount() - 1 ) {
			// last item
			rightOffset = padding;
		}
		// Example, vertical, with a 2 px divider and material_padding resolving to 16 px: a
		// selected item at position 1 gets top = 2 + 16 + 16 = 34 and bottom = 0. Vertical mode
		// puts the leading and trailing offsets on top and bottom; horizontal mode puts them on
		// left and right.
		if( pos > 0 && isSelectable( view, parent ) ) {
			leftOffset += defaultPadding;
			if (orientation == RecyclerView.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight() + leftOffset, 0, rightOffset);
			} else {
				outRect.set(divider.getIntrinsicWidth() + leftOffset, 0, rightOffset, 0);
			}
		}
		else {
			if (orientation == RecyclerView.VERTICAL) {
				outRect.set(0, leftOffset, 0, rightOffset);
			} else {
				outRect.set(leftOffset, 0, rightOffset, 0);
			}
		}
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == RecyclerView.VERTICAL) {
		    final int left = parent.getPaddingLeft();
		    final int right = parent.getWidth() - parent.getPaddingRight();

		    final int childCount = parent.getChildCount();
		    final int height = divider.getIntrinsicHeight();
		    // The loop starts at child index 1, an index among attached views rather than an
		    // adapter position. The first visible child therefore never gets a divider drawn, even
		    // when it is selected.
		    for (int i = 1; i < childCount; i++) {
		        final View child = parent.getChildAt(i);
		        if( isSelectable( child, parent ) ) {
			        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			        // Adding the translation, rounded to the nearest pixel for non-negative
			        // values, makes the divider follow items while they animate.
			        final int dy = (int) (child.getTranslationY() + 0.5f);
			        final int top = child.getTop() - params.topMargin + dy;
			        final int bottom = top + height;
			        divider.setBounds(left, top, right, bottom);
			        divider.draw(c);
		    	}
		    }
		}
		else {
	        final int top = parent.getPaddingTop();
	        final int bottom = parent.getHeight() - parent.getPaddingBottom();

	        final int childCount = parent.getChildCount();
	        final int width = divider.getIntrinsicWidth();
	        for (int i = 1; i < childCount; i++) {
	            final View child = parent.getChildAt(i);
		        if( isSelectable( child, parent ) ) {
		            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
		            final int dx = (int) (child.getTranslationX() + 0.5f);
		            final int left = child.getLeft() - params.leftMargin + dx;
		            final int right = left + width;
		            divider.setBounds(left, top, right, bottom);
		            divider.draw(c);
		        }
		    }
		}
    }

}
