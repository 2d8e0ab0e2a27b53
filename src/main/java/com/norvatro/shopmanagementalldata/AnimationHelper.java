package com.norvatro.shopmanagementalldata;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AnimationHelper {

	// Shows the view, growing its height from 0 to its measured height over Duration ms; at the end
	// the view gets back the layout height it had
	public static void expand(final View v, int Duration) {
		int width = v.getParent() instanceof View ? ((View) v.getParent()).getWidth() : 0;
		v.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = v.getMeasuredHeight();
		final int layoutHeight = v.getLayoutParams().height;

		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1 ? layoutHeight
						: (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(Duration);
		v.startAnimation(a);
	}

	// Shrinks the view's height to 0 over Duration ms, then hides it (GONE) with the layout height
	// it had
	public static void collapse(final View v, int Duration) {
		final int initialHeight = v.getMeasuredHeight();
		final int layoutHeight = v.getLayoutParams().height;

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
					v.getLayoutParams().height = layoutHeight;
				} else {
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
				}
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(Duration);
		v.startAnimation(a);
	}
}
