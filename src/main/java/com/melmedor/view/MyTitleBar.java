/*
 * Title bar view that inflates its own layout into itself and offers setters for the title, the
 * back button and the divider below. setBackButtonDefault shows the back arrow and finishes the
 * hosting activity when it is clicked.
 */
package com.melmedor.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmedor.melmedor.R;

/**
 * 标题栏：返回按钮、标题、底部分割线
 */
public class MyTitleBar extends RelativeLayout {
    private ImageView iv_back;
    private TextView tv_title;
    private View v_base_line;

    public MyTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this layout makes the inflated views its children, so the findViewById
        // calls below can find them; these ids must exist in view_title_bar.
        LayoutInflater.from(context).inflate(R.layout.view_title_bar, this, true);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        v_base_line = findViewById(R.id.v_base_line);
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }

    // 返回箭头，点击关闭当前页面
    public void setBackButtonDefault() {
        // getContext must be an Activity at click time, or the cast in the listener throws
        // ClassCastException.
        setBackButton(R.mipmap.back, true, new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).finish();
            }
        });
    }

    public void setBackButton(int drawableRes, boolean show, OnClickListener listener) {
        iv_back.setImageResource(drawableRes);
        iv_back.setVisibility(show ? VISIBLE : GONE);
        iv_back.setOnClickListener(listener);
    }

    public void hideBaseLine() {
        v_base_line.setVisibility(GONE);
    }
}
