/*
 * Starts the login screen from the given context and sets its enter animation; the context must be
 * an Activity, or the cast throws ClassCastException.
 */
package com.melmedor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melmedor.melmedor.LoginActivity;
import com.melmedor.melmedor.R;

public class IntentUtil {

    // 打开登录页，从底部滑入
    public static void gotoLogin(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
        ((Activity) context).overridePendingTransition(R.anim.bottom_in, 0);
    }
}
