/*
 * A LinearLayout that prepares a fade animation and keeps its visibility across view state saving.
 * The constructor reads a duration from the SlidingPanel styleable, loads the fade animation with
 * it, and attaches a listener that sets the panel GONE when the animation ends.
 * onSaveInstanceState stores the current visibility in a SavedState. onRestoreInstanceState hands
 * the parent's state to the superclass and then reapplies that visibility.
 */
package net.mivorio.dev715649.app1007750;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	private boolean isAnimating = false;
	private Animation slideAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super( context, attrs );
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The SlidingPanel styleable's duration; 300 is used when the attribute is not set.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();
		
		slideAnimation = AnimationUtils.loadAnimation( context, R.anim.fade );
		slideAnimation.setDuration( duration );
		slideAnimation.setAnimationListener( animationListener );
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState ss = new SavedState( super.onSaveInstanceState() );
		ss.savedVisibility = getVisibility();
		return( ss );
	}

	@Override
	protected void onRestoreInstanceState( Parcelable state ) {
		// The cast requires the SavedState made by onSaveInstanceState; any other Parcelable
		// throws ClassCastException.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState( ss.getSuperState() );
		setVisibility( ss.savedVisibility );
	}

    static class SavedState extends View.BaseSavedState {
    	int savedVisibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Fields are read in the order writeToParcel writes them: the superclass state first, then
         * the visibility int. Changing one order without the other corrupts the restored state.
         */
        private SavedState(Parcel in) {
            super(in);
    		savedVisibility = in.readInt();
        }
        
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
			out.writeInt( savedVisibility );
        }

        /**
         * Parcelable needs this static CREATOR so the framework can rebuild a SavedState from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return( new SavedState(in) );
            }

            @Override
            public SavedState[] newArray(int size) {
                return( new SavedState[size] );
            }
        };
    }
    
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public final void onAnimationStart( Animation a ) {
		}

		@Override
		public final void onAnimationRepeat( Animation a ) {
		}

		@Override
		public final void onAnimationEnd( Animation a ) {
			setVisibility( GONE );
		}
    	
    };
    
}
