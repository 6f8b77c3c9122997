/*
 * Drives MainActivity under Robolectric against setup files and database rows that each test
 * writes through AppFiles. It then checks the weight field, the goal text and the arc, the rows
 * and flags the activity writes, and the service, widgets, task and ad it touches. Each test puts
 * its data in place before it starts the activity, so the activity finds that data when it starts.
 */
package com.jallevio.letshydrate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        AppFiles.noon();
    }

    private static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume; idling the main looper
        // afterwards runs anything those steps posted, so the asserts see the finished screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ArcProgress arc(MainActivity activity) {
        return activity.findViewById(R.id.arc_progress);
    }

    @Test
    public void showsWeightGoalAndTodaysIntake() {
        // Worked numbers: 1500 ml of a 2000 ml goal gives a progress of 75 on a max of 100, and
        // the weight 70 is the fourth value of the setup that AppFiles.setup writes.
        AppFiles.write("setup.ini", AppFiles.setup(2000, 250, 0, 0));
        AppFiles.sql("INSERT INTO DailyWater VALUES (?, ?)", AppFiles.today(), 1500);
        MainActivity activity = start(null);
        assertEquals("70", text(activity, R.id.editText5));
        assertEquals("Daily goal: 2000 ml", text(activity, R.id.textView_progress));
        assertEquals(75, arc(activity).getProgress());
        assertEquals(100, arc(activity).getMax());
        assertEquals("1500 / 2000 ml", arc(activity).getBottomText());
    }

    @Test
    public void showsOuncesWithThePartyBonusInTheGoal() {
        // party.txt adds 500 ml, so the goal is 2500 ml. The ounce values match whole-number
        // division by 30 (2500 / 30 = 83, 750 / 30 = 25), while the arc uses millilitres: 750 *
        // 100 / 2500 = 30.
        AppFiles.write("setup.ini", AppFiles.setup(2000, 250, 1, 0));
        AppFiles.write("party.txt", "500\n");
        AppFiles.sql("INSERT INTO DailyWater VALUES (?, ?)", AppFiles.today(), 750);
        MainActivity activity = start(null);
        assertEquals("Daily goal: 83 oz", text(activity, R.id.textView_progress));
        assertEquals(30, arc(activity).getProgress());
        assertEquals("25 / 83 oz", arc(activity).getBottomText());
    }

    @Test
    public void intakeAboveTheGoalRaisesTheArcsMax() {
        AppFiles.write("setup.ini", AppFiles.setup(2000, 250, 0, 0));
        AppFiles.sql("INSERT INTO DailyWater VALUES (?, ?)", AppFiles.today(), 3000);
        MainActivity activity = start(null);
        // 3000 of 2000 ml is 150%, so the max grows to 150 and the arc is full instead of its
        // progress passing the max.
        assertEquals(150, arc(activity).getMax());
        assertEquals(150, arc(activity).getProgress());
    }

    @Test
    public void createsTodaysRowWithZeroWhenMissing() {
        AppFiles.write("setup.ini", AppFiles.setup(2000, 250, 0, 0));
        MainActivity activity = start(null);
        // No DailyWater row existed for today, so the activity must have inserted one holding 0;
        // the date is passed to the query as a string argument.
        assertEquals("0", AppFiles.query("SELECT Glasses FROM DailyWater WHERE MyDate = ?", "" + AppFiles.today()));
        assertEquals("0 / 2000 ml", arc(activity).getBottomText());
    }

    @Test
    public void shortSetupLeavesTheScreenAsLaidOut() {
        // Only six setup values, fewer than the ten AppFiles.setup writes, so the activity fills
        // nothing: the fields keep their layout text and the arc its 0.
        AppFiles.write("setup.ini", "0\n0\n0\n70\n0\n2000\n");
        MainActivity activity = start(null);
        assertEquals("", text(activity, R.id.editText5));
        assertEquals("", text(activity, R.id.textView_progress));
        assertEquals(0, arc(activity).getProgress());
    }

    @Test
    public void prepareDatabaseCreatesTablesSeedsRowsAndCopiesSetup() {
        // An empty database file makes the activity create its tables and seed them.
        AppFiles.write("myDB.db", "");
        AppFiles.write("setup.ini", AppFiles.setup(2000, 250, 0, 1));
        MainActivity activity = start(null);
        // Row 0 holds the setup values joined with colons, row 1 the party bonus (0, as there is
        // no party.txt), and row 2 the sound switch that ReminderTest turns off.
        assertEquals("0:0:0:70:0:2000:250:0:0:1", AppFiles.query("SELECT Value FROM SetupData WHERE id = 0"));
        assertEquals("0", AppFiles.query("SELECT Value FROM SetupData WHERE id = 1"));
        assertEquals("1", AppFiles.query("SELECT Value FROM SetupData WHERE id = 2"));
        // The Ads row is seeded as note_flag 1, reviews 0 and review_flag 0. showAds takes
        // note_flag, and the second start reads the changed row rather than a value kept from the
        // first start.
        assertEquals("100", AppFiles.query("SELECT note_flag || reviews || review_flag FROM Ads WHERE id = 0"));
        assertEquals("1", activity.showAds);

        AppFiles.sql("UPDATE Ads SET note_flag = '0'");
        assertEquals("0", start(null).showAds);
    }

    @Test
    public void startsTheReminderServiceAndRefreshesBothWidgets() {
        AppFiles.write("setup.ini", AppFiles.setup(2000, 250, 0, 0));
        AppFiles.write("times.txt", "00:00\n23:59\n");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppFiles.app()));
        // Binding ids 1 and 2 to the large and small providers lets the activity's refresh reach
        // both, and getViewFor returns what each last received.
        widgets.bindAppWidgetId(1, new ComponentName(AppFiles.app(), StayHydrateWidget.class));
        widgets.bindAppWidgetId(2, new ComponentName(AppFiles.app(), stay_hydrate_widget_small.class));

        MainActivity activity = start(null);
        assertEquals(wecarenotifsrvc.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(((TextView) widgets.getViewFor(1).findViewById(R.id.appwidget_text)).getText().toString().contains("Goal: 2000 ml"));
        assertTrue(((TextView) widgets.getViewFor(2).findViewById(R.id.appwidget_text)).getText().toString().endsWith("0 of\n2000 ml"));
    }

    @Test
    public void aBootStartMovesTheTaskToTheBackOnce() {
        AppFiles.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        SharedPreferences myOptions = AppFiles.app().getSharedPreferences("myOptions", 0);
        assertTrue(myOptions.getBoolean("boot_start", false));
        Intent launch = shadowOf(AppFiles.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The first start from the boot launch moves the task to the back and clears boot_start,
        // so a later ordinary start stays in front.
        assertTrue(shadowOf(start(launch)).isTaskMovedToBack());
        assertFalse(myOptions.getBoolean("boot_start", true));
        assertFalse(shadowOf(start(null)).isTaskMovedToBack());
    }

    @Test
    public void adsResumeWithTheScreenAndPauseWhenItIsLeft() {
        AppFiles.write("setup.ini", AppFiles.setup(2000, 250, 0, 0));
        // An ActivityController is used here instead of start() so the same activity can be paused
        // and resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AdView ad = controller.get().findViewById(R.id.adView);
        controller.pause();
        assertTrue(ad.paused);
        controller.resume();
        shadowOf(getMainLooper()).idle();
        assertFalse(ad.paused);
        assertNull(controller.get().moPubAd);

        // With note_flag 0, a resume leaves the ad paused, so the flag is read again on each
        // resume.
        AppFiles.sql("UPDATE Ads SET note_flag = '0'");
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertTrue(ad.paused);
    }
}
