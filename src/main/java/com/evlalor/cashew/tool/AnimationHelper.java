package com.evlalor.cashew.tool;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

public class AnimationHelper {

    /**
     * Slides a view using Interpolator.
     *
     * @param view     The view to slide.
     * @param startX   The starting point on X axis.
     * @param endX     The end point on X axis.
     * @param startY   The starting point on Y axis.
     * @param endY     The end point on Y axis.
     * @param duration Duration in milliseconds.
     * @param listener Callback.
     */
    public static void slideWithOvershoot(View view, int startX, int endX, int startY, int endY, int duration,
                                          Animation.AnimationListener listener) {

        // Check if the view is null
        if (view != null) {

            // Create an new instance of the AnimationSet() and create the Translate Animation.
            AnimationSet set = new AnimationSet(true);
            // Translation values are deltas from the view's laid-out position, in pixels.
            TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);

            // Add Overshoot Interpolator to the animation
            animation.setInterpolator(new OvershootInterpolator());

            // Add the animation to the set
            set.addAnimation(animation);

            //Set animation listener
            if (listener != null) {
                set.setAnimationListener(listener);
            }

            //Run the animation
            set.setDuration(duration);
            set.setFillBefore(true);
            set.setFillAfter(true);
            view.startAnimation(set);
        }
    }

    public static void fadeView(View view, int fromAlpha, int toAlpha, int duration, Animation.AnimationListener listener) {
        // Check if the view is null
        if (view != null) {

            // Create an new instance of the AnimationSet() and create the Alpha Animation.
            AnimationSet set = new AnimationSet(true);
            // Alpha values are passed as ints, so only fully transparent (0) or fully opaque (1)
            // can be given.
            AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);

            animation.setInterpolator(new AccelerateInterpolator());

            // Add the animation to the set
            set.addAnimation(animation);

            //Set animation listener
            if (listener != null) {
                set.setAnimationListener(listener);
            }

            //Run the animation
            set.setDuration(duration);
            set.setFillBefore(true);
            set.setFillAfter(true);
            view.startAnimation(set);
        }
    }
}
