package com.melmedor.model;

/**
 * 用户资料；sex 0 未知，1 男，2 女；wx_open_unionid 未绑定时为空
 */
public class UserInfoModel {
    public String name;
    public String avatar;
    public String phone;
    public int sex;
    public String wx_open_unionid;
    public Profile profile;
}
