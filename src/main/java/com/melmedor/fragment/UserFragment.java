/*
 * Runs the user-center screen: a pull-to-zoom scroll view with a blurred cover image, the avatar,
 * a logged-in or logged-out panel, and option rows for editing the profile, changing the password,
 * binding accounts, clearing the image cache and opening a support chat. onCreateView must run
 * first to set rootView. onInitFragment then inflates the zoom, header and content views, binds
 * them in initView, wires the click listeners in configView and registers mReceiver for the login,
 * user-info and logout broadcasts. Logout goes from the confirm dialog to LogoutThread, which
 * posts to MyHandler. On success MyHandler broadcasts BROAD_LOGGED_OUT, and mReceiver then clears
 * the local user and refreshes the panels. The UI reads user data from the MelmedorUser singleton,
 * and avatar and cover sizing share mScreenWidth.
 */
package com.melmedor.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;
import com.google.gson.reflect.TypeToken;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melmedor.base.BaseAppCompatActivity;
import com.melmedor.base.BaseFragment;
import com.melmedor.base.BaseHandler;
import com.melmedor.factory.DisplayOptionsFactory;
import com.melmedor.model.ResponseModel;
import com.melmedor.request.RequestUtil;
import com.melmedor.request.Url;
import com.melmedor.melmedor.BindAccountActivity;
import com.melmedor.melmedor.R;
import com.melmedor.melmedor.RegisterActivity;
import com.melmedor.melmedor.VerifyPhoneByMessageActivity;
import com.melmedor.user.MelmedorUser;
import com.melmedor.util.BitmapUtil;
import com.melmedor.util.Constant;
import com.melmedor.util.FileUtil;
import com.melmedor.util.GsonUtil;
import com.melmedor.util.IntentUtil;
import com.melmedor.util.SPUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.HashMap;

import me.drakeet.materialdialog.MaterialDialog;

/**
 * 用户中心Fragment
 */
public class UserFragment extends BaseFragment {

    /**
     * Log tag, used when unregistering the receiver fails in onDestroy.
     */
    private static final String TAG = "UserFragment";

    /**
     * Set in initView from contentView; they are null until onInitFragment has run.
     */
    private TextView tv_username, tv_login, tv_cache_size;
    private ImageView iv_user_avatar, iv_cover;
    private RelativeLayout rl_user_info, rl_update_user_info, rl_modify_password, rl_clear_cache, rl_bind_account, rl_opinon;
    private LinearLayout ll_logged, ll_unlogged;

    // 下拉缩放控件
    private PullToZoomScrollViewEx pullToZoomScrollViewEx;

    // 视图层次
    private View rootView, zoomView, headView, contentView;

    // 选项点击进入更新用户信息
    private final int CODE_UPADTE_USER_INFO = 1;

    // 控制UI更新
    private MyHandler mHandler;

    // 登录退出
    private TextView tv_logout;
    /**
     * Built on the first logout click and reused on later clicks.
     */
    private MaterialDialog md_logout;

