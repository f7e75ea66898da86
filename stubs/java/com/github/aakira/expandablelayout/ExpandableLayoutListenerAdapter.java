package com.github.aakira.expandablelayout;

/**
 * Plain stand-in for expandablelayout's empty listener (not the library).
 */
public abstract class ExpandableLayoutListenerAdapter implements ExpandableLayoutListener {

    @Override
    public void onPreOpen() {
    }

    @Override
    public void onPreClose() {
    }
}
