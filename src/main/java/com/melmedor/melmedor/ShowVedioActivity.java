/*
 * Plays a video page from a URL extra in a WebView, swapping the WebView for the page's own
 * fullscreen view when the page asks and toggling window fullscreen flags with orientation. The
 * ScreenSwitchUtils instance is created in onCreate, started in onStart and stopped in onStop, and
 * its portrait check drives the fullscreen state on each configuration change. The back key in
 * landscape requests portrait instead of leaving, and finish hides any custom view before closing.
 */
package com.melmedor.melmedor;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melmedor.base.BaseAppCompatActivity;
import com.melmedor.util.Constant;
import com.melmedor.util.ScreenSwitchUtils;

/**
 * 播放视频辅助类
 */
public class ShowVedioActivity extends BaseAppCompatActivity {
	private static final String TAG = "ShowVadioActivity";
	private WebView mWebView;
	/**
	 * Callback and view of the custom view currently shown; both are set in onShowCustomView and
	 * cleared in onHideCustomView, and both are null while the WebView is shown.
	 */
	private WebChromeClient.CustomViewCallback myCallback;
	private View myView; // 当前view
	private ScreenSwitchUtils instance;
	private DefaultWebChromeClient myClient;
	private ImageView iv_close;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before onStart, which calls start on it.
		instance = ScreenSwitchUtils.init(getApplicationContext());
	}

	@Override
	protected void onStart() {
		super.onStart();
		instance.start(this);

	}
	@Override
	protected void onStop() {
		super.onStop();
		instance.stop();
	}
	@Override
	protected void initContentView() {
		setContentView(R.layout.activity_show_vedio);
	}

	@Override
	protected void initView() {
		mWebView = (WebView) findViewById(R.id.webview);
		iv_close = (ImageView) findViewById(R.id.iv_close);

	}
	/**
	 * Filled in initData and normalized in configView before loading.
	 */
	String url;
	@Override
	protected boolean canSlidrToExit() {
		return false;
	}

	@Override
	protected void initData() {
		url  = getIntent().getStringExtra(Constant.K_URL);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The utility's orientation decides fullscreen here, not newConfig.
		if(instance.isPortrait()){
			fullScreenChange(false);
		}else {
			fullScreenChange(true);
		}
	}

	/** Called when leaving the activity */
	@Override
	public void finish() {
		// Any exception, including one when myClient was never set, is only logged so super.finish
		// still runs.
		try{
		myClient.onHideCustomView();
		}catch (Exception e){
			Log.e("hidecustomview", "" + e.toString());
		}
		super.finish();
	}

	/**
	 * Sets or clears FLAG_FULLSCREEN through the window attributes and pairs it with
	 * FLAG_LAYOUT_NO_LIMITS; it also rebinds the close icon each call.
	 */
	public void fullScreenChange(boolean bIsFullScreen)
	{
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		if (bIsFullScreen) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			// Masks out only the fullscreen bit, leaving other window flags as they were.
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
		iv_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowVedioActivity.this.finish();
			}
		});
	}

	@Override
	protected void configView() {
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);
		myClient = new DefaultWebChromeClient();
		mWebView.setWebChromeClient(myClient);
		// 这段代码是让webview中的视频保持常亮
		mWebView.setKeepScreenOn(true);
		iv_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowVedioActivity.this.finish();
			}
		});

		// 不是以"http://"或"https://"开头
		if(!url.startsWith("http://") && !url.startsWith("https://")){
			url = "http://" + url;
		}
		Log.i(TAG, "url: " + url);
		mWebView.loadUrl(url);
		// The initial fullscreen state comes from the current orientation because
		// onConfigurationChanged fires only on later changes.
		Configuration cf = getResources().getConfiguration();
		if(cf.orientation  == cf.ORIENTATION_LANDSCAPE){
			fullScreenChange(true);
		}else {
			fullScreenChange(false);
		}
	}

	@Override
	protected void onDestroy() {
		mWebView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed, so in landscape the first press switches to portrait
		// and a later press leaves.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Configuration cf = getResources().getConfiguration();
			if (cf.orientation == cf.ORIENTATION_LANDSCAPE) {
				// 如果是在全屏播放视频，则切换到竖屏播放
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				mWebView.destroy();
				finish();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private class DefaultWebChromeClient extends WebChromeClient {

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Hiding the previous view first keeps only one custom view attached.
			if (myCallback != null) {
				// The view shown before makes way for the new one.
				onHideCustomView();
			}

			// The custom view takes the WebView's place at index 0 with the same RelativeLayout
			// params; the cast assumes the WebView sits in a RelativeLayout.
			ViewGroup parent = (ViewGroup) mWebView.getParent();
			parent.removeView(mWebView);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
			view.setLayoutParams(layoutParams);
			parent.addView(view, 0);
			myView = view;
			myCallback = callback;
		}

		@Override
		public void onHideCustomView() {
			// Does nothing when no custom view is shown, so finish can call it unconditionally.
			if (myView != null) {
				if (myCallback != null) {
					// Tells the WebView its custom view is gone before the layout is restored.
					myCallback.onCustomViewHidden();
					myCallback = null;
				}

				ViewGroup parent = (ViewGroup) myView.getParent();
				parent.removeView(myView);
				// The WebView goes back at index 0 in the parent that held the custom view.
				parent.addView(mWebView, 0);
				myView = null;
			}
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view,newProgress);
		}
	}
}
