/*
 * Checks that each of the three main-menu buttons, when clicked, launches its matching screen, by
 * reading the intent that Robolectric records for the next started activity.
 */
package com.dalmetec.lebanoncartickets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachButtonStartsItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertStarts(activity, activity.btSpeedTicketCalc, SpeedCalculatorActivity.class);
        assertStarts(activity, activity.btParkMeter, ParkMeterActivity.class);
        assertStarts(activity, activity.btMechanicFees, MechanicFeesActivity.class);
    }

    private static void assertStarts(MainActivity activity, android.view.View button,
                                     Class<? extends Activity> screen) {
        button.performClick();
        // getNextStartedActivity removes the intent it returns from the queue, so each call checks
        // only the intent from the click just above it, and the three checks can share one
        // activity.
        assertEquals(screen.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
