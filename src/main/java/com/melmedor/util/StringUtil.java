/*
 * Null-safe checks for empty strings and for the phone and password formats; each pattern must
 * match the whole string, because String.matches is anchored.
 */
package com.melmedor.util;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // 大陆手机号：1[3-9]开头的11位数字
    public static boolean isPhoneValid(String phone) {
        return phone != null && phone.matches("1[3-9][0-9]{9}");
    }

    // 密码须为6-16位字母、数字或下划线
    public static boolean isPasswordValid(String password) {
        return password != null && password.matches("[a-zA-Z0-9_]{6,16}");
    }
}
