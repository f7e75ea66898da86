package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * Plain stand-in for expandablelayout's Utils (not the library): the two interpolator types that
 * TeacherAdapter passes, 0 for the profile's opening and 8 for the arrow's turn.
 */
public class Utils {

    public static TimeInterpolator createInterpolator(int interpolatorType) {
        switch (interpolatorType) {
            case 0:
                return new AccelerateDecelerateInterpolator();
            case 8:
                return new LinearInterpolator();
            default:
                throw new IllegalArgumentException("unknown interpolator type " + interpolatorType);
        }
    }
}
