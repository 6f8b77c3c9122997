/*
 * Renders a home-screen widget showing today's water intake against the daily goal, the next
 * reminder time, a progress bar and one of three fill images. onUpdate reads goals and unit from
 * the SetupData table, today's amount from DailyWater in myDB.db and times from times.txt, then
 * draws every instance. onReceive passes standard broadcasts to the base class, then handles two
 * tap actions: a text tap opens MainActivity, and an image tap adds one glass to today's row,
 * redraws, and may open a rating prompt or grant a reward via isMonthlyGoalMet. The myOptions
 * preferences and the Ads table carry state between calls.
 */
package com.jallevio.letshydrate;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implementation of App Widget functionality.
 */
public class StayHydrateWidget extends AppWidgetProvider {
    /**
     * Padding in pixels for the image's right and bottom edges. It starts at 0 and each pass
     * converts it from dip to px, which keeps 0 as 0, so the image gets no padding.
     */
    public int paddingPx = 0;

    /**
     * Draws every instance of this widget from stored data. For each instance the goals and
     * today's amount are read from myDB.db, the percentage and next reminder are worked out, and
     * the text, bar and image are pushed with updateAppWidget. Any exception in the loop ends it
     * silently, so later instances keep their old look.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        SharedPreferences prefs = context.getSharedPreferences("myOptions", Context.MODE_PRIVATE);
        // This frame index was stored by the previous update. Each widget's image is set again
        // below from the progress computed for it.
        Integer wLayout = prefs.getInt("WIDGET_LYT", 0);
        // A single RemoteViews is shared by all instances; each loop pass overwrites its text, bar
        // and image before pushing it, and none of the values depend on the id, so every instance
        // gets the same contents.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.stay_hydrate_widget);
        //----- Determines the text size
        Resources mResources = context.getResources();
        DisplayMetrics mMetrics = mResources.getDisplayMetrics();
        // heightPixels is the current display height in raw pixels, so this check depends on the
        // device's pixel count and orientation, not on dp.
        Integer iMetrics = mMetrics.heightPixels;

        // Text is 9 dip at up to 800 px of height and 10 dip above that, e.g. a display 1920 px
        // tall uses 10.
        if (iMetrics <= 800) //---------- Screen heights of 800 px or less
            views.setTextViewTextSize(R.id.appwidget_text, TypedValue.COMPLEX_UNIT_DIP, 9);
        else
            views.setTextViewTextSize(R.id.appwidget_text, TypedValue.COMPLEX_UNIT_DIP, 10);
        paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingPx, mResources.getDisplayMetrics());
        views.setViewPadding(R.id.widget_image, 0, 0, paddingPx, paddingPx);

        // A stored value outside 0 to 2 matches no case, so the layout's own image stays until the
        // loop sets one.
        try {
            switch (wLayout) {
                case 0: {
                    views.setImageViewResource(R.id.widget_image, R.drawable.widget_low_copy);
                    break;
                }
                case 1: {
                    views.setImageViewResource(R.id.widget_image, R.drawable.widget_mid_copy);
                    break;
                }
                case 2: {
                    views.setImageViewResource(R.id.widget_image, R.drawable.widget_full_copy);
                    break;
                }
            }
        } catch (Exception e) {
            ;
        }

        int[] appWidgetIdss;
        // The ids come from the manager for this provider class rather than from the appWidgetIds
        // argument, so every placed instance is redrawn, including ones the system did not list in
        // this call.
        appWidgetIdss = appWidgetManager.getAppWidgetIds(new ComponentName(context, StayHydrateWidget.class));
        try {

            int widgetCount = appWidgetIdss.length;
            for (int i = 0; i < widgetCount; i++) {
                Intent intent;
                Intent intent0;
                int appWidgetId = appWidgetIdss[i];

                // Both broadcasts target this class and use request code 0; their different
                // actions keep the two PendingIntents distinct, since intent equality compares the
                // action. onReceive treats the image tap as the add-a-glass action.
                intent = new Intent(context, StayHydrateWidget.class);
                intent.setAction("android.appwidget.action.UPDATE_CLICK_PREVIOUS");
                views.setOnClickPendingIntent(R.id.widget_image, PendingIntent.getBroadcast(context, 0, intent, 0));
                intent0 = new Intent(context, StayHydrateWidget.class);
                intent0.setAction("Text_Click");
                views.setOnClickPendingIntent(R.id.appwidget_text, PendingIntent.getBroadcast(context, 0, intent0, 0));

                // Calendar.MONTH is zero-based, hence the + 1. The key is year, two-digit month
                // and two-digit day with no separators; a month of 3 becomes "03", giving the
                // eight-digit value compared against MyDate below.
                Calendar c = Calendar.getInstance();
                Integer yy = c.get(Calendar.YEAR);
                Integer mm = c.get(Calendar.MONTH) + 1;
                Integer dd = c.get(Calendar.DAY_OF_MONTH);

                String sYear = String.valueOf(yy);
                String sMonth = String.valueOf(mm);
                String sDay = String.valueOf(dd);
                if (sMonth.length() < 2) {
                    sMonth = "0" + sMonth;
                }
                if (sDay.length() < 2) {
                    sDay = "0" + sDay;
                }

                String sTotalGoal = "";

                //----------- Get DailyWater Glasses
                String myPath = context.getFilesDir().getAbsolutePath() + "/" + "myDB.db";
                // These "0" defaults stand whenever the database or a row cannot be read, so the
                // widget then shows 0/0 ml.
                String sGlasses = "0";
                String sDailyGoal = "0";
                String sExtraDailyGoal = "0";
                String sUnit = "0";
                SQLiteDatabase dbSelect;
                try {
                    // Opening read-write throws if the file is missing; null then skips every
                    // query and keeps the defaults.
                    dbSelect = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
                } catch (Exception e) {
                    dbSelect = null;
                }
                if (dbSelect != null) {
                    Cursor DB_slct = null;
                    try {
                        // If the query throws, DB_slct stays null and the getString below throws
                        // into its own catch, leaving the defaults.
                        DB_slct = dbSelect.rawQuery("SELECT * FROM SetupData", null);
                        DB_slct.moveToFirst();
                    } catch (Exception e) {
                    }

                    //--------- Find the user's goal and unit, as well as his additional premium goal
                    try {
                        // Column 1 of the first SetupData row is a colon-separated string whose
                        // field 5 is the daily goal and field 7 the unit; column 1 of the second
                        // row is the extra goal. A short string or missing row stops at that step
                        // and keeps what was read before it, e.g. goal and unit set but extra goal
                        // still "0".
                        String sSetup = DB_slct.getString(1);
                        String[] iniSetup = sSetup.split(":");
                        sDailyGoal = iniSetup[5];
                        sUnit = iniSetup[7];
                        DB_slct.moveToNext();
                        sExtraDailyGoal = DB_slct.getString(1);

                    } catch (Exception e) {
                    }
                    if (DB_slct != null) {
                        try {
                            DB_slct.close();
                        } catch (Exception e) {
                        }
                    }
                    //---------- Read the amount of water drunk today
                    String theDate = sYear + sMonth + sDay;

                    try {

                        // The date is spliced in unquoted, so SQLite compares MyDate with a
                        // number. Column 1 of the first match is today's amount; with no row
                        // sGlasses stays "0".
                        DB_slct = dbSelect.rawQuery("SELECT * FROM DailyWater WHERE MyDate = " + theDate, null);

                        Integer intList = DB_slct.getCount();

                        if (intList > 0) {
                            DB_slct.moveToFirst();
                            sGlasses = DB_slct.getString(1);
                        }
                    } catch (Exception e) {
                    }
                    if (DB_slct != null)
                        try {
                            DB_slct.close();
                        } catch (Exception e) {
                        }
                }
                // The handle is closed before any display work, so nothing later in this pass uses
                // the database.
                if (dbSelect != null)
                    try {
                        dbSelect.close();
                    } catch (Exception e) {
                    }
                //----------------------------------------
                Integer nGoal = Integer.parseInt(sDailyGoal);// Daily goal
                Integer nExtraGoal = Integer.parseInt(sExtraDailyGoal);// Extra daily goal
                Integer nGlasses = Integer.parseInt(sGlasses);// Water drunk today

                // The shown goal is the sum of both goals, e.g. 2000 plus 500 shows 2500.
                sTotalGoal = String.valueOf(nGoal + nExtraGoal);

                // Truncated to a whole percent. For example, 1500 of 2000 gives 75. A goal sum of
                // 0 gives NaN or Infinity here, which the cast turns into 0 or Integer.MAX_VALUE.
                double d = (double) nGlasses / (double) (nGoal + nExtraGoal);
                d = d * 100;
                Integer nPrecent = (int) d;

                // Add time of next glass
                // -------Read file with times----------
                String sTimes = readTextFile(context, "", "times.txt");
                // readTextFile ends every line with "\n", and split drops the trailing empty
                // string. An empty or missing file gives [""], which is not parsed, so no time is
                // shown.
                String[] arrTimes = sTimes.split("\n");
                // For a file holding 08:00 and 12:00 on two lines this is 2; an empty file gives
                // 0, so the search loop does not run.
                Integer nTimes = sTimes.isEmpty() ? 0 : arrTimes.length;

                SimpleDateFormat dateFormatNow = new SimpleDateFormat("HH:mm", Locale.getDefault());
                String currentTime = dateFormatNow.format(new Date());

                // Both sides become seconds since midnight, e.g. "14:05" is 14 * 3600 + 5 * 60 =
                // 50700, so reminder times compare as plain integers.
                Integer CurrentT = toSecondsOfDay(currentTime); // Convert current time to seconds

                Boolean FirstFound = false;
                int FirstTime = 0;
                int g = 0;

                // Pick the first listed time that is not yet past
                while (g < nTimes) {
                    // Each line must be in H:MM form; one that is not throws inside toSecondsOfDay
                    // and the outer catch ends the pass.
                    Integer nAlert = toSecondsOfDay(arrTimes[g].trim());

                    // A time equal to the current minute counts as next. The loop keeps scanning
                    // but FirstFound blocks later matches, so with 08:00, 12:00 and 18:00 at 13:10
                    // the choice is index 2.
                    if (!(nAlert - CurrentT < 0) && !FirstFound) {
                        FirstFound = true;
                        FirstTime = g;
                    }

                    g = g + 1;
                }
                // If every time has passed, FirstTime stays 0 and the first listed time is shown;
                // with an empty file index 0 is the empty string, which ends up as an empty time.
                String nextTime = arrTimes[FirstTime].trim();

                String nextH = "";
                try {
                    Integer nH = 0;
                    // AM or PM is taken from the 24-hour hour, e.g. "14:30" gives 14 and " PM"; if
                    // parsing fails the suffix stays empty.
                    nH = Integer.parseInt(nextTime.split(":")[0]);

                    if (nH < 12)
                        nextH = " AM";
                    else
                        nextH = " PM";
                } catch (Exception e) {
                }

                // SimpleDateFormat is lenient by default, so "hh:mm" still parses "14:30" as 2:30
                // PM. Formatting with "h:mm a" gives "2:30 PM", the part before the space is kept
                // and nextH is appended, giving "2:30 PM". A parse failure shows the raw trimmed
                // line instead.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
                Date dt = null;
                String newDate = "";
                try {
                    dt = sdf.parse(nextTime);
                    newDate = new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(dt);
                    newDate = newDate.substring(0, newDate.indexOf(" ")) + nextH;
                } catch (Exception e) {
                    newDate = arrTimes[FirstTime].trim();
                }
                String time = newDate;

                // With a max of 100 the bar shows nPrecent directly; above 100, e.g. 125 for 2500
                // of 2000, ProgressBar limits the value to its max.
                views.setProgressBar(R.id.progressBar, 100, nPrecent, false);

                // Remember the frame to show for this progress
                if (nPrecent <= 30)
                    prefs.edit().putInt("WIDGET_LYT", 0).apply();
                // The thresholds are 0 to 30, 31 to 70, and above 70, matching the low, mid and
                // full frames set below.
                if ((nPrecent > 30) && (nPrecent <= 70))
                    prefs.edit().putInt("WIDGET_LYT", 1).apply();
                if (nPrecent > 70)
                    prefs.edit().putInt("WIDGET_LYT", 2).apply();
                // The image uses the same bands as the stored index, e.g. 75 selects the full
                // frame and stores 2.
                views.setImageViewResource(R.id.widget_image, nPrecent <= 30 ? R.drawable.widget_low_copy
                        : nPrecent <= 70 ? R.drawable.widget_mid_copy : R.drawable.widget_full_copy);
                // ------------------------------------------------
                String sNextDrink = context.getResources().getString(R.string.widget_1);
                String sNext = context.getResources().getString(R.string.widget_5);

                // Unit "0" shows three lines: the next time, the goal, and the amount drunk over
                // the goal, e.g. "1500/2000 ml". A unit other than "0" or "1" sets no text, so the
                // previous text stays.
                if (sUnit.equals("0"))// ml
                    views.setTextViewText(R.id.appwidget_text, sNext + " " + time + "\n" + sNextDrink + " " + sTotalGoal + " ml" + "\n" + sGlasses + "/" + sTotalGoal + " ml");

                if (sUnit.equals("1")) {// ounces
                    // Ounces are millilitres divided by 30 and truncated: a goal of 2000 gives 66
                    // and 1500 drunk gives 50, shown as 50/66 oz.
                    String sNewGlasses = String.valueOf((nGoal + nExtraGoal) / 30);

                    double dd2 = nGlasses / 30.0;
                    String snGlasses = String.valueOf((int) dd2);

                    views.setTextViewText(R.id.appwidget_text, sNext + " " + time + "\n" + sNextDrink + " " + sNewGlasses + " oz " + "\n " + snGlasses + "/" + sNewGlasses + " oz");
                }
                // --------------------------------------------------------

                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reports whether the last 30 DailyWater rows average at least 70 percent of the goal. The
     * goal comes from setup.ini, not SetupData, and the extra goal is not added. Fewer than 30
     * rows, a database that cannot be opened, or any read error returns false.
     */
    public boolean isMonthlyGoalMet(Context context) {
        SQLiteDatabase dbSelect;
        Integer nMonthsLength = 0;
        Integer nCounter = 0;
        String sGoals = "";

        // ------- Here we will retrieve the user's drinking goal
        String sSetup = readTextFile(context, "", "setup.ini");
        // readTextFile ends each line with "\n", so splitting gives one entry per file line; entry
        // 5 is the goal and entry 6 the unit.
        String[] iniSetup = sSetup.split("\n");

        String sUnit = ""; //----- 0 = ml 1 = oz
        for (String line : iniSetup) {
            if (nCounter == 5) { //---------- Daily Goal
                sGoals = line;
            }
            if (nCounter == 6) { //---------- Unit ml/oz -------
                sUnit = line;
            }
            nCounter = nCounter + 1;
        }

        // These parses run outside any try, so a missing setup.ini, or one that is short or not
        // numeric, throws NumberFormatException to the caller.
        Integer nUnit = Integer.parseInt(sUnit);
        Integer nGoal = Integer.parseInt(sGoals);

        //----------- Get DailyWater
        String myPath = context.getFilesDir().getAbsolutePath() + "/" + "myDB.db";
        try {
            dbSelect = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            dbSelect = null;
        }
        if (dbSelect != null) {

            Cursor DB_slct = null;
            try {
                // Rows come in the order the query returns them, as there is no ORDER BY; the last
                // 30 are the final 30 of that order.
                DB_slct = dbSelect.rawQuery("SELECT * FROM DailyWater", null);
                Integer nWaterRows = DB_slct.getCount();// -- How many rows are there in the Waters table
                // ---------- With less than 30 rows the percentages are not summed up
                if (nWaterRows >= 30) {
                    // Move to the last row - 30
                    Integer nMovePos = nWaterRows - 30;
                    // With 45 rows the cursor moves to position 15 and the loop reads positions 15
                    // to 44.
                    DB_slct.moveToPosition(nMovePos);
                    // ----------- Now we read the last 30 days
                    nMovePos = 0;
                    Integer nTotalSumPerc = 0;
                    while (nMovePos < 30) {
                        String sGlasses = DB_slct.getString(1);// Day Glasses
                        Integer nGlass = Integer.valueOf(sGlasses);
                        // ------ Calculate the percentage
                        double d = (double) nGlass * 100 / (double) nGoal;
                        Integer nPrecentDay = (int) d;
                        // ------ We add the percentage to the total
                        nTotalSumPerc = nTotalSumPerc + nPrecentDay;

                        // move(1) advances one row per pass; after 30 passes the cursor sits past
                        // the last row read.
                        DB_slct.move(1);
                        nMovePos = nMovePos + 1;
                    }
                    // 2100 is 30 days times 70 percent, so this tests an average of at least 70
                    // percent; days above 100 percent can make up for short days.
                    if (nTotalSumPerc >= 2100) {//--------- 70%

                        try {
                            DB_slct.close();
                        } catch (Exception e) {
                        }
                        try {
                            dbSelect.close();
                        } catch (Exception e) {
                        }

                        return true;
                    }
                }
            } catch (Exception e) {
            }

            // Reached when there are fewer than 30 rows, the sum falls short, or a read failed; a
            // null cursor makes close throw, which is caught.
            try {
                DB_slct.close();
            } catch (Exception e) {
            }

        }
        // When the open failed dbSelect is null and this close throws into its catch, so false is
        // still returned.
        try {
            dbSelect.close();
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Whole days between two epoch-millisecond times, truncated toward zero: 45 hours gives 1, and
     * a date1 of 0 gives the days since the epoch.
     */
    public long daysBetween(long date1, long date2) {
        return (date2 - date1) / (1000 * 60 * 60 * 24);
    }

    /**
     * Returns a text file's contents with every line ended by "\n". An empty sFile reads
     * FromStorage from the app's private files directory through openFileInput; otherwise sFile is
     * read as a path and FromStorage is not used. Read errors, including a missing file, return
     * the empty string.
     */
    public String readTextFile(Context context, String sFile, String FromStorage) {
        String ret = "";
        if (sFile.equals("")) {
            try {
                InputStream inputStream = context.openFileInput(FromStorage);

                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString);
                        stringBuilder.append("\n");
                    }

                    inputStream.close();
                    ret = stringBuilder.toString();
                }
            } catch (IOException e) {
            }
        } else {
            File file = new File(sFile);
            StringBuilder text = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
                ret = text.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return ret;

    }

