/*
 * Login reply: all user profile fields plus the access token that MelmedorUser stores for later
 * requests.
 */
package com.melmedor.model;

/**
 * 登录返回：令牌和用户资料
 */
public class LoginData extends UserInfoModel {
    public String access_token;
}
