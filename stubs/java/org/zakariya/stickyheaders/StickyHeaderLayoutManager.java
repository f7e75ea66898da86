package org.zakariya.stickyheaders;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Plain stand-in for stickyheaders' StickyHeaderLayoutManager (not the library): a vertical list whose
 * headers scroll with their rows instead of sticking.
 */
public class StickyHeaderLayoutManager extends LinearLayoutManager {

    public StickyHeaderLayoutManager() {
        // LinearLayoutManager (25.3.1) does not keep or use the context it is given.
        super((Context) null);
    }
}
