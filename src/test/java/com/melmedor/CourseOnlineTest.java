package com.melmedor;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmedor.fragment.CourseOnlineFragment;
import com.melmedor.melmedor.MainPagerActivity;
import com.melmedor.melmedor.R;
import com.melmedor.stubserver.StandInServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CourseOnlineTest extends AppTestSupport {
    private MainPagerActivity pager;
    private RecyclerView courses;

    private void startOnCourses() {
        pager = startPager();
        pager.findViewById(R.id.rl_class_online).performClick();
        courses = (RecyclerView) pager.findViewById(R.id.rv_courses);
    }

    private CourseOnlineFragment fragment() {
        // Takes index 1 of the fragment manager's list as the course tab's fragment, so the order
        // in which the tabs were added matters.
        return (CourseOnlineFragment) pager.getSupportFragmentManager().getFragments().get(1);
    }

    private int rows() {
        return courses.getAdapter().getItemCount();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for positions that are not laid out, so this
        // works only for rows on screen.
        return courses.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void firstPageShowsCoursesRefreshesAndPagesToTheShortLastPage() throws Exception {
        logIn("13800000001");
        // Enrolling in course 1 before the list loads makes row 0 show its mark.
        enroll(1);
        startOnCourses();
        waitUntil(() -> rows() == 11);  // ten courses and the loading foot
        assertFalse(((SwipeRefreshLayout) pager.findViewById(R.id.srf)).isRefreshing());
        assertEquals("Python 数据分析入门", ((TextView) row(0).findViewById(R.id.tv_course_title)).getText().toString());
        assertTrue(((TextView) row(0).findViewById(R.id.tv_course_time)).getText().toString().matches(".+ \\(.+\\) \\d\\d: \\d\\d"));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.iv_choosed).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.iv_choosed).getVisibility());
        ImageView logo = (ImageView) row(0).findViewById(R.id.iv_course_avatar);
        // The course logo is set asynchronously, so the test waits for a drawable.
        waitUntil(() -> logo.getDrawable() != null);

        // pull to refresh: the list is asked again and follows the server
        enroll(2);
        // Calls onRefresh directly instead of through a swipe gesture.
        fragment().onRefresh();
        waitUntil(() -> row(1).findViewById(R.id.iv_choosed).getVisibility() == View.VISIBLE);
        // The refresh replaces the first page instead of adding to it, so the count stays at 11.
        assertEquals(11, rows());

        // the end of the list asks for page 2, whose three courses are the last
        courses.scrollBy(0, 100000);
        waitUntil(() -> rows() == 13);  // and the foot is gone
    }

    @Test
    public void aNextPageThatGotNoAnswerIsAskedForAgain() throws Exception {
        startOnCourses();
        waitUntil(() -> rows() == 11);
        // With the server stopped, the request for page 2 gets no answer and a toast reports it.
        server.stop();
        courses.scrollBy(0, 100000);
        waitUntil(() -> "服务器无响应，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
        server = StandInServer.start();
        // Scrolling up a little and then down again reaches the end of the list once more and asks
        // for the page again.
        courses.scrollBy(0, -100);
        courses.scrollBy(0, 100000);
        waitUntil(() -> rows() == 13);  // page 2, not page 3
    }

    @Test
    public void fullLastPageEndsOnNoMorePagesAndNoAnswerToasts() throws Exception {
        // ten courses: page 1 is full, page 2 answers 50003
        Field all = StandInServer.class.getDeclaredField("courses");
        // The map is then cut to the courses with id 10 or below, which leaves exactly one full
        // page.
        all.setAccessible(true);
        ((Map<Integer, ?>) all.get(server)).keySet().removeIf(cid -> cid > 10);
        startOnCourses();
        waitUntil(() -> rows() == 11);
        courses.scrollBy(0, 100000);
        // The answer that there are no more pages removes the loading foot, so ten rows remain,
        // and it shows no toast.
        waitUntil(() -> rows() == 10);
        assertNull(ShadowToast.getTextOfLatestToast());

        server.stop();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) pager.findViewById(R.id.srf);
        // Refreshing is switched on by hand because onRefresh is called without a swipe; the
        // failure must switch it off.
        refresh.setRefreshing(true);
        fragment().onRefresh();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("服务器无响应，请检查网络连接", ShadowToast.getTextOfLatestToast());
        assertFalse(refresh.isRefreshing());
        // The failed refresh keeps the rows already shown.
        assertEquals(10, rows());
    }
}
