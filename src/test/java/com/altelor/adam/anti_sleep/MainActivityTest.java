/*
 * Builds MainActivity through create, start and resume, and checks that both the alarm list and
 * the add button are shown on screen.
 */
package com.altelor.adam.anti_sleep;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithAlarmListAndAddButton() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.alarmlist).isShown());
        assertTrue(activity.findViewById(R.id.add_alarm_button).isShown());
    }
}
