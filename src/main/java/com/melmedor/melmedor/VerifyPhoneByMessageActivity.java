/*
 * An Android screen that confirms a phone number with an SMS or voice code, then opens either a
 * password-change or a registration screen. Views come from initView and mode and extras from
 * initData, so configView and every click depend on both having run first. Background threads make
 * the network calls and only post `what` codes to the shared mHandler. Its handleMessage changes
 * the views and starts the next step. Send-code path: verifyPhoneCanUse, an existence check,
 * GetCodeThread, then a countdown thread. Next path: VerifyCodeThread, a child activity, then
 * onActivityResult, which passes a successful result back to this screen's caller.
 */
package com.melmedor.melmedor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.melmedor.base.BaseAppCompatActivity;
import com.melmedor.base.BaseHandler;
import com.melmedor.model.PhoneExist;
import com.melmedor.model.ResponseModel;
import com.melmedor.request.RequestUtil;
import com.melmedor.request.Url;
import com.melmedor.util.Constant;
import com.melmedor.util.GsonUtil;
import com.melmedor.util.StringUtil;
import com.melmedor.view.ButtonSpan;
import com.melmedor.view.MyTitleBar;

import java.util.ArrayList;
import java.util.List;

public class VerifyPhoneByMessageActivity extends BaseAppCompatActivity {

    /**
     * 标题栏
     */
    private MyTitleBar titleBar;

    /**
     * 密码输入框
     */
    private EditText et_password;

    /**
     * 手机输入框
     */
    private EditText et_phone;

    /**
     * 验证码输入框
     */
    private EditText et_code;

    /**
     * 密码眼睛
     */
    private ImageView iv_eye;

    /**
     * 语音验证提示
     */
    private TextView tv_verify_info;

    /**
     * 发送短信验证码
     */
    private TextView tv_send_sms_code;

    /**
     * 修改密码、注册框
     */
    private RelativeLayout rl_password;

    /**
     * 是否已发送短信
     */
    private boolean sendedMessage = false;
    /**
     * 注册请求码
     */
    private final int CODE_REGISTER = 0;

    /**
     * 修改密码请求码
     */
    private final int CODE_MODIFY_PASSWORD = 1;

    /**
     * 下一步
     */
    private TextView tv_next;

    /**
     * 是否为修改密码
     */
    private boolean modifyPassword = true;

    /**
     * 电话号码
     */
    private String phone;

    /**
     * 第三方登录获取到的id
     */
    private String unionId;

    /**
     * 登陆方式
     */
    private String openType;

    /**
     * 密码
     */
    private String passowrd;

