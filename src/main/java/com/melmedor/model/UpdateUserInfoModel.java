package com.melmedor.model;

/**
 * 更新个人资料后返回的用户资料
 */
public class UpdateUserInfoModel extends UserInfoModel {
}
