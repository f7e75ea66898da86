/*
 * Pins down pure helpers: the class-time label and countdown text from TimeUtil, and the filtering
 * done by KVListBuilder. Times are Unix seconds built in the default time zone, so the expected
 * labels follow the machine's local clock.
 */
package com.melmedor;

import com.melmedor.model.KeyValue;
import com.melmedor.util.TimeUtil;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RulesTest extends AppTestSupport {

    /**
     * Returns local-time seconds for a 1-based month; clear() zeroes seconds and milliseconds, so
     * each result is a whole minute.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis() / 1000;
    }

    @Test
    public void classTimeNamesTheDayAndDropsTheLeadingZeroOfTheMonth() {
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH) + 1, day = today.get(Calendar.DAY_OF_MONTH);
        // Today's label leaves the month unpadded but gives the day two digits, for example 3月05日.
        assertEquals(String.format("%d月%02d日 (今天) 08: 05", month, day),
                TimeUtil.getMelmedorTime(at(year, month, day, 8, 5)));
        // Calendar is lenient, so day + 1 and day - 1 roll across month and year ends, and the
        // labels still read tomorrow and yesterday.
        assertTrue(TimeUtil.getMelmedorTime(at(year, month, day + 1, 8, 5)).endsWith("(明天) 08: 05"));
        assertTrue(TimeUtil.getMelmedorTime(at(year, month, day - 1, 8, 5)).endsWith("(昨天) 08: 05"));
        // another year: the long form; 2001-03-05 was a Monday
        assertEquals("2001年03月05日 (周一) 10: 07", TimeUtil.getMelmedorTime(at(2001, 3, 5, 10, 7)));
    }

    @Test
    public void countdownToClassTakesTheTwoLargestUnits() {
        // Each start adds 30 s beyond whole units, so the seconds never change which units are
        // shown.
        long now = System.currentTimeMillis() / 1000;
        // An end in the past reads as finished; a start in the past with an end still ahead reads
        // as running.
        assertEquals("已完课", TimeUtil.getTimeFromClassOn(now - 7200, now - 3600));
        assertEquals("课程正在进行", TimeUtil.getTimeFromClassOn(now - 60, now + 3600));
        String before = "距离上课时间还有";
        assertEquals(before + "2天3小时", TimeUtil.getTimeFromClassOn(now + 2 * 86400 + 3 * 3600 + 30, now + 3 * 86400));
        // With zero hours after the days, only the days are shown rather than 2天0小时.
        assertEquals(before + "2天", TimeUtil.getTimeFromClassOn(now + 2 * 86400 + 30, now + 3 * 86400));
        assertEquals(before + "5小时7分钟", TimeUtil.getTimeFromClassOn(now + 5 * 3600 + 7 * 60 + 30, now + 86400));
        assertEquals(before + "3分钟", TimeUtil.getTimeFromClassOn(now + 3 * 60 + 30, now + 3600));
        // the clock may pass a second between the two readings
        assertTrue(TimeUtil.getTimeFromClassOn(now + 45, now + 3600).matches(before + "4[45]秒"));
    }

    @Test
    public void builderSkipsEmptyPairsButKeepsIntValues() {
        // The empty value, the null value and the empty key are dropped, while the int 0 is kept
        // and becomes "0", leaving two pairs.
        List<KeyValue> kvs = new KeyValue.KVListBuilder().add("name", "张三").add("avatar", "").add("job", null)
                .add("", "x").add("work_year", 0).build();
        assertEquals(2, kvs.size());
        assertEquals("name=张三", kvs.get(0).key + "=" + kvs.get(0).value);
        assertEquals("work_year=0", kvs.get(1).key + "=" + kvs.get(1).value);
    }
}
