/*
 * Reads an optional tint colour state list from the view's XML attributes when it is inflated, and
 * applies the colour for the current drawable state as a colour filter. The Porter-Duff mode is
 * SRC_IN unless setTintList supplies another. drawableStateChanged reapplies the colour when the
 * view's state changes and the list is stateful, so states such as pressed or focused can recolour
 * the image.
 */
package net.mivorio.dev715649.app1007750;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView which accepts a tint ColorStateList.
 */
public class TintableImageView extends ImageView {

    /**
     * Null means no tint; applyTint and drawableStateChanged then leave the colour filter
     * untouched.
     */
    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (this.tint != null) {
            // Falls back to colour 0 when the list has no entry matching the current drawable
            // state.
            this.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {

        if (context==null) { return; }

        try {
            // A resource reference is preferred so AppCompatResources can resolve colour state
            // lists; otherwise an inline colour is read. A missing resource is swallowed and
            // leaves the tint unset.
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
            int resId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
            if (resId != 0) {
                tint = AppCompatResources.getColorStateList(context, resId);
            }
            else {
                tint = a.getColorStateList(R.styleable.TintableImageView_tint);
            }
            // Recycled before the tint is applied, since the colour list has already been copied
            // into the field.
            a.recycle();
            applyTint();
        }
        catch (Resources.NotFoundException ignored) {
        }
    }

    public final void setTintList(ColorStateList tintList, PorterDuff.Mode mode) {

        tint = tintList;
        tintMode = mode;
        // A null list clears any existing filter instead of keeping the old colour.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        }
        else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {

        super.drawableStateChanged();

        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }
}
