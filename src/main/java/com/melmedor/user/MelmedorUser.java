/*
 * Process-wide holder of the signed-in user's state, filled from the different server replies.
 * Login sets the token, phone and logged flag along with the profile fields. The user-info,
 * register and update paths only copy profile fields through copyFrom, and logOut resets
 * everything to defaults. RequestUtil reads userToken from here on every request.
 */
package com.melmedor.user;

import com.melmedor.model.LoginData;
import com.melmedor.model.Profile;
import com.melmedor.model.RegisterData;
import com.melmedor.model.UpdateUserInfoModel;
import com.melmedor.model.UserInfoModel;

/**
 * 应用唯一的用户
 */
public class MelmedorUser {
    private static MelmedorUser instance;

    public String phone;
    public String userToken;
    public boolean logged = false;
    // 是否已取得用户资料
    public boolean inited = false;
    public String userName;
    public String avatar;
    public String wx_open_unionid;
    // 0 未知，1 男，2 女
    public int sex;
    // 从不为null
    public Profile profile = new Profile();

    /**
     * Creation is lazy and synchronized, so threads racing on first access still share one
     * instance.
     */
    public static synchronized MelmedorUser getInstance() {
        if (instance == null) {
            instance = new MelmedorUser();
        }
        return instance;
    }

    public String getSex() {
        if (sex == 1) {
            return "男";
        } else if (sex == 2) {
            return "女";
        }
        return "未知";
    }

    public void initFromUserInfo(UserInfoModel userInfoModel) {
        copyFrom(userInfoModel);
        inited = true;
    }

    // 登录返回带有全部资料，所以同时算作已取得资料
    public void initFromLogin(LoginData loginData) {
        userToken = loginData.access_token;
        // Phone is set only here because copyFrom does not copy it; the other updates leave the
        // stored phone unchanged.
        phone = loginData.phone;
        logged = true;
        copyFrom(loginData);
        inited = true;
    }

    // 只记下新用户的资料，不登录
    public void initFromRegister(RegisterData registerData) {
        copyFrom(registerData);
    }

    public void initFromUpdateUserInfo(UpdateUserInfoModel updateUserInfoModel) {
        copyFrom(updateUserInfoModel);
    }

    public void logOut() {
        phone = null;
        userToken = null;
        logged = false;
        inited = false;
        userName = null;
        avatar = null;
        wx_open_unionid = null;
        sex = 0;
        // A fresh Profile rather than null, so code that reads profile fields after logout needs
        // no null check.
        profile = new Profile();
    }

    private void copyFrom(UserInfoModel model) {
        userName = model.name;
        avatar = model.avatar;
        sex = model.sex;
        wx_open_unionid = model.wx_open_unionid;
        // A reply without a profile keeps the existing object instead of overwriting it with null.
        if (model.profile != null) {
            profile = model.profile;
        }
    }
}
