/*
 * Places the small widget through Widgets, on the files from Widgets.setUpFiles, and checks its
 * text, the glass its button adds, the app launch from its text, the monthly reward, the review
 * prompt and the welcome. prepare() writes the SetupData rows the widget reads: row 0 with the
 * chosen unit, and row 1 with a 500 ml bonus that turns the 2000 ml goal into 2500. It also adds
 * today's intake.
 */
package com.jallevio.letshydrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmallWidgetTest {

    private final SharedPreferences myOptions = AppFiles.app().getSharedPreferences("myOptions", 0);

    @Before
    public void setUp() {
        Widgets.setUpFiles();
    }

    private static void prepare(int unit, int drank) {
        AppFiles.sql("UPDATE SetupData SET Value = ? WHERE id = 0", "0:0:0:70:0:2000:250:" + unit + ":0:0");
        AppFiles.sql("UPDATE SetupData SET Value = ? WHERE id = 1", "500");
        AppFiles.sql("INSERT INTO DailyWater VALUES (?, ?)", AppFiles.today(), drank);
    }

    @Test
    public void updateShowsNextReminderIntakeAndGoal() {
        Widgets.place(stay_hydrate_widget_small.class, 7);
        // Before prepare the widget shows 0 of 0 ml; 13:15 is the first time in setUpFiles' list
        // still to come.
        assertEquals("++ 13:15\n0 of\n0 ml", Widgets.text(7));

        prepare(0, 750);
        Widgets.place(stay_hydrate_widget_small.class, 8);
        // The update for id 8 carries every id bound to the provider, so widget 7 is redrawn with
        // the new values too.
        for (int id : new int[] {7, 8})
            assertEquals("++ 13:15\n750 of\n2500 ml", Widgets.text(id));

        AppFiles.sql("UPDATE SetupData SET Value = ? WHERE id = 0", "0:0:0:70:0:2000:250:1:0:0");
        Widgets.update(stay_hydrate_widget_small.class);
        // In ounces, with whole-number division: 750 / 30 = 25 and 2500 / 30 = 83.
        assertEquals("++ 13:15\n25 of\n83 oz", Widgets.text(7));
    }

    @Test
    public void buttonTapAddsAGlassToTodaysRow() {
        prepare(0, 750);
        Widgets.place(stay_hydrate_widget_small.class, 7);
        // A tap adds 250 ml, the glass size in the setup, to today's row: 750 + 250 = 1000.
        Widgets.tap(7, R.id.btnPreviousView);
        assertEquals("++ 13:15\n1000 of\n2500 ml", Widgets.text(7));
        assertEquals("1000", AppFiles.query("SELECT Glasses FROM DailyWater"));

        AppFiles.sql("UPDATE DailyWater SET MyDate = 20200101");
        // Once the only row is dated 2020, the tap leaves that row at 1000.
        Widgets.tap(7, R.id.btnPreviousView);
        assertEquals("1000", AppFiles.query("SELECT Glasses FROM DailyWater"));
    }

    @Test
    public void withoutReminderTimesUpdatesAndTapsStillRedraw() {
        AppFiles.file("times.txt").delete();
        prepare(0, 750);
        Widgets.place(stay_hydrate_widget_small.class, 7);
        // With no times.txt the reminder part is empty, but the intake still shows and changes
        // with a tap.
        assertEquals("++ \n750 of\n2500 ml", Widgets.text(7));
        Widgets.tap(7, R.id.btnPreviousView);
        assertEquals("++ \n1000 of\n2500 ml", Widgets.text(7));
    }

    @Test
    public void textTapOpensTheApp() {
        Widgets.place(stay_hydrate_widget_small.class, 7);
        Widgets.tap(7, R.id.appwidget_text);
        assertEquals(MainActivity.class.getName(),
                shadowOf(AppFiles.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thirtyGoodDaysUnlockTheLargeWidget() {
        prepare(0, 0);
        Widgets.place(stay_hydrate_widget_small.class, 7);
        Widgets.checkMonthlyReward(7, R.id.btnPreviousView);
    }

    @Test
    public void aReviewIsAskedOnRequestAndEveryThirtyDays() {
        prepare(0, 750);
        Widgets.place(stay_hydrate_widget_small.class, 7);
        AppFiles.sql("UPDATE Ads SET review_flag = '1'");
        // A set review_flag makes the tap clear it and start exactly one activity carrying the rvw
        // extra.
        Widgets.tap(7, R.id.btnPreviousView);
        assertEquals("0", AppFiles.query("SELECT review_flag FROM Ads"));
        assertEquals("showreviewdlg", shadowOf(AppFiles.app()).getNextStartedActivity().getStringExtra("rvw"));
        assertNull(shadowOf(AppFiles.app()).getNextStartedActivity());

        // A FIRST_HIT_DATE of 0 puts first use more than thirty days back, which asks for a review
        // again; NEVER_RATE stops the prompt.
        myOptions.edit().putLong("FIRST_HIT_DATE", 0).commit();
        Widgets.tap(7, R.id.btnPreviousView);
        assertEquals("showreviewdlg", shadowOf(AppFiles.app()).getNextStartedActivity().getStringExtra("rvw"));

        myOptions.edit().putLong("FIRST_HIT_DATE", 0).putBoolean("NEVER_RATE", true).commit();
        Widgets.tap(7, R.id.btnPreviousView);
        assertNull(shadowOf(AppFiles.app()).getNextStartedActivity());
    }

    @Test
    public void theFirstEnableShowsTheWelcome() {
        Widgets.checkWelcomeOnce(stay_hydrate_widget_small.class, "Tap the button to add a glass, tap the text to open the app.");
    }
}
