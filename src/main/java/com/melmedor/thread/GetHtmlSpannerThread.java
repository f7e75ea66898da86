/*
 * Worker thread that converts an HTML string with the given HtmlSpanner and posts the result to a
 * BaseHandler.
 */
package com.melmedor.thread;

import android.os.Message;
import android.text.Spannable;

import com.melmedor.base.BaseHandler;

import net.nightwhistler.htmlspanner.HtmlSpanner;

/**
 * 在后台把HTML转为Spannable（其中的图片会同步加载）；失败时发送null
 */
public class GetHtmlSpannerThread extends Thread {
    private BaseHandler handler;
    private HtmlSpanner htmlSpanner;
    private String html;

    public GetHtmlSpannerThread(BaseHandler handler, HtmlSpanner htmlSpanner, String html) {
        this.handler = handler;
        this.htmlSpanner = htmlSpanner;
        this.html = html;
    }

    @Override
    public void run() {
        super.run();
        // Stays null if conversion throws, and the message below is still sent with the success
        // code, so the receiver has to check obj for null.
        Spannable spannable = null;
        try {
            spannable = htmlSpanner.fromHtml(html);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Message msg = Message.obtain();
        msg.what = BaseHandler.KEY_GET_HTML_SPANNER_SUC;
        msg.obj = spannable;
        handler.sendMessage(msg);
    }
}
