/*
 * ImageView that tints its image with a color state list taken from a styled attribute or passed
 * to setTint. The color for the current drawable state is applied as a color filter using
 * tintMode, SRC_IN by default, and is reapplied whenever the drawable state changes.
 */
package com.mivorio.dev628627.app685498;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}

	/**
	 * Attribute 0 is read first as a resource id so AppCompatResources can resolve a color state
	 * list resource; otherwise it is read as a plain color. A Resources.NotFoundException is
	 * swallowed, so a missing resource leaves the view untinted.
	 */
	private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		try {
			if (context != null) {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
				int tintListResId = a.getResourceId(0, 0);
				if (tintListResId != 0) {
					tintList = AppCompatResources.getColorStateList(context, tintListResId);
				} else {
					tintList = a.getColorStateList(0);
				}
				a.recycle();
				applyTint();
			}
		} catch (Resources.NotFoundException e) {
		}
	}

	private void applyTint() {
		if (tintList != null) {
			// The color falls back to 0 when the list has no entry for the current state.
			int color = tintList.getColorForState(getDrawableState(), 0);
			setColorFilter(color, tintMode);
		}
	}

	/**
	 * A null tint clears the color filter; otherwise the filter is applied at once and the view is
	 * invalidated.
	 */
	public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
		this.tintList = tint;
		this.tintMode = tintMode;
		if (tintList != null) {
			int color = tintList.getColorForState(getDrawableState(), 0);
			super.setColorFilter(color, tintMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		final ColorStateList tint = tintList;
		// Only stateful lists are reapplied, since a non-stateful list yields the same color in
		// every state.
		if (tint != null && tint.isStateful()) {
			applyTint();
		}
	}
}
