/*
 * Worker thread that posts phone and password as a form to the login URL and turns the reply into
 * handler messages. On success the LoginData, access token included, goes out under KEY_LOGIN_SUC;
 * a non-zero code sends the server message under KEY_LOGIN_ERROR. No response or an unparsable
 * body sends KEY_NO_RES or KEY_PARSE_ERROR.
 */
package com.melmedor.thread;

import android.os.Message;

import com.google.gson.reflect.TypeToken;
import com.melmedor.base.BaseHandler;
import com.melmedor.model.KeyValue;
import com.melmedor.model.LoginData;
import com.melmedor.model.ResponseModel;
import com.melmedor.request.RequestUtil;
import com.melmedor.request.Url;
import com.melmedor.util.GsonUtil;

import java.lang.reflect.Type;

/**
 * 手机号密码登录；每次请求后都发 KEY_ENABLE_LOGIN，让登录按钮恢复
 */
public class LoginThread extends Thread {
    private BaseHandler handler;
    private String phone;
    private String password;

    public LoginThread(BaseHandler handler, String phone, String password) {
        this.handler = handler;
        this.phone = phone;
        this.password = password;
    }

    @Override
    public void run() {
        super.run();
        String result = RequestUtil.postWithParameters(Url.URL_LOGIN,
                KeyValue.createKeyValueList("phone", phone, "password", password));
        // Sent before the result is examined, so it comes before whichever outcome message
        // follows, and the handler receives both in that order.
        handler.sendEmptyMessage(BaseHandler.KEY_ENABLE_LOGIN);
        if (result == null) {
            handler.sendEmptyMessage(BaseHandler.KEY_NO_RES);
        } else {
            Type type = new TypeToken<ResponseModel<LoginData>>() {
            }.getType();
            ResponseModel<LoginData> responseModel = GsonUtil.getResponseModel(result, type);
            if (responseModel == null) {
                handler.sendEmptyMessage(BaseHandler.KEY_PARSE_ERROR);
            } else if (responseModel.isOK()) {
                Message msg = Message.obtain();
                msg.what = BaseHandler.KEY_LOGIN_SUC;
                msg.obj = responseModel.data;
                handler.sendMessage(msg);
            } else {
                Message msg = Message.obtain();
                msg.what = BaseHandler.KEY_LOGIN_ERROR;
                msg.obj = responseModel.message;
                handler.sendMessage(msg);
            }
        }
    }
}
