/*
 * Copies an array into a new resizable ArrayList that is independent of the array.
 */
package com.melmedor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayUtil {

    public static <T> List<T> Array2List(T[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
