/*
 * Short-lived activity that receives WeChat SDK callbacks through the shared api object held by
 * MainPagerActivity. It shows no content: it finishes when the intent is not handled, on any
 * request, and after any response. Only a successful authorization response is passed on, as a
 * local broadcast carrying the code, so only receivers in this app process get it.
 */
package com.melmedor.melmedor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.melmedor.melmedor.MainPagerActivity;
import com.melmedor.util.Constant;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调页面：授权成功后把 code 以 "wx_log" 广播出去
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MainPagerActivity.api.handleIntent(getIntent(), this))
            finish();
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Intent intent = new Intent(Constant.BROAD_WX_AUTH);
            intent.putExtra(Constant.K_WX_CODE, ((SendAuth.Resp) resp).code);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        finish();
    }
}
