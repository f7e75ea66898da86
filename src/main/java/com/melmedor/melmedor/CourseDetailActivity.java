/*
 * Shows one course: its title and first class time in a header, its teachers in a list, its HTML
 * description with tappable images in a footer, and a bottom button that either enrolls the user
 * or opens the class page. The course comes in as a serializable intent extra; configView relies
 * on the views from initView and on courseInfo and textViewWidth from initData.
 * GetCourseDetailThread and EnrollThread do network work off the UI and report only through
 * MyHandler, which changes the views. The description is rewritten by fixDesc, then parsed by
 * GetHtmlSpannerThread, whose img handler loads, scales and wraps each image. A login broadcast
 * triggers a refetch, and a successful enrollment sends an enroll broadcast.
 */
package com.melmedor.melmedor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmedor.adapter.TeacherAdapter;
import com.melmedor.base.BaseAppCompatActivity;
import com.melmedor.base.BaseHandler;
import com.melmedor.factory.DisplayOptionsFactory;
import com.melmedor.model.CourseDetailInfo;
import com.melmedor.model.CourseInfo;
import com.melmedor.model.EnrollStatus;
import com.melmedor.model.KeyValue;
import com.melmedor.model.ResponseModel;
import com.melmedor.model.TeacherInfo;
import com.melmedor.request.RequestUtil;
import com.melmedor.request.Url;
import com.melmedor.thread.GetHtmlSpannerThread;
import com.melmedor.user.MelmedorUser;
import com.melmedor.util.Constant;
import com.melmedor.util.GsonUtil;
import com.melmedor.util.IntentUtil;
import com.melmedor.util.TimeUtil;
import com.melmedor.util.ViewUtil;
import com.melmedor.view.ClickableImageSpan;
import com.melmedor.view.ClickableMovementMethod;
import com.melmedor.view.MyTitleBar;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.TagNode;

public class CourseDetailActivity extends BaseAppCompatActivity {

    /**
     * Created in initData before any thread starts; worker threads post their results here instead
     * of touching views themselves.
     */
    private MyHandler mHandler;

    private MyTitleBar titleBar;

    private TextView tv_title,
            tv_time,
            tv_detail_intro,
            tv_enroll;

    private RecyclerView rv_teacher;

    /**
     * Both are handed to TeacherAdapter as header and footer of rv_teacher, so the course header,
     * the teacher rows and the description scroll as one list.
     */
    private View footView,
            headView;

    private List<TeacherInfo> teacherInfoList;

    private TeacherAdapter teacherAdapter;

    private CourseInfo courseInfo;
    private CourseDetailInfo courseDetailInfo;

    /**
     * Window width minus twice padding_lr_more, e.g. a 1080 px window with 48 px padding gives
     * 1080 - 96 = 984; both fixDesc and the img handler scale images to this width, and it is zero
     * until initData runs.
     */
    private int textViewWidth;

    /**
     * Collects the src of each img tag in document order while the spanner parses, so the pager
     * can page through the description's images.
     */
    private List<String> imageUrls = new ArrayList<String>();

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options = DisplayOptionsFactory.createNormalImageOption();

    private HtmlSpanner htmlSpanner = new HtmlSpanner();
    /**
     * Registered for img tags in initData; it runs inside the spanner's parse, so each
     * loadImageSync call holds up that parse until the image arrives or fails.
     */
    private TagNodeHandler tagNodeHandler = new TagNodeHandler() {
        @Override
        public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack) {
            final String src = node.getAttributeByName("src");
            imageUrls.add(src);
            // The object replacement character is the text the image span covers; without it the
            // span from start to builder.length() could be empty and no image would be drawn.
            builder.append("\ufffc");

            Bitmap loadBitmap = loadBitmap(src);

            Bitmap bitmap = null;
            if (loadBitmap != null) {
                // Keeps the aspect ratio while forcing the width: a 600x400 image with
                // textViewWidth 984 gives 400 * 984 / 600 = 656, so w holds the new height despite
                // its name.
                int w = loadBitmap.getHeight() * textViewWidth / loadBitmap.getWidth(); //等比缩放
                bitmap = Bitmap.createScaledBitmap(loadBitmap, textViewWidth, w, true);
            }
            if (bitmap != null) {
                Drawable d = new BitmapDrawable(bitmap);
                // Bounds start at the origin and stop one pixel short of the bitmap's width and
                // height.
                d.setBounds(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1);
                // The span covers the placeholder just appended; tapping it opens
                // ImagePagerActivity on this image's src with a fade-scale entry animation.
                spanStack.pushSpan(new ClickableImageSpan(d) {
                    public void onClick(View view) {
                        Intent intent = new Intent(CourseDetailActivity.this, ImagePagerActivity.class);
                        // Copies only the sources recorded so far. The pager gets whatever
                        // imageUrls holds at click time, not just the images before this one.
                        String[] images = imageUrls.toArray(new String[imageUrls.size()]);
                        intent.putExtra(Constant.K_CURRENT_URL, src);
                        intent.putExtra(Constant.K_IMAGES, images);
                        CourseDetailActivity.this.startActivity(intent);
                        CourseDetailActivity.this.overridePendingTransition(R.anim.activity_fade_scale_in, 0);
                    }
                }, start, builder.length());
            }
        }

