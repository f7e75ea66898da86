/*
 * Base fragment whose single setup hook, onInitFragment, runs once both its view and its host
 * activity exist, after the superclass call.
 */
package com.melmedor.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 视图和所属Activity都已创建后调用 onInitFragment
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onInitFragment();
    }

    protected abstract void onInitFragment();
}
