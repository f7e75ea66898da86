/*
 * Collects a user's profile (name, company or school, job, years of work, province and city, and
 * an optional avatar) and posts it either as a new registration or as an update of the current
 * user, chosen by an intent flag. Job and year lists come from string-array resources, and
 * locations come from a bundled JSON resource parsed on a worker thread. Each list sits in a
 * bottom panel shown over a cover view. A submit click validates the form, disables the button,
 * optionally uploads the cropped avatar, then starts a request thread. Every worker reports back
 * through messages to MyHandler, which updates shared fields and the button and finishes the
 * activity on success; form fields are written before the worker that reads them is started.
 */
package com.melmedor.melmedor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joooonho.SelectableRoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmedor.adapter.TextSelectAdapter;
import com.melmedor.base.BaseAppCompatActivity;
import com.melmedor.base.BaseHandler;
import com.melmedor.factory.DisplayOptionsFactory;
import com.melmedor.factory.MaterialDialogFactory;
import com.melmedor.listener.OnRecyclerItemClickListener;
import com.melmedor.model.City;
import com.melmedor.model.KeyValue;
import com.melmedor.model.Province;
import com.melmedor.model.RegisterData;
import com.melmedor.model.ResponseModel;
import com.melmedor.model.UpdateUserInfoModel;
import com.melmedor.model.UploadImageModel;
import com.melmedor.request.RequestUtil;
import com.melmedor.request.Url;
import com.melmedor.thread.UploadImageThread;
import com.melmedor.user.MelmedorUser;
import com.melmedor.util.ArrayUtil;
import com.melmedor.util.BitmapUtil;
import com.melmedor.util.Constant;
import com.melmedor.util.FileUtil;
import com.melmedor.util.GsonUtil;
import com.melmedor.util.StringUtil;
import com.melmedor.util.WindowUtil;
import com.melmedor.view.MyTitleBar;
import com.melmedor.view.TwoOptionMaterialDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expects the intent to carry phone, password and code for a registration, an optional open id and
 * type, and a boolean extra that switches the screen to update mode; initData reads all of them
 * once.
 */
public class RegisterActivity extends BaseAppCompatActivity {

    private static final String TAG = "registerActivity";
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to chain the
     * camera or the album into the crop step.
     */
    private final int CODE_CAPTURE = 0;
    private final int CODE_PHOTO = 1;
    private final int CODE_PHOTO_CROP = 2;

    private TextView tv_job;
    private TextView tv_year;
    private TextView tv_location;
    private TextView tv_register;
    private TwoOptionMaterialDialog md_choose_photo;
    /**
     * Each flag becomes true only when the user picks an item in its panel, or, for the avatar,
     * when an upload succeeds; the request threads add the matching parameters only when their
     * flag is set.
     */
    private boolean job_selected = false;
    private boolean year_selected = false;
    private boolean location_selected = false;
    private boolean avatar_selected = false;
    /**
     * Decides the submit label, which validator runs on submit, and which request thread
     * KEY_START_DO starts.
     */
    private boolean updateUserInfo = false;

    private RelativeLayout rl_cover;
    private LinearLayout ll_job, ll_year, ll_location;
    private RecyclerView rv_job, rv_year;
    private RecyclerView rv_location_big, rv_location_small;
    private RelativeLayout rl_job;
    private RelativeLayout rl_year;
    private RelativeLayout rl_location;
    private TextView tv_hide_job;
    private TextView tv_hide_year;
    private TextView tv_hide_location;

    private SelectableRoundedImageView iv_avatar;
    private MyTitleBar titleBar;
    private EditText et_username, et_company;

    /**
     * Form values copied from the views by preRegister or preUpdate and by the panel click
     * handlers; the request threads read them off the UI thread. work_year is the index of the
     * picked entry in years, not its text.
     */
    private String name;
    /**
     * Holds the attachment value returned by the avatar upload; it is set in KEY_UPLOAD_IMAGE_SUC
     * just before the request starts.
     */
    private String avatar;
    private String company;
    private String job;
    private int work_year;
    private String data_province;
    private String data_city;

    private TextSelectAdapter adapter_location_small, adapter_location_big;
    TextSelectAdapter jobAdapter;
    TextSelectAdapter yearAdapter;

    private Animation anim_bottom_in;
    private Animation anim_bottom_out;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options = DisplayOptionsFactory.createAvatarImageOptionWithNoDelay();
    List<String> jobs;
    List<String> years;
    private List<String> list_location_small, list_location_big;
    /**
     * Set in KEY_GET_LOCATION_SUC and null until the location resource has been parsed, so the
     * position lookups and the city click handler need it loaded first.
     */
    private List<Province> provinces;
    /**
     * Values passed in by the caller; they are sent unchanged in the registration request, and
     * phone and password are returned in the result intent on success.
     */
    private String code;
    private String phone;
    private String password;
    private String openId;
    private String openType;

