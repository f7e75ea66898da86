/*
 * Shows whether the current user has a WeChat account bound and lets them bind or unbind it.
 * Binding sends a WeChat auth request, and a local broadcast with the returned code starts
 * GetOpenIdThread. That thread's result message makes MyHandler start BindWXThread with the
 * unionid, and the returned user info refreshes the shared MelmedorUser. Unbinding asks for
 * confirmation in a dialog, then UnBindWXThread calls the unbind endpoint. Worker threads report
 * only by sending messages to mHandler. mHandler must exist before a broadcast arrives or a
 * listener fires, since both use it without a null check.
 */
package com.melmedor.melmedor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.melmedor.base.BaseAppCompatActivity;
import com.melmedor.base.BaseHandler;
import com.melmedor.model.ResponseModel;
import com.melmedor.model.UserInfoModel;
import com.melmedor.model.WXAuthModel;
import com.melmedor.request.RequestUtil;
import com.melmedor.request.Url;
import com.melmedor.thread.GetOpenIdThread;
import com.melmedor.user.MelmedorUser;
import com.melmedor.util.Constant;
import com.melmedor.util.GsonUtil;
import com.melmedor.view.MyTitleBar;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

public class BindAccountActivity extends BaseAppCompatActivity {

	private MyTitleBar titleBar;
	private RelativeLayout rl_bind;
	private TextView tv_bind;
	/**
	 * Shared singleton; bind and unbind results write into it, and updateBindState reads
	 * wx_open_unionid from it.
	 */
	private MelmedorUser melmedorUser = MelmedorUser.getInstance();
	private MaterialDialog md_unbind;
	private MyHandler mHandler;

