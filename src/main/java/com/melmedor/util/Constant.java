/*
 * Declares compile-time constants only, and holds no state and runs no code: a version string,
 * string keys, three integer origin codes, two boolean switches and five further string names for
 * other classes to share.
 */
package com.melmedor.util;

public class Constant {
    public static final String VERSION_NAME = "1.0";

    public static final String K_URL = "url";
    public static final String K_IMAGES = "images";
    public static final String K_CODE = "code";
    public static final String K_PHONE = "phone";
    public static final String K_PASSWORD = "password";
    public static final String K_MODIFY_PASSWORD = "modify_password";
    public static final String K_FROM = "from";
    public static final String K_COURSE_ID="course_id";
    public static final String K_COURSE="course";
    public static final String K_ENROLL_STATUS="enroll_status";
    public static final String K_OPEN_ID="open_id";
    public static final String K_WX_CODE="wx_code";
    public static final String K_UPDATE_USER_INFO="update_user_info";
    public static final String K_OPEN_TYPE="open_type";
    public static final String K_SHOW_INDICATOR="show_indicator";
    public static final String K_CURRENT_URL="current_url";

    /**
     * The three origin codes are the distinct values 0, 1 and 2, so a new code needs an unused
     * number.
     */
    public static final int FROM_LOGIN = 0;
    public static final int FROM_VERIFY_PHONE = 1;
    public static final int FROM_USER_FRAGMENT = 2;

    /**
     * Being static final booleans, both switches are inlined by the Java compiler into the classes
     * that read them, so changing one needs those classes recompiled.
     */
    public static final boolean DEBUG=true;
    public static final boolean DEBUG_IMAGELOADER=false;

    public static final String BROAD_ENROLL="enroll";
    public static final String BROAD_USER_INFO_GETTED="user_info_getted";
    public static final String BROAD_WX_AUTH="wx_log";
    public static final String BROAD_LOGGED="logged";
    public static final String BROAD_LOGGED_OUT="logged_out";

}
