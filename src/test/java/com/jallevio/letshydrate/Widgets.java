package com.jallevio.letshydrate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** Places widgets the way a launcher does and taps them. */
final class Widgets {

    /** At 12:xx local time: a 2000 ml goal, reminders at 08:00, 13:15 and 21:00, and no review due. */
    static void setUpFiles() {
        AppFiles.noon();
        AppFiles.write("setup.ini", AppFiles.setup(2000, 250, 0, 0));
        AppFiles.write("times.txt", "08:00\n13:15\n21:00\n");
        // A first-hit date of now keeps the thirty-day review prompt from firing.
        AppFiles.app().getSharedPreferences("myOptions", 0).edit()
                .putLong("FIRST_HIT_DATE", System.currentTimeMillis()).commit();
    }

    static ShadowAppWidgetManager manager() {
        return shadowOf(AppWidgetManager.getInstance(AppFiles.app()));
    }

    /** Places a widget of the provider under the id and sends the provider its update. */
    static void place(Class<? extends AppWidgetProvider> provider, int id) {
        ComponentName component = new ComponentName(AppFiles.app(), provider);
        // Binding comes first so that getAppWidgetIds in update includes the new id.
        manager().bindAppWidgetId(id, component);
        update(provider);
    }

    static void update(Class<? extends AppWidgetProvider> provider) {
        ComponentName component = new ComponentName(AppFiles.app(), provider);
        // The update carries every id bound to the provider, not only the new one.
        AppFiles.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(AppFiles.app()).getAppWidgetIds(component)));
        shadowOf(getMainLooper()).idle();
    }

    static View view(int id, int viewId) {
        return manager().getViewFor(id).findViewById(viewId);
    }

    static String text(int id) {
        return ((TextView) view(id, R.id.appwidget_text)).getText().toString();
    }

    /** Taps the view, which sends the broadcast its PendingIntent carries. */
    static void tap(int id, int viewId) {
        // Under Robolectric, performClick fires the view's PendingIntent; the idle then runs the
        // provider's handling of it.
        view(id, viewId).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Leaves that many days of DailyWater, today's last, each with that intake. */
    static void days(int days, int glasses) {
        AppFiles.sql("DELETE FROM DailyWater");
        // Days are inserted oldest first and dated 20200100 + day, so 29 days give 20200128 down
        // to 20200101. Today's row is inserted last.
        for (int day = days - 1; day >= 0; day--)
            AppFiles.sql("INSERT INTO DailyWater VALUES (?, ?)", day == 0 ? AppFiles.today() : 20200100 + day, glasses);
    }

    /**
     * Taps after 29 good days and after 30 days at half the goal, which grant nothing, then after 30
     * good days (75% of setup.ini's 2000), which grant the monthly reward.
     */
    static void checkMonthlyReward(int id, int viewId) {
        // 1500 ml is 75% of 2000. Both 29 such days and 30 days of 1000 ml (50%) fall short of the
        // reward.
        days(29, 1500);
        tap(id, viewId);
        days(30, 1000);
        tap(id, viewId);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(AppFiles.app().getSharedPreferences("myOptions", 0).getBoolean("large_widget", false));

        days(30, 1500);
        tap(id, viewId);
        assertEquals("Monthly goal reached! The large widget is now unlocked.", ShadowToast.getTextOfLatestToast());
        // The reward also sets note_flag and review_flag to 1.
        assertEquals("11", AppFiles.query("SELECT note_flag || review_flag FROM Ads"));
        assertTrue(AppFiles.app().getSharedPreferences("myOptions", 0).getBoolean("large_widget", false));
    }

    /** Enables the provider twice: only the first time shows the welcome. */
    static void checkWelcomeOnce(Class<? extends AppWidgetProvider> provider, String welcome) {
        // Both broadcasts are sent before the looper is idled, yet only one toast may appear.
        for (int i = 0; i < 2; i++)
            AppFiles.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(AppFiles.app(), provider));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(welcome, ShadowToast.getTextOfLatestToast());
    }
}
