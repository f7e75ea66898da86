package com.tencent.mm.sdk.modelbase;

/**
 * Plain stand-in for WeChat SDK's request base (not the SDK itself): the type IWXAPI.sendReq takes.
 */
public abstract class BaseReq {
}
