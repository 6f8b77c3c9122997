/*
 * Robolectric tests of the large home-screen widget, StayHydrateWidget, driven through the Widgets
 * helper that places, updates and taps it. Each test starts from the same data: a goal of 2000 ml
 * with 250 ml glasses in SetupData row 0, and 1000 ml already drunk today in DailyWater. Tests
 * then change the Ads row or myOptions flags, and check the widget's text and progress, today's
 * intake, and any activity the taps start, including the review dialog in MainActivity.
 */
package com.jallevio.letshydrate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LargeWidgetTest {

    private final SharedPreferences myOptions = AppFiles.app().getSharedPreferences("myOptions", 0);

    @Before
    public void setUp() {
        Widgets.setUpFiles();
        // Ten setup values joined by ':'; 2000 is the goal, 250 the glass, and index 7 the unit, 0
        // here.
        AppFiles.sql("UPDATE SetupData SET Value = ? WHERE id = 0", "0:0:0:70:0:2000:250:0:0:0");
        // AppFiles.sql creates myDB.db with the app's schema first, so this row lands in the same
        // tables the widget reads.
        AppFiles.sql("INSERT INTO DailyWater VALUES (?, ?)", AppFiles.today(), 1000);
    }

    private static String today() {
        // Today's intake as text, or null when there is no row.
        return AppFiles.query("SELECT Glasses FROM DailyWater WHERE MyDate = ?", "" + AppFiles.today());
    }

    @Test
    public void updateShowsNextReminderGoalIntakeAndProgress() {
        Widgets.place(StayHydrateWidget.class, 3);
        Widgets.place(StayHydrateWidget.class, 4);
        for (int id : new int[] {3, 4}) {
            // 1000 of 2000 ml is half, so the bar reads 50.
            assertEquals("Next: 1:15 PM\nGoal: 2000 ml\n1000/2000 ml", Widgets.text(id));
            assertEquals(50, ((ProgressBar) Widgets.view(id, R.id.progressBar)).getProgress());
        }
        assertEquals(1, myOptions.getInt("WIDGET_LYT", -1));

        // Only index 7 changes, from 0 to 1; the same goal and 1500 ml then read 66 and 50 oz, and
        // WIDGET_LYT moves from 1 to 2.
        AppFiles.sql("UPDATE SetupData SET Value = ? WHERE id = 0", "0:0:0:70:0:2000:250:1:0:0");
        AppFiles.sql("UPDATE DailyWater SET Glasses = 1500");
        Widgets.update(StayHydrateWidget.class);
        assertEquals("Next: 1:15 PM\nGoal: 66 oz \n 50/66 oz", Widgets.text(3));
        assertEquals(2, myOptions.getInt("WIDGET_LYT", -1));
    }

    @Test
    public void withoutReminderTimesUpdatesAndTapsStillRedraw() {
        AppFiles.file("times.txt").delete();
        myOptions.edit().putBoolean("PURCHASED", true).commit();
        Widgets.place(StayHydrateWidget.class, 3);
        // Without times.txt the "Next:" line is left empty, and the widget still draws.
        assertEquals("Next: \nGoal: 2000 ml\n1000/2000 ml", Widgets.text(3));
        Widgets.tap(3, R.id.widget_image);
        // PURCHASED lets the tap add one 250 ml glass: 1000 + 250 = 1250.
        assertEquals("Next: \nGoal: 2000 ml\n1250/2000 ml", Widgets.text(3));
    }

    @Test
    public void textSizeFollowsTheScreenHeight() {
        Widgets.place(StayHydrateWidget.class, 3);
        assertEquals(9f, ((TextView) Widgets.view(3, R.id.appwidget_text)).getTextSize(), 0f);
        // The h900dp qualifier makes the screen taller, and the text grows from 9 to 10.
        RuntimeEnvironment.setQualifiers("h900dp");
        Widgets.update(StayHydrateWidget.class);
        assertEquals(10f, ((TextView) Widgets.view(3, R.id.appwidget_text)).getTextSize(), 0f);
    }

    @Test
    public void imageTapAddsAGlassOnlyForPremiumOrAdsOff() {
        Widgets.place(StayHydrateWidget.class, 3);
        Widgets.tap(3, R.id.widget_image);
        // By default note_flag is "1" and nothing is bought, so the tap adds nothing.
        assertEquals("1000", today());

        AppFiles.sql("UPDATE Ads SET note_flag = '0'");
        Widgets.tap(3, R.id.widget_image);
        // With ads off the tap adds a glass, and the widget shows the new total.
        assertEquals("1250", today());
        assertTrue(Widgets.text(3).endsWith("1250/2000 ml"));

        AppFiles.sql("UPDATE Ads SET note_flag = '1'");
        // The large_widget flag lets the tap count even with ads back on: 1250 + 250 = 1500.
        myOptions.edit().putBoolean("large_widget", true).commit();
        Widgets.tap(3, R.id.widget_image);
        assertEquals("1500", today());
    }

    @Test
    public void textTapOpensTheAppOnlyForPremiumOrAdsOff() {
        Widgets.place(StayHydrateWidget.class, 3);
        Widgets.tap(3, R.id.appwidget_text);
        // Without PURCHASED the text tap starts nothing.
        assertNull(shadowOf(AppFiles.app()).getNextStartedActivity());

        myOptions.edit().putBoolean("PURCHASED", true).commit();
        Widgets.tap(3, R.id.appwidget_text);
        assertEquals(MainActivity.class.getName(),
                shadowOf(AppFiles.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thirtyGoodDaysUnlockTheLargeWidget() {
        myOptions.edit().putBoolean("PURCHASED", true).commit();
        Widgets.place(StayHydrateWidget.class, 3);
        Widgets.checkMonthlyReward(3, R.id.widget_image);
    }

    @Test
    public void aReviewRequestOpensTheReviewDialog() {
        Widgets.place(StayHydrateWidget.class, 3);
        // Ads off makes the tap count; review_flag '1' asks for a review.
        AppFiles.sql("UPDATE Ads SET note_flag = '0', review_flag = '1'");
        Widgets.tap(3, R.id.widget_image);
        // Sending the request sets review_flag back to '0'.
        assertEquals("0", AppFiles.query("SELECT review_flag FROM Ads"));
        Intent request = shadowOf(AppFiles.app()).getNextStartedActivity();
        assertEquals("showreviewdlg", request.getStringExtra("rvw"));

        // The intent carrying rvw=showreviewdlg makes onCreate show the dialog.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, request).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(myOptions.getBoolean("RATED", false));
        assertEquals("market://details?id=com.jallevio.letshydrate",
                shadowOf(main.get()).getNextStartedActivity().getDataString());

        // onNewIntent shows the dialog again for an activity that is already running.
        main.newIntent(request);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(myOptions.getBoolean("NEVER_RATE", false));
    }

    @Test
    public void theReviewIsAskedEveryThirtyDaysUntilRatedOrRefused() {
        Widgets.place(StayHydrateWidget.class, 3);
        AppFiles.sql("UPDATE Ads SET note_flag = '0'");
        // 31L keeps the product in long: 31 × 24 × 3600 × 1000 = 2,678,400,000, past the int
        // range.
        myOptions.edit().putLong("FIRST_HIT_DATE", System.currentTimeMillis() - 31L * 24 * 3600 * 1000).commit();
        Widgets.tap(3, R.id.widget_image);
        assertEquals("showreviewdlg", shadowOf(AppFiles.app()).getNextStartedActivity().getStringExtra("rvw"));
        // A second tap straight after the first asks for nothing.
        Widgets.tap(3, R.id.widget_image);
        assertNull(shadowOf(AppFiles.app()).getNextStartedActivity());

        // Even with the first date set to 0, RATED stops the request.
        myOptions.edit().putLong("FIRST_HIT_DATE", 0).putBoolean("RATED", true).commit();
        Widgets.tap(3, R.id.widget_image);
        assertNull(shadowOf(AppFiles.app()).getNextStartedActivity());
    }

    @Test
    public void theFirstEnableShowsTheWelcome() {
        // The text is the welcome the first placed widget is expected to show.
        Widgets.checkWelcomeOnce(StayHydrateWidget.class, "Tap the picture to add a glass, tap the text to open the app.");
    }
}
