/*
 * Full-screen image browser. The intent supplies an array of image URLs and the URL to open first;
 * initData finds that URL's index. configView installs an adapter that builds one ImageView per
 * page and loads the page's URL into it, then jumps to the index without animation. Swipe-to-close
 * is turned off for this page.
 */
package com.melmedor.melmedor;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melmedor.base.BaseAppCompatActivity;
import com.melmedor.factory.DisplayOptionsFactory;
import com.melmedor.util.Constant;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 图片浏览，从 current_url 对应的图片开始
 */
public class ImagePagerActivity extends BaseAppCompatActivity {
    private ViewPager vp_images;
    private String[] images;
    /**
     * Stays 0 when the current URL is null or absent from the array, so the browser then opens at
     * the first image.
     */
    private int currentPosition = 0;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options = DisplayOptionsFactory.createNormalImageOption();

    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_image_pager);
    }

    @Override
    protected void initView() {
        vp_images = (ViewPager) findViewById(R.id.vp_images);
    }

    @Override
    protected boolean canSlidrToExit() {
        return false;
    }

    @Override
    protected void initData() {
        images = getIntent().getStringArrayExtra(Constant.K_IMAGES);
        String currentUrl = getIntent().getStringExtra(Constant.K_CURRENT_URL);
        for (int i = 0; i < images.length; i++) {
            // The null check allows empty slots in the array; the first equal entry wins, so a URL
            // listed twice opens at its earlier position.
            if (images[i] != null && images[i].equals(currentUrl)) {
                currentPosition = i;
                break;
            }
        }
    }

    @Override
    protected void configView() {
        vp_images.setAdapter(new ImagePagerAdapter());
        // false skips the scroll animation, so the pager shows the chosen image directly.
        vp_images.setCurrentItem(currentPosition, false);
    }

    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own ImageView, which instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new view is built whenever the pager instantiates a page; destroyItem removes it
            // from the container when the pager drops that page.
            ImageView imageView = new ImageView(ImagePagerActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageLoader.displayImage(images[position], imageView, options);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
