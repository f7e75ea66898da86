package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * Plain stand-in for expandablelayout's Utils (not the library): the interpolator types the app uses.
 */
public class Utils {

    public static final int ACCELERATE_DECELERATE_INTERPOLATOR = 0;
    public static final int LINEAR_INTERPOLATOR = 8;

    public static TimeInterpolator createInterpolator(int interpolatorType) {
        switch (interpolatorType) {
            case ACCELERATE_DECELERATE_INTERPOLATOR:
                return new AccelerateDecelerateInterpolator();
            case LINEAR_INTERPOLATOR:
                return new LinearInterpolator();
            default:
                throw new IllegalArgumentException("unknown interpolator type " + interpolatorType);
        }
    }
}
