package com.melmedor;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.melmedor.melmedor.MainActivity;
import com.melmedor.melmedor.MainPagerActivity;
import com.melmedor.melmedor.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainPagerTest extends AppTestSupport {

    @Test
    public void startForwardsToThreePagesAndTheBarFollowsTapsAndSwipes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainPagerActivity pager = startedActivity(main, MainPagerActivity.class);
        assertTrue(main.isFinishing());

        ViewPager viewPager = (ViewPager) pager.findViewById(R.id.vp_main);
        assertEquals(3, viewPager.getAdapter().getCount());
        int chosen = pager.getResources().getColor(R.color.yellow_button_text);
        int unchosen = pager.getResources().getColor(R.color.bottom_text_unchoosed);
        TextView online = (TextView) pager.findViewById(R.id.tv_course_online);
        TextView user = (TextView) pager.findViewById(R.id.tv_my_center);

        pager.findViewById(R.id.rl_class_online).performClick();
        assertEquals(1, viewPager.getCurrentItem());
        assertEquals(chosen, online.getCurrentTextColor());

        viewPager.setCurrentItem(2);
        assertEquals(chosen, user.getCurrentTextColor());
        assertEquals(unchosen, online.getCurrentTextColor());
    }
}
