package com.tencent.mm.sdk.modelbase;

/**
 * Plain stand-in for WeChat SDK's response base (not the SDK itself): the error code of an answer.
 */
public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
    }

    public int errCode;
}
