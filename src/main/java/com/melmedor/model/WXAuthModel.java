/*
 * Parsed WeChat token reply; only the unionid field is read.
 */
package com.melmedor.model;

/**
 * 微信用code换取的授权信息
 */
public class WXAuthModel {
    public String unionid;
}
