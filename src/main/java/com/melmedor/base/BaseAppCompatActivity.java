/*
 * Base activity that fixes the setup order in onCreate and manages one progress dialog and a list
 * of bitmaps owned by the page. showProgress replaces any open dialog and schedules its automatic
 * dismissal through a handler. onDestroy cancels that timer, closes the dialog and recycles every
 * registered bitmap. Subclasses decide whether a swipe closes the page.
 */
package com.melmedor.base;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有页面的基类：onCreate 中依次调用 initContentView、initView、initData、configView
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    /**
     * Bound to the thread that creates the activity; the single dismissRunnable instance below
     * lets removeCallbacks cancel a pending dismissal.
     */
    private Handler progressHandler = new Handler();
    // 页面销毁时统一回收的bitmap
    private List<Bitmap> recycleBitmaps = new ArrayList<>();

    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dissmissProgress();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContentView();
        initView();
        initData();
        configView();
        // 右滑关闭页面
        if (canSlidrToExit())
            Slidr.attach(this);
    }

    protected abstract void initContentView();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void configView();

    protected abstract boolean canSlidrToExit();

    public void makeToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void makeLongToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * 显示进度框，seconds 秒后自动关闭
     */
    public void showProgress(String text, boolean cancelable, int seconds, boolean cancelOnTouchOutside) {
        // Closes a dialog that is still showing before the field is overwritten, so the older one
        // is not left on screen with no reference to it.
        dissmissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        progressDialog.show();
        // Cancels the timer from an earlier call so it cannot close this new dialog early; e.g. a
        // 5 s dialog at t=0 followed by a 10 s one at t=3 closes at t=13, not t=5.
        progressHandler.removeCallbacks(dismissRunnable);
        // Multiplying by 1000L keeps the millisecond delay in long arithmetic.
        progressHandler.postDelayed(dismissRunnable, seconds * 1000L);
    }

    public void dissmissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    public void addBitmapToRecycle(Bitmap bitmap) {
        recycleBitmaps.add(bitmap);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending dismissal first keeps it from running after the activity is
        // destroyed.
        progressHandler.removeCallbacks(dismissRunnable);
        dissmissProgress();
        // Null or already recycled bitmaps are skipped; the list is then cleared so it holds no
        // more references.
        for (Bitmap bitmap : recycleBitmaps) {
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }
        recycleBitmaps.clear();
        super.onDestroy();
    }
}
