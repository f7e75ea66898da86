/*
 * Main screen that holds three tab fragments in a ViewPager under a bottom bar. It also creates
 * the WeChat API in a static field that LoginActivity uses. initData reads the stored phone,
 * password and token into the MelmedorUser singleton and, if a token exists, starts
 * GetUserInfoThread. MyHandler stores the fetched profile and broadcasts BROAD_USER_INFO_GETTED,
 * or schedules a retry with a growing delay on error. Bottom-bar taps and page swipes both repaint
 * the bar through resetBottomButton, whose indexes match fragmentList.
 */
package com.melmedor.melmedor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmedor.adapter.MainPagerAdapter;
import com.melmedor.base.BaseAppCompatActivity;
import com.melmedor.base.BaseHandler;
import com.melmedor.fragment.CourseOnlineFragment;
import com.melmedor.fragment.StudyCenterFragment;
import com.melmedor.fragment.UserFragment;
import com.melmedor.model.UserInfoModel;
import com.melmedor.thread.GetUserInfoThread;
import com.melmedor.user.MelmedorUser;
import com.melmedor.util.Constant;
import com.melmedor.util.SPUtil;
import com.melmedor.util.WXUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 主模块，主页
 */
public class MainPagerActivity extends BaseAppCompatActivity {
    /**
     * Static so LoginActivity can send auth requests through it; it is assigned in onCreate and
     * unregistered in onDestroy.
     */
    public static IWXAPI api;
    private ViewPager viewPager;

    private RelativeLayout rl_study_center,rl_class_online,rl_user;
    private TextView tv_class_online,tv_study_center,tv_user;
    private ImageView iv_class_online,iv_study_center,iv_user;

    /**
     * Indexes 0, 1 and 2 match fragmentList order: study center, course online, user.
     */
    private int[] choosedBottomDrawable,unChoosedButtonDrawable;
    /**
     * Color resource ids, resolved with getColor each time the bar is repainted.
     */
    private int color_choosed= R.color.yellow_button_text,color_unchoosed=R.color.bottom_text_unchoosed;

    private List<Fragment> fragmentList;
    private MainPagerAdapter mainPagerAdapter;