	/**
	 * Screen-specific message codes. MyHandler's switch also matches BaseHandler keys such as
	 * KEY_GET_WX_OPENID_SUC, so these values must stay distinct from those.
	 */
	private final int KEY_BIND_WX_SUC = 100;
	private final int KEY_BIND_WX_ERROR = 101;
	private final int KEY_UNBIND_WX_SUC = 200;
	private final int KEY_UNBIND_WX_ERROR = 201;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The auth code arriving here comes from the request sent in bindListener; fetching
			// the openid is the next step of the bind chain.
			if(intent.getAction().equals(Constant.BROAD_WX_AUTH)){
				String code = intent.getStringExtra(Constant.K_WX_CODE);
				new GetOpenIdThread(code, mHandler).start();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initContentView() {
		setContentView(R.layout.activity_bind_account);
	}

	@Override
	protected void initView() {
		titleBar = (MyTitleBar) findViewById(R.id.titleBar);
		tv_bind = (TextView) findViewById(R.id.tv_bind);
		rl_bind = (RelativeLayout) findViewById(R.id.rl_bind);
	}

	@Override
	protected boolean canSlidrToExit() {
		return true;
	}

	@Override
	protected void initData() {
		// Passes null for the swipe layout because this screen has none.
		mHandler = new MyHandler(this,null);
	}

	@Override
	protected void configView() {
		titleBar.setBackButtonDefault();
		titleBar.setTitle(getResources().getString(R.string.bind_account));
		// Runs before the receiver is registered, so the row already has a click listener when the
		// page appears.
		updateBindState();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.BROAD_WX_AUTH);
		// Registered on the local broadcast manager and removed in onDestroy; a receiver left
		// registered would keep this activity reachable after it is destroyed.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,filter);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Null and empty both count as unbound. The unbind success path sets the value to "", which
	 * lands in this first branch.
	 */
	private void updateBindState() {
		if(melmedorUser.wx_open_unionid == null || melmedorUser.wx_open_unionid.equals("")){ //未绑定微信
			rl_bind.setOnClickListener(bindListener);
			tv_bind.setText(getResources().getString(R.string.unBind));
		}else{                  //已绑定微信
			rl_bind.setOnClickListener(unbindListener);
			tv_bind.setText(getResources().getString(R.string.binded));
		}
	}

	private View.OnClickListener bindListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row is disabled for 2000 ms so a quick double tap cannot send two auth requests.
			// Re-enabling is posted on mHandler, so the row stays disabled until that delayed
			// runnable runs.
			rl_bind.setEnabled(false);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					rl_bind.setEnabled(true);
				}
			},2000);
			final SendAuth.Req req = new SendAuth.Req();
			// The request goes only through the static api held by MainPagerActivity. If WeChat is
			// not installed, a toast is shown and nothing is sent.
			if(MainPagerActivity.api.isWXAppInstalled()){
				req.scope = "snsapi_userinfo";
				req.state = "sanjiekeapp";
				MainPagerActivity.api.sendReq(req);
			}else{
				makeToast("请先安装微信应用");
			}

		}
	};

	private View.OnClickListener unbindListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog is built on the first tap and reused on later taps.
			if (md_unbind == null) {
				md_unbind = new MaterialDialog(BindAccountActivity.this);
				md_unbind.setMessage("解除绑定微信");
				md_unbind.setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						md_unbind.dismiss();
					}
				});
				md_unbind.setPositiveButton("解绑", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog closes at once; the outcome arrives later as a handler
						// message or a toast.
						new UnBindWXThread().start();
						md_unbind.dismiss();
					}
				});
				md_unbind.setCanceledOnTouchOutside(true);
			}
			md_unbind.show();
		}
	};

	/**
	 * Sends the unionid and then "1" as URL data to the bind endpoint. It maps each outcome to
	 * exactly one handler message.
	 */
	class BindWXThread extends Thread {

		public String wx_union_id;

		public BindWXThread(String wx_union_id) {
			this.wx_union_id = wx_union_id;
		}

		@Override
		public void run() {
			super.run();
			List<String> data = new ArrayList<>();
			data.add(wx_union_id);
			data.add("1");
			String result = RequestUtil.postWithUrlData(Url.URL_BIND_WX, data);
			if (result == null) {
				// KEY_NO_RES (null result) and KEY_PARSE_ERROR (null model) have no case in
				// MyHandler; only super.handleMessage sees them.
				mHandler.sendEmptyMessage(BaseHandler.KEY_NO_RES);
			} else {
				// The anonymous TypeToken subclass keeps the generic ResponseModel<UserInfoModel>
				// type, which a plain class literal would lose.
				Type responseType = new TypeToken<ResponseModel<UserInfoModel>>() {
				}.getType();
				ResponseModel<UserInfoModel> responseModel = GsonUtil.getResponseModel(result, responseType);
				if (responseModel == null) {
					mHandler.sendEmptyMessage(BaseHandler.KEY_PARSE_ERROR);
				} else {
					// On success the parsed UserInfoModel travels in msg.obj. On failure the
					// server's message string travels instead, and MyHandler casts each case
					// accordingly.
					if (responseModel.isOK()) {
						Message msg = Message.obtain();
						msg.what = KEY_BIND_WX_SUC;
						msg.obj = responseModel.data;
						mHandler.sendMessage(msg);
					}else{
						Message msg = Message.obtain();
						msg.what = KEY_BIND_WX_ERROR;
						msg.obj = responseModel.message;
						mHandler.sendMessage(msg);
					}
				}
			}
		}
	}

	/**
	 * Sends "1" to the unbind endpoint with a DELETE request. Success carries no payload.
	 */
	class UnBindWXThread extends Thread {

		@Override
		public void run() {
			super.run();
			List<String> data = new ArrayList<>();
			data.add("1");
			String result = RequestUtil.deleteWithUrlData(Url.URL_UNBIND, data);
			if (result == null) {
				mHandler.sendEmptyMessage(BaseHandler.KEY_NO_RES);
			} else {
				Type responseType = new TypeToken<ResponseModel<Object>>() {
				}.getType();
				ResponseModel<Object> responseModel = GsonUtil.getResponseModel(result, responseType);
				if (responseModel == null) {
					mHandler.sendEmptyMessage(BaseHandler.KEY_PARSE_ERROR);
				} else {
					if (responseModel.isOK()) {
						mHandler.sendEmptyMessage(KEY_UNBIND_WX_SUC);
					}else{
						// Unlike the bind thread, a server-side failure is shown directly through
						// sendToast rather than through a screen-specific code.
						mHandler.sendToast(responseModel.message);
					}
				}
			}
		}
	}


	class MyHandler extends BaseHandler {

		public MyHandler(Context context, SwipeRefreshLayout swipeRefreshLayout) {
			super(context, swipeRefreshLayout);
		}

		@Override
		public void handleMessage(Message msg) {
			// The base handler sees every message first. Codes matched by no case here get no
			// further action.
			super.handleMessage(msg);
			switch (msg.what) {
				case KEY_BIND_WX_SUC:
					UserInfoModel userInfoModel = (UserInfoModel) msg.obj;
					// After the singleton is refreshed, the BROAD_USER_INFO_GETTED broadcast
					// notifies other local receivers. updateBindState then finds a unionid,
					// provided the returned info sets one, and switches the row to the unbind
					// listener.
					melmedorUser.initFromUserInfo(userInfoModel);
					makeToast("绑定成功");
					Intent intent = new Intent();
					intent.setAction(Constant.BROAD_USER_INFO_GETTED);
					LocalBroadcastManager.getInstance(BindAccountActivity.this).sendBroadcast(intent);
					updateBindState();

					break;
				case KEY_BIND_WX_ERROR:
					makeToast((String) msg.obj);
					break;
				case KEY_UNBIND_WX_SUC:
					// Only the local copy is cleared. The empty string makes updateBindState show
					// the unbound state and restore bindListener.
					melmedorUser.wx_open_unionid = "";
					makeToast("解绑成功");
					updateBindState();
					break;
				case KEY_GET_WX_OPENID_SUC:
					// KEY_GET_WX_OPENID_SUC carries a WXAuthModel; its unionid is the value sent to
					// bind.
					WXAuthModel authModel = (WXAuthModel) msg.obj;
					new BindWXThread(authModel.unionid).start();

					break;
			}
		}
	}

}
