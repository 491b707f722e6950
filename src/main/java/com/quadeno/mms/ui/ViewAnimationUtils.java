/*
 * Plays the pop_view animation resource on a view. The second method overrides the resource's
 * duration with one passed in by the caller.
 */
package com.quadeno.mms.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.quadeno.mms.R;

public class ViewAnimationUtils {
	public static void popView(Context context, View v) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.pop_view);
		v.startAnimation(animation);
	}

	public static void popViewWithDuration(Context context, View v, long duration) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.pop_view);
		// Replaces the duration set in the animation resource, given in milliseconds.
		animation.setDuration(duration);
		v.startAnimation(animation);
	}
}
