/*
 * Checks the study center tab, which shows either an empty view or the user's enrolled courses.
 * The tab follows state through local broadcasts ("enroll", "logged", "logged_out"), which the
 * tests send themselves after changing server state with logIn and enroll. Enrolled courses appear
 * in sections for upcoming, running and ended classes, each title row followed by its course.
 */
package com.melmedor;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melmedor.melmedor.CourseDetailActivity;
import com.melmedor.melmedor.LoginActivity;
import com.melmedor.melmedor.MainPagerActivity;
import com.melmedor.melmedor.R;
import com.melmedor.model.CourseInfo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StudyCenterTest extends AppTestSupport {
    /**
     * Set by start(); text, broadcast and the tests read it, so start must run first.
     */
    private MainPagerActivity pager;

    private void start() {
        pager = startPager();
    }

    private TextView text(View parent, int id) {
        return (TextView) parent.findViewById(id);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with the same manager get
     * it.
     */
    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(pager).sendBroadcast(new Intent(action));
    }

    @Test
    public void noCourseViewThenEnrolledCoursesInTitledSectionsOpeningTheDetail() throws Exception {
        logIn("13800000002");
        start();
        // Logged in but with no courses, the empty view offers to choose a course, and its button
        // moves the pager to page 1.
        View empty = pager.findViewById(R.id.ll_empty);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("您还没有选择课程", text(empty, R.id.tv_empty_text).getText().toString());
        TextView go = text(empty, R.id.tv_go_choose);
        assertEquals("去选课", go.getText().toString());
        go.performClick();
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.vp_main)).getCurrentItem());

        enroll(1);  // starts in two hours
        enroll(2);  // running
        enroll(3);  // ended
        // Enrolling on the server does not change the list by itself; the "enroll" broadcast makes
        // the tab reload.
        broadcast("enroll");
        RecyclerView list = (RecyclerView) pager.findViewById(R.id.rv_study_list);
        // Six rows means a title and one course per section; even positions are titles and odd
        // positions are courses.
        waitUntil(() -> list.getChildCount() == 6);
        assertEquals(View.GONE, empty.getVisibility());
        String[] titles = {"即将开始", "Python 数据分析入门", "正在上课", "产品经理实战", "已经结束", "Java 后端开发"};
        for (int i = 0; i < 6; i++)
            assertEquals(titles[i], text(list.getChildAt(i), i % 2 == 0 ? R.id.tv_part_title : R.id.tv_course_title).getText().toString());
        // An upcoming course shows its class-time label, a running one a countdown to its end, and
        // an ended one a fixed text.
        assertTrue(text(list.getChildAt(1), R.id.tv_course_time).getText().toString().matches(".+ \\(.+\\) \\d\\d: \\d\\d"));
        assertTrue(text(list.getChildAt(3), R.id.tv_course_time).getText().toString().startsWith("距离课程结束还有"));
        assertEquals("课程已经结束", text(list.getChildAt(5), R.id.tv_course_time).getText().toString());

        // Tapping the running course opens the detail screen with its CourseInfo, whose cid is 2.
        list.getChildAt(3).findViewById(R.id.rl_parent).performClick();
        Intent detail = shadowOf(pager).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, ((CourseInfo) detail.getSerializableExtra("course")).cid);
    }

    @Test
    public void loggedOutPromptsLoginAndTheViewFollowsLoginAndLogout() throws Exception {
        start();
        View empty = pager.findViewById(R.id.ll_empty);
        TextView go = text(empty, R.id.tv_go_choose);
        // While logged out, the empty view asks the user to log in and its button opens
        // LoginActivity.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("您还没有登录", text(empty, R.id.tv_empty_text).getText().toString());
        assertEquals("去登录", go.getText().toString());
        go.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());

        logIn("13800000003");
        enroll(2);
        // The "logged" broadcast makes the tab reload; two rows means one title plus the running
        // course.
        broadcast("logged");
        RecyclerView list = (RecyclerView) pager.findViewById(R.id.rv_study_list);
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(View.GONE, empty.getVisibility());

        // Logging out brings back the empty view with the login prompt.
        broadcast("logged_out");
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("去登录", go.getText().toString());
    }
}
