/*
 * Checks the app's custom views under Robolectric, on a plain Activity built fresh for each test.
 * Private fields and methods are read or replaced by reflection, so the tests can see an
 * animation, a divider drawable and a decode format that have no public access. The Adapter below
 * gives both RecyclerView tests a fixed list of five rows, with a known pattern of selected and
 * plain holders.
 */
package net.mivorio.dev715649.app1007750;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Reads a private field declared on the object's own class; getDeclaredField does not search
     * superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A list of five rows; odd rows have holders that report selected, even rows plain holders. */
    private static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * A holder that always claims to be selected, for the decoration to pick out.
         */
        class Selected extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.SelectableItem {
            Selected(View v) { super(v); }
            public boolean isSelected() { return true; }
        }
        /**
         * Type 1 for odd positions, so rows 1 and 3 get Selected holders and rows 0, 2 and 4 get
         * plain ones.
         */
        public int getItemViewType(int position) { return position % 2; }
        public int getItemCount() { return 5; }
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View row = new View(parent.getContext());
            // Every row is 40 pixels tall, so the five rows take 200 of the 800 pixels and all of
            // them are laid out.
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
            return (type == 1) ? new Selected(row) : new RecyclerView.ViewHolder(row) { };
        }
    }

    @Test
    public void slidingPanelFadesForItsDurationHidesAtTheEndAndRestoresItsVisibility() throws Exception {
        // A duration of 500 sets the fade's length; with no attribute, the panel falls back to
        // 300.
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        Animation fade = (Animation) field(panel, "slideAnimation");
        assertTrue(fade instanceof AlphaAnimation);
        assertEquals(500, fade.getDuration());
        assertEquals(300, ((Animation) field(new SlidingPanel(activity, Robolectric.buildAttributeSet().build()),
                "slideAnimation")).getDuration());

        // The fade run to its end, as a frame would, hides the panel.
        fade.initialize(100, 100, 100, 100);
        fade.setStartTime(0);
        fade.getTransformation(501, new Transformation());
        assertEquals(View.GONE, panel.getVisibility());

        // Its saved state, carried through a Parcel, restores GONE on a new panel.
        panel.setId(7);
        SparseArray<Parcelable> states = new SparseArray<>();
        panel.saveHierarchyState(states);
        Parcel parcel = Parcel.obtain();
        // Writing and re-reading through a Parcel checks that SavedState's writeToParcel and
        // CREATOR agree on their fields.
        states.get(7).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        states.put(7, SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
        // A new panel with the same id picks up the state from the array and so turns GONE.
        SlidingPanel restored = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        restored.setId(7);
        restored.restoreHierarchyState(states);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void tintableImageViewFollowsItsStateListAndSetTintList() {
        // The tint attribute names a color state list; the filter uses that list's color for the
        // current drawable state, with SRC_IN.
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_dark").build());
        ColorStateList list = ContextCompat.getColorStateList(activity, android.R.color.primary_text_dark);
        int enabled = list.getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // Disabling changes the drawable state, and the view replaces its filter with the color
        // for the new state without any other call.
        view.setEnabled(false);
        int disabled = list.getColorForState(view.getDrawableState(), 0);
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // setTintList overrides the attribute and uses the given mode; a null list removes the
        // filter altogether.
        view.setTintList(ColorStateList.valueOf(0xff00ff00), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setTintList(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void dividerDecorationOffsetsAndDrawsOnlyBeforeSelectedItems() throws Exception {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Adapter());
        activity.setContentView(list);
        // Measured and laid out at a fixed 480 by 800, so the list creates its children without a
        // real frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(5, list.getChildCount());

        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, 1);
        final List<Integer> drawnAt = new ArrayList<>();
        // The private divider is swapped for a drawable 2 pixels high that records the top of its
        // bounds instead of painting.
        Field divider = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        divider.setAccessible(true);
        divider.set(decoration, new ColorDrawable() {
            @Override public int getIntrinsicHeight() { return 2; }
            @Override public void draw(Canvas canvas) { drawnAt.add(getBounds().top); }
        });

        // Header 0 none; first content item 2 + 16 + 16 before it; last item 16 after it.
        int[][] expected = {{0, 0}, {34, 0}, {0, 0}, {18, 0}, {0, 16}};
        // Only the selected rows 1 and 3 get space above them, and only the last row gets space
        // below; the plain rows 0 and 2 get none.
        for (int i = 0; i < 5; i++) {
            Rect out = new Rect();
            decoration.getItemOffsets(out, list.getChildAt(i), list, new RecyclerView.State());
            assertEquals("item " + i, new Rect(0, expected[i][0], 0, expected[i][1]), out);
        }

        // The decoration was never added to the list, so the rows sit back to back at 40-pixel
        // steps and rows 1 and 3 have tops 40 and 120. A divider is drawn for those two rows only,
        // with its bounds starting at the row's top.
        decoration.onDraw(new Canvas(), list, new RecyclerView.State());
        List<Integer> selectedTops = new ArrayList<>();
        selectedTops.add(list.getChildAt(1).getTop());
        selectedTops.add(list.getChildAt(3).getTop());
        assertEquals(selectedTops, drawnAt);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new Adapter());
        root.addView(list);
        // The list must be attached first; removing it from its parent then detaches it from the
        // window, which is when it drops the adapter.
        assertTrue(list.isAttachedToWindow());
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideUsesTheModulesDecodeFormatWhenFirstUsed() throws Exception {
        // Glide.get builds the single Glide instance on first use and applies the app's module;
        // the private getDecodeFormat is then read by reflection.
        Glide glide = Glide.get(activity);
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
