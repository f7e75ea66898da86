package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.content.Intent;

import com.meiqia.meiqiasdk.activity.ChatStandInActivity;

import java.util.HashMap;

/**
 * Plain stand-in for Meiqia chat SDK's intent builder (not the SDK): opens the chat stand-in activity
 * with the client info in the extra "clientInfo".
 */
public class MQIntentBuilder {

    private Context context;
    private HashMap<String, String> clientInfo;

    public MQIntentBuilder(Context context) {
        this.context = context;
    }

    public MQIntentBuilder setClientInfo(HashMap<String, String> clientInfo) {
        this.clientInfo = clientInfo;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(context, ChatStandInActivity.class);
        intent.putExtra(ChatStandInActivity.EXTRA_CLIENT_INFO, clientInfo);
        return intent;
    }
}
