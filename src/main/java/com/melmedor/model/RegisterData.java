package com.melmedor.model;

/**
 * 注册返回的新用户资料
 */
public class RegisterData extends UserInfoModel {
}
