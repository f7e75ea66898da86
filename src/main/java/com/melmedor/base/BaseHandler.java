/*
 * Turns numbered messages posted from worker threads into UI feedback: short toasts, stopping an
 * optional SwipeRefreshLayout spinner, and closing a progress dialog. Subclasses call
 * super.handleMessage first and then handle their own codes, so the common result codes get their
 * toast and spinner handling in one place.
 */
package com.melmedor.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Toast;

/**
 * Built without a Looper, the handler is bound to the Looper of the thread that creates it, and
 * handleMessage runs on that thread.
 */
public class BaseHandler extends Handler {
    public static final int KEY_OK=1000;
    public static final int KEY_ERROR=1001;
    public static final int KEY_NO_RES=1002;
    public static final int KEY_PARSE_ERROR=1003;
    public static final int KEY_UPLOAD_IMAGE_SUC=2000;
    public static final int KEY_UPLOAD_IMAGE_ERROR=2001;
    public static final int KEY_LOGIN_ERROR=3000;
    public static final int KEY_LOGIN_SUC=3001;
    public static final int KEY_ENABLE_LOGIN=3002;
    public static final int KEY_GET_USER_INFO=3003;
    public static final int KEY_GET_USER_INFO_ERROR=3004;
    public static final int KEY_GET_WX_OPENID_SUC=3005;
    public static final int KEY_TOAST=9999;
    public static final int KEY_DISSMISS_PROGRESS=9998;
    public static final int KEY_SHOW_PROGRESS=9997;
    public static final int KEY_GET_HTML_SPANNER_SUC=4001;

    private Context context;
    private SwipeRefreshLayout swipeRefreshLayout;

    public BaseHandler(Context context,SwipeRefreshLayout swipeRefreshLayout) {
        this.context=context;
        this.swipeRefreshLayout=swipeRefreshLayout;
    }



    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Codes not listed here, such as the login and upload keys, do nothing in this class.
        switch (msg.what) {
            case KEY_OK:
                // swipeRefreshLayout may be null; then KEY_OK has no visible effect here.
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(false);
                break;
            case KEY_TOAST:
                // msg.obj must be a CharSequence, such as the String that sendToast stores;
                // KEY_ERROR expects the same.
                Toast.makeText(context,(CharSequence)msg.obj,Toast.LENGTH_SHORT).show();
                break;
            case KEY_ERROR:
                Toast.makeText(context,(CharSequence)msg.obj,Toast.LENGTH_SHORT).show();
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(false);
                break;
            case KEY_NO_RES:
                Toast.makeText(context,"服务器无响应，请检查网络连接",Toast.LENGTH_SHORT).show();
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(false);
                break;
            case KEY_PARSE_ERROR:
                Toast.makeText(context,"数据解析错误",Toast.LENGTH_SHORT).show();
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(false);
                break;
            case KEY_DISSMISS_PROGRESS:
                // This only works when context is a BaseAppCompatActivity; any other context
                // throws in the cast, and the empty catch turns the message into a no-op.
                try{
                    ((BaseAppCompatActivity)context).dissmissProgress();
                }catch (Exception e){

                }
                break;

        }
    }


    public void sendDismissProgress(){
        sendEmptyMessage(KEY_DISSMISS_PROGRESS);
    }

    public void sendToast(String content){
        Message message=Message.obtain();
        message.what=KEY_TOAST;
        message.obj=content;
        sendMessage(message);
    }


}
