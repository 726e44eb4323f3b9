/*
 * Checks Alarm_Organization's queue directly. "timedifferences" holds one group of keys per rank:
 * slot in positioningN, phase in phasingN, a stored hour and minute, and the trigger instant in
 * differenceN, with the count in "numberofelements". Ranks stay sorted by trigger time, and
 * AlarmManager is given rank 1. As called here, add takes the trigger hour, minute and second, the
 * media type, the slot and the phase, then the hour and minute to store.
 */
package com.altelor.adam.anti_sleep;

import static com.altelor.adam.anti_sleep.AlarmListTest.alarms;
import static com.altelor.adam.anti_sleep.AlarmListTest.prefs;
import static com.altelor.adam.anti_sleep.AlarmListTest.setNow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmOrganizationTest {

    static final long HOUR = 3600000L;

    Alarm_Organization queue() {
        return new Alarm_Organization(RuntimeEnvironment.getApplication());
    }

    /** Each stored rank as position/phase/hour:minute@seconds after now, read from all five tables. */
    static String[] table(long now) {
        SharedPreferences stored = prefs("timedifferences");
        String[] ranks = new String[stored.getInt("numberofelements", 0)];
        for (int r = 1; r <= ranks.length; r++) {
            ranks[r - 1] = stored.getInt("positioning" + r, 0) + "/" + stored.getInt("phasing" + r, 0) + "/"
                    + stored.getInt("hour" + r, 0) + ":" + stored.getInt("minute" + r, 0) + "@" + (stored.getLong("difference" + r, 0) - now) / 1000;
        }
        return ranks;
    }

    @Test
    public void earliestStaysOnTopAndEqualTimesGoFirst() {
        long now = setNow(5, 0);
        queue().add(8, 0, 0, "Default", 1, 1, 8, 0);
        queue().add(7, 0, 0, "Default", 2, 1, 7, 0);
        queue().add(8, 0, 0, "Default", 3, 1, 8, 0);
        // A later add with an equal time goes ahead of the one already queued, so slot 3 precedes
        // slot 1 at 08:00. The 06:10:30 entry beats them all.
        queue().add(6, 10, 30, "Default", 1, 4, 8, 0);
        assertArrayEquals(new String[] {"1/4/8:0@4230", "2/1/7:0@7200", "3/1/8:0@10800", "1/1/8:0@10800"}, table(now));
        assertEquals((now + 4230000) / 1000, alarms().peekNextScheduledAlarm().triggerAtTime / 1000);

        queue().changeState(2, true);
        // Once slot 2 is marked on, a second add for slot 2 is not queued.
        queue().add(9, 0, 0, "Default", 2, 1, 9, 0);
        assertEquals(4, table(now).length);
    }

    @Test
    public void timeNotLaterThanNowMovesToTomorrow() {
        long now = setNow(10, 30);
        // From 10:30, a time equal to now fires tomorrow, 86400 s away, and 09:50 fires in 84000
        // s, which is 23 h 20 min.
        queue().add(10, 30, 0, "Default", 1, 1, 10, 30);
        queue().add(10, 45, 0, "Default", 2, 1, 10, 45);
        queue().add(9, 50, 0, "Default", 3, 1, 9, 50);
        queue().add(11, 0, 0, "Default", 4, 1, 11, 0);
        assertArrayEquals(new String[] {"2/1/10:45@900", "4/1/11:0@1800", "3/1/9:50@84000", "1/1/10:30@86400"}, table(now));
    }

    /** From 05:00, queues slots 1 to 4 at 06:00 to 09:00 in phases 1, 4, 1 and 2, and returns now. */
    long queueFour() {
        long now = setNow(5, 0);
        queue().add(6, 0, 0, "Default", 1, 1, 6, 0);
        queue().add(7, 0, 0, "Default", 2, 4, 6, 5);
        queue().add(8, 0, 0, "Default", 3, 1, 8, 0);
        queue().add(9, 0, 0, "Default", 4, 2, 8, 30);
        return now;
    }

    @Test
    public void removeClearTopAndCodeCorrectorKeepTablesAligned() {
        long now = queueFour();

        Alarm_Organization queue = queue();
        // detectRank finds the rank for slot 3, phase 1. Removing it shifts later ranks up and
        // deletes the last rank's keys.
        queue.remove(queue.detectRank(3, 1));
        assertArrayEquals(new String[] {"1/1/6:0@3600", "2/4/6:5@7200", "4/2/8:30@14400"}, table(now));
        assertFalse(prefs("timedifferences").contains("difference4"));

        // clearTop drops rank 1 and reschedules AlarmManager to the new top, two hours ahead.
        queue().clearTop("Default");
        assertArrayEquals(new String[] {"2/4/6:5@7200", "4/2/8:30@14400"}, table(now));
        assertFalse(prefs("timedifferences").contains("positioning3"));
        assertEquals((now + 2 * HOUR) / 1000, alarms().peekNextScheduledAlarm().triggerAtTime / 1000);

        // codeCorrector(3) renumbers slot 4 to 3, while slot 2 keeps its number.
        queue().codeCorrector(3);
        assertArrayEquals(new String[] {"2/4/6:5@7200", "3/2/8:30@14400"}, table(now));

        queue().clearTop("Default");
        queue().clearTop("Default");
        // Emptying the queue also cancels the scheduled alarm.
        assertEquals(0, table(now).length);
        assertEquals(null, alarms().peekNextScheduledAlarm());
    }

    @Test
    public void clearAllKeepsOnlyTheChecksAndEmergencies() {
        long now = queueFour();
        // clearAll drops the phase-1 entries and keeps those in phases 4 and 2, with the ranks
        // closed up.
        queue().clearAll();
        assertArrayEquals(new String[] {"2/4/6:5@7200", "4/2/8:30@14400"}, table(now));
        assertFalse(prefs("timedifferences").contains("phasing3"));
    }
}
