/*
 * Checks the main pager. MainActivity hands off to MainPagerActivity and closes, and the bottom
 * bar colours follow the page whether it is chosen by a tap or set directly. With a saved token
 * and no server, the user fetch is retried with a doubling delay until the server answers. The
 * retry test reads each delay from the main looper's last scheduled task and advances the paused
 * looper by exactly that amount.
 */
package com.melmedor;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.melmedor.melmedor.MainActivity;
import com.melmedor.melmedor.MainPagerActivity;
import com.melmedor.melmedor.R;
import com.melmedor.model.KeyValue;
import com.melmedor.request.RequestUtil;
import com.melmedor.request.Url;
import com.melmedor.stubserver.StandInServer;
import com.melmedor.user.MelmedorUser;
import com.melmedor.util.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainPagerTest extends AppTestSupport {

    @Test
    public void startForwardsToThreePagesAndTheBarFollowsTapsAndSwipes() {
        // setup runs the full lifecycle; MainActivity must start the pager and finish itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainPagerActivity pager = startedActivity(main, MainPagerActivity.class);
        assertTrue(main.isFinishing());

        ViewPager viewPager = (ViewPager) pager.findViewById(R.id.vp_main);
        assertEquals(3, viewPager.getAdapter().getCount());
        // The colours are read from resources, so the assertions compare against whatever values
        // the theme defines.
        int chosen = pager.getResources().getColor(R.color.yellow_button_text);
        int unchosen = pager.getResources().getColor(R.color.bottom_text_unchoosed);
        TextView online = (TextView) pager.findViewById(R.id.tv_course_online);
        TextView user = (TextView) pager.findViewById(R.id.tv_my_center);

        pager.findViewById(R.id.rl_class_online).performClick();
        assertEquals(1, viewPager.getCurrentItem());
        assertEquals(chosen, online.getCurrentTextColor());

        // Setting the page directly, as a swipe would, must move the highlight from the online tab
        // to the user tab.
        viewPager.setCurrentItem(2);
        assertEquals(chosen, user.getCurrentTextColor());
        assertEquals(unchosen, online.getCurrentTextColor());
    }

    /** Milliseconds until the last task the main looper holds: the retry, when one waits. */
    private static long lastTaskIn() {
        // Looper task times are on the uptime clock, so subtracting uptimeMillis gives the
        // remaining wait: a task due at 45000 with uptime 5000 gives 40000.
        return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void savedTokenFetchesTheUserAndRetriesAfterAGrowingDelay() throws Exception {
        // Stopping the server first makes every request fail, so the token saved next starts a
        // user fetch that cannot succeed.
        server.stop();
        // Arguments are phone, an empty password and the token, in the order getPhonePasswordToken
        // returns them.
        SPUtil.savePhonePasswordToken(RuntimeEnvironment.getApplication(), "13800000005", "", "saved-token");
        startPager();
        List<Intent> got = listen("user_info_getted");
        // no answer for the user's info (and the two lists): a retry waits 40 s
        waitUntil(() -> ShadowToast.shownToastCount() == 3 && lastTaskIn() > 30000);
        long delay = lastTaskIn();
        // The range allows up to one second to pass between scheduling the retry and reading the
        // clock.
        assertTrue(delay > 39000 && delay <= 40000);

        // the retry is answered by nobody either: the next one waits 80 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        waitUntil(() -> ShadowToast.shownToastCount() == 4 && lastTaskIn() > 60000);
        delay = lastTaskIn();
        assertTrue(delay > 79000 && delay <= 80000);

        // the server is back and knows the user
        server = StandInServer.start();
        // logIn and the name update happen before the looper advances, so the retry made after the
        // wait returns the new name and sends user_info_getted once.
        logIn("13800000005");
        RequestUtil.postWithParameters(Url.URL_UPDATE_USER_INFO, KeyValue.createKeyValueList("name", "李四"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        waitUntil(() -> got.size() == 1);
        assertEquals("李四", MelmedorUser.getInstance().userName);
    }
}
