/*
 * Worker thread that exchanges a WeChat authorization code for account identifiers by a GET to the
 * token endpoint, with the app credentials and code as query parameters. The reply is parsed
 * straight into WXAuthModel, without a ResponseModel wrapper. One outcome is posted to the
 * handler: no response, parse failure, a toast when no unionid came back, or a success message
 * carrying the model.
 */
package com.melmedor.thread;

import android.os.Message;

import com.melmedor.base.BaseHandler;
import com.melmedor.model.KeyValue;
import com.melmedor.model.WXAuthModel;
import com.melmedor.request.RequestUtil;
import com.melmedor.util.GsonUtil;
import com.melmedor.util.StringUtil;
import com.melmedor.util.WXUtil;

import java.util.List;

/**
 * 用微信返回的code换取授权信息（unionid等）；微信的回答没有 ResponseModel 外层
 */
public class GetOpenIdThread extends Thread {
    private static final String URL_WX_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token";

    private String code;
    private BaseHandler handler;

    public GetOpenIdThread(String code, BaseHandler handler) {
        this.code = code;
        this.handler = handler;
    }

    @Override
    public void run() {
        super.run();
        List<KeyValue> data = KeyValue.createKeyValueList("appid", WXUtil.appid, "secret", WXUtil.secret,
                "code", code, "grant_type", "authorization_code");
        String result = RequestUtil.getWithQueryParameter(URL_WX_ACCESS_TOKEN, data);
        if (result == null) {
            handler.sendEmptyMessage(BaseHandler.KEY_NO_RES);
        } else {
            WXAuthModel wxAuthModel = GsonUtil.getResponseModel(result, WXAuthModel.class);
            if (wxAuthModel == null) {
                handler.sendEmptyMessage(BaseHandler.KEY_PARSE_ERROR);
            } else if (StringUtil.isEmpty(wxAuthModel.unionid)) {
                handler.sendToast("微信授权失败");
            } else {
                Message msg = Message.obtain();
                msg.what = BaseHandler.KEY_GET_WX_OPENID_SUC;
                msg.obj = wxAuthModel;
                handler.sendMessage(msg);
            }
        }
    }
}
