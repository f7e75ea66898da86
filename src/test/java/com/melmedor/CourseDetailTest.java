package com.melmedor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.melmedor.melmedor.CourseDetailActivity;
import com.melmedor.melmedor.ImagePagerActivity;
import com.melmedor.melmedor.LoginActivity;
import com.melmedor.melmedor.MainPagerActivity;
import com.melmedor.melmedor.R;
import com.melmedor.melmedor.ShowVedioActivity;
import com.melmedor.stubserver.StandInServer;
import com.melmedor.view.ClickableImageSpan;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CourseDetailTest extends AppTestSupport {

    /**
     * Set by the first openCourse call and reused by later calls; JUnit makes a new instance for
     * each test, so every test starts without one.
     */
    private MainPagerActivity pager;
    private RecyclerView courses;

    @Test
    @Config(qualifiers = "xhdpi")
    public void detailShowsTheCourseItsTeachersAndOpensItsImages() throws Exception {
        CourseDetailActivity detail = openCourse(3); // cid 4: two teachers, a sized and an unsized image
        assertEquals("用户体验设计基础", text(detail, R.id.tv_course_title));
        // The detail must show the same time text that the list shows for that row.
        assertEquals(text(courses.getChildAt(3), R.id.tv_course_time), text(detail, R.id.tv_course_time));

        RecyclerView teachers = (RecyclerView) detail.findViewById(R.id.rv_teacher);
        View first = teachers.getChildAt(1);
        assertEquals("王雅琴", text(first, R.id.tv_teacher_name));
        assertEquals("李明远", text(teachers.getChildAt(2), R.id.tv_teacher_name));
        ExpandableLinearLayout profile = (ExpandableLinearLayout) first.findViewById(R.id.ell_detail);
        // The profile starts collapsed. Tapping the expand icon opens it over time, so the height
        // is awaited through the looper instead of being checked at once.
        assertEquals(0, profile.getHeight());
        first.findViewById(R.id.iv_expand).performClick();
        waitUntil(() -> profile.getHeight() > 0);
        assertEquals("主导过多款百万用户产品的设计，关注用户体验与细节。", text(first, R.id.tv_teacher_info_detail));

        // text width: 640 px window less twice 20dp padding = 560; the 120x80 images are scaled to it
        TextView intro = (TextView) detail.findViewById(R.id.tv_detail_intro);
        // The image spans appear only after the description's images load, so the test waits for
        // both.
        waitUntil(() -> imageSpans(intro).length == 2);
        // At xhdpi one dp is two pixels, so each 20dp padding takes 40 px. The height is 80 * 560
        // / 120 = 373.3, and the expected bounds stop one pixel short of 560 x 373 on each axis.
        assertEquals(new Rect(0, 0, 559, 372), imageSpans(intro)[0].getDrawable().getBounds());
        // The second span is the unsized image; tapping it must open the pager at that image.
        tap(intro, imageSpans(intro)[1]);
        Intent shown = shadowOf(detail).getNextStartedActivity();
        // sized 480x320, narrower than the text: the box 560 x 560*320/480; unsized: the text width
        String sized = "http://api.courses.example/img/desc1.png?imageView2/4/w/560/h/373";
        String unsized = "http://api.courses.example/img/desc4.png?imageView2/2/w/560";
        // current_url names the tapped image, while images lists every description image in text
        // order.
        assertEquals(unsized, shown.getStringExtra("current_url"));
        assertArrayEquals(new String[]{sized, unsized}, shown.getStringArrayExtra("images"));
        ImagePagerActivity images = Robolectric.buildActivity(ImagePagerActivity.class, shown).setup().get();
        // The pager opens at index 1, which is the tapped image's place in the list.
        assertEquals(1, ((ViewPager) images.findViewById(R.id.vp_images)).getCurrentItem());

        // a login fetches and parses the description again, which holds the same two images
        CharSequence before = intro.getText();
        // logIn only stores the user and token, so the "logged" broadcast that makes the detail
        // reload is sent by hand.
        logIn("13800000004");
        LocalBroadcastManager.getInstance(detail).sendBroadcast(new Intent("logged"));
        // Both parses hold two images, so the count alone cannot tell old text from new; the
        // reference comparison detects the replaced text.
        waitUntil(() -> intro.getText() != before && imageSpans(intro).length == 2);
        tap(intro, imageSpans(intro)[0]);
        // After the second parse, the list must still hold each image once and not twice.
        assertArrayEquals(new String[]{sized, unsized}, shadowOf(detail).getNextStartedActivity().getStringArrayExtra("images"));
    }

    @Test
    public void aDescriptionWithManySizedImagesShowsThemAll() throws Exception {
        // Uses reflection to reach the server's descs map and make course 1's description 31
        // copies of the same sized image.
        Field descs = StandInServer.class.getDeclaredField("descs");
        descs.setAccessible(true);
        String image = "<img src=\"http://api.courses.example/img/desc1.png\" width=\"120\" height=\"80\">";
        ((Map<Integer, String>) descs.get(server)).put(1, String.join("", Collections.nCopies(31, image)));
        TextView intro = (TextView) openCourse(0).findViewById(R.id.tv_detail_intro);
        // Passes only when all 31 copies end up as image spans.
        waitUntil(() -> imageSpans(intro).length == 31);
        server.stop();  // the next test gets the course data as it was
    }

    @Test
    public void detailWithoutACourseCloses() {
        // Built without an intent, so no course is passed, and the activity is expected to be
        // finishing right after setup.
        assertTrue(Robolectric.buildActivity(CourseDetailActivity.class).setup().get().isFinishing());
    }

    @Test
    public void enrolAsksToLogInThenEnrolsAndTheListFollows() throws Exception {
        // Registered before the detail opens, so the enrol broadcast cannot be missed.
        List<Intent> enrolled = listen("enroll");
        CourseDetailActivity detail = openCourse(0); // cid 1 starts in two hours
        TextView enroll = (TextView) detail.findViewById(R.id.tv_enroll);
        assertEquals("马上报名", enroll.getText().toString());
        // While logged out, the tap starts LoginActivity instead of enrolling.
        enroll.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // Before enrolment, the row's iv_choosed mark is hidden.
        assertEquals(View.GONE, courses.getChildAt(0).findViewById(R.id.iv_choosed).getVisibility());
        logIn("13800000001");
        enroll.performClick();
        // The button is disabled right after the tap, before any answer is handled.
        assertFalse(enroll.isEnabled());
        waitUntil(() -> !enrolled.isEmpty());
        // Row 0 is course 1, so the broadcast must carry course_id 1.
        assertEquals(1, enrolled.get(0).getIntExtra("course_id", -1));
        assertEquals(1, enrolled.get(0).getIntExtra("enroll_status", -1));
        // two hours from the server's start, less the seconds that have passed since
        assertTrue(enroll.getText().toString().matches("距离上课时间还有(2小时|1小时.*)"));
        // the changed row is bound again in a new holder
        waitUntil(() -> courses.getChildAt(0).findViewById(R.id.iv_choosed).getVisibility() == View.VISIBLE);
    }

    @Test
    public void goingToClassOpensTheCoursePageFullScreenInLandscape() throws Exception {
        // The token is kept to build the expected class page URL, which ends with it.
        String token = logIn("13800000002").access_token;
        CourseDetailActivity detail = openCourse(1); // cid 2: its class is on now
        TextView enroll = (TextView) detail.findViewById(R.id.tv_enroll);
        enroll.performClick();
        // For a course whose class is on, enrolling turns the button into the go-to-class label
        // instead of a countdown.
        waitUntil(() -> enroll.getText().toString().equals("去上课"));
        assertTrue(enroll.isEnabled());
        enroll.performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // The URL is built from course id 2 followed by the login token.
        String url = "https://service.courses.example/h5/course/2/" + token;
        assertEquals(url, intent.getStringExtra("url"));

        // The controller is kept so that configuration changes reach this same activity.
        ActivityController<ShowVedioActivity> controller = Robolectric.buildActivity(ShowVedioActivity.class, intent).setup();
        ShowVedioActivity video = controller.get();
        assertEquals(url, shadowOf((WebView) video.findViewById(R.id.webview)).getLastLoadedUrl());
        // Changing qualifiers alone does not reach the activity; configurationChange delivers the
        // new configuration to it.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Landscape must set FLAG_FULLSCREEN on the window.
        assertTrue(fullScreen(video));
        // back in landscape turns to portrait; back in portrait leaves
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());
        assertFalse(video.isFinishing());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        // Back in portrait, the full-screen flag must be cleared again.
        assertFalse(fullScreen(video));
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(video.isFinishing());

        // A fresh activity checks that the close icon finishes it without any rotation first.
        ShowVedioActivity again = Robolectric.buildActivity(ShowVedioActivity.class, intent).setup().get();
        again.findViewById(R.id.iv_close).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void refusedEnrolShowsTheServersMessage() throws Exception {
        logIn("13800000003");
        CourseDetailActivity detail = openCourse(0);
        TextView intro = (TextView) detail.findViewById(R.id.tv_detail_intro);
        // Waiting for the description images lets the detail finish loading before the server is
        // reset.
        waitUntil(() -> imageSpans(intro).length == 2);
        server.reset(); // the server forgets the token and refuses the enrol
        TextView enroll = (TextView) detail.findViewById(R.id.tv_enroll);
        enroll.performClick();
        // The button comes back enabled once the refusal is handled, and that is the point at
        // which the toast is checked.
        waitUntil(enroll::isEnabled);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // The label returns to its not-enrolled text.
        assertEquals("马上报名", enroll.getText().toString());
    }

    /** Opens the course tab from the start once, then taps the row and builds the detail it starts. */
    private CourseDetailActivity openCourse(int row) throws InterruptedException {
        // row is used only by the first call, to wait until enough rows exist; later calls assume
        // the list is already loaded.
        if (pager == null) {
            pager = startPager();
            pager.findViewById(R.id.rl_class_online).performClick();
            courses = (RecyclerView) pager.findViewById(R.id.rv_courses);
            waitUntil(() -> courses.getChildCount() > row);
        }
        // rl_parent is the part of the row whose click starts the detail.
        courses.getChildAt(row).findViewById(R.id.rl_parent).performClick();
        return startedActivity(pager, CourseDetailActivity.class);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searching from the decor view covers the whole window of the activity.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static ClickableImageSpan[] imageSpans(TextView view) {
        CharSequence text = view.getText();
        // Until the description is set the text may not be Spanned, and then an empty array is
        // returned.
        return text instanceof Spanned
                ? ((Spanned) text).getSpans(0, text.length(), ClickableImageSpan.class) : new ClickableImageSpan[0];
    }

    /** Touches the text view down and up on the span's first character. */
    private static void tap(TextView view, Object span) {
        Layout layout = view.getLayout();
        int offset = ((Spanned) view.getText()).getSpanStart(span);
        // x is one pixel past the span's first character and y is 10 px above the bottom of its
        // line, both offset by the total padding that ClickableMovementMethod subtracts.
        float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 1;
        float y = view.getTotalPaddingTop() + layout.getLineBottom(layout.getLineForOffset(offset)) - 10;
        long now = SystemClock.uptimeMillis();
        // Down and up are sent at the same time; ClickableMovementMethod acts on the up.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static boolean fullScreen(ShowVedioActivity video) {
        return (video.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

}
