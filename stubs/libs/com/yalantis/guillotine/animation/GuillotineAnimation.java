// Stand-in for the Guillotine menu library, which is not available here: the menu view swings in
// (rotating from -90 to 0 degrees around its top-left corner) when the opening view is clicked and
// swings out and hides when the closing view is clicked or close() is called.
package com.yalantis.guillotine.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

import com.yalantis.guillotine.interfaces.GuillotineListener;

public class GuillotineAnimation {

    private static final float CLOSED_ROTATION = -90f;
    private static final long DURATION = 300;

    private final View guillotineView;
    private final long startDelay;
    private final GuillotineListener listener;
    private boolean opened;
    private Animator running;

    private GuillotineAnimation(GuillotineBuilder builder) {
        guillotineView = builder.guillotineView;
        startDelay = builder.startDelay;
        listener = builder.listener;
        guillotineView.setPivotX(0);
        guillotineView.setPivotY(0);
        opened = !builder.closedOnStart;
        guillotineView.setRotation(opened ? 0 : CLOSED_ROTATION);
        guillotineView.setVisibility(opened ? View.VISIBLE : View.GONE);
        builder.openingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
        builder.closingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    public void open() {
        if (opened) {
            return;
        }
        opened = true;
        guillotineView.setVisibility(View.VISIBLE);
        rotateTo(0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A close() during the swing cancels it; then only the close is reported.
                if (opened && listener != null) {
                    listener.onGuillotineOpened();
                }
            }
        });
    }

    public void close() {
        if (!opened) {
            return;
        }
        opened = false;
        rotateTo(CLOSED_ROTATION, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!opened) {
                    guillotineView.setVisibility(View.GONE);
                    if (listener != null) {
                        listener.onGuillotineClosed();
                    }
                }
            }
        });
    }

    private void rotateTo(float rotation, AnimatorListenerAdapter endListener) {
        if (running != null) {
            running.cancel();
        }
        // The swing uses ObjectAnimator's default interpolator for a fixed 300 ms, where the
        // library swings the menu with its own bouncing interpolator.
        running = ObjectAnimator.ofFloat(guillotineView, View.ROTATION, guillotineView.getRotation(), rotation);
        running.setStartDelay(startDelay);
        running.setDuration(DURATION);
        running.addListener(endListener);
        running.start();
    }

    public static class GuillotineBuilder {

        private final View guillotineView;
        private final View closingView;
        private final View openingView;
        private long startDelay;
        private boolean closedOnStart;
        private GuillotineListener listener;

        public GuillotineBuilder(View guillotineView, View closingView, View openingView) {
            this.guillotineView = guillotineView;
            this.closingView = closingView;
            this.openingView = openingView;
        }

        public GuillotineBuilder setStartDelay(long startDelay) {
            this.startDelay = startDelay;
            return this;
        }

        /** The action bar stays in place in this stand-in; only the menu moves. */
        public GuillotineBuilder setActionBarViewForAnimation(View actionBarView) {
            return this;
        }

        public GuillotineBuilder setClosedOnStart(boolean closedOnStart) {
            this.closedOnStart = closedOnStart;
            return this;
        }

        public GuillotineBuilder setGuillotineListener(GuillotineListener listener) {
            this.listener = listener;
            return this;
        }

        public GuillotineAnimation build() {
            return new GuillotineAnimation(this);
        }
    }
}
