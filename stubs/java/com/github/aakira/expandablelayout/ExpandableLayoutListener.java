package com.github.aakira.expandablelayout;

/**
 * Plain stand-in for expandablelayout's listener (not the library): told before opening or closing.
 */
public interface ExpandableLayoutListener {

    void onPreOpen();

    void onPreClose();
}
