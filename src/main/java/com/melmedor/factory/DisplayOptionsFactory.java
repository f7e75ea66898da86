/*
 * Builds the image display option sets used with the image loader; both sets cache in memory and
 * on disk.
 */
package com.melmedor.factory;

import com.melmedor.melmedor.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 图片显示选项
 */
public class DisplayOptionsFactory {

    /**
     * Plain caching with no placeholders; the application also installs these as the loader's
     * default options.
     */
    public static DisplayImageOptions createNormalImageOption() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    // 头像，加载中、失败时显示默认头像
    public static DisplayImageOptions createAvatarImageOptionWithNoDelay() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.avatar)
                .showImageForEmptyUri(R.mipmap.avatar)
                .showImageOnFail(R.mipmap.avatar)
                .delayBeforeLoading(0)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }
}
