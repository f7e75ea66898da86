/*
 * Only onPreOpen and onPreClose ever reach the listener here, while the library's listener is also
 * told when an animation starts and ends and when the layout has opened or closed.
 */
package com.github.aakira.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Plain stand-in for expandablelayout's ExpandableLinearLayout (not the library): a LinearLayout that
 * starts collapsed (height 0) and opens or closes by animating its height.
 */
public class ExpandableLinearLayout extends LinearLayout {

    private TimeInterpolator interpolator;
    private ExpandableLayoutListener listener;
    private boolean expanded;
    private ValueAnimator animator;

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setListener(ExpandableLayoutListener listener) {
        this.listener = listener;
    }

    /**
     * Lays the layout out collapsed.
     */
    public void initLayout(boolean isMaintain) {
        if (animator != null) {
            animator.cancel();
        }
        expanded = false;
        setHeight(0);
    }

    public void toggle(long duration, TimeInterpolator interpolator) {
        if (animator != null) {
            animator.cancel();
        }
        final boolean open = !expanded;
        int to = 0;
        if (open) {
            int width = getWidth();
            int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            to = getMeasuredHeight();
            if (listener != null) listener.onPreOpen();
        } else {
            if (listener != null) listener.onPreClose();
        }
        expanded = open;

        animator = ValueAnimator.ofInt(getHeight(), to);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator != null ? interpolator : this.interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeight((Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Once open, the height follows the content again.
                if (open) setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        animator.start();
    }

    private void setHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = height;
        setLayoutParams(params);
    }
}