    /**
     * Turns "H:MM" into seconds since midnight, e.g. "7:30" gives 7 * 3600 + 30 * 60 = 27000. Text
     * after a second colon is not used; input without a colon throws
     * ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
     */
    public int toSecondsOfDay(String time) {
        String[] parts = time.split(":");

        String sHours = parts[0];
        String sMinutes = parts[1];

        Integer nHours = Integer.parseInt(sHours);
        Integer nMinutes = Integer.parseInt(sMinutes);

        nHours = nHours * 3600;
        nMinutes = nMinutes * 60;

        return nHours + nMinutes;
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled

    }

    /**
     * Runs when the first instance of this widget is placed. The toast shows only on a call where
     * FIRST_BIG_WIDGET is absent, because the key is then written as false and read as false on
     * every later call.
     */
    @Override
    public void onEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myOptions", Context.MODE_PRIVATE);
        Boolean first = true;

        //-------- Determines the size of the widget
        Integer wLayout = prefs.getInt("WIDGET_LYT", 0);

        try {
            // If the key holds another type, getBoolean throws ClassCastException, caught here, so
            // first stays true.
            first = prefs.getBoolean("FIRST_BIG_WIDGET", true);
        } catch (Exception e) {
        }
        if (!prefs.contains("FIRST_BIG_WIDGET"))
            prefs.edit().putBoolean("FIRST_BIG_WIDGET", false).apply();


