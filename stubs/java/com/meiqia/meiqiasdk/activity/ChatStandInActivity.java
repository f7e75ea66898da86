package com.meiqia.meiqiasdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

/**
 * Plain stand-in for Meiqia's customer chat screen (not the SDK): shows the client info it was given,
 * one "key: value" line each, under a line saying it is the chat stand-in.
 */
public class ChatStandInActivity extends Activity {

    public static final String EXTRA_CLIENT_INFO = "clientInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder("在线客服（聊天替身）");
        @SuppressWarnings("unchecked")
        Map<String, String> clientInfo = (Map<String, String>) getIntent().getSerializableExtra(EXTRA_CLIENT_INFO);
        if (clientInfo != null) {
            for (Map.Entry<String, String> entry : new TreeMap<>(clientInfo).entrySet()) {
                text.append('\n').append(entry.getKey()).append(": ").append(entry.getValue());
            }
        }
        TextView textView = new TextView(this);
        textView.setText(text);
        setContentView(textView);
    }
}