    /**
     * Panel ids for current_panel, which records the last panel shown so a tap on the cover hides
     * that one.
     */
    private final int PANEL_JOB = 1;
    private final int PANEL_YEAR = 2;
    private final int PANEL_LOCATION = 3;
    private int current_panel = PANEL_JOB;
    /**
     * What codes for MyHandler: location load, the start signal, and the outcomes of registration
     * and update. KEY_RESET_REGISTER re-enables the submit button after a failed step.
     */
    private final int KEY_GET_LOCATION_SUC = 100;
    private final int KEY_GET_LOCATION_ERROR = 101;
    private final int KEY_START_DO = 102;
    private final int KEY_REGISTER_SUC = 103;
    private final int KEY_REGISTER_ERROR = 104;
    private final int KEY_UPDATE_SUC = 201;
    private final int KEY_UPDATE_ERROR = 202;
    private final int KEY_RESET_REGISTER = 999;
    /**
     * Built with no SwipeRefreshLayout; every worker thread and the upload thread post to this one
     * handler.
     */
    private MyHandler mHandler = new MyHandler(this, null);
    /**
     * For the camera it is the file Uri the camera writes to, kept so CODE_CAPTURE can crop that
     * same file; for an album pick it is replaced by the chosen content Uri.
     */
    private Uri imageUri;
    /**
     * Name of the camera output file, built by startTakePhoto from a timestamp to the second.
     */
    private String file_name;
    /**
     * Last cropped avatar. A non-null value makes a submit upload it before the request; each new
     * crop recycles the old one and replaces it.
     */
    private Bitmap avatarBitmap;
    private File uploadFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_register);
    }

    @Override
    protected void initView() {
        titleBar = (MyTitleBar) findViewById(R.id.titleBar);
        tv_job = (TextView) findViewById(R.id.tv_job);
        tv_year = (TextView) findViewById(R.id.tv_year);
        tv_location = (TextView) findViewById(R.id.tv_current_location);

        tv_register = (TextView) findViewById(R.id.tv_register);

        et_username = (EditText) findViewById(R.id.et_username);
        et_company = (EditText) findViewById(R.id.et_company_or_school);

        rl_cover = (RelativeLayout) findViewById(R.id.rl_cover);
        ll_job = (LinearLayout) findViewById(R.id.ll_job);
        ll_year = (LinearLayout) findViewById(R.id.ll_years);
        ll_location = (LinearLayout) findViewById(R.id.ll_location);
        rv_job = (RecyclerView) findViewById(R.id.rv_job);
        rv_year = (RecyclerView) findViewById(R.id.rv_year);
        rv_location_big = (RecyclerView) findViewById(R.id.rv_location_big);
        rv_location_small = (RecyclerView) findViewById(R.id.rv_location_small);

        rl_job = (RelativeLayout) findViewById(R.id.rl_2);
        rl_year = (RelativeLayout) findViewById(R.id.rl_3);
        rl_location = (RelativeLayout) findViewById(R.id.rl_4);
        // A LinearLayoutManager can be attached to only one RecyclerView, so each of the four
        // lists gets its own instance.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rv_job.setLayoutManager(layoutManager);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rv_year.setLayoutManager(layoutManager1);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rv_location_big.setLayoutManager(layoutManager2);
        LinearLayoutManager layoutManager3 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rv_location_small.setLayoutManager(layoutManager3);

        tv_hide_job = (TextView) findViewById(R.id.tv_hide_job);
        tv_hide_year = (TextView) findViewById(R.id.tv_hide_year);
        tv_hide_location = (TextView) findViewById(R.id.tv_hide_location);
        iv_avatar = (SelectableRoundedImageView) findViewById(R.id.iv_avatar);
    }

    @Override
    protected boolean canSlidrToExit() {
        return true;
    }

    @Override
    protected void initData() {
        // configView's initJob and initYear attach listeners to the jobAdapter and yearAdapter
        // built here, so this setup must have run before them.
        anim_bottom_in = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
        anim_bottom_out = AnimationUtils.loadAnimation(this, R.anim.bottom_out);

        phone = getIntent().getStringExtra(Constant.K_PHONE);
        password = getIntent().getStringExtra(Constant.K_PASSWORD);
        code = getIntent().getStringExtra(Constant.K_CODE);
        openId = getIntent().getStringExtra(Constant.K_OPEN_ID);
        openType = getIntent().getStringExtra(Constant.K_OPEN_TYPE);
        updateUserInfo = getIntent().getBooleanExtra(Constant.K_UPDATE_USER_INFO, false);

        // Both lists come straight from string arrays, so an entry's position is both the index
        // stored as work_year and the value getJobPosition returns.
        years = ArrayUtil.Array2List(getResources().getStringArray(R.array.years));
        yearAdapter = new TextSelectAdapter(this, years, rv_year);


        jobs = ArrayUtil.Array2List(getResources().getStringArray(R.array.jobs));
        jobAdapter = new TextSelectAdapter(this, jobs, rv_job);

    }

    @Override
    protected void configView() {
        titleBar.setBackButtonDefault();
        titleBar.setTitle("个人资料");
        titleBar.hideBaseLine();
        initJob();
        initYear();
        initLocation();

        // Tapping the dim cover dismisses whichever panel current_panel names.
        rl_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCurrentPanel();
            }
        });

        initUploadImage();

        // Both branches share one flow: validate, show progress, disable the button so a second
        // tap does not start another request, then either upload the avatar first or post
        // KEY_START_DO at once. Only the validator and the progress text differ.
        if (updateUserInfo) {
            tv_register.setText("完成");
            tv_register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (preUpdate()) {
                        showProgress("正在保存", true, 5, false);
                        tv_register.setEnabled(false);
                        if (avatarBitmap != null) {
                            startUploadAvatar();
                        } else {
                            mHandler.sendEmptyMessage(KEY_START_DO);
                        }
                    }
                }
            });
        } else {
            tv_register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (preRegister()) {
                        showProgress("正在注册", true, 5, false);
                        tv_register.setEnabled(false);
                        if (avatarBitmap != null) {
                            startUploadAvatar();
                        } else {
                            mHandler.sendEmptyMessage(KEY_START_DO);
                        }
                    }
                }
            });
        }
        // The location lists stay empty until KEY_GET_LOCATION_SUC fills them, and in update mode
        // the form is prefilled only at that point.
        new GetLocationDataThread().start();
    }

    /**
     * Prefills the form from MelmedorUser in update mode. Each block has its own try, so a missing
     * or unmatched value, such as a profile without a job, skips only that block. It sets labels
     * and adapter selections only; the selected flags and form fields stay unchanged, so job, year
     * and location are sent only after the user picks them in a panel.
     */
    private void configUserInfo() {
        MelmedorUser user = MelmedorUser.getInstance();
        imageLoader.displayImage(user.avatar, iv_avatar, options);
        et_username.setText(user.userName);
        et_company.setText(user.profile.company);
        try {
            int position = getJobPosition(user.profile.job);
            if (-1 != position) {
                rv_job.getLayoutManager().scrollToPosition(position);
                jobAdapter.setSelectedDataPosition(position);
                jobAdapter.notifyItemChanged(position);
                tv_job.setText(user.profile.job);
            }
        } catch (Exception e) {
        }

        try {
            // The stored work_year is used as an index into years: a stored 3 scrolls to, selects
            // and shows years.get(3), and an index out of range throws and is swallowed by the
            // catch.
            rv_year.getLayoutManager().scrollToPosition(user.profile.work_year);
            yearAdapter.setSelectedDataPosition(user.profile.work_year);
            yearAdapter.notifyItemChanged(user.profile.work_year);
            tv_year.setText(years.get(user.profile.work_year));
        } catch (Exception e) {
        }

        try {
            int provincePosition = getProvincePosition(user.profile.province);
            if (-1 != provincePosition) {
                rv_location_big.getLayoutManager().scrollToPosition(provincePosition);
                adapter_location_big.setSelectedDataPosition(provincePosition);
                adapter_location_big.notifyItemChanged(provincePosition);
                // The province's cities are loaded into the right list before the city lookup,
                // because getCityPosition searches that province and the city row must exist to be
                // selected.
                onProvinceChoosed(provincePosition);

                int cityPosition = getCityPosition(provincePosition, user.profile.city);
                if (cityPosition != -1) {
                    rv_location_small.getLayoutManager().scrollToPosition(cityPosition);
                    adapter_location_small.setSelectedDataPosition(cityPosition);
                    adapter_location_small.notifyItemChanged(cityPosition);
                    tv_location.setText(user.profile.province + " - " + user.profile.city);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Linear search by exact name within the cities of one province; returns the first match or
     * -1. A null city makes equals throw, which configUserInfo catches.
     */
    private int getCityPosition(int provincePosition, String city) {
        Province province = provinces.get(provincePosition);
        List<City> cities = province.getCity();
        int position = -1;
        for (int i = 0; i < cities.size(); i++) {
            if (city.equals(cities.get(i).getName())) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Returns the index of the first province whose name equals the argument, or -1;
     * configUserInfo treats -1 as no preselection.
     */
    private int getProvincePosition(String province) {
        int position = -1;
        for (int i = 0; i < provinces.size(); i++) {
            if (province.equals(provinces.get(i).getName())) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * For example, with jobs [A, B, C], job B returns 1 and D returns -1, so configUserInfo leaves
     * the job panel unselected.
     */
    private int getJobPosition(String job) {
        int position = -1;
        for (int i = 0; i < jobs.size(); i++) {
            if (job.equals(jobs.get(i))) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * The chooser dialog is built on the first tap and reused afterwards; option 0 opens the album
     * and any other option the camera, and the dialog is dismissed after either launch.
     */
    private void initUploadImage() {
        iv_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] options = new String[]{"相册", "拍照"};
                if (md_choose_photo == null) {
                    md_choose_photo = MaterialDialogFactory.createTwoOptionMd(RegisterActivity.this, options,
                            false, 0);
                    md_choose_photo.setOnOptionChooseListener(new TwoOptionMaterialDialog.OnOptionChooseListener() {
                        @Override
                        public void onOptionChoose(int position) {
                            if (position == 0) {
                                startChoosePhoto();
                                md_choose_photo.dismiss();
                            } else {
                                startTakePhoto();
                                md_choose_photo.dismiss();
                            }
                        }
                    });
                    md_choose_photo.setTitle("选择头像");
                }
                md_choose_photo.show();
            }
        });
    }

    /**
     * Picking a row stores the row index as work_year, shows the row's text and closes the panel;
     * long clicks are ignored.
     */
    private void initYear() {
        rl_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The input method is hidden first so the soft keyboard opened by the text fields
                // does not stay over the panel.
                WindowUtil.hideInputMethod(RegisterActivity.this);
                showYearPanel();
            }
        });

        tv_hide_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideYearPanel();
            }
        });

        yearAdapter.setShowSelectEffect(true);
        yearAdapter.setOnRecyclerItemClickListener(new OnRecyclerItemClickListener() {
            @Override
            public void onClick(int dataPosition, View view) {
                tv_year.setText(years.get(dataPosition));
                year_selected = true;
                work_year = dataPosition;
                hideYearPanel();
            }

            @Override
            public void onLongClick(int dataPosition, View view) {
            }
        });
        rv_year.setAdapter(yearAdapter);
    }

    /**
     * A pick sets only the label text and the flag; preRegister and preUpdate later copy job from
     * tv_job, so the label text is the value that is sent.
     */
    private void initJob() {
        rl_job.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowUtil.hideInputMethod(RegisterActivity.this);
                showJobPanel();
            }
        });

        tv_hide_job.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCurrentPanel();
            }
        });

        jobAdapter.setShowSelectEffect(true);
        jobAdapter.setOnRecyclerItemClickListener(new OnRecyclerItemClickListener() {
            @Override
            public void onClick(int dataPosition, View view) {
                tv_job.setText(jobs.get(dataPosition));
                job_selected = true;
                hideJobPanel();
            }

            @Override
            public void onLongClick(int dataPosition, View view) {
            }
        });
        rv_job.setAdapter(jobAdapter);
    }

    /**
     * Two linked lists: provinces on the big side and the chosen province's cities on the small
     * side. Later code fills these same list objects in place and then notifies the adapters.
     */
    private void initLocation() {
        rl_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowUtil.hideInputMethod(RegisterActivity.this);
                showLocationPanel();
            }
        });

        tv_hide_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideLocationPanel();
            }
        });

        list_location_big = new ArrayList<>();
        list_location_small = new ArrayList<>();
        adapter_location_big = new TextSelectAdapter(this, list_location_big, rv_location_big);
        adapter_location_big.setShowSelectEffect(true);
        adapter_location_big.setOnRecyclerItemClickListener(new OnRecyclerItemClickListener() {
            @Override
            public void onClick(int dataPosition, View view) {
                onProvinceChoosed(dataPosition);
            }

            @Override
            public void onLongClick(int dataPosition, View view) {
            }
        });
        rv_location_big.setAdapter(adapter_location_big);
        adapter_location_small = new TextSelectAdapter(this, list_location_small, rv_location_small);
        adapter_location_small.setShowSelectEffect(true);
        adapter_location_small.setOnRecyclerItemClickListener(new OnRecyclerItemClickListener() {
            @Override
            public void onClick(int dataPosition, View view) {
                // The province is whichever row the big adapter marks selected, which
                // KEY_GET_LOCATION_SUC sets to 0 at load. Picking a city stores both names and
                // shows them joined by " - ".
                Province province = provinces.get(adapter_location_big.getSelectedDataPosition());
                City city = province.getCity().get(dataPosition);
                tv_location.setText(province.getName() + " - " + city.getName());
                location_selected = true;
                data_province = province.name;
                data_city = city.name;
                hideLocationPanel();
            }

            @Override
            public void onLongClick(int dataPosition, View view) {
            }
        });
        rv_location_small.setAdapter(adapter_location_small);
    }

    /**
     * Rebuilds the city list in place from the province at position. data_province and data_city
     * are left untouched here; only a city pick sets them.
     */
    private void onProvinceChoosed(int position) {
        List<City> citys = provinces.get(position).city;
        list_location_small.clear();
        for (int i = 0; i < citys.size(); i++) {
            City c = citys.get(i);
            list_location_small.add(c.name);
        }
        adapter_location_small.notifyTextDataChange();
    }

    /**
     * Needs only a valid name and company. job is refreshed from the label when one was picked,
     * and the other fields keep their last values. Each validator shows its own toast on failure.
     */
    private boolean preUpdate() {
        boolean canUpdate = false;
        name = et_username.getText().toString();
        company = et_company.getText().toString();
        if (job_selected) {
            job = tv_job.getText().toString();
        }
        if (isUserNameValid(name) && isCompanyValid(company)) {
            canUpdate = true;
        }
        return canUpdate;
    }

    /**
     * Checks in a fixed order and stops at the first failure with a single toast: name, company,
     * then the job, year and location picks. Only when all pass does the caller start the upload
     * or the request.
     */
    private boolean preRegister() {
        boolean canRegister = false;
        name = et_username.getText().toString();
        company = et_company.getText().toString();
        if (job_selected) {
            job = tv_job.getText().toString();
        }
        if (isUserNameValid(name) && isCompanyValid(company)) {
            if (company == null || company.equals("")) {
                makeToast("请填写您的公司或学校");
            } else {
                if (!job_selected) {
                    makeToast("请选择职位");
                } else {
                    if (!year_selected) {
                        makeToast("请选择工作年限");
                    } else {
                        if (!location_selected) {
                            makeToast("请选择当前地区");
                        } else {
                            canRegister = true;
                        }
                    }
                }
            }
        }
        return canRegister;
    }

    /**
     * Only shows the preview; the bitmap that is uploaded is kept separately in avatarBitmap.
     */
    private void handleGettedBitmap(Bitmap bitmap) {
        iv_avatar.setImageBitmap(bitmap);
    }

    /**
     * The bitmap is saved under a name stamped to the second, so two saves in the same second get
     * the same name. UploadImageThread posts its result to mHandler, and case KEY_UPLOAD_IMAGE_SUC
     * then starts the request.
     */
    private void startUploadAvatar() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        baos.toByteArray();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date();
        String file_name = simpleDateFormat.format(date)+".jpg";
        try {
            File[] files = new File[1];
            // UploadImageThread receives an array of one file, and its outcome comes back as
            // KEY_UPLOAD_IMAGE_SUC or KEY_UPLOAD_IMAGE_ERROR.
            files[0] = new File(BitmapUtil.saveFile(avatarBitmap, file_name));
            new UploadImageThread(mHandler, files).start();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed save stops before any request, and KEY_RESET_REGISTER re-enables the button
            // so the user can submit again.
            mHandler.sendToast("图片保存失败");
            mHandler.sendEmptyMessage(KEY_RESET_REGISTER);
        }
    }

    /**
     * current_panel starts at PANEL_JOB and changes only in the show methods, so this hides the
     * panel that was opened last.
     */
    private void hideCurrentPanel() {
        if (current_panel == PANEL_JOB) {
            hideJobPanel();
        } else if (current_panel == PANEL_LOCATION) {
            hideLocationPanel();
        } else if (current_panel == PANEL_YEAR) {
            hideYearPanel();
        }
    }

    /**
     * Each show method makes the cover and its panel visible, slides the panel in and records it
     * in current_panel; the matching hide method hides the cover along with the panel.
     */
    private void showYearPanel() {
        rl_cover.setVisibility(View.VISIBLE);
        ll_year.setVisibility(View.VISIBLE);
        ll_year.startAnimation(anim_bottom_in);
        current_panel = PANEL_YEAR;
    }

    private void hideYearPanel() {
        rl_cover.setVisibility(View.GONE);
        ll_year.startAnimation(anim_bottom_out);
        ll_year.setVisibility(View.GONE);
    }

    private void showLocationPanel() {
        rl_cover.setVisibility(View.VISIBLE);
        ll_location.setVisibility(View.VISIBLE);
        ll_location.startAnimation(anim_bottom_in);
        current_panel = PANEL_LOCATION;
    }

    private void hideLocationPanel() {
        rl_cover.setVisibility(View.GONE);
        ll_location.startAnimation(anim_bottom_out);
        ll_location.setVisibility(View.GONE);
    }

    private void showJobPanel() {
        rl_cover.setVisibility(View.VISIBLE);
        ll_job.setVisibility(View.VISIBLE);
        ll_job.startAnimation(anim_bottom_in);
        current_panel = PANEL_JOB;
    }

    private void hideJobPanel() {
        rl_cover.setVisibility(View.GONE);
        ll_job.startAnimation(anim_bottom_out);
        ll_job.setVisibility(View.GONE);
    }

    /**
     * Accepts 2 to 50 characters: "AB" passes, "A" gets the too-short toast, 51 characters get the
     * too-long toast, and null or empty input gets its own toast.
     */
    private boolean isCompanyValid(String company) {
        boolean isValid = false;
        if (company == null || company.equals("")) {
            makeToast("公司或学校不能为空");
        } else {
            int length = company.length();
            if (length < 2) {
                makeToast("公司或学校内容过短");
            } else {
                if (length > 50) {
                    makeToast("公司或学校内容过长");
                } else {
                    isValid = true;
                }
            }
        }
        return isValid;
    }

    /**
     * Length is checked before the pattern so each failure gets its own toast: "a" is too short, a
     * nine-character name is too long, and "ab1" has a valid length but fails the pattern because
     * of the digit.
     */
    private boolean isUserNameValid(String username) {
        boolean isValid = false;
        if (username == null || username.equals("")) {
            makeToast("用户名不能为空");
        } else {
            int length = username.length();
            if (length < 2) {
                makeToast("用户名太短了哦");
            } else {
                if (length > 8) {
                    makeToast("用户名太长了哦");
                } else {
                    // 中文、英文字母和下划线
                    String pattern = "[\\u4e00-\\u9fa5_a-zA-Z]{2,8}";
                    Pattern p = Pattern.compile(pattern);
                    Matcher m = p.matcher(username);
                    if (!m.matches()) {
                        makeToast("用户名只能包含中英文");
                    } else {
                        isValid = true;
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * The picked image's Uri comes back in data.getData() under CODE_PHOTO.
     */
    private void startChoosePhoto() {
        Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
        openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(openAlbumIntent, CODE_PHOTO);
    }

    /**
     * Prepares an empty file under the upload path, named by a yyyyMMddHHmmss timestamp; an
     * existing file with that name is deleted and recreated. Its file Uri goes to the camera as
     * EXTRA_OUTPUT and is kept in imageUri for the crop step. A failure while preparing the file
     * is only logged, and the camera still launches.
     */
    private void startTakePhoto() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        file_name = simpleDateFormat.format(date)+ ".jpg";
        String file_path = FileUtil.getMelmedorUploadPath();
        File file = new File(file_path, file_name);
        try {
            File folder=new File(file_path);
            if(!folder.exists()){
                folder.mkdirs();
            }
            if(file.exists()){
                file.delete();
            }
            file.createNewFile();
        }catch (Exception e){
            e.printStackTrace();
        }
        imageUri = Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, CODE_CAPTURE);
    }

    /**
     * Requests a 1:1 crop scaled to 400x400; return-data asks the crop activity to return the
     * bitmap itself in the "data" extra, which CODE_PHOTO_CROP reads.
     */
    private void startPhotoCrop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 400);
        intent.putExtra("outputY", 400);
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, CODE_PHOTO_CROP);
    }

    /**
     * Chains the avatar steps: a camera or album result goes to crop, and a crop result becomes
     * avatarBitmap. Any result other than RESULT_OK is ignored, so a cancelled step keeps the
     * previous avatar.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case CODE_CAPTURE:
                        startPhotoCrop(imageUri);
                        break;
                    case CODE_PHOTO:
                        try {
                            // If data is null this call throws, and the catch skips the crop.
                            imageUri = data.getData();
                            startPhotoCrop(imageUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case CODE_PHOTO_CROP:
                        Bitmap bitmap = data.getParcelableExtra("data");
                        addBitmapToRecycle(bitmap);
                        // 释放之前的bitmap，以免OOM
                        if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
                            avatarBitmap.recycle();
                        }
                        // 重新赋值bitmap，传递给服务器
                        avatarBitmap = bitmap;
                        handleGettedBitmap(bitmap);
                        break;
                }
                break;
            case RESULT_CANCELED:
                break;
            default:
                break;
        }
    }

    /**
     * Runs on a worker thread and reads the fields set by preRegister and the pick handlers.
     * Phone, password, code and name are always sent; the other parameters are sent only when
     * present or picked.
     */
    class RegisterThread extends Thread {
        public RegisterThread() {
        }

        @Override
        public void run() {
            super.run();
            KeyValue.KVListBuilder kvListBuilder = new KeyValue.KVListBuilder();
            kvListBuilder.add("phone", phone);
            kvListBuilder.add("password", password);
            kvListBuilder.add("code", code);
            kvListBuilder.add("name", name);
            // open_id and open_type are sent together, and only when a non-empty open id extra was
            // passed in.
            if(!StringUtil.isEmpty(openId)){
                kvListBuilder.add("open_id", openId);
                kvListBuilder.add("open_type", openType);
            }
            if (avatar_selected) {
                kvListBuilder.add("avatar", avatar);
            }
            if (company != null && !company.equals("")) {
                kvListBuilder.add("company", company);
            }
            if (job_selected) {
                kvListBuilder.add("job", job);
            }
            if (year_selected) {
                kvListBuilder.add("work_year", work_year);
            }
            if (location_selected) {
                kvListBuilder.add("province", data_province);
                kvListBuilder.add("city", data_city);
            }
            List<KeyValue> keyValueList = kvListBuilder.build();

            String result = RequestUtil.postWithParameters(Url.URL_REGISTER, keyValueList);
            // The dismiss message is queued on the same handler before any result message, so
            // every outcome below is handled after the progress dialog is dismissed.
            mHandler.sendEmptyMessage(BaseHandler.KEY_DISSMISS_PROGRESS);
            // A null response posts KEY_NO_RES and an unparsable one posts KEY_PARSE_ERROR. Both
            // re-enable the button in MyHandler.
            if (result == null) {
                mHandler.sendEmptyMessage(BaseHandler.KEY_NO_RES);
            } else {
                Type type = new TypeToken<ResponseModel<RegisterData>>() {
                }.getType();
                ResponseModel<RegisterData> m = GsonUtil.getResponseModel(result, type);
                if (m == null) {
                    mHandler.sendEmptyMessage(BaseHandler.KEY_PARSE_ERROR);
                } else {
                    // On success the parsed RegisterData is carried in msg.obj; on a server-side
                    // failure the server's message is carried instead and shown as a toast by
                    // KEY_REGISTER_ERROR.
                    if (m.isOK()) {
                        Message msg = Message.obtain();
                        msg.what = KEY_REGISTER_SUC;
                        msg.obj = m.data;
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain();
                        msg.what = KEY_REGISTER_ERROR;
                        msg.obj = m.message;
                        mHandler.sendMessage(msg);
                    }
                }
            }

        }
    }

    /**
     * Same shape as RegisterThread but without credentials or open id; name is always sent, and a
     * success carries UpdateUserInfoModel to KEY_UPDATE_SUC.
     */
    class UpdateUserInfoThread extends Thread {
        @Override
        public void run() {
            super.run();
            KeyValue.KVListBuilder kvListBuilder = new KeyValue.KVListBuilder();
            kvListBuilder.add("name", name);
            if (avatar_selected) {
                kvListBuilder.add("avatar", avatar);
            }
            if (company != null && !company.equals("")) {
                kvListBuilder.add("company", company);
            }
            if (job_selected) {
                kvListBuilder.add("job", job);
            }
            if (year_selected) {
                kvListBuilder.add("work_year", work_year);
            }
            if (location_selected) {
                kvListBuilder.add("province", data_province);
                kvListBuilder.add("city", data_city);
            }
            List<KeyValue> keyValueList = kvListBuilder.build();

            String result = RequestUtil.postWithParameters(Url.URL_UPDATE_USER_INFO, keyValueList);
            mHandler.sendEmptyMessage(BaseHandler.KEY_DISSMISS_PROGRESS);
            if (result == null) {
                mHandler.sendEmptyMessage(BaseHandler.KEY_NO_RES);
            } else {
                Type type = new TypeToken<ResponseModel<UpdateUserInfoModel>>() {
                }.getType();
                ResponseModel<UpdateUserInfoModel> m = GsonUtil.getResponseModel(result, type);
                if (m == null) {
                    mHandler.sendEmptyMessage(BaseHandler.KEY_PARSE_ERROR);
                } else {
                    if (m.isOK()) {
                        Message msg = Message.obtain();
                        msg.what = KEY_UPDATE_SUC;
                        msg.obj = m.data;
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain();
                        msg.what = KEY_UPDATE_ERROR;
                        msg.obj = m.message;
                        mHandler.sendMessage(msg);
                    }
                }
            }

        }
    }

    /**
     * Reads the whole raw resource into one buffer sized by available(), decodes it as UTF-8 JSON
     * into a List<Province>, and hands the list to MyHandler, so the panel lists are changed only
     * in handleMessage.
     */
    class GetLocationDataThread extends Thread {
        @Override
        public void run() {
            super.run();
            InputStream is = getResources().openRawResource(R.raw.city_data);
            if (is == null) {
                mHandler.sendEmptyMessage(KEY_GET_LOCATION_ERROR);
            }
            try {
                byte[] data = new byte[is.available()];
                is.read(data);
                String result = new String(data, "utf-8");
                Type type = new TypeToken<List<Province>>() {
                }.getType();
                List<Province> provinces = new Gson().fromJson(result, type);
                if (provinces != null) {
                    Message m = Message.obtain();
                    m.what = KEY_GET_LOCATION_SUC;
                    m.obj = provinces;
                    mHandler.sendMessage(m);
                } else {
                    mHandler.sendEmptyMessage(KEY_GET_LOCATION_ERROR);
                }
            } catch (IOException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(KEY_GET_LOCATION_ERROR);
            } finally {
                try {
                    // The stream is closed in finally, whether parsing succeeds or fails.
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Single receiver for every worker and upload result. handleMessage calls the base handler
     * first and then handles this activity's codes. Each terminal case either finishes the screen
     * or re-enables tv_register.
     */
    class MyHandler extends BaseHandler {

        public MyHandler(Context context, SwipeRefreshLayout layout) {
            super(context, layout);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Reached directly from a submit without an avatar, or after the upload succeeds;
                // the mode flag picks which request thread runs.
                case KEY_START_DO:
                    if (updateUserInfo) {
                        new UpdateUserInfoThread().start();
                    } else {
                        new RegisterThread().start();
                    }
                    break;
                case KEY_UPDATE_SUC:
                    // Updates the shared user from the response, sets RESULT_OK and finishes 1700
                    // ms later while the success progress message is shown.
                    UpdateUserInfoModel updateUserInfoModel = (UpdateUserInfoModel) msg.obj;
                    MelmedorUser user = MelmedorUser.getInstance();
                    user.initFromUpdateUserInfo(updateUserInfoModel);
                    showProgress("修改成功", true, 2, false);
                    setResult(RESULT_OK);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1700);
                    break;
                case KEY_UPDATE_ERROR:
                    tv_register.setEnabled(true);
                    makeToast((String) msg.obj);
                    break;
                case KEY_REGISTER_SUC:
                    RegisterData registerData = (RegisterData) msg.obj;
                    MelmedorUser.getInstance().initFromRegister(registerData);
                    showProgress("注册成功", true, 2, false);
                    // The caller receives phone and password back in the result intent along with
                    // RESULT_OK.
                    Intent intent = new Intent();
                    intent.putExtra(Constant.K_PHONE, phone);
                    intent.putExtra(Constant.K_PASSWORD, password);
                    setResult(RESULT_OK, intent);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1700);
                    break;
                case KEY_UPLOAD_IMAGE_SUC:
                    // Only the first upload result is used. If the list is null or empty the
                    // exception is swallowed, avatar_selected stays false, and the request still
                    // starts without an avatar.
                    List<UploadImageModel> models = (List<UploadImageModel>) msg.obj;
                    try {
                        avatar = models.get(0).attachment;
                        avatar_selected = true;
                    } catch (Exception e) {

                    }
                    mHandler.sendEmptyMessage(KEY_START_DO);
                    break;
                case KEY_UPLOAD_IMAGE_ERROR:
                    Log.e("uploadimage", msg.obj + "");
                    mHandler.sendToast((String) msg.obj);
                    // An upload failure cancels the request: after the toast, only the button is
                    // reset.
                    mHandler.sendEmptyMessage(KEY_RESET_REGISTER);
                    break;
                case KEY_GET_LOCATION_SUC:
                    // Fills the province list and preselects province 0, so the city list starts
                    // with that province's cities; an empty result leaves both panels empty. In
                    // update mode the form is prefilled only now, because configUserInfo looks up
                    // provinces.
                    provinces = (List<Province>) msg.obj;
                    if (provinces.size() != 0) {
                        for (int i = 0; i < provinces.size(); i++) {
                            Province p = provinces.get(i);
                            list_location_big.add(p.name);
                        }
                        adapter_location_big.setSelectedDataPosition(0);
                        adapter_location_big.notifyDataSetChanged();
                        List<City> cities = provinces.get(0).city;
                        for (int i = 0; i < cities.size(); i++) {
                            City c = cities.get(i);
                            list_location_small.add(c.name);
                        }
                        adapter_location_small.notifyDataSetChanged();
                        if (updateUserInfo) {
                            configUserInfo();
                        }
                    }
                    break;
                case KEY_GET_LOCATION_ERROR:
                    makeToast("获取地区列表失败");
                    break;
                case KEY_REGISTER_ERROR:
                    tv_register.setEnabled(true);
                    makeToast((String) msg.obj);
                    break;
                // Shared reset for generic errors, missing or unparsable responses and aborted
                // uploads: submit is re-enabled and its label restored for the current mode.
                case KEY_ERROR:
                case KEY_NO_RES:
                case KEY_PARSE_ERROR:
                case KEY_RESET_REGISTER:
                    tv_register.setEnabled(true);
                    if (updateUserInfo) {
                        tv_register.setText("完成");
                    } else {
                        tv_register.setText(getResources().getString(R.string.done_register));
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