    /**
     * Every worker and countdown thread posts to this single handler instead of touching views, so
     * it must exist before any listener set in configView can fire.
     */
    private MyHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_verify_phone_by_message);
    }

    @Override
    protected void initView() {

        titleBar = (MyTitleBar) findViewById(R.id.titleBar);
        et_password = (EditText) findViewById(R.id.et_password);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_code = (EditText) findViewById(R.id.et_code);
        iv_eye = (ImageView) findViewById(R.id.iv_eye);
        tv_verify_info = (TextView) findViewById(R.id.tv_verify_info);
        tv_send_sms_code = (TextView) findViewById(R.id.tv_send);
        rl_password = (RelativeLayout) findViewById(R.id.rl);
        tv_next = (TextView) findViewById(R.id.tv_next);

    }

    @Override
    protected boolean canSlidrToExit() {
        return true;
    }

    @Override
    protected void initData() {

        mHandler = new MyHandler(this, null);

        // The field initializer of true is always overwritten here, and a missing extra gives
        // false. A launch without the flag therefore runs the registration path.
        modifyPassword = getIntent().getBooleanExtra(Constant.K_MODIFY_PASSWORD, false);

        phone = getIntent().getStringExtra(Constant.K_PHONE);

        unionId = getIntent().getStringExtra(Constant.K_OPEN_ID);

        openType = getIntent().getStringExtra(Constant.K_OPEN_TYPE);
    }

    @Override
    protected void configView() {

        titleBar.setBackButtonDefault();
        titleBar.hideBaseLine();

        // In modify mode the password box is hidden, and nextOnClickListsner skips its password
        // checks in the same mode, so the hidden field is never validated.
        if (modifyPassword) {

            rl_password.setVisibility(View.GONE);
            titleBar.setTitle("验证");


        } else {
            titleBar.setTitle("注册");
        }

        if (modifyPassword) {

            // Only modify mode shows the phone from the intent; registration starts with an empty
            // field.
            et_phone.setText(phone);

        }

        iv_eye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordEditText();
            }
        });

        tv_send_sms_code.setOnClickListener(sendMessageCodeListener);

        // The voice link is built once here and rebuilt on each KEY_RESET_SEND_BUTTON, because the
        // voice countdown overwrites tv_verify_info.
        initSendVoiceText();

        tv_next.setOnClickListener(nextOnClickListsner);

    }


    private View.OnClickListener sendMessageCodeListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {

            verifyPhoneCanUse(GetCodeThread.TYPE_MESSAGE);

        }
    };

    /**
     * The type value is GetCodeThread.TYPE_MESSAGE or TYPE_VOICE and travels on as msg.arg1. In
     * modify mode no server existence check is made: KEY_PHONE_NOT_EXIST is posted at once, so
     * GetCodeThread starts directly.
     */
    private void verifyPhoneCanUse(int type) {
        String phone = et_phone.getText().toString();
        if (StringUtil.isPhoneValid(phone)) {

            //更改显示
            if (type == GetCodeThread.TYPE_MESSAGE) {

                tv_send_sms_code.setText(getResources().getString(R.string.is_sending));

            }


            //验证身份
            if (modifyPassword) {

                // The handler's KEY_PHONE_NOT_EXIST case reads arg1 to choose between an SMS and a
                // voice GetCodeThread.
                Message msg = Message.obtain();
                msg.what = KEY_PHONE_NOT_EXIST;
                msg.arg1 = type;
                mHandler.sendMessage(msg);

            } else {

                new VerifyPhoneCanUseThread(phone, type).start();

            }


        } else {
            // On the SMS path the button label has not yet been changed at this point, so only the
            // voice path has anything to undo.
            makeToast(getResources().getString(R.string.plz_input_correct_phone));
            // The voice link locked the SMS button before this check.
            if (type == GetCodeThread.TYPE_VOICE)
                sendResetSendButton();
        }
    }

    /**
     * Only the exact masked combination counts as masked. Any other input type, including the
     * visible variation, falls to the else branch and is set to masked with the gray eye.
     */
    private void togglePasswordEditText() {

        if (et_password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {

            // The visible variation fails the equality check above, so the next click masks the
            // field again.
            et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

            iv_eye.setImageDrawable(getResources().getDrawable(R.mipmap.eye_green));
        } else {

            et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            iv_eye.setImageDrawable(getResources().getDrawable(R.mipmap.eye_gray));
        }
    }


    /**
     * Posts counts 60, 59, … 1, about one second apart, so the button reads "重发(60)" down to
     * "重发(1)", then posts OVER to unlock it. An interrupt posts OVER at once, and the loop keeps
     * counting.
     */
    class CountDownMessageThread extends Thread {

        @Override
        public void run() {
            super.run();
            int count = 60;
            while (count > 0) {

                Message msg = Message.obtain();
                msg.what = KEY_COUNT_DOWN_MESSAGE;
                msg.arg1 = count;
                mHandler.sendMessage(msg);

                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(KEY_COUNT_DOWN_MESSAGE_OVER);
                }

                count--;
            }
            mHandler.sendEmptyMessage(KEY_COUNT_DOWN_MESSAGE_OVER);
        }
    }


    /**
     * Clears the hint and appends the prompt plus a four-character span whose click handler
     * requests a voice code. Calling it again replaces whatever a voice countdown wrote.
     */
    private void initSendVoiceText() {

        tv_verify_info.setText("");

        tv_verify_info.append("*没收到验证码？ 请");

        String voice = "语音验证";
        SpannableString spannableString = new SpannableString(voice);
        ButtonSpan span = new ButtonSpan(VerifyPhoneByMessageActivity.this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // sendedMessage is true from KEY_SEND_MESSAGE_SUC until
                // KEY_COUNT_DOWN_MESSAGE_OVER, so voice is refused while an SMS countdown runs.
                if (sendedMessage) {

                    makeLongToast("短信验证码发送中，若未收到，请稍后使用语音验证");

                } else {

                    //锁住短信发送
                    tv_send_sms_code.setEnabled(false);
                    tv_send_sms_code.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_button_unable));
                    // Each failure after this point, whether an invalid phone or a network, parse
                    // or server error, posts KEY_RESET_SEND_BUTTON, which re-enables the SMS
                    // button locked just above.
                    verifyPhoneCanUse(GetCodeThread.TYPE_VOICE);

                }

            }
        });

        // The span runs from 0 to voice.length(), which is 4, so the whole "语音验证" word is the tap
        // target.
        spannableString.setSpan(span, 0, voice.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tv_verify_info.append(spannableString);

        // LinkMovementMethod passes taps on the text to clickable spans; without it the voice link
        // would not react.
        tv_verify_info.setMovementMethod(LinkMovementMethod.getInstance());

    }


    /**
     * Like the SMS countdown, but 120 ticks. Each tick replaces tv_verify_info, and the voice link
     * with it, so a voice code cannot be requested again until OVER triggers a reset that rebuilds
     * the link.
     */
    class CountDownVoiceThread extends Thread {
        @Override
        public void run() {
            super.run();

            int count = 120;
            while (count > 0) {

                Message msg = Message.obtain();
                msg.what = KEY_COUNT_DOWN_VOICE;
                msg.arg1 = count;
                mHandler.sendMessage(msg);
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(KEY_COUNT_DOWN_VOICE_OVER);
                }
                count--;

            }

            mHandler.sendEmptyMessage(KEY_COUNT_DOWN_VOICE_OVER);

        }
    }

    /**
     * 获取下一步点击事件
     */
    private View.OnClickListener nextOnClickListsner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The checks run in a fixed order and stop at the first failure: empty phone, invalid
            // phone, empty code, then, in registration only, empty or invalid password. For
            // example, a blank phone shows "请输入手机号" and nothing is sent.
            String phone = et_phone.getText().toString();
            String code = et_code.getText().toString();
            String password = et_password.getText().toString();
            if (phone.equals("")) {
                makeToast("请输入手机号");
            } else if (!StringUtil.isPhoneValid(phone)) {
                makeToast(getResources().getString(R.string.plz_input_correct_phone));
            } else if (code.equals("")) {
                makeToast(getResources().getString(R.string.plz_input_code));
            } else {

                if (!modifyPassword) {
                    if (password.equals("")) {
                        makeToast("请输入密码");
                        return;
                    } else if (!StringUtil.isPasswordValid(password)) {
                        makeToast(getResources().getString(R.string.password_is_not_valid));
                        return;
                    }
                }


                // The inputs stay locked while the code is checked. KEY_CODE_IS_ERROR,
                // KEY_ENABLE_ET_PHONE or a non-OK child result unlocks them. After a good code
                // they stay locked while the child screen is open.
                et_phone.setEnabled(false);
                et_password.setEnabled(false);
                et_code.setEnabled(false);
                new VerifyCodeThread(phone, code).start();
                tv_next.setText("验证中");
                tv_next.setEnabled(false);

            }
        }
    };

    /**
     * Sends the phone and then the code as URL data to the verification endpoint. Every outcome
     * becomes a single handler message.
     */
    class VerifyCodeThread extends Thread {

        private String phone;

        private String code;

        public VerifyCodeThread(String phone, String code) {
            this.phone = phone;
            this.code = code;
        }

        @Override
        public void run() {
            super.run();

            List<String> data = new ArrayList<>();
            data.add(phone);
            data.add(code);

            String result = RequestUtil.getWithUrlData(Url.URL_VERIFY_PHONE_CODE, data);

            // Posted before the result is examined, so the next button is restored on every
            // outcome, success included.
            mHandler.sendEmptyMessage(KEY_RESET_NEXT_BUTTON);

            if (result == null) {

                // A null result means no response. The base handler reports KEY_NO_RES, and the
                // inputs are unlocked so the user can retry.
                mHandler.sendEmptyMessage(BaseHandler.KEY_NO_RES);
                sendEtphoneEnable();

            } else {

                TypeToken<ResponseModel<Object>> typeToken = new TypeToken<ResponseModel<Object>>() {
                };

                ResponseModel<Object> responseModel = GsonUtil.getResponseModel(result, typeToken.getType());

                if (responseModel == null) {

                    mHandler.sendEmptyMessage(BaseHandler.KEY_PARSE_ERROR);
                    sendEtphoneEnable();

                } else {

                    if (responseModel.isOK()) {

                        mHandler.sendEmptyMessage(KEY_CODE_IS_OK);

                    } else {

                        // No separate unlock is posted here because the KEY_CODE_IS_ERROR case
                        // re-enables the three inputs itself.
                        mHandler.sendEmptyMessage(KEY_CODE_IS_ERROR);
                    }
                }

            }


        }
    }

    /**
     * Used only in registration mode. An existing number is refused. A new number continues with
     * KEY_PHONE_NOT_EXIST and the code type. A server error forwards responseModel.message as
     * KEY_ERROR. Each branch other than the new-number one also posts a send-button reset.
     */
    class VerifyPhoneCanUseThread extends Thread {

        private String phone;

            private int type;

        public VerifyPhoneCanUseThread(String phone, int type) {
            this.phone = phone;
            this.type = type;
        }

        @Override
        public void run() {
            super.run();

            List<String> data = new ArrayList<>();
            data.add(phone);

            String result = RequestUtil.getWithUrlData(Url.URL_IS_PHONE_EXIST, data);

            if (result == null) {

                mHandler.sendEmptyMessage(BaseHandler.KEY_NO_RES);

                sendResetSendButton();

            } else {

                TypeToken<ResponseModel<PhoneExist>> typeToken = new TypeToken<ResponseModel<PhoneExist>>() {
                };

                ResponseModel<PhoneExist> responseModel = GsonUtil.getResponseModel(result, typeToken.getType());

                if (responseModel == null) {

                    mHandler.sendEmptyMessage(BaseHandler.KEY_PARSE_ERROR);

                    sendResetSendButton();

                } else {

                    if (responseModel.isOK()) {

                        // A number that already exists cannot be registered, so the flow stops
                        // here with a toast and the SMS button is restored.
                        if (responseModel.data.is_exists) {

                            mHandler.sendEmptyMessage(KEY_PHONE_EXIST);

                            sendResetSendButton();

                        } else {

                            Message msg = Message.obtain();
                            msg.what = KEY_PHONE_NOT_EXIST;
                            msg.arg1 = type;
                            mHandler.sendMessage(msg);

                        }

                    } else {

                        Message msg = Message.obtain();
                        msg.what = BaseHandler.KEY_ERROR;
                        msg.obj = responseModel.message;
                        mHandler.sendMessage(msg);

                        sendResetSendButton();
                    }

                }
            }
        }
    }

    /**
     * A child result of RESULT_OK is handed to this screen's caller with the same Intent data, and
     * this screen finishes. Any other result unlocks the inputs so the user can verify again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //处理startActivityForResult 注册/修改密码
        switch (requestCode) {
            case CODE_REGISTER:

                if (resultCode == RESULT_OK) {

                    setResult(RESULT_OK, data);
                    finish();

                } else {
                    sendEtphoneEnable();
                }

                break;
            case CODE_MODIFY_PASSWORD:

                if (resultCode == RESULT_OK) {

                    setResult(RESULT_OK, data);

                    Intent intent = new Intent();

                    // Only the password-change branch sends this local logged-out broadcast before
                    // finishing; registration does not.
                    intent.setAction(Constant.BROAD_LOGGED_OUT);

                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                    finish();
                } else {
                    sendEtphoneEnable();
                }
                break;
        }

    }


    /**
     * Posting, rather than changing the button directly, lets worker threads call this; the change
     * happens in handleMessage.
     */
    private void sendResetSendButton() {

        Message msg = Message.obtain();
        msg.what = KEY_RESET_SEND_BUTTON;
        mHandler.sendMessage(msg);

    }

    private void sendEtphoneEnable() {
        mHandler.sendEmptyMessage(KEY_ENABLE_ET_PHONE);
    }

    /**
     * The two TYPE constants are the values carried in msg.arg1 and passed to verifyPhoneCanUse.
     * codeType picks the voice or SMS endpoint. Success posts the matching SUC code, which starts
     * the matching countdown, and every failure posts a send-button reset.
     */
    class GetCodeThread extends Thread {

        private String phone;

        private int codeType;

        public static final int TYPE_MESSAGE = 0;

        public static final int TYPE_VOICE = 1;


        public GetCodeThread(String phone, int type) {
            this.phone = phone;
            this.codeType = type;
        }

        @Override
        public void run() {
            super.run();


            List<String> data = new ArrayList<>();
            data.add(phone);

            //根据情况确定类型
            String url;

            if (codeType == TYPE_VOICE) {

                url = Url.URL_GET_VOICE_CODE;
            } else {

                url = Url.URL_GET_MESSAGE_CODE;

            }

            String result = RequestUtil.getWithUrlData(url, data);

            if (result == null) {

                mHandler.sendEmptyMessage(BaseHandler.KEY_NO_RES);

                sendResetSendButton();

            } else {

                TypeToken<ResponseModel<Object>> typeToken = new TypeToken<ResponseModel<Object>>() {
                };

                ResponseModel<Object> responseModel = GsonUtil.getResponseModel(result, typeToken.getType());

                if (responseModel == null) {

                    mHandler.sendEmptyMessage(BaseHandler.KEY_PARSE_ERROR);

                    sendResetSendButton();

                } else {

                    if (responseModel.isOK()) {

                        if (codeType == TYPE_VOICE) {

                            //语音验证码发送成功
                            mHandler.sendEmptyMessage(KEY_SEND_VOICE_SUC);


                        } else {

                            //短信验证码发送成功
                            mHandler.sendEmptyMessage(KEY_SEND_MESSAGE_SUC);

                        }

                    } else {

                        // The server's message rides in msg.obj so that the base handler can show
                        // it for KEY_ERROR.
                        Message msg = Message.obtain();
                        msg.what = BaseHandler.KEY_ERROR;
                        msg.obj = responseModel.message;
                        mHandler.sendMessage(msg);

                        sendResetSendButton();

                    }

                }

            }


        }
    }


    /**
     * The what values are grouped by 100 (phone and countdown, code check, button resets). They
     * must stay distinct from each other and from the KEY_ERROR, KEY_NO_RES and KEY_PARSE_ERROR
     * values that the worker threads also post here.
     */
    private final int KEY_PHONE_EXIST = 100;
    private final int KEY_PHONE_NOT_EXIST = 101;
    private final int KEY_SEND_MESSAGE_SUC = 102;
    private final int KEY_SEND_VOICE_SUC = 103;
    private final int KEY_COUNT_DOWN_MESSAGE = 104;
    private final int KEY_COUNT_DOWN_MESSAGE_OVER = 105;
    private final int KEY_COUNT_DOWN_VOICE = 106;
    private final int KEY_COUNT_DOWN_VOICE_OVER = 107;

    private final int KEY_CODE_IS_OK = 201;
    private final int KEY_CODE_IS_ERROR = 202;
    private final int KEY_ENABLE_ET_PHONE = 203;

    private final int KEY_RESET_SEND_BUTTON = 301;
    private final int KEY_RESET_NEXT_BUTTON = 302;


    /**
     * The switch below turns each posted code into view changes or the next thread, so the steps
     * of the send and verify flows are chained through here.
     */
    class MyHandler extends BaseHandler {

        public MyHandler(Context context, SwipeRefreshLayout swipeRefreshLayout) {
            super(context, swipeRefreshLayout);
        }

        @Override
        public void handleMessage(Message msg) {
            // The base handler runs first for every message, including the KEY_ERROR, KEY_NO_RES
            // and KEY_PARSE_ERROR values that this switch does not handle.
            super.handleMessage(msg);

            switch (msg.what) {
                // The label was set to "sending" in verifyPhoneCanUse; this case only restores it.
                // The SMS button's enabled state and background were not changed on this path.
                case KEY_PHONE_EXIST:
                    tv_send_sms_code.setText(getResources().getString(R.string.send_verify_code));
                    makeToast("该手机号已存在");
                    break;
                case KEY_PHONE_NOT_EXIST:

                    // For SMS the button is locked here. For voice it was already locked in the
                    // span's click handler, before verifyPhoneCanUse ran.
                    new GetCodeThread(et_phone.getText().toString(), msg.arg1).start();

                    if (msg.arg1 == GetCodeThread.TYPE_MESSAGE) {

                        tv_send_sms_code.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_button_unable));
                        tv_send_sms_code.setEnabled(false);

                    }

                    break;
                case KEY_SEND_MESSAGE_SUC:

                    // Set before the countdown starts, so the voice link is refused from the first
                    // tick.
                    sendedMessage = true;

                    new CountDownMessageThread().start();

                    break;
                case KEY_COUNT_DOWN_MESSAGE:
                    tv_send_sms_code.setText("重发(" + msg.arg1 + ")");
                    break;
                case KEY_COUNT_DOWN_MESSAGE_OVER:

                    sendedMessage = false;

                    //开锁短信发送验证码
                    tv_send_sms_code.setText("重发验证码");
                    tv_send_sms_code.setEnabled(true);
                    tv_send_sms_code.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_green_button));

                    break;
                // Delegates to the shared reset, which re-enables the SMS button and rebuilds the
                // voice link that the countdown overwrote.
                case KEY_COUNT_DOWN_VOICE_OVER:
                    sendResetSendButton();
                    break;

                case KEY_SEND_VOICE_SUC:

                    new CountDownVoiceThread().start();

                    break;

                case KEY_COUNT_DOWN_VOICE:

                    tv_verify_info.setText(msg.arg1 + "秒后重新语音验证，请留意接听电话");

                    break;

                case KEY_CODE_IS_OK:

                    // Both targets get the phone and code as they are in the fields now.
                    // Registration also gets the password and the third-party id and login type
                    // from this screen's intent. The request code chooses the branch later taken
                    // in onActivityResult.
                    if (modifyPassword) {

                        Intent intent = new Intent(VerifyPhoneByMessageActivity.this, ModifyPasswordActivity.class);

                        intent.putExtra(Constant.K_PHONE, et_phone.getText().toString());

                        intent.putExtra(Constant.K_CODE, et_code.getText().toString());

                        startActivityForResult(intent, CODE_MODIFY_PASSWORD);

                    } else {

                        Intent intent = new Intent(VerifyPhoneByMessageActivity.this, RegisterActivity.class);

                        intent.putExtra(Constant.K_PHONE, et_phone.getText().toString());

                        intent.putExtra(Constant.K_PASSWORD, et_password.getText().toString());

                        intent.putExtra(Constant.K_CODE, et_code.getText().toString());

                        intent.putExtra(Constant.K_OPEN_ID, unionId);

                        intent.putExtra(Constant.K_OPEN_TYPE, openType);

                        startActivityForResult(intent, CODE_REGISTER);
                    }

                    break;

                // The next button was already restored by the KEY_RESET_NEXT_BUTTON that
                // VerifyCodeThread posted first, so only the inputs are unlocked here.
                case KEY_CODE_IS_ERROR:
                    makeToast(getResources().getString(R.string.code_is_error));
                    et_phone.setEnabled(true);
                    et_password.setEnabled(true);
                    et_code.setEnabled(true);
                    break;
                case KEY_ENABLE_ET_PHONE:
                    et_phone.setEnabled(true);
                    et_password.setEnabled(true);
                    et_code.setEnabled(true);
                    break;

                case KEY_RESET_SEND_BUTTON:
                    tv_send_sms_code.setText(getResources().getString(R.string.send_verify_code));
                    tv_send_sms_code.setEnabled(true);
                    tv_send_sms_code.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_green_button));

                    // Rebuilding the hint restores the voice link and the prompt text that a voice
                    // countdown or earlier state replaced.
                    initSendVoiceText();
                    break;
                case KEY_RESET_NEXT_BUTTON:
                    // Undoes the "验证中" label and the disabled state set by the next button's
                    // click.
                    tv_next.setText("下一步");
                    tv_next.setEnabled(true);

                    break;
            }
        }
    }
}
