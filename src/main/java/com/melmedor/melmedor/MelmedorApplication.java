/*
 * Process-wide setup run once at application start: it configures the shared image loader, then
 * sets the analytics scenario type. Initialising the loader here means it is ready before any
 * screen calls displayImage.
 */
package com.melmedor.melmedor;

import android.app.Application;

import com.melmedor.factory.DisplayOptionsFactory;
import com.melmedor.util.Constant;
import com.melmedor.util.FileUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class MelmedorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader();
        // 友盟统计：app key 取自 manifest 的 UMENG_APPKEY
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
    }

    // 图片缓存放在 FileUtil 指定的目录，清除缓存和统计大小都针对这个目录
    private void initImageLoader() {
        File cacheDir = new File(FileUtil.getSanjieImageCachePath());
        // Creates the cache folder and any missing parents before the disk cache is built on it;
        // that cache has no size limit.
        cacheDir.mkdirs();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .defaultDisplayImageOptions(DisplayOptionsFactory.createNormalImageOption());
        // Debug logging is added only when this constant flag is on.
        if (Constant.DEBUG_IMAGELOADER)
            builder.writeDebugLogs();
        ImageLoader.getInstance().init(builder.build());
    }
}
