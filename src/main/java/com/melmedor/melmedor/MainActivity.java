/*
 * Launch screen with no layout: it starts MainPagerActivity at once and finishes, so Back from the
 * main screen does not return here.
 */
package com.melmedor.melmedor;

import android.content.Intent;
import android.os.Bundle;

import com.melmedor.base.BaseAppCompatActivity;

/**
 * 启动页
 */
public class MainActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The empty init hooks below are needed only because the base class declares them; this
        // screen shows nothing.
        startActivity(new Intent(this, MainPagerActivity.class));
        finish();
    }

    @Override
    protected void initContentView() {
    }

    @Override
    protected void initView() {
    }

    @Override
    protected boolean canSlidrToExit() {
        return false;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void configView() {
    }

}
