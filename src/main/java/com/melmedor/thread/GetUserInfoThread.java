/*
 * Worker thread that GETs the current user's profile, authenticated by the token RequestUtil
 * attaches, and reports through the handler. Every failure path ends with KEY_GET_USER_INFO_ERROR:
 * after KEY_NO_RES when nothing came back, after KEY_PARSE_ERROR when parsing failed, or on its
 * own with the server message in obj when the code is not 0. On success the UserInfoModel is sent
 * under KEY_GET_USER_INFO.
 */
package com.melmedor.thread;

import android.os.Message;

import com.google.gson.reflect.TypeToken;
import com.melmedor.base.BaseHandler;
import com.melmedor.model.ResponseModel;
import com.melmedor.model.UserInfoModel;
import com.melmedor.request.RequestUtil;
import com.melmedor.request.Url;
import com.melmedor.util.GsonUtil;

import java.lang.reflect.Type;

/**
 * 获取个人资料；取不到时都发 KEY_GET_USER_INFO_ERROR，由调用者决定是否重试
 */
public class GetUserInfoThread extends Thread {
    private BaseHandler handler;

    public GetUserInfoThread(BaseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        super.run();
        // A null parameter list means the URL is requested with no query string.
        String result = RequestUtil.getWithQueryParameter(Url.URL_GET_USER_INFO, null);
        if (result == null) {
            handler.sendEmptyMessage(BaseHandler.KEY_NO_RES);
            handler.sendEmptyMessage(BaseHandler.KEY_GET_USER_INFO_ERROR);
        } else {
            Type type = new TypeToken<ResponseModel<UserInfoModel>>() {
            }.getType();
            ResponseModel<UserInfoModel> responseModel = GsonUtil.getResponseModel(result, type);
            if (responseModel == null) {
                handler.sendEmptyMessage(BaseHandler.KEY_PARSE_ERROR);
                handler.sendEmptyMessage(BaseHandler.KEY_GET_USER_INFO_ERROR);
            } else if (responseModel.isOK()) {
                Message msg = Message.obtain();
                msg.what = BaseHandler.KEY_GET_USER_INFO;
                msg.obj = responseModel.data;
                handler.sendMessage(msg);
            } else {
                Message msg = Message.obtain();
                msg.what = BaseHandler.KEY_GET_USER_INFO_ERROR;
                msg.obj = responseModel.message;
                handler.sendMessage(msg);
            }
        }
    }
}
