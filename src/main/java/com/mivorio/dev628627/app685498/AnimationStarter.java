/*
 * Runnable that starts an animation on a view when run, holding the view weakly so a pending post
 * does not keep it alive, and skipping the start if the view was collected or is GONE.
 */
package com.mivorio.dev628627.app685498;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter
		implements Runnable {
	private final WeakReference<View> viewRef;
	private final Animation animation;
	public AnimationStarter(View view, Animation animation) {
		this.viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}
	@Override
	public void run() {
		View view = viewRef.get();
		Animation anim = animation;
		if (view != null
				&& anim != null
				&& view.getVisibility() != View.GONE) {
			view.startAnimation(anim);
		}
	}
}
