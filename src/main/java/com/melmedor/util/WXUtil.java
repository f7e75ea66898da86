/*
 * Exposes two public string constants, appid and secret, for other code to read.
 */
package com.melmedor.util;

public class WXUtil {
    public static final String appid="YOUR_WX_APP_ID";
    public static final String secret="YOUR_WX_APP_SECRET";
}