    private MyHandler mHandler;
    private String password;
    private MelmedorUser melmedorUser;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        regToWx();

    }

    @Override
    protected void onDestroy() {
        api.unregisterApp();
        // Drops a pending profile retry.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void regToWx() {
        // Creates the API with WXUtil.appid and then registers the same app id.
        api = WXAPIFactory.createWXAPI(this, WXUtil.appid,true);
        api.registerApp(WXUtil.appid);
    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_main_pager);
    }

    @Override
    protected void initView() {
        viewPager= (ViewPager) findViewById(R.id.vp_main);
        rl_study_center= (RelativeLayout) findViewById(R.id.rl_study_center);
        rl_class_online= (RelativeLayout) findViewById(R.id.rl_class_online);
        rl_user= (RelativeLayout) findViewById(R.id.rl_user);

        iv_class_online= (ImageView) findViewById(R.id.iv_class_online);
        iv_study_center= (ImageView) findViewById(R.id.iv_study_center);
        iv_user= (ImageView) findViewById(R.id.iv_user);

        tv_class_online= (TextView) findViewById(R.id.tv_course_online);
        tv_study_center= (TextView) findViewById(R.id.tv_study_center);
        tv_user= (TextView) findViewById(R.id.tv_my_center);
    }

    @Override
    protected boolean canSlidrToExit() {
        return false;
    }

    @Override
    protected void initData() {
        mHandler=new MyHandler(this,null);
        try {
            melmedorUser=MelmedorUser.getInstance();
            // Expects the list in order phone, password, token, which matches the argument order
            // LoginActivity uses when saving; a shorter list throws and skips the rest of this
            // block.
            List<String> ppt= SPUtil.getPhonePasswordToken(this);
            melmedorUser.phone =ppt.get(0);
            password=ppt.get(1);
            melmedorUser.userToken =ppt.get(2);
            // An empty or null token counts as logged out; otherwise the profile is fetched and
            // answered by KEY_GET_USER_INFO or KEY_GET_USER_INFO_ERROR.
            if(melmedorUser.userToken==null||melmedorUser.userToken.equals(""))
                melmedorUser.logged=false;
            else {
                melmedorUser.logged=true;
                new GetUserInfoThread(mHandler).start();
            }

            //自定义统计
            if(melmedorUser.phone!=null&&!melmedorUser.phone.equals(""))
                MobclickAgent.onProfileSignIn(melmedorUser.phone);
        } catch (Exception e) {

        }

        // Tab setup runs even if the credential block above threw.
        fragmentList=new ArrayList<>();

        StudyCenterFragment studyCenterFragment=new StudyCenterFragment();
        studyCenterFragment.setViewPager(viewPager);
        Bundle scBundle = new Bundle();
        studyCenterFragment.setArguments(scBundle);
        fragmentList.add(studyCenterFragment);

        CourseOnlineFragment courseOnlineFragment=new CourseOnlineFragment();
        Bundle scBundle1 = new Bundle();
        courseOnlineFragment.setArguments(scBundle1);
        fragmentList.add(courseOnlineFragment);
        UserFragment userFragment=new UserFragment();
        fragmentList.add(userFragment);
        // The order of fragmentList fixes the page indexes that the bottom buttons and
        // resetBottomButton use.
        mainPagerAdapter=new MainPagerAdapter(getSupportFragmentManager(),fragmentList);
        choosedBottomDrawable=new int[]{R.mipmap.index_p, R.mipmap.course_p, R.mipmap.my_p};
        unChoosedButtonDrawable=new int[]{R.mipmap.index, R.mipmap.course, R.mipmap.my};
    }

    @Override
    protected void configView() {
        // With three pages, a limit of 3 keeps both other pages alive, so switching tabs does not
        // recreate the fragments.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(mainPagerAdapter);
        rl_study_center.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the current tab does nothing; otherwise the bar is repainted and the
                // pager jumps without animation.
                if(viewPager.getCurrentItem()!=0) {
                    resetBottomButton(0);
                    viewPager.setCurrentItem(0, false);
                }
            }
        });
        rl_class_online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(viewPager.getCurrentItem()!=1) {
                    resetBottomButton(1);
                    viewPager.setCurrentItem(1, false);
                }
            }
        });
        rl_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(viewPager.getCurrentItem()!=2) {
                    resetBottomButton(2);
                    viewPager.setCurrentItem(2, false);
                }
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Repaints the bar when a swipe changes the page, so taps and swipes give the same
                // bar state.
                resetBottomButton(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void resetBottomButton(int i) {
        // Only indexes up to 2 reach the switch; a negative value matches no case, so the bar
        // stays unchanged.
        if(i<=2)
        switch (i)
        {
            // Each case marks exactly one tab with its selected icon and color and sets the other
            // two to unselected.
            case 0:
                iv_study_center.setImageDrawable(getResources().getDrawable(choosedBottomDrawable[0]));
                tv_study_center.setTextColor(getResources().getColor(color_choosed));

                iv_class_online.setImageDrawable(getResources().getDrawable(unChoosedButtonDrawable[1]));
                tv_class_online.setTextColor(getResources().getColor(color_unchoosed));

                iv_user.setImageDrawable(getResources().getDrawable(unChoosedButtonDrawable[2]));
                tv_user.setTextColor(getResources().getColor(color_unchoosed));
                break;
            case 1:
                iv_study_center.setImageDrawable(getResources().getDrawable(unChoosedButtonDrawable[0]));
                tv_study_center.setTextColor(getResources().getColor(color_unchoosed));

                iv_class_online.setImageDrawable(getResources().getDrawable(choosedBottomDrawable[1]));
                tv_class_online.setTextColor(getResources().getColor(color_choosed));

                iv_user.setImageDrawable(getResources().getDrawable(unChoosedButtonDrawable[2]));
                tv_user.setTextColor(getResources().getColor(color_unchoosed));
                break;
            case 2:
                iv_study_center.setImageDrawable(getResources().getDrawable(unChoosedButtonDrawable[0]));
                tv_study_center.setTextColor(getResources().getColor(color_unchoosed));

                iv_class_online.setImageDrawable(getResources().getDrawable(unChoosedButtonDrawable[1]));
                tv_class_online.setTextColor(getResources().getColor(color_unchoosed));

                iv_user.setImageDrawable(getResources().getDrawable(choosedBottomDrawable[2]));
                tv_user.setTextColor(getResources().getColor(color_choosed));
                break;
        }
    }

    class MyHandler extends BaseHandler
    {

        public MyHandler(Context activity, SwipeRefreshLayout pullToRefreshLayout) {
            super(activity, pullToRefreshLayout);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what)
            {
                case KEY_GET_USER_INFO:
                    // obj must be a UserInfoModel; the singleton is updated before the broadcast,
                    // so listeners read the new data.
                    UserInfoModel userInfoModel= (UserInfoModel) msg.obj;
                    MelmedorUser.getInstance().initFromUserInfo(userInfoModel);
                    // Local broadcast so fragments listening for BROAD_USER_INFO_GETTED can
                    // refresh their views.
                    Intent intent=new Intent(Constant.BROAD_USER_INFO_GETTED);
                    LocalBroadcastManager.getInstance(MainPagerActivity.this).sendBroadcast(intent);
                    break;
                case KEY_GET_USER_INFO_ERROR:
                    // retry with doubled interval, growth stops once it reaches one hour
                    if(intervalTime<60*60*1000)
                        intervalTime=intervalTime*2;
                    // Each retry starts a new GetUserInfoThread that reports to the same handler,
                    // so failures chain. From 20 s the waits go 40, 80, 160, 320, 640, 1280, 2560
                    // s, then 5120 s; that value is not below 3 600 000 ms, so it stays at 5120 s.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new GetUserInfoThread(mHandler).start();
                        }
                    },intervalTime);
                    break;
            }
        }
    }
    /**
     * Starts at 20 s, but the first retry waits 40 s because the value is doubled before it is
     * posted.
     */
    private long intervalTime=20*1000;
}
