package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

/**
 * Plain stand-in for WeChat SDK's api factory (not the SDK itself).
 *
 * WeChat's app is the package com.tencent.mm; it counts as installed when PackageManager knows it.
 * sendReq starts that app with an Intent: package com.tencent.mm, action ACTION_SEND_AUTH, extras
 * "appId", "scope", "state" and "callerPackage" (all String).
 * WeChat's app answers by starting the caller's wxapi.WXEntryActivity with extras "errCode" (int)
 * and "code" (String); handleIntent reads them into a SendAuth.Resp for handler.onResp.
 */
public class WXAPIFactory {

    public static final String WX_PACKAGE = "com.tencent.mm";
    public static final String ACTION_SEND_AUTH = "com.tencent.mm.sdk.SEND_AUTH";

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context.getApplicationContext(), appId);
    }

    private static class WXApi implements IWXAPI {

        private Context context;
        private String appId;

        WXApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public void unregisterApp() {
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            SendAuth.Req authReq = (SendAuth.Req) req;
            Intent intent = new Intent(ACTION_SEND_AUTH);
            intent.setPackage(WX_PACKAGE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("appId", appId);
            intent.putExtra("scope", authReq.scope);
            intent.putExtra("state", authReq.state);
            intent.putExtra("callerPackage", context.getPackageName());
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra("errCode")) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra("errCode", 0);
            resp.code = intent.getStringExtra("code");
            handler.onResp(resp);
            return true;
        }
    }
}