        // Loads through the shared image loader with the normal display options; when this yields
        // null no span is pushed and the placeholder stays as plain text.
        protected Bitmap loadBitmap(String url) {
            return ImageLoader.getInstance().loadImageSync(url, options);
        }
    };

    private MelmedorUser user = MelmedorUser.getInstance();

    /**
     * A login can change the enrollment status the server reports, so the detail is fetched again;
     * registered in configView and unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Constant.BROAD_LOGGED)) {
                new GetCourseDetailThread().start();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_course_detail);
        // Inflated with no parent because TeacherAdapter attaches it later; it must exist before
        // initView looks up tv_title and tv_time in it.
        headView = LayoutInflater.from(this).inflate(R.layout.view_course_detail_head, null, false);
    }

    private View findHeadViewById(int id) {
        return headView.findViewById(id);
    }

    @Override
    protected void initView() {
        titleBar = (MyTitleBar) findViewById(R.id.titleBar);
        tv_enroll = (TextView) findViewById(R.id.tv_enroll);
        rv_teacher = (RecyclerView) findViewById(R.id.rv_teacher);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rv_teacher.setLayoutManager(linearLayoutManager);

        tv_title = (TextView) findHeadViewById(R.id.tv_course_title);
        tv_title.getPaint().setFakeBoldText(true);
        tv_time = (TextView) findHeadViewById(R.id.tv_course_time);

        // Passing rv_teacher with attachToRoot false gives the footer layout params from the list
        // without adding it there directly.
        footView = LayoutInflater.from(this).inflate(R.layout.view_course_detail_foot, rv_teacher, false);
        tv_detail_intro = (TextView) footView.findViewById(R.id.tv_detail_intro);
        // Without this movement method taps on the text never reach ClickableImageSpan.onClick.
        tv_detail_intro.setMovementMethod(new ClickableMovementMethod());
    }

    @Override
    protected boolean canSlidrToExit() {
        return true;
    }

    @Override
    protected void initData() {
        mHandler = new MyHandler(this, null);
        // Without a course the screen finishes, but configView still runs, which is why it checks
        // courseInfo again.
        courseInfo = (CourseInfo) getIntent().getSerializableExtra(Constant.K_COURSE);
        if(courseInfo == null){
            finish();
            return;
        }

        teacherInfoList = new ArrayList<TeacherInfo>();
        // A separate list that the adapter holds, filled from the teachers the intent brought in.
        teacherInfoList.addAll(courseInfo.getTeacher_info());

        float windowWidth = ViewUtil.getWindowWidth(this);
        float space = getResources().getDimension(R.dimen.padding_lr_more) * 2;
        Log.i("space", "" + space);
        textViewWidth = (int) (windowWidth - space);

        // Replaces the spanner's own img handling with tagNodeHandler for every later parse.
        htmlSpanner.registerHandler("img", tagNodeHandler);
    }

    @Override
    protected void configView() {
        if (courseInfo == null) // finished in initData
            return;
        titleBar.setBackButtonDefault();
        titleBar.setTitle("课程详情");

        tv_title.setText(courseInfo.name);
        tv_time.setText(TimeUtil.getMelmedorTime(courseInfo.class_info.first_time));
        updateTvEnroll();

        teacherAdapter = new TeacherAdapter(this, teacherInfoList, rv_teacher);
        teacherAdapter.setHeadView(headView);
        teacherAdapter.setFootView(footView);
        rv_teacher.setAdapter(teacherAdapter);

        // First fetch of the full detail; the login receiver may start another later.
        new GetCourseDetailThread().start();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.BROAD_LOGGED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Runs on the handler after a detail fetch succeeds: the button is refreshed first with the
     * status just copied in, then the rewritten description is parsed off the UI and comes back as
     * KEY_GET_HTML_SPANNER_SUC.
     */
    private void updateCourseDetailInfo() {
        updateTvEnroll();

        courseDetailInfo.desc = fixDesc(courseDetailInfo.desc);
        // A parse after a login records the same images again.
        imageUrls.clear();
        new GetHtmlSpannerThread(mHandler, htmlSpanner, courseDetailInfo.desc).start();
    }

    /**
     * Two passes over the HTML: the first rewrites width/height pairs to fit textViewWidth, the
     * second appends an imageView2 resize query to each src. The i-th src is paired with the i-th
     * counted size pair by order alone. Each Matcher keeps scanning the string it was created on,
     * so the desc.replace calls inside a loop do not shift that loop's search.
     */
    private String fixDesc(String desc) {
        List<Integer> orignialWidth = new ArrayList<Integer>();
        List<Integer> originalHeight = new ArrayList<Integer>();
        List<Integer> changeHeight = new ArrayList<Integer>();
        int count = 0;
        String patternString = "(width=\".*?\"\\s+height=\".*?\")";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(desc);
        while (matcher.find()) {
            String m = matcher.group();
            String tempStr = m;
            String regex = "([0-9]+)";
            Pattern p = Pattern.compile(regex);
            Matcher labelMatcher = p.matcher(m);
            List<String> num = new ArrayList<String>();
            while (labelMatcher.find()) {
                num.add(labelMatcher.group());
            }
            // Only pairs that yield exactly two numbers are counted and rewritten; others are put
            // back unchanged by the replace below.
            if (num.size() == 2) {
                int w = Integer.parseInt(num.get(0));
                orignialWidth.add(w);
                int h = Integer.parseInt(num.get(1));
                originalHeight.add(h);
                // E.g. width="492" height="300" with textViewWidth 984 gives 984 * 300 / 492 =
                // 600, and the pair becomes width="984" height="600".
                int ch = textViewWidth * h / w;
                changeHeight.add(ch);
                count++;

                // The first call rewrites the first number (the width); the lookahead in the
                // second matches the last number, i.e. the height.
                tempStr = tempStr.replaceFirst("[0-9]+", textViewWidth + "");
                tempStr = tempStr.replaceFirst("[0-9]+(?=[^0-9]*$)", ch + "");
            }
            // String.replace rewrites every identical occurrence of the pair, not just this match.
            desc = desc.replace(m, tempStr);
        }

        // The closing quote is cut off with substring and added back after the query, so the
        // suffix lands inside the attribute value.
        String patternString_image = "(src=\".*?\")";
        Pattern pattern_image = Pattern.compile(patternString_image);
        Matcher matcher_image = pattern_image.matcher(desc);

        int i = 0;
        while (matcher_image.find()) {
            String group = matcher_image.group();
            String fixedString;
            if (i < count) {//如果原来设置了长宽
                if (orignialWidth.get(i) >= textViewWidth) { //如果原图的宽度大于TextView的测量宽度
                    fixedString = group.substring(0, group.length() - 1) + "?imageView2/2/w/" + textViewWidth + "\"";
                    desc = desc.replace(group, fixedString);
                } else {                                //如果原图的宽度小于TextView的测量宽度
                    int w, h;
                    // The larger of textViewWidth and the scaled height becomes w and the smaller
                    // h: a 492x300 image gives ch 600, so /w/984/h/600; a scaled height of 1200
                    // would give /w/1200/h/984.
                    if (textViewWidth > changeHeight.get(i)) {
                        w = textViewWidth;
                        h = changeHeight.get(i);
                    } else {
                        h = textViewWidth;
                        w = changeHeight.get(i);
                    }
                    fixedString = group.substring(0, group.length() - 1) + "?imageView2/4/w/" + w + "/h/" + h + "\"";
                    desc = desc.replace(group, fixedString);
                }

            } else {//如果原来未设置宽高
                // A src with no counted pair, or a width at least textViewWidth above, only gets a
                // width limit of textViewWidth.
                fixedString = group.substring(0, group.length() - 1) + "?imageView2/2/w/" + textViewWidth + "\"";
                desc = desc.replace(group, fixedString);
            }

            i++;
        }


        return desc;
    }

    /**
     * Three states: enrolled and logged in during the class window shows the go-to-class button;
     * enrolled and logged in outside it shows TimeUtil's text with no click listener, so taps do
     * nothing; otherwise shows the enroll button.
     */
    public void updateTvEnroll() {
        int current_time = (int) (System.currentTimeMillis() / 1000l);
        // Times are compared in seconds since the epoch; both window bounds are exclusive.
        if (courseInfo.status != 0 && user.logged) { // 如果已报名并登陆
            if (current_time > courseInfo.class_info.first_time && current_time < courseInfo.class_info.last_time) { // 当前时间在上课后一段时间内
                tv_enroll.setOnClickListener(goClassClickListener);
                tv_enroll.setEnabled(true);
                tv_enroll.setText("去上课");
                tv_enroll.setTextColor(getResources().getColor(R.color.white));
                tv_enroll.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_orange_button));

            } else { // 当前时间不在上课后一段时间内
                tv_enroll.setOnClickListener(null);
                tv_enroll.setTextColor(getResources().getColor(R.color.yellow_button_text));
                tv_enroll.setText(TimeUtil.getTimeFromClassOn(courseInfo.class_info.first_time, courseInfo.class_info.last_time));
                tv_enroll.setBackgroundColor(getResources().getColor(R.color.detail_bottom_button_enrolled));
            }

        } else { // 如果未报名或未登陆
            tv_enroll.setOnClickListener(enrollClickListener);
            tv_enroll.setEnabled(true);
            tv_enroll.setText("马上报名");
            tv_enroll.setTextColor(getResources().getColor(R.color.yellow_button_text));
            tv_enroll.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_yellow_button));
        }
    }

    private View.OnClickListener enrollClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button is disabled to block repeat taps; EnrollThread re-enables it on every
            // failure path, and on success updateTvEnroll replaces the listener.
            if (MelmedorUser.getInstance().logged) {
                tv_enroll.setEnabled(false);
                new EnrollThread().start();
            } else {
                IntentUtil.gotoLogin(CourseDetailActivity.this);
            }

        }
    };

    private View.OnClickListener goClassClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(CourseDetailActivity.this, ShowVedioActivity.class);
            // The class page URL is course_h5_page, a slash, then the current user's token.
            intent.putExtra(Constant.K_URL, courseInfo.course_h5_page + "/" + MelmedorUser.getInstance().userToken);
            startActivity(intent);
        }
    };

    /**
     * GETs the detail by course id and turns each outcome into a message: no response, parse
     * failure, success with the data list, or server error with its message.
     */
    class GetCourseDetailThread extends Thread {
        @Override
        public void run() {
            super.run();
            List<KeyValue> data = new KeyValue.KVListBuilder()
                    .add("cid", courseInfo.cid)
                    .build();
            String result = RequestUtil.getWithQueryParameter(Url.URL_GET_COURSE_DETAIL, data);
            if (result == null) {
                // KEY_NO_RES and KEY_PARSE_ERROR have no case in MyHandler's switch, so only
                // super.handleMessage in BaseHandler acts on them.
                mHandler.sendEmptyMessage(BaseHandler.KEY_NO_RES);
            } else {
                // The anonymous TypeToken subclass keeps the full generic type so Gson can build
                // the nested list.
                Type type = new TypeToken<ResponseModel<List<CourseDetailInfo>>>() {
                }.getType();
                ResponseModel<List<CourseDetailInfo>> responseModel = GsonUtil.getResponseModel(result, type);
                if (responseModel == null) { // json解析失败
                    mHandler.sendEmptyMessage(BaseHandler.KEY_PARSE_ERROR);
                } else if (responseModel.isOK()) {//如果正常返回
                    Message msg = Message.obtain();
                    msg.what = KEY_GET_COURSE_DETAIL_SUC;
                    msg.obj = responseModel.data;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = KEY_GET_COURSE_DETAIL_ERROR;
                    msg.obj = responseModel.message;
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * POSTs the enrollment. Every failure sends its error code followed by KEY_ENABLE_ENROLL,
     * which the handler receives in that order; success sends no enable message because
     * updateTvEnroll resets the button.
     */
    class EnrollThread extends Thread {
        @Override
        public void run() {
            super.run();
            List<KeyValue> data = new KeyValue.KVListBuilder()
                    .add("cid", courseInfo.cid)
                    .build();
            String result = RequestUtil.postWithParameters(Url.URL_ENROLL, data);
            if (result == null) {
                mHandler.sendEmptyMessage(BaseHandler.KEY_NO_RES);
                mHandler.sendEmptyMessage(KEY_ENABLE_ENROLL);
            } else {
                Type responseType = new TypeToken<ResponseModel<EnrollStatus>>() {
                }.getType();
                ResponseModel<EnrollStatus> responseModel = GsonUtil.getResponseModel(result, responseType);
                if (responseModel == null) { // json解析失败
                    mHandler.sendEmptyMessage(BaseHandler.KEY_PARSE_ERROR);
                    mHandler.sendEmptyMessage(KEY_ENABLE_ENROLL);
                } else if (responseModel.isOK()) {//如果正常返回
                    Message msg = Message.obtain();
                    msg.what = KEY_ENROLL_SUC;
                    // arg1 carries the new enrollment status to the handler.
                    msg.arg1 = responseModel.data.status;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = KEY_ENROLL_ERROR;
                    msg.obj = responseModel.message;
                    mHandler.sendMessage(msg);
                    mHandler.sendEmptyMessage(KEY_ENABLE_ENROLL);
                }
            }
        }
    }

    /**
     * These codes share one handler with KEY_NO_RES, KEY_PARSE_ERROR and KEY_GET_HTML_SPANNER_SUC,
     * so they must stay distinct from those values.
     */
    private final int KEY_ENROLL_SUC = 100;
    private final int KEY_ENROLL_ERROR = 101;
    private final int KEY_ENABLE_ENROLL = 102;

    private final int KEY_GET_COURSE_DETAIL_SUC = 201;
    private final int KEY_GET_COURSE_DETAIL_ERROR = 202;

    class MyHandler extends BaseHandler {

        public MyHandler(Context context, SwipeRefreshLayout swipeRefreshLayout) {
            super(context, swipeRefreshLayout);
        }

        @Override
        public void handleMessage(Message msg) {
            // The base handler acts first on the codes it knows, then the switch handles this
            // screen's own codes.
            super.handleMessage(msg);
            switch (msg.what) {
                case KEY_GET_COURSE_DETAIL_SUC:
                    List<CourseDetailInfo> courseDetailInfos = (List<CourseDetailInfo>) msg.obj;
                    // A null or empty list leaves the screen as it was; only the first element is
                    // used.
                    if (courseDetailInfos != null && !courseDetailInfos.isEmpty()) {
                        courseDetailInfo = courseDetailInfos.get(0);
                        // Copying the server's status into courseInfo lets updateTvEnroll reflect
                        // the real enrollment, which matters after a login refetch.
                        courseInfo.status = courseDetailInfo.status;
                        updateCourseDetailInfo();
                    }
                    break;
                case KEY_GET_COURSE_DETAIL_ERROR:
                    tv_detail_intro.setText("很抱歉，获取内容失败，请重试。");
                    break;
                case KEY_ENABLE_ENROLL:
                    tv_enroll.setEnabled(true);
                    break;
                case KEY_ENROLL_SUC:
                    courseInfo.setStatus(msg.arg1);
                    updateTvEnroll();
                    // Local receivers of BROAD_ENROLL get the course id and new status.
                    showProgress("报名成功", true, 2, true);

                    Intent intent = new Intent();
                    intent.setAction(Constant.BROAD_ENROLL);
                    intent.putExtra(Constant.K_COURSE_ID, courseInfo.cid);
                    intent.putExtra(Constant.K_ENROLL_STATUS, msg.arg1);
                    LocalBroadcastManager.getInstance(CourseDetailActivity.this).sendBroadcast(intent);
                    break;
                case KEY_ENROLL_ERROR:
                    makeToast((String) msg.obj);
                    break;
                // A null spannable means the parse produced nothing, so failure text is shown
                // instead.
                case KEY_GET_HTML_SPANNER_SUC: // HTML 解析完成
                    Spannable spannable = (Spannable) msg.obj;
                    if (spannable != null) {
                        tv_detail_intro.setText(spannable);
                    } else {
                        tv_detail_intro.setText("加载失败");
                    }
                    break;
            }
        }
    }

}
