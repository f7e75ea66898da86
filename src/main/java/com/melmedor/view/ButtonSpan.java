/*
 * Clickable span that draws its text underlined in the app's orange color and forwards clicks to
 * an optional listener.
 */
package com.melmedor.view;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.melmedor.melmedor.R;

/**
 * 文字中可点击的按钮
 */
public class ButtonSpan extends ClickableSpan {
    private Context context;
    private View.OnClickListener onClickListener;

    public ButtonSpan(Context context, View.OnClickListener onClickListener) {
        this.context = context;
        this.onClickListener = onClickListener;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(context.getResources().getColor(R.color.radio_orange));
        ds.setUnderlineText(true);
    }

    @Override
    public void onClick(View widget) {
        // With a null listener, the span is still styled but a click does nothing.
        if (onClickListener != null)
            onClickListener.onClick(widget);
    }
}