        //------ Determine the size of the widget
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.stay_hydrate_widget);

        try {
            switch (wLayout) {
                case 0: {
                    remoteViews.setImageViewResource(R.id.widget_image, R.drawable.widget_low_copy);
                    break;
                }
                case 1: {
                    remoteViews.setImageViewResource(R.id.widget_image, R.drawable.widget_mid_copy);
                    break;
                }
                case 2: {
                    remoteViews.setImageViewResource(R.id.widget_image, R.drawable.widget_full_copy);
                    break;
                }
            }
        } catch (Exception e) {
            ;
        }

        //---------- Show Toast
        if (first) {

            Toast.makeText(context, context.getResources().getString(R.string.widget_2), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The base class runs first so standard widget broadcasts, such as APPWIDGET_UPDATE reaching
     * onUpdate, are handled; the checks below then match only this provider's tap actions. Every
     * step runs under catches, so a failure leaves the widget as it was.
     */
    @Override
    public void onReceive(Context context, Intent intent) { // Handles the widget's click broadcasts
        super.onReceive(context, intent);
        SharedPreferences prefs = context.getSharedPreferences("myOptions", Context.MODE_PRIVATE);
        // The widget is unlocked by the large widget reward or by a purchase
        Boolean premium = prefs.getBoolean("large_widget", false);
        if (prefs.getBoolean("PURCHASED", false))
            premium = true;

        //-------- Determines the size of the widget
        Integer wLayout = prefs.getInt("WIDGET_LYT", 0);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, StayHydrateWidget.class);
        // These views are built on every broadcast but are pushed to the manager only in the
        // image-tap path below.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.stay_hydrate_widget);

        //----- Determines the text size
        Resources mResources = context.getResources();
        DisplayMetrics mMetrics = mResources.getDisplayMetrics();

        Integer iMetrics = mMetrics.heightPixels;

        if (iMetrics <= 800) //---------- Screen heights of 800 px or less
            remoteViews.setTextViewTextSize(R.id.appwidget_text, TypedValue.COMPLEX_UNIT_DIP, 9);
        else
            remoteViews.setTextViewTextSize(R.id.appwidget_text, TypedValue.COMPLEX_UNIT_DIP, 10);
        paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingPx, mResources.getDisplayMetrics());
        remoteViews.setViewPadding(R.id.widget_image, 0, 0, paddingPx, paddingPx);

        try {
            switch (wLayout) {
                case 0: {
                    remoteViews.setImageViewResource(R.id.widget_image, R.drawable.widget_low_copy);
                    break;
                }
                case 1: {
                    remoteViews.setImageViewResource(R.id.widget_image, R.drawable.widget_mid_copy);
                    break;
                }
                case 2: {
                    remoteViews.setImageViewResource(R.id.widget_image, R.drawable.widget_full_copy);
                    break;
                }
            }
        } catch (Exception e) {
            ;
        }

        //---- Here we check if the user has clicked the TextView
        try {

            // The text-tap action never equals the image-tap actions checked below, so at most one
            // of the two paths runs per broadcast.
            if ("Text_Click".equals(intent.getAction())) {
                // --------- We check to see if the ad is turned off
                String myPath = context.getFilesDir().getAbsolutePath() + "/" + "myDB.db";
                // This open sits outside the inner try; if it fails, the outer catch skips the
                // text-tap action.
                SQLiteDatabase dbSelect = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

                Cursor c = null;
                // note defaults to "1", so when the Ads row cannot be read the tap opens
                // MainActivity only if premium is set; a "0" in column 1 of the first Ads row also
                // allows it.
                String note = "1";

                try {
                    c = dbSelect.rawQuery("SELECT * FROM Ads", null);
                    c.moveToFirst();
                    note = c.getString(1);
                    c.close();
                } catch (Exception e) {
                }
                dbSelect.close();

                if (note.equals("0") || premium) {
                    Intent intent0;
                    intent0 = new Intent(context.getApplicationContext(), MainActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
                    // context; CLEAR_TOP brings an existing MainActivity forward and finishes the
                    // activities above it.
                    intent0.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.getApplicationContext().startActivity(intent0);
                }
            }
        } catch (Exception e) {
        }

        //-------- Here we check if the user has clicked the widget image
        try {
            if ("android.appwidget.action.UPDATE_CLICK_NEXT".equals(intent.getAction())) {


            } else if ("android.appwidget.action.UPDATE_CLICK_PREVIOUS".equals(intent.getAction())) {

                // Get current month, year, day
                Calendar c = Calendar.getInstance();
                // Builds the same eight-digit date key as onUpdate.
                Integer yy = c.get(Calendar.YEAR);
                Integer mm = c.get(Calendar.MONTH) + 1;
                Integer dd = c.get(Calendar.DAY_OF_MONTH);

                String sYear = String.valueOf(yy);
                String sMonth = String.valueOf(mm);
                String sDay = String.valueOf(dd);
                if (sMonth.length() < 2) {
                    sMonth = "0" + sMonth;
                }
                if (sDay.length() < 2) {
                    sDay = "0" + sDay;
                }
                String sTotalGoal = "";
                // ----------------------------------
                //-------- We check if the ad is turned off
                String myPath = context.getFilesDir().getAbsolutePath() + "/" + "myDB.db";
                // This handle stays open through the whole add-a-glass path and is closed after
                // the DailyWater update, or in the else branch when the tap is refused.
                SQLiteDatabase dbSelect = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

                Cursor c3 = null;
                String note = "1";

                try {
                    c3 = dbSelect.rawQuery("SELECT * FROM Ads", null);
                    c3.moveToFirst();
                    note = c3.getString(1);
                    c3.close();
                } catch (Exception e) {
                }

                // Without ads off or premium, the tap changes nothing, and the database handle
                // from above is closed.
                if (note.equals("0") || premium) {
// -----------------------------------

                    //----------- Get DailyWater
                    String sGlasses = "0";
                    String sDailyGoal = "0";
                    String sExtraDailyGoal = "0";
                    String sUnit = "0";
                    // Field 6 of the SetupData string is the amount one tap adds; it stays "0" if
                    // that field cannot be read, so the tap then adds nothing.
                    String sGlassToAdd = "0";

                    Cursor DB_slct = null;
                    try {
                        DB_slct = dbSelect.rawQuery("SELECT * FROM SetupData", null);
                        DB_slct.moveToFirst();
                    } catch (Exception e) {
                    }

                    //--------- Find the user's goal, glass and unit, as well as his additional premium goal
                    try {
                        String sSetup = DB_slct.getString(1);
                        String[] iniSetup = sSetup.split(":");
                        sDailyGoal = iniSetup[5];
                        sGlassToAdd = iniSetup[6];
                        sUnit = iniSetup[7];
                        DB_slct.moveToNext();
                        sExtraDailyGoal = DB_slct.getString(1);

                    } catch (Exception e) {
                    }
                    if (DB_slct != null) {
                        try {
                            DB_slct.close();
                        } catch (Exception e) {
                        }
                    }

                    //---- Here we add one glass to today's total
                    String theDate = sYear + sMonth + sDay;

                    // This query has no try of its own; a failure jumps to the outer catch and
                    // nothing is redrawn. With no row for today nothing is added and sGlasses
                    // stays "0".
                    DB_slct = dbSelect.rawQuery("SELECT * FROM DailyWater WHERE MyDate = " + theDate, null);

                    Integer intList = DB_slct.getCount();

                    if (intList > 0) {
                        DB_slct.moveToFirst();
                        sGlasses = DB_slct.getString(1);
                        Integer nPlus = Integer.parseInt(sGlassToAdd);
                        DB_slct.close();
                        Integer nCurrent = Integer.valueOf(sGlasses);
                        nCurrent = nCurrent + nPlus;
                        sGlasses = String.valueOf(nCurrent);
                        // The new total is written back as a number, e.g. 1500 plus a field-6
                        // amount of 250 stores 1750. Existing rows are updated; this path never
                        // inserts one.
                        dbSelect.execSQL("UPDATE DailyWater SET Glasses = " + sGlasses + " WHERE MyDate = " + theDate);
                    }
                    if (DB_slct != null)
                        try {
                            DB_slct.close();
                        } catch (Exception e) {
                        }

                    //----------------------------------------
                    dbSelect.close();
                    // --------------------
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

                    try {

                        // Each pass repeats the onUpdate drawing with the just-updated sGlasses,
                        // so the display shows the new total without reading the database again.
                        for (int appWidgetId : appWidgetIds) {
                            Integer nGoal = Integer.parseInt(sDailyGoal);// Daily goal
                            Integer nExtraGoal = Integer.parseInt(sExtraDailyGoal);// Extra daily goal
                            Integer nGlasses = Integer.parseInt(sGlasses);// Water drunk today

                            sTotalGoal = String.valueOf(nGoal + nExtraGoal);

                            double d = (double) nGlasses / (double) (nGoal + nExtraGoal);
                            d = d * 100;
                            Integer nPrecent = (int) d;

                            // Add time of next glass
                            // -------Read file with times----------
                            String sTimes = readTextFile(context, "", "times.txt");
                            String[] arrTimes = sTimes.split("\n");
                            Integer nTimes = sTimes.isEmpty() ? 0 : arrTimes.length;

                            SimpleDateFormat dateFormatNow = new SimpleDateFormat("HH:mm", Locale.getDefault());
                            String currentTime = dateFormatNow.format(new Date());

                            Integer CurrentT = toSecondsOfDay(currentTime); // Convert current time to seconds

                            Boolean FirstFound = false;
                            int FirstTime = 0;
                            int g = 0;

                            // Pick the first listed time that is not yet past
                            while (g < nTimes) {
                                Integer nAlert = toSecondsOfDay(arrTimes[g].trim());

                                if (!(nAlert - CurrentT < 0) && !FirstFound) {
                                    FirstFound = true;
                                    FirstTime = g;
                                }

                                g = g + 1;
                            }
                            String nextTime = arrTimes[FirstTime].trim();

                            String nextH = "";
                            try {
                                Integer nH = 0;
                                nH = Integer.parseInt(nextTime.split(":")[0]);

                                if (nH < 12)
                                    nextH = " AM";
                                else
                                    nextH = " PM";
                            } catch (Exception e) {
                            }

                            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
                            Date dt = null;
                            String newDate = "";
                            try {
                                dt = sdf.parse(nextTime);
                                newDate = new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(dt);
                                newDate = newDate.substring(0, newDate.indexOf(" ")) + nextH;
                            } catch (Exception e) {
                                newDate = arrTimes[FirstTime].trim();
                            }
                            String time = newDate;

                            remoteViews.setProgressBar(R.id.progressBar, 100, nPrecent, false);

                            // Remember the frame to show for this progress
                            if (nPrecent <= 30)
                                prefs.edit().putInt("WIDGET_LYT", 0).apply();
                            if ((nPrecent > 30) && (nPrecent <= 70))
                                prefs.edit().putInt("WIDGET_LYT", 1).apply();
                            if (nPrecent > 70)
                                prefs.edit().putInt("WIDGET_LYT", 2).apply();
                            remoteViews.setImageViewResource(R.id.widget_image, nPrecent <= 30 ? R.drawable.widget_low_copy
                                    : nPrecent <= 70 ? R.drawable.widget_mid_copy : R.drawable.widget_full_copy);
                            // ------------------------------------------------
                            String sNextDrink = context.getResources().getString(R.string.widget_1);
                            String sNext = context.getResources().getString(R.string.widget_5);

                            if (sUnit.equals("0"))// ml
                                remoteViews.setTextViewText(R.id.appwidget_text, sNext + " " + time + "\n" + sNextDrink + " " + sTotalGoal + " ml" + "\n" + sGlasses + "/" + sTotalGoal + " ml");

                            if (sUnit.equals("1")) {// ounces
                                String sNewGlasses = String.valueOf((nGoal + nExtraGoal) / 30);

                                double dd2 = nGlasses / 30.0;
                                String snGlasses = String.valueOf((int) dd2);

                                remoteViews.setTextViewText(R.id.appwidget_text, sNext + " " + time + "\n" + sNextDrink + " " + sNewGlasses + " oz " + "\n " + snGlasses + "/" + sNewGlasses + " oz");
                            }

                            // Every 30 days ask for a review, unless the user already rated or declined
                            try {
                                // FIRST_HIT_DATE defaults to 0, so the first tap finds far more
                                // than 30 days, stores now and may open the rating prompt. Because
                                // the timestamp is reset inside the loop, with several instances
                                // only the first pass can trigger it.
                                long firstHitDate = prefs.getLong("FIRST_HIT_DATE", 0);

                                long currentTime2 = (new Date()).getTime();
                                long totalDays = daysBetween(firstHitDate, currentTime2);
                                if (totalDays >= 30) {
                                    prefs.edit().putLong("FIRST_HIT_DATE", currentTime2).apply();

                                    // RATED and NEVER_RATE are only read here; when either is true
                                    // the timestamp still resets but nothing opens.
                                    Boolean rated = prefs.getBoolean("RATED", false);
                                    Boolean never_rated = prefs.getBoolean("NEVER_RATE", false);

                                    if (!rated && !never_rated) {
                                        Intent dialogIntent = new Intent(context, MainActivity.class);
                                        dialogIntent.putExtra("rvw", "showreviewdlg");
                                        // SINGLE_TOP hands the intent and its "rvw" extra to a
                                        // MainActivity already on top instead of starting a second
                                        // one.
                                        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        context.startActivity(dialogIntent);
                                    }
                                }
                            } catch (Exception e) {
                            }

                            // The instance is redrawn before the Ads checks below, so a failure
                            // there does not stop this update.
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            // _______ Show the review dialog if it was requested
                            SQLiteDatabase dbSelect2 = SQLiteDatabase.openDatabase(context.getFilesDir().getAbsolutePath() + "/" + "myDB.db", null, SQLiteDatabase.OPEN_READWRITE);

                            try {
                                Cursor c2 = dbSelect2.rawQuery("SELECT * FROM Ads", null);
                                c2.moveToFirst();
                                String note2 = c2.getString(3);
                                if (note2.equals("1")) {
                                    dbSelect2.execSQL("UPDATE Ads SET review_flag='0' WHERE id = 0 ");
                                    Intent dialogIntent = new Intent(context, MainActivity.class);
                                    dialogIntent.putExtra("rvw", "showreviewdlg");
                                    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    context.startActivity(dialogIntent);
                                }
                                c2.close();
                            } catch (Exception e) {
                            }
                            dbSelect2.close();
                            // --- Check if the user has passed his monthly goal
                            Boolean bMonthlyGoalMet = isMonthlyGoalMet(context);

                            if (bMonthlyGoalMet) {
                                SQLiteDatabase dbSelect3 = SQLiteDatabase.openDatabase(context.getFilesDir().getAbsolutePath() + "/" + "myDB.db", null, SQLiteDatabase.OPEN_READWRITE);
                                try {
                                    Cursor c2 = dbSelect3.rawQuery("SELECT * FROM Ads", null);
                                    c2.moveToFirst();
                                    String show = c2.getString(1);
                                    String review = c2.getString(2);
                                    // The reward is granted once: only when column 1 is "1" and
                                    // column 2 is "0", which it sets to '1'. Setting review_flag to
                                    // '1' also queues the review dialog for the next tap.
                                    if (show.equals("1") && review.equals("0")) {
                                        // This toast appears only on the tap that grants the
                                        // reward, since column 2 no longer reads "0" afterwards.
                                        Toast.makeText(context, context.getString(R.string.main_activ21), Toast.LENGTH_LONG).show();
                                        dbSelect3.execSQL("UPDATE Ads SET reviews='1' WHERE id = 0 ");
                                        dbSelect3.execSQL("UPDATE Ads SET review_flag='1' WHERE id = 0 ");
                                        // large_widget makes premium true on later broadcasts, so
                                        // both taps then work even though column 1 of the Ads row
                                        // is "1" rather than "0".
                                        prefs.edit().putBoolean("large_widget", true).apply();
                                    }
                                    c2.close();
                                } catch (Exception e) {
                                }
                                dbSelect3.close();
                            }
                            //------------------------------
                        }
                    } catch (Exception e) {
                    }
                } else dbSelect.close();
            }
        } catch (Exception e) {
        }

    }
}