    /**
     * Shared image loader singleton; it downloads the avatar asynchronously in showUserAvatar.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    // 当前封面大图高斯模糊bitmap
    private Bitmap currentBlurBitmap;
    private Bitmap lastBlurBitmap;

    // 初始化网络图片的显示选项
    private DisplayImageOptions displayImageOptions = DisplayOptionsFactory.createAvatarImageOptionWithNoDelay();

    // 屏幕宽度，用于裁剪封面背景图片
    private int mScreenWidth;

    private final int max_radius = 8;  // 图片模糊半径
    private final int min_pull = 300;  // 下拉的最小阈值 单位px

    @Override
    protected void onInitFragment() {
        // The SwipeRefreshLayout argument is null because this screen has none. The handler must
        // exist before any LogoutThread posts to it.
        this.mHandler = new MyHandler(getContext(), null);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent; the pull-to-zoom view takes them over in initView.
        this.zoomView = inflater.inflate(R.layout.view_user_blur_cover, null);
        this.headView = inflater.inflate(R.layout.view_user_headview, null);
        this.contentView = inflater.inflate(R.layout.view_user_options, null);

        // Order matters: initView reads rootView and sets mScreenWidth before drawing the default
        // cover, and configView needs the views it binds.
        initView();
        initData();
        configView();

        // 注册通知
        IntentFilter intentFilter = new IntentFilter();
        // All three actions go to the same receiver, which dispatches on the action string.
        intentFilter.addAction(Constant.BROAD_LOGGED);
        intentFilter.addAction(Constant.BROAD_USER_INFO_GETTED);
        intentFilter.addAction(Constant.BROAD_LOGGED_OUT);
        // These action strings must match the ones checked in mReceiver and the one sent in
        // MyHandler. The receiver is unregistered in onDestroy; a view made again would register
        // it twice.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, intentFilter);
    }


    /**
     * Binds the views from the three inflated layouts, puts them into the pull-to-zoom container
     * and sizes the header to a 16:9 box the width of the screen.
     */
    private void initView() {
        this.tv_username = (TextView) contentView.findViewById(R.id.tv_username);
        this.tv_login = (TextView) contentView.findViewById(R.id.tv_login);
        this.tv_logout = (TextView) contentView.findViewById(R.id.tv_logout);
        this.iv_user_avatar = (ImageView) contentView.findViewById(R.id.iv_avatar);
        this.rl_user_info = (RelativeLayout) contentView.findViewById(R.id.rl_user_info);

        this.iv_cover = (ImageView) zoomView.findViewById(R.id.iv_zoom);

        this.rl_update_user_info = (RelativeLayout) contentView.findViewById(R.id.rl_update_user_info);
        this.rl_modify_password = (RelativeLayout) contentView.findViewById(R.id.rl_modify_password);
        this.rl_clear_cache = (RelativeLayout) contentView.findViewById(R.id.rl_clear_cache);
        this.rl_bind_account = (RelativeLayout) contentView.findViewById(R.id.rl_bind_account);
        this.rl_opinon = (RelativeLayout) contentView.findViewById(R.id.rl_opinon);
        this.ll_logged = (LinearLayout) contentView.findViewById(R.id.ll_logged);
        this.ll_unlogged = (LinearLayout) contentView.findViewById(R.id.ll_unlogin);

        this.tv_cache_size = (TextView) contentView.findViewById(R.id.tv_cache_size);

        // 设置下拉缩放的控件
        this.pullToZoomScrollViewEx = (PullToZoomScrollViewEx) this.rootView.findViewById(R.id.scroll_view);
        this.pullToZoomScrollViewEx.setHeaderView(headView);
        this.pullToZoomScrollViewEx.setScrollContentView(contentView);
        this.pullToZoomScrollViewEx.setZoomView(zoomView);

        // 设定屏幕尺寸
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // 获取屏幕宽度
        mScreenWidth = displayMetrics.widthPixels;
        // Height is 9/16 of the width; for a 1080 px screen, 9 × 67.5 = 607.5, which truncates to
        // 607. The avatar crop uses the same formula, so the blurred cover matches the header.
        LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(mScreenWidth, (int) (9.0F * (mScreenWidth / 16.0F)));
        // The negative bottom margin pulls the content up by user_head_height so that it overlaps
        // the bottom of the header.
        headerLayoutParams.bottomMargin = -((int) getResources().getDimension(R.dimen.user_head_height));
        this.pullToZoomScrollViewEx.setHeaderLayoutParams(headerLayoutParams);
        this.pullToZoomScrollViewEx.setParallax(true);

        // Gives the cover and avatar an image before the login state is known; it needs
        // mScreenWidth, which is set just above.
        showDefaultUserAvatar();
    }

    private void initData() {
    }


