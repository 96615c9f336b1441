package net.mivorio.dev715649.app1007750;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Because the adapter is dropped on detach, a reattached instance shows no items until an adapter
 * is set again.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drop the adapter so it can be released once the view leaves the window
        swapAdapter(null, true);
    }
}
