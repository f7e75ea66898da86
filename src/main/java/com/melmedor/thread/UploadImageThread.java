/*
 * Worker thread that sends the given files in one multipart request and reports through the
 * handler. A null from RequestUtil, which also covers a file that could not be read, gives
 * KEY_NO_RES, and an unparsable reply gives KEY_PARSE_ERROR. Code 0 sends the parsed list under
 * KEY_UPLOAD_IMAGE_SUC; any other code sends the server message under KEY_UPLOAD_IMAGE_ERROR.
 */
package com.melmedor.thread;

import android.os.Message;

import com.google.gson.reflect.TypeToken;
import com.melmedor.base.BaseHandler;
import com.melmedor.model.ResponseModel;
import com.melmedor.model.UploadImageModel;
import com.melmedor.request.RequestUtil;
import com.melmedor.request.Url;
import com.melmedor.util.GsonUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

/**
 * 上传图片；成功时发送 List<UploadImageModel>
 */
public class UploadImageThread extends Thread {
    private BaseHandler handler;
    private File[] files;

    public UploadImageThread(BaseHandler handler, File[] files) {
        this.handler = handler;
        this.files = files;
    }

    @Override
    public void run() {
        super.run();
        String result = RequestUtil.uploadImages(Url.URL_UPLOAD_IMAGE, files);
        if (result == null) {
            handler.sendEmptyMessage(BaseHandler.KEY_NO_RES);
        } else {
            // The TypeToken keeps the generic list type at run time, so data is parsed into
            // UploadImageModel items rather than generic maps.
            Type type = new TypeToken<ResponseModel<List<UploadImageModel>>>() {
            }.getType();
            ResponseModel<List<UploadImageModel>> responseModel = GsonUtil.getResponseModel(result, type);
            if (responseModel == null) {
                handler.sendEmptyMessage(BaseHandler.KEY_PARSE_ERROR);
            } else if (responseModel.isOK()) {
                Message msg = Message.obtain();
                msg.what = BaseHandler.KEY_UPLOAD_IMAGE_SUC;
                msg.obj = responseModel.data;
                handler.sendMessage(msg);
            } else {
                Message msg = Message.obtain();
                msg.what = BaseHandler.KEY_UPLOAD_IMAGE_ERROR;
                msg.obj = responseModel.message;
                handler.sendMessage(msg);
            }
        }
    }
}
