/*
 * Lets a user set a new password by checking two entries when the ensure button is tapped, then
 * posting the phone, the password and the code taken from the launching intent on a background
 * thread. The thread reports back only through messages to MyHandler, which runs on the UI thread
 * and owns all widget changes. Every request first sends KEY_RESET, then exactly one outcome code:
 * no response, parse error, success or failure. On success the password is stored, returned to the
 * caller with the phone, and the screen closes after a short delay.
 */
package com.melmedor.melmedor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.melmedor.base.BaseAppCompatActivity;
import com.melmedor.base.BaseHandler;
import com.melmedor.model.KeyValue;
import com.melmedor.model.ResponseModel;
import com.melmedor.request.RequestUtil;
import com.melmedor.request.Url;
import com.melmedor.util.Constant;
import com.melmedor.util.GsonUtil;
import com.melmedor.util.SPUtil;
import com.melmedor.util.StringUtil;
import com.melmedor.util.WindowUtil;
import com.melmedor.view.MyTitleBar;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 修改密码
 */
public class ModifyPasswordActivity extends BaseAppCompatActivity {

	private MyHandler mHandler;
	private MyTitleBar titleBar;
	private EditText et_password,et_ensure_password;
	private TextView tv_ensure;

	/**
	 * Message codes private to this screen; they share the handler with the BaseHandler codes the
	 * thread also sends.
	 */
	private final int KEY_MODIFY_PASSWORD_SUC = 100;
	private final int KEY_MODIFY_PASSWORD_ERROR = 101;
	private final int KEY_RESET = 999;

	/**
	 * Both are read from the intent in initData and sent with the request; phone is also handed
	 * back in the result intent.
	 */
	private String phone,code;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initContentView() {
		setContentView(R.layout.activity_modify_password);
	}

	@Override
	protected void initView() {
		titleBar = (MyTitleBar) findViewById(R.id.titleBar);
		et_password = (EditText) findViewById(R.id.et_password);
		et_ensure_password = (EditText) findViewById(R.id.et_ensure_password);
		tv_ensure = (TextView) findViewById(R.id.tv_ensure);
	}

	@Override
	protected boolean canSlidrToExit() {
		return true;
	}

	@Override
	protected void initData() {
		// Created before any click can start a thread; no refresh layout is passed because this
		// screen has none.
		mHandler = new MyHandler(this, null);
		phone = getIntent().getStringExtra(Constant.K_PHONE);
		code = getIntent().getStringExtra(Constant.K_CODE);
	}

	@Override
	protected void configView() {
		// 配置标题栏
		titleBar.setBackButtonDefault();
		titleBar.setTitle("修改密码");
		titleBar.hideBaseLine();
		tv_ensure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order (empty, mismatch, validity rule) and the first failure shows
				// a toast and stops, so no request starts.
				final String password = et_password.getText().toString();
				String password_ensure = et_ensure_password.getText().toString();
				if (StringUtil.isEmpty(password)){
					makeToast("密码不能为空");
				}else if(!password.equals(password_ensure)){
					makeToast("两次输入的密码不一样");
				}else if(!StringUtil.isPasswordValid(password)){
					makeToast(getResources().getString(R.string.password_is_not_valid));
				}else {
					// Disabling the button blocks a second submission while the thread runs;
					// KEY_RESET re-enables it.
					tv_ensure.setText("正在修改");
					tv_ensure.setEnabled(false);
					WindowUtil.hideInputMethod(ModifyPasswordActivity.this);
					new ModifyPasswordThread(password).start();
				}
			}
		});
	}

	/**
	 * Runs the request off the UI thread; password is captured at click time so later edits to the
	 * field do not change what is sent.
	 */
	class ModifyPasswordThread extends Thread{

		private String password;

		public ModifyPasswordThread(String password){
			this.password = password;
		}

		@Override
		public void run() {
			super.run();

			KeyValue.KVListBuilder builder = new KeyValue.KVListBuilder();
			builder.add("phone", phone)
					.add("password",password)
					.add("code",code);
			List<KeyValue> data = builder.build();
			//向服务器请求修改密码
			String result = RequestUtil.postWithParameters(Url.URL_MODIFY_PASSWORD, data);
			// Sent before the result is inspected, so the button comes back for every outcome,
			// including a network failure.
			mHandler.sendEmptyMessage(KEY_RESET);

			if (result == null) { // 网络错误
				mHandler.sendEmptyMessage(BaseHandler.KEY_NO_RES);
			} else {
				Type type = new TypeToken<ResponseModel<Object>>() {
				}.getType();
				ResponseModel<Object> responseModel = GsonUtil.getResponseModel(result, type);

				if (responseModel == null) { // JSON解析错误
					mHandler.sendEmptyMessage(BaseHandler.KEY_PARSE_ERROR);
				} else { // 连接并解析JSON成功后
					// The password travels in msg.obj so the handler can save it and return it
					// without re-reading the field.
					if (responseModel.isOK()) {
						Message msg = Message.obtain();
						msg.what = KEY_MODIFY_PASSWORD_SUC;
						msg.obj = password;
						mHandler.sendMessage(msg);
					} else {//修改失败
						Message msg = Message.obtain();
						msg.what = KEY_MODIFY_PASSWORD_ERROR;
						// The server's own message becomes the toast text.
						msg.obj = responseModel.message;
						mHandler.sendMessage(msg);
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
			// The base handler sees every message first; the no-response and parse-error codes
			// have no case here and are left to it.
			super.handleMessage(msg);
			switch (msg.what) {
				case KEY_MODIFY_PASSWORD_SUC:
					String password = (String)msg.obj;

					SPUtil.savePassword(ModifyPasswordActivity.this, password);
					showProgress("密码修改成功", true, 2, true);

					Intent intent = new Intent();
					intent.putExtra(Constant.K_PASSWORD, password);
					intent.putExtra(Constant.K_PHONE, phone);
					// Gives the caller RESULT_OK with the new password and phone so it can use
					// them directly.
					setResult(RESULT_OK,intent);

					// Closing waits 1700 ms so the success notice stays visible before the screen
					// goes away.
					postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					},1700);
					break;
				case KEY_MODIFY_PASSWORD_ERROR:
					String message = (String) msg.obj;
					sendToast(message);
					break;
				case KEY_RESET:
					tv_ensure.setEnabled(true);
					tv_ensure.setText("确认");
					break;
			}
		}
	}
}