    /**
     * Shows the current login state, then wires every option row. The listeners read MelmedorUser
     * at click time rather than at setup.
     */
    private void configView() {
        // 更新登陆信息
        whenUpdateLogStatus();

        // 去登陆
        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.gotoLogin(getContext());
            }
        });

        // 退出登陆
        tv_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is created lazily; its buttons close over md_logout, which is
                // assigned before either can be clicked.
                if (md_logout == null) {
                    md_logout = new MaterialDialog(getContext());
                    md_logout.setMessage("确认退出");
                    md_logout.setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            md_logout.dismiss();
                        }
                    });
                    md_logout.setPositiveButton("退出", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The request runs off the UI thread and the dialog closes at once;
                            // the outcome arrives only through mHandler messages.
                            new LogoutThread().start();
                            md_logout.dismiss();
                        }
                    });
                    md_logout.setCanceledOnTouchOutside(true);
                }
                md_logout.show();
            }
        });

        // 更新用户信息
        rl_update_user_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 获取本地用户信息的对象
                MelmedorUser su = MelmedorUser.getInstance();
                // inited is false until user info has loaded; in that case a toast is shown
                // instead of opening the edit screen with incomplete data.
                if (su.inited) {
                    Intent intent = new Intent(getContext(), RegisterActivity.class);
                    intent.putExtra(Constant.K_UPDATE_USER_INFO, true);
                    // The result comes back through onActivityResult under this request code.
                    startActivityForResult(intent, CODE_UPADTE_USER_INFO);
                } else {
                    Toast.makeText(getContext(), "正在获取用户信息", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 修改登录密码
        rl_modify_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), VerifyPhoneByMessageActivity.class);
                intent.putExtra(Constant.K_MODIFY_PASSWORD, true);
                intent.putExtra(Constant.K_FROM, Constant.FROM_USER_FRAGMENT);
                // The stored phone number is passed so the verification screen can send its code
                // to it.
                intent.putExtra(Constant.K_PHONE, SPUtil.getPhone(getContext()));
                startActivity(intent);
            }
        });

        // 绑定账号
        rl_bind_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), BindAccountActivity.class));
            }
        });

        // 清除缓存
        rl_clear_cache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtil.deleteFolderFile(FileUtil.getSanjieImageCachePath(), false);
                // The displayed size is recalculated right after the delete, so the label reflects
                // what remains.
                updateCacheSize();
                ((BaseAppCompatActivity) getContext()).showProgress("已清除缓存", true, 2, true);
            }
        });
        // Shows the initial cache size when the screen is set up; onResume refreshes it later.
        tv_cache_size.setText(FileUtil.getMelmedorImageCacheSize());

        // 用户意见
        rl_opinon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are read from the singleton at click time and passed as client info to
                // the imported chat SDK's intent builder.
                MelmedorUser su = MelmedorUser.getInstance();
                HashMap<String, String> clientInfo = new HashMap<String, String>();
                clientInfo.put("name", su.userName);
                clientInfo.put("avatar", su.avatar);
                clientInfo.put("gender", su.getSex());
                clientInfo.put("tel", su.phone);
                Intent intent = new MQIntentBuilder(getContext()).setClientInfo(clientInfo).build();
                startActivity(intent);
            }
        });
    }

    /**
     * A login broadcast redraws the whole logged or unlogged state.
     */
    private void whenLogged() {
        whenUpdateLogStatus();
    }

    /**
     * A user-info broadcast triggers the same full refresh as a login.
     */
    private void whenGetUserInfo() {
        whenUpdateLogStatus();
    }

    public UserFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the cache size each time the screen returns. Any exception here is dropped, so
        // a failed size read leaves the old text in place.
        try {
            updateCacheSize();
        } catch (Exception e) {
        }
    }


    // 更新缓存图片的大小
    private void updateCacheSize() {
        tv_cache_size.setText(FileUtil.getMelmedorImageCacheSize());
    }

    // 更新用户状态
    private void whenUpdateLogStatus() {
        // The singleton's logged flag alone decides which panel is visible. Logging out also
        // resets the avatar, cover and name.
        if (MelmedorUser.getInstance().logged) {
            MelmedorUser su = MelmedorUser.getInstance();
            tv_username.setText(su.userName);
            showUserAvatar(su.avatar);
            ll_logged.setVisibility(View.VISIBLE);
            ll_unlogged.setVisibility(View.GONE);
        } else {
            ll_logged.setVisibility(View.GONE);
            ll_unlogged.setVisibility(View.VISIBLE);
            showDefaultUserAvatar();
            tv_username.setText("");
        }
    }

    /**
     * Refreshes only the name and avatar, leaving the panels as they are; it is called after the
     * edit screen returns RESULT_OK.
     */
    private void whenUpdateUserInfo() {
        // 获取本地用户信息的对象
        MelmedorUser su = MelmedorUser.getInstance();
        tv_username.setText(su.userName);
        showUserAvatar(su.avatar);
    }

    /**
     * 显示网络图片
     *
     * @param path 头像地址
     */
    private void showUserAvatar(String path) {
        // Loads asynchronously and changes views only in onLoadingComplete. A failed or cancelled
        // load leaves the previous avatar and cover showing.
        imageLoader.loadImage(path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    iv_user_avatar.setImageBitmap(loadedImage);
                    // The avatar is cropped to the 16:9 header size, for example 1080 × 607, then
                    // blurred to make the cover; the unblurred crop is kept in currentBlurBitmap.
                    currentBlurBitmap = BitmapUtil.cropBitmap(loadedImage, mScreenWidth, (int) (9.0F * (mScreenWidth / 16.0F)));
                    // 设置封面背景
                    iv_cover.setImageBitmap(BitmapUtil.blurBitmap(currentBlurBitmap));
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * 显示默认用户头像
     */
    private void showDefaultUserAvatar() {
        // Builds the cover from the bundled avatar drawable, using the same crop size as the
        // downloaded avatar.
        currentBlurBitmap = BitmapUtil.cropBitmap(BitmapUtil.drawableToBitamp(getResources().getDrawable(R.mipmap.avatar))
                , mScreenWidth, (int) (9.0F * (mScreenWidth / 16.0F)));
        iv_user_avatar.setImageDrawable(getResources().getDrawable(R.mipmap.avatar));
        iv_cover.setImageBitmap(BitmapUtil.blurBitmap(currentBlurBitmap));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Stored so that initView can find the scroll view inside it.
        this.rootView = inflater.inflate(R.layout.fragment_user, container, false);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the edit-profile request is handled, and only on RESULT_OK; canceled results and
        // other codes change nothing.
        switch (requestCode) {
            case CODE_UPADTE_USER_INFO:
                if (resultCode == Activity.RESULT_OK) {
                    whenUpdateUserInfo();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Pairs with the registration in onInitFragment. A failure is logged and does not stop
            // super.onDestroy.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.e(TAG, "" + e.toString());
        }
        super.onDestroy();
    }


    /**
     * Dispatches on the action. Login and user-info broadcasts only redraw; logout also clears
     * local state.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constant.BROAD_LOGGED.equals(intent.getAction())) {
                whenLogged();
            } else if (Constant.BROAD_USER_INFO_GETTED.equals(intent.getAction())) {
                whenGetUserInfo();
            } else if (Constant.BROAD_LOGGED_OUT.equals(intent.getAction())) {
                // 本地登出
                MelmedorUser.getInstance().logOut();
                SPUtil.logOut(getContext());

                whenUpdateLogStatus();

                // 友盟统计
                MobclickAgent.onProfileSignOff();
            }
        }
    };


    /**
     * Calls the logout endpoint on a background thread. It reports only through mHandler: no
     * response, parse error, success or a server message toast.
     */
    class LogoutThread extends Thread {
        @Override
        public void run() {
            super.run();

            // A null response means the request itself failed. That case and a parse failure
            // (KEY_PARSE_ERROR) are passed on to the handler as separate codes.
            String result = RequestUtil.getWithQueryParameter(Url.URL_LOGOUT, null);
            if (result == null) {
                mHandler.sendEmptyMessage(BaseHandler.KEY_NO_RES);
            } else {
                // The TypeToken keeps the generic type so Gson can build a ResponseModel<Object>
                // from the JSON.
                Type type = new TypeToken<ResponseModel<Object>>() {
                }.getType();
                ResponseModel<Object> responseModel = GsonUtil.getResponseModel(result, type);

                if (responseModel == null) {
                    mHandler.sendEmptyMessage(BaseHandler.KEY_PARSE_ERROR);
                } else if (responseModel.isOK()) {
                    mHandler.sendEmptyMessage(KEY_LOGOUT_SUC);
                } else {
                    // 服务端已处于未登录状态时同样视为退出成功
                    if (responseModel.code == 40001) {
                        // Takes the same success path as isOK, so local logout still happens.
                        mHandler.sendEmptyMessage(KEY_LOGOUT_SUC);
                    } else {
                        // For any other error code, the server's message is shown as a toast
                        // through BaseHandler.
                        mHandler.sendToast(responseModel.message);
                    }
                }
            }
        }
    }

    // 退出登录的控制
    private final int KEY_LOGOUT_SUC = 101;

    /**
     * Runs LogoutThread's results back on the handler's thread; the base class handles the shared
     * codes first.
     */
    class MyHandler extends BaseHandler {

        public MyHandler(Context context, SwipeRefreshLayout swipeRefreshLayout) {
            super(context, swipeRefreshLayout);
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes other than KEY_LOGOUT_SUC, such as KEY_NO_RES, KEY_PARSE_ERROR and toasts, are
            // left to BaseHandler.
            super.handleMessage(msg);
            switch (msg.what) {
                case KEY_LOGOUT_SUC:

                    // Success is broadcast instead of logging out directly, so the local logout
                    // goes through mReceiver.
                    Intent intent = new Intent();
                    intent.setAction(Constant.BROAD_LOGGED_OUT);
                    LocalBroadcastManager.getInstance(UserFragment.this.getContext()).sendBroadcast(intent);
                    break;
            }
        }
    }

}
