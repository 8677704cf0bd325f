/*
 * LinearLayout whose constructor reads a duration from the SlidingPanel styleable and loads the
 * fade animation. animationListener sets the panel to GONE when an animation it is attached to
 * ends. SavedState carries one int through a Parcel after the superclass state.
 */
package com.mivorio.dev628627.app685498;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout{
	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Index 0 of the SlidingPanel styleable; 300 holds when the attribute is not set.
		duration = ta.getInt(0, 300);
		ta.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Only the end callback does work; GONE removes the panel from layout instead of just hiding
	 * it.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationStart(Animation animation) {
		}
		@Override
		public final void onAnimationRepeat(Animation animation) {
		}
		@Override
		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
	};

	/**
	 * The int is written after the superclass state and read back in the same order; the two
	 * methods must stay in step.
	 */
	static class SavedState extends BaseSavedState {
		int value;

		private SavedState(Parcel in) {
			super(in);
			value = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(value);
		}

		/**
		 * Parcelable requires this creator to rebuild SavedState instances from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
