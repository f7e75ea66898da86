/*
 * Signs a user in either with phone and password or through WeChat authorization, and opens the
 * registration and password-reset screens. A phone login starts LoginThread with mHandler. A
 * WeChat login sends an auth request through MainPagerActivity.api. The returned code arrives as a
 * local BROAD_WX_AUTH broadcast to mReceiver, which starts GetOpenIdThread. The
 * KEY_GET_WX_OPENID_SUC case then stores wxAuthModel and starts WxLoginThread. Both routes end in
 * MyHandler: on success it saves the token, fills the MelmedorUser singleton, broadcasts
 * BROAD_LOGGED, sets RESULT_OK and closes the screen.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.melmedor.base.BaseAppCompatActivity;
import com.melmedor.base.BaseHandler;
import com.melmedor.model.LoginData;
import com.melmedor.model.ResponseModel;
import com.melmedor.model.WXAuthModel;
import com.melmedor.request.RequestUtil;
import com.melmedor.request.Url;
import com.melmedor.thread.GetOpenIdThread;
import com.melmedor.thread.LoginThread;
import com.melmedor.user.MelmedorUser;
import com.melmedor.util.Constant;
import com.melmedor.util.GsonUtil;
import com.melmedor.util.SPUtil;
import com.melmedor.util.StringUtil;
import com.melmedor.view.MyTitleBar;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseAppCompatActivity {
    private MyTitleBar titleBar;
    private TextView tv_go_register,tv_forget_password,tv_login;
    private EditText et_phone,et_password;
    private FrameLayout fl_wx;

    private MyHandler mHandler;
    /**
     * Request codes that onActivityResult uses to tell the two launches of
     * VerifyPhoneByMessageActivity apart; the WeChat registration path also launches with
     * CODE_REGISTER.
     */
    private final int CODE_REGISTER=0;
    private final int CODE_MODIFY_PASSWORD=1;

    private String finalPassword="";

    /**
     * Message codes posted only by WxLoginThread; they share a switch with the inherited keys, so
     * their values must differ from those.
     */
    private final int KEY_OPEN_UNREGISTER=101;
    private final int KEY_OPEN_LOG_SUC=102;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void initView() {
        titleBar= (MyTitleBar) findViewById(R.id.titleBar);
        tv_go_register= (TextView) findViewById(R.id.tv_go_register);
        tv_forget_password= (TextView) findViewById(R.id.tv_forget_password);
        tv_login= (TextView) findViewById(R.id.tv_login);
        et_phone= (EditText) findViewById(R.id.et_phone);
        et_password= (EditText) findViewById(R.id.et_password);
        fl_wx= (FrameLayout) findViewById(R.id.fl_wx);
    }

    @Override
    protected boolean canSlidrToExit() {
        return false;
    }

    @Override
    protected void initData() {
        // No refresh layout is passed because this screen has none.
        mHandler=new MyHandler(this,null);
    }

    @Override
    protected void configView() {
        titleBar.setBackButton(R.mipmap.close, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });
        titleBar.hideBaseLine();
        tv_go_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On RESULT_OK the registration result fills et_phone in onActivityResult.
                startActivityForResult(new Intent(LoginActivity.this,VerifyPhoneByMessageActivity.class),CODE_REGISTER);
            }
        });
        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone=et_phone.getText().toString();
                String password=et_password.getText().toString();
                // The phone is checked first, so an empty password is only reported once the phone
                // passes StringUtil.isPhoneValid.
                if(!StringUtil.isPhoneValid(phone))
                    makeToast(getResources().getString(R.string.plz_input_correct_phone));
                else if(password==null||password.equals(""))
                    makeToast("请输入密码");
                else {
                    // The button stays disabled so a second tap cannot start another LoginThread;
                    // KEY_LOGIN_ERROR or KEY_ENABLE_LOGIN enables it again.
                    tv_login.setText("登录中");
                    tv_login.setEnabled(false);
                    finalPassword=password;
                    // The thread reports back only through mHandler, so the result is handled on
                    // the main thread in MyHandler.
                    new LoginThread(mHandler,phone,password).start();
                }
            }
        });
        tv_forget_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent=new Intent(LoginActivity.this,VerifyPhoneByMessageActivity.class);
                // The current phone text is passed so the reset screen starts with it; the
                // returned phone comes back under CODE_MODIFY_PASSWORD.
                mIntent.putExtra(Constant.K_MODIFY_PASSWORD,true);
                mIntent.putExtra(Constant.K_PHONE,et_phone.getText().toString());
                startActivityForResult(mIntent,CODE_MODIFY_PASSWORD);
            }
        });
        fl_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disables the button for 2000 ms to absorb repeated taps; the re-enable runnable
                // is posted whether or not a request is actually sent below.
                fl_wx.setEnabled(false);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fl_wx.setEnabled(true);
                    }
                },2000);
                SendAuth.Req req = new SendAuth.Req();
                // Depends on MainPagerActivity having created the static api; if WeChat is not
                // installed, only a toast is shown and no request is sent.
                if(MainPagerActivity.api.isWXAppInstalled()) {
                    // The scope asks for user info; the state value is echoed back with the
                    // authorization code.
                    req.scope = "snsapi_userinfo";
                    req.state = "sanjiekeapp";
                    MainPagerActivity.api.sendReq(req);
                }
                else
                    makeToast("请先安装微信应用");
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.BROAD_WX_AUTH);
        // Registered here and removed in onDestroy, so the code broadcast is only received while
        // this screen exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }
    //关闭页面
    private void closeActivity()
    {
        finish();
        // Plays activity_bottom_out as the exit animation, with none for the screen beneath;
        // onBackPressed and the title close button both come here.
        overridePendingTransition(0, R.anim.activity_bottom_out);
    }

    //广播接收者
    private BroadcastReceiver mReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The code from the broadcast goes to GetOpenIdThread, which reports to mHandler and
            // so leads to the KEY_GET_WX_OPENID_SUC case.
            if(intent.getAction().equals(Constant.BROAD_WX_AUTH)) {
                String code = intent.getStringExtra(Constant.K_WX_CODE);
                new GetOpenIdThread(code,mHandler).start();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both cases only copy the returned phone into et_phone so the user can log in with it;
        // any result other than RESULT_OK leaves the field as it was.
        switch (requestCode)
        {
            case CODE_REGISTER:
                if(resultCode==RESULT_OK)
                    et_phone.setText(data.getStringExtra(Constant.K_PHONE));
                break;
            case CODE_MODIFY_PASSWORD:
                if(resultCode==RESULT_OK)
                    et_phone.setText(data.getStringExtra(Constant.K_PHONE));
                break;
        }
    }

    class MyHandler extends BaseHandler
    {

        public MyHandler(Context activity, SwipeRefreshLayout pullToRefreshLayout)
        {
            super(activity, pullToRefreshLayout);
        }

        @Override
        public void handleMessage(Message msg) {
            // The base handler processes the message first; this switch then adds the cases that
            // belong to this screen.
            super.handleMessage(msg);

            switch (msg.what)
            {
                case KEY_OPEN_UNREGISTER:
                    // The WeChat account has no linked user, so registration opens with its
                    // unionid as "open_id". This relies on wxAuthModel having been set by
                    // KEY_GET_WX_OPENID_SUC.
                    Intent mIntent=new Intent(LoginActivity.this,VerifyPhoneByMessageActivity.class);
                    mIntent.putExtra(Constant.K_OPEN_ID,wxAuthModel.unionid);
                    mIntent.putExtra(Constant.K_OPEN_TYPE,"1");
                    startActivityForResult(mIntent,CODE_REGISTER);
                    break;
                case KEY_OPEN_LOG_SUC:
                case KEY_LOGIN_SUC:
                    // KEY_OPEN_LOG_SUC and KEY_LOGIN_SUC must both carry a LoginData in obj.
                    LoginData loginData= (LoginData) msg.obj;
                    // Saves the phone and token with an empty password slot; MainPagerActivity
                    // later reads the token from position 2 of this stored list to decide whether
                    // the user is logged in.
                    SPUtil.savePhonePasswordToken(LoginActivity.this, loginData.phone ,"", loginData.access_token);
                    MelmedorUser.getInstance().initFromLogin(loginData);

                    //发广播
                    Intent mIntent1=new Intent();
                    mIntent1.setAction(Constant.BROAD_LOGGED);
                    // Local broadcast so screens that listen for BROAD_LOGGED can refresh after
                    // login.
                    LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(mIntent1);

                    //自定义统计
                    if(!StringUtil.isEmpty(MelmedorUser.getInstance().phone))
                        MobclickAgent.onProfileSignIn(MelmedorUser.getInstance().phone);

                    // Tells the caller that login succeeded before the screen closes.
                    setResult(RESULT_OK);
                    closeActivity();

                    break;
                case KEY_LOGIN_ERROR:
                    // obj is the text shown; the button label is not reset here, only on
                    // KEY_ENABLE_LOGIN.
                    tv_login.setEnabled(true);
                    makeToast((String) msg.obj);
                    break;
                case KEY_ENABLE_LOGIN:
                    tv_login.setEnabled(true);
                    tv_login.setText("登录");
                    break;
                case KEY_GET_WX_OPENID_SUC:
                    wxAuthModel= (WXAuthModel) msg.obj;
                    // The progress shown here is dismissed by WxLoginThread once its request
                    // returns.
                    showProgress("登录中",true,5,false);
                    new WxLoginThread(wxAuthModel.unionid).start();
                    break;
            }
        }
    }

    //微信授权信息
    private WXAuthModel wxAuthModel;
    /**
     * Posts the WeChat unionid to Url.URL_OPEN_LOGIN off the main thread and reports every outcome
     * back to mHandler as a message.
     */
    class WxLoginThread extends Thread
    {
        private String unionId="";
        public WxLoginThread(String unionId) {
            super();
            this.unionId=unionId;
        }

        @Override
        public void run() {
            super.run();
            // Request fields go in order unionid, then "1"; the same "1" is sent as K_OPEN_TYPE
            // when this account is sent to registration.
            List<String> data=new ArrayList<>();
            data.add(unionId);
            data.add("1");
            try {
                // Waits one second before the request; an interruption is only logged and the
                // request still goes ahead.
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String result= RequestUtil.postWithUrlData(Url.URL_OPEN_LOGIN,data);
            // Dismissed before any outcome is sent, so every path below, including a null result,
            // clears the progress.
            mHandler.sendDismissProgress();
            if(result==null)
                mHandler.sendEmptyMessage(BaseHandler.KEY_NO_RES);
            else {
                Type type=new TypeToken<ResponseModel<LoginData>>(){}.getType();
                ResponseModel<LoginData> responseModel=GsonUtil.getResponseModel(result,type);
                // If the body doesn't parse with a LoginData payload, it is parsed again with a
                // list payload so that code and message can still be read. KEY_PARSE_ERROR means
                // neither parse worked.
                if(responseModel==null) {
                    Type listType=new TypeToken<ResponseModel<List<Object>>>(){}.getType();
                    ResponseModel<List<Object>> listResponseModel=GsonUtil.getResponseModel(result,listType);
                    if(listResponseModel==null)
                        mHandler.sendEmptyMessage(BaseHandler.KEY_PARSE_ERROR);
                    else if(listResponseModel.code==60201)
                        mHandler.sendEmptyMessage(KEY_OPEN_UNREGISTER);
                    else
                        mHandler.sendToast(listResponseModel.message);
                }
                else {
                    // Success reuses the password-login path: KEY_OPEN_LOG_SUC carries the
                    // LoginData that the KEY_LOGIN_SUC case reads.
                    if(responseModel.isOK()) {
                        Message msg=Message.obtain();
                        msg.what=KEY_OPEN_LOG_SUC;
                        msg.obj=responseModel.data;
                        mHandler.sendMessage(msg);
                    }
                    else {
                        // Code 60201 leads to registration for both parse shapes; any other
                        // failing code shows the server message as a toast.
                        if(responseModel.code==60201)
                            mHandler.sendEmptyMessage(KEY_OPEN_UNREGISTER);
                        else
                            mHandler.sendToast(responseModel.message);
                    }

                }

            }
        }

    }


}
