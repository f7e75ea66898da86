package com.melmedor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melmedor.melmedor.LoginActivity;
import com.melmedor.melmedor.R;

public class IntentUtil {

    // 打开登录页，从底部滑入
    public static void gotoLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        if (context instanceof Activity) {
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.bottom_in, 0);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
