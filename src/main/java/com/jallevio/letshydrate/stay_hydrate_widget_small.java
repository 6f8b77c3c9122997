/*
 * Shows a home-screen widget with today's water intake against the daily goal plus bonus, in ml or
 * oz, and the next reminder time from times.txt. onUpdate attaches two click actions that
 * broadcast back to this provider, then redraws the text without changing any data. onReceive
 * handles those broadcasts: a tap on the text opens MainActivity, and the button adds one glass to
 * today's DailyWater row before redrawing and running the review-prompt checks. Setup values come
 * from the SetupData rows in myDB.db, while the review checks use the Ads table, the myOptions
 * preferences and isMonthlyGoalMet, which reads setup.ini. Database and parse failures are
 * swallowed; they either fall back to zero values or skip the rest of the step.
 */
package com.jallevio.letshydrate;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
 * The provider keeps no fields, so each callback reopens the database and rereads the files it
 * needs.
 */
public class stay_hydrate_widget_small extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns the standard widget broadcasts into calls to onUpdate, onEnabled
        // and onDisabled; the custom actions fall through to the checks below.
        super.onReceive(context, intent);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context,
                stay_hydrate_widget_small.class);
        // This is a fresh RemoteViews in which only the text is set.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.stay_hydrate_widget_small);

        String myGoal, myGlass, myDrank, myBonus, myStyle;
        String setupFields[];
        SQLiteDatabase myDatabase;
        Cursor resultSet;
        SharedPreferences myOptions = context.getSharedPreferences("myOptions", Context.MODE_PRIVATE);

        try {
            // Text_Click is the action that onUpdate binds to the text view.
            if ("Text_Click".equals(intent.getAction())) {
                Intent intent2 = new Intent(context.getApplicationContext(), MainActivity.class);
                // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TOP
                // brings an existing MainActivity forward and finishes any activities above it.
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.getApplicationContext().startActivity(intent2);
            }
        } catch (Exception ignored) {
        }

        try {

            // This is the action that onUpdate binds to btnPreviousView; it records one more glass
            // for today.
            if ("android.appwidget.action.UPDATE_CLICK_PREVIOUS".equals(intent.getAction())) {

                final Calendar c = Calendar.getInstance();
                Integer curYear = c.get(Calendar.YEAR);
                Integer curMonth = c.get(Calendar.MONTH) + 1;
                Integer curDay = c.get(Calendar.DAY_OF_MONTH);
                String curYearStr = String.valueOf(curYear);
                String curMonthStr = String.valueOf(curMonth);
                String curDayStr = String.valueOf(curDay);
                // Padding keeps the date key at eight digits; for example, month 3 and day 7
                // become "03" and "07".
                if (curMonthStr.length() < 2)
                    curMonthStr = "0" + curMonthStr;
                if (curDayStr.length() < 2)
                    curDayStr = "0" + curDayStr;

                try {
                    myDatabase = SQLiteDatabase.openDatabase(context.getFilesDir().getAbsolutePath() + "/myDB.db", null, SQLiteDatabase.OPEN_READWRITE);
                    // These defaults stand if reading SetupData fails part-way.
                    myGoal = "0";
                    myGlass = "0";
                    myStyle = "0";
                    myBonus = "0";
                    try {
                        resultSet = myDatabase.rawQuery("SELECT * FROM SetupData", null);
                        resultSet.moveToFirst();
                        // Column 1 of the first SetupData row is colon-separated, and its fields
                        // 5, 6 and 7 are read as the goal, the glass size and the display style.
                        setupFields = resultSet.getString(1).split(":");
                        myGoal = setupFields[5];
                        myGlass = setupFields[6];
                        myStyle = setupFields[7];
                        try {
                            // Column 1 of the second row holds the bonus that is added to the
                            // goal; if there is no second row, reading it throws and the bonus
                            // stays "0".
                            resultSet.moveToNext();
                            myBonus = resultSet.getString(1);
                            resultSet.close();
                        } catch (Exception ignored) {
                        }

                    } catch (Exception ignored) {
                    }
                    myDrank = "0";
                    try {
                        // The eight-digit date is compared as an unquoted number in the SQL.
                        resultSet = myDatabase.rawQuery("SELECT * FROM DailyWater WHERE MyDate = " +
                                curYearStr + curMonthStr + curDayStr, null);
                        // Only an existing row for today is updated; if there is none, nothing is
                        // inserted and the total shows 0.
                        if (resultSet.getCount() > 0) {
                            resultSet.moveToFirst();
                            myDrank = resultSet.getString(1);
                            Integer myGl = Integer.parseInt(myGlass);
                            resultSet.close();
                            Integer myDr = Integer.parseInt(myDrank);
                            // For example, 750 already drunk plus a 250 glass gives 1000, which is
                            // written back to Glasses.
                            myDr = myDr + myGl;
                            myDrank = String.valueOf(myDr);
                            try {
                                myDatabase.execSQL("UPDATE DailyWater SET Glasses = " +
                                        myDrank + " WHERE MyDate = " + curYearStr + curMonthStr + curDayStr);
                                myDatabase.close();
                            } catch (Exception ignored) {
                            }
                        } else {
                            myDrank = "0";
                            resultSet.close();
                            myDatabase.close();
                        }
                    } catch (Exception ignored) {
                    }
                } catch (Exception e5) {
                    // If the database cannot be opened, every value is zero and the widget shows 0
                    // of 0.
                    myGoal = "0";
                    myGlass = "0";
                    myStyle = "0";
                    myBonus = "0";
                    myDrank = "0";
                }

                // Each placed instance gets the same text, and the review checks below run once
                // per instance.
                final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                for (int appWidgetId : appWidgetIds) {

                    Integer myGl = Integer.parseInt(myGoal);
                    Integer myBo = Integer.parseInt(myBonus);
                    Integer myDr = Integer.parseInt(myDrank);
                    // The bonus raises the goal, so 2000 plus 500 shows as 2500.
                    myGl = myGl + myBo;
                    String goalText = myGl.toString();
                    String drankText = myDrank;
                    // The division is done in doubles, so a zero goal gives NaN or infinity rather
                    // than an exception.
                    Double myPer = Double.valueOf((double) myDr / myGl) * 100;
                    Integer myInt = myPer.intValue();

                    // A missing times.txt gives an empty string, so the split below yields one
                    // empty line; it is not parsed, and no reminder time is shown.
                    String times = readTextFile(context, "", "times.txt");
                    String flines[] = times.split("\n");
                    Integer numlines = times.isEmpty() ? 0 : flines.length;
                    String format = "HH:mm";
                    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
                    String myDate = sdf.format(new Date());
                    // The current time is truncated to minutes and turned into seconds, the same
                    // unit as the reminder lines.
                    Integer myTime = toSecondsOfDay(myDate);
                    Boolean logFinded = false;
                    int res = 0;
                    String nextReminder;
                    // pick the first reminder time that is not earlier than now
                    for (int i = 0; i < numlines; i++) {
                        // Each line must be HH:mm; a malformed line throws, and the outer catch
                        // then skips the redraw and every step after it.
                        Integer otherTime = toSecondsOfDay(flines[i].trim());
                        Integer cc = otherTime - myTime;
                        Boolean timeIsEalier = (cc < 0);
                        if (!timeIsEalier) {
                            if (!logFinded) {
                                res = i;
                                logFinded = true;
                            }
                        }
                    }
                    // If no reminder is at or after now, res stays 0 and the first line is shown;
                    // for example, with 08:00 and 12:00 at 13:00, the widget shows 08:00.
                    nextReminder = flines[res].trim();
                    // Style values other than "0" and "1" leave the text as set by the layout.
                    if (myStyle.equals("0"))
                        views.setTextViewText(R.id.appwidget_text, "++ " + nextReminder + "\n" + drankText + " of\n" +
                                goalText + " ml");
                    if (myStyle.equals("1")) {
                        // Dividing by 30 truncates, so 2500 ml shows as 83 oz and 1000 ml shows as
                        // 33 oz.
                        goalText = String.valueOf((int) (myGl / 30.0));
                        drankText = String.valueOf((int) (myDr / 30.0));
                        views.setTextViewText(R.id.appwidget_text, "++ " + nextReminder + "\n" + drankText + " of\n" +
                                goalText + " oz");
                    }

                    try {
                        long today = (new Date()).getTime();
                        // With the default of 0, the first check measures from the epoch, so it
                        // passes at once and stores the current time.
                        long then = myOptions.getLong("FIRST_HIT_DATE", 0);
                        long diff = today - then;
                        // The divisor is milliseconds per day. The timestamp is reset whenever 30
                        // days have passed, whether or not the prompt then opens.
                        if (diff / (1000l * 60l * 60l * 24l) >= 30l) {
                            myOptions.edit().putLong("FIRST_HIT_DATE", today).apply();

                            Boolean appRated = myOptions.getBoolean("RATED", false);
                            Boolean appNeverRate = myOptions.getBoolean("NEVER_RATE", false);

                            if (!appRated && !appNeverRate) {
                                Intent intentGood = new Intent(context, MainActivity.class);
                                intentGood.putExtra("rvw", "showreviewdlg");
                                // SINGLE_TOP reuses a MainActivity that is already on top instead
                                // of stacking another one.
                                intentGood.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                context.startActivity(intentGood);
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // The redraw is pushed before the Ads checks, so a later failure does not lose
                    // it.
                    appWidgetManager.updateAppWidget(appWidgetId, views);

                    // This open sits outside the inner try; if it throws, the outer catch ends the
                    // handler and skips any remaining instances.
                    myDatabase = SQLiteDatabase.openDatabase(context.getFilesDir().getAbsolutePath() + "/myDB.db", null, SQLiteDatabase.OPEN_READWRITE);
                    try {
                        resultSet = myDatabase.rawQuery("SELECT * FROM Ads", null);
                        resultSet.moveToFirst();
                        // Column 3 is review_flag, which the monthly-goal block below sets to '1'
                        // on an earlier click.
                        String rvFlag = resultSet.getString(3);
                        if (rvFlag.equals("1")) {
                            String FORCE_MESSAGE = context.getString(R.string.main_activ24);
                            // The flag is cleared before the activity starts, so each time it is
                            // set the dialog opens once.
                            myDatabase.execSQL("UPDATE Ads SET review_flag='0' WHERE id = 0 ");
                            Intent dialogIntent = new Intent(context, MainActivity.class);
                            dialogIntent.putExtra("rvw", "showreviewdlg");
                            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(dialogIntent);
                        }
                        resultSet.close();
                    } catch (Exception ignored) {
                    }

                    myDatabase.close();
                    // isMonthlyGoalMet opens its own connection, which is why this one is closed
                    // first.
                    Boolean monthlyGoalMet = isMonthlyGoalMet(context);
                    if (monthlyGoalMet) {
                        myDatabase = SQLiteDatabase.openDatabase(context.getFilesDir().getAbsolutePath() + "/myDB.db", null, SQLiteDatabase.OPEN_READWRITE);
                        try {
                            resultSet = myDatabase.rawQuery("SELECT * FROM Ads", null);
                            resultSet.moveToFirst();
                            String noteFlag = resultSet.getString(1);
                            String reviews = resultSet.getString(2);
                            // Column 1 is note_flag and column 2 is the review count. When the
                            // monthly goal is met with no reviews yet, the count and review_flag
                            // are set to '1', and the next click opens the review dialog through
                            // the check above.
                            if ((noteFlag.equals("1")) && (reviews.equals("0"))) {
                                String FORCE_MESSAGE = context.getString(R.string.main_activ21);
                                Toast toast = Toast.makeText(context, FORCE_MESSAGE, Toast.LENGTH_LONG);
                                toast.show();
                                myDatabase.execSQL("UPDATE Ads SET reviews='1' WHERE id = 0 ");
                                myDatabase.execSQL("UPDATE Ads SET review_flag='1' WHERE id = 0 ");
                                // The large_widget preference is set together with the review
                                // flags when the monthly goal is first reached.
                                myOptions.edit().putBoolean("large_widget", true).apply();
                            }
                            resultSet.close();
                        } catch (Exception ignored) {
                        }
                        myDatabase.close();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds every instance from the stored data without changing it, and reattaches the click
     * actions that onReceive handles.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.stay_hydrate_widget_small);
        String myGoal, myGlass, myDrank, myBonus, myStyle;
        String setupFields[];
        SQLiteDatabase myDatabase;
        Cursor resultSet;

        ComponentName thisWidget = new ComponentName(context,
                stay_hydrate_widget_small.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        try {
            for (int widgetId : allWidgetIds) {
                // Both PendingIntents use request code 0 but different actions, so Android keeps
                // them as separate intents; with flags 0, an existing match is reused unchanged.
                Intent intent = new Intent(context, stay_hydrate_widget_small.class);
                intent.setAction("android.appwidget.action.UPDATE_CLICK_PREVIOUS");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                views.setOnClickPendingIntent(R.id.btnPreviousView, pendingIntent);
                Intent intent2 = new Intent(context, stay_hydrate_widget_small.class);
                intent2.setAction("Text_Click");
                PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, intent2, 0);
                views.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent2);

                final Calendar c = Calendar.getInstance();
                Integer curYear = c.get(Calendar.YEAR);
                Integer curMonth = c.get(Calendar.MONTH) + 1;
                Integer curDay = c.get(Calendar.DAY_OF_MONTH);
                String curYearStr = String.valueOf(curYear);
                String curMonthStr = String.valueOf(curMonth);
                String curDayStr = String.valueOf(curDay);
                if (curMonthStr.length() < 2)
                    curMonthStr = "0" + curMonthStr;
                if (curDayStr.length() < 2)
                    curDayStr = "0" + curDayStr;

                // Everything starts at "0", so a failed read shows zeros instead of leaving values
                // unset.
                myGoal = "0";
                myGlass = "0";
                myStyle = "0";
                myDrank = "0";
                myBonus = "0";
                try {
                    myDatabase = SQLiteDatabase.openDatabase(context.getFilesDir().getAbsolutePath() + "/myDB.db", null, SQLiteDatabase.OPEN_READWRITE);
                    try {
                        resultSet = myDatabase.rawQuery("SELECT * FROM SetupData", null);
                        resultSet.moveToFirst();
                        setupFields = resultSet.getString(1).split(":");
                        myGoal = setupFields[5];
                        // The glass size is not needed here, because this path only displays and
                        // never adds to the total.
                        myGlass = "0";
                        myStyle = setupFields[7];
                        myBonus = "0";
                        try {
                            resultSet.moveToNext();
                            myBonus = resultSet.getString(1);
                            resultSet.close();
                        } catch (Exception ignored) {
                        }
                    } catch (Exception ignored) {
                    }
                    myDrank = "0";
                    try {
                        // This reads today's total without writing it, unlike the button path in
                        // onReceive.
                        resultSet = myDatabase.rawQuery("SELECT * FROM DailyWater WHERE MyDate = " +
                                curYearStr + curMonthStr + curDayStr, null);
                        if (resultSet.getCount() > 0) {
                            resultSet.moveToFirst();
                            myDrank = resultSet.getString(1);
                            resultSet.close();
                        } else {
                            myDrank = "0";
                            resultSet.close();
                        }
                    } catch (Exception e4) {
                        myDrank = "0";
                    }
                    // Closing has its own try, so a close failure keeps the values already read.
                    try {
                        myDatabase.close();
                    } catch (Exception ignored) {
                    }
                } catch (Exception e5) {
                    myGoal = "0";
                    myGlass = "0";
                    myStyle = "0";
                    myDrank = "0";
                    myBonus = "0";
                }

                Integer myGl = Integer.parseInt(myGoal);
                Integer myBo = Integer.parseInt(myBonus);
                Integer myDr = Integer.parseInt(myDrank);
                // The goal plus bonus and the percentage are derived the same way as in onReceive.
                myGl += myBo;
                myGoal = myGl.toString();
                Double myPer = Double.valueOf((double) myDr / myGl) * 100;
                Integer myInt = myPer.intValue();

                // An empty or missing times.txt leaves a blank reminder, as in onReceive.
                String times = readTextFile(context, "", "times.txt");
                String flines[] = times.split("\n");
                Integer numlines = times.isEmpty() ? 0 : flines.length;
                String format = "HH:mm";
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
                String myDate = sdf.format(new Date());
                Integer myTime = toSecondsOfDay(myDate);
                Boolean logFinded = false;
                int res = 0;
                // pick the first reminder time that is not earlier than now
                for (int i = 0; i < numlines; i++) {
                    Integer otherTime = toSecondsOfDay(flines[i].trim());
                    Integer cc = otherTime - myTime;
                    Boolean timeIsEalier = (cc < 0);
                    if (!timeIsEalier) {
                        if (!logFinded) {
                            res = i;
                            logFinded = true;
                        }
                    }
                }
                // When every reminder is earlier than now, the first line is shown.
                String nextReminder = flines[res].trim();
                if (myStyle.equals("0"))
                    views.setTextViewText(R.id.appwidget_text, "++ " + nextReminder + "\n" + myDrank + " of\n" +
                            myGoal + " ml");
                if (myStyle.equals("1")) {
                    myGoal = String.valueOf((int) (myGl / 30.0));
                    myDrank = String.valueOf((int) (myDr / 30.0));
                    views.setTextViewText(R.id.appwidget_text, "++ " + nextReminder + "\n" + myDrank + " of\n" +
                            myGoal + " oz");
                }
                // The RemoteViews carries the click intents, so each update rebinds them to the
                // text and the button.
                appWidgetManager.updateAppWidget(widgetId, views);
            }
        } catch (Exception ignored) {
        }
    }

    // true when 30 daily entries reach 70% of the goal on average
    public boolean isMonthlyGoalMet(final Context context) {
        // These parses sit outside the try, so a missing or short setup.ini throws out of this
        // method; in onReceive the outer catch absorbs it and skips any remaining instances.
        String setup = readTextFile(context, "", "setup.ini");
        String flines[] = setup.split("\n");
        Integer goal = Integer.parseInt(flines[5]);
        Integer myGlass = Integer.parseInt(flines[6]);
        SQLiteDatabase myDatabase;
        try {
            myDatabase = SQLiteDatabase.openDatabase(context.getFilesDir().getAbsolutePath() + "/myDB.db", null, SQLiteDatabase.OPEN_READWRITE);
            Cursor myCursor = myDatabase.rawQuery("SELECT * FROM DailyWater", null);
            Integer myCount = myCursor.getCount();
            Integer mySum = 0;
            // With fewer than 30 DailyWater rows, the method returns false.
            if (myCount >= 30) {
                // It starts at the last 30 rows in whatever order the unordered query returns
                // them.
                myCursor.moveToPosition(myCount - 30);
                for (Integer count = 0; count < 30; count++) {
                    Integer myGlasses = Integer.parseInt(myCursor.getString(1));
                    // Each day's percentage is truncated; for example, 1500 of 2000 gives 75.
                    Integer mPercent = (int) ((double) myGlasses * 100 / goal);
                    mySum = mySum + mPercent;
                    myCursor.move(1);
                }
                myCursor.close();
                myDatabase.close();
                // 2100 is 70 times 30, so the average must be at least 70 percent; thirty days at
                // 75 give 2250 and return true, while thirty days at 69 give 2070 and return
                // false.
                if (mySum >= (70 * 30)) {
                    return true;
                }
            } else {
                myCursor.close();
                myDatabase.close();
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public String readTextFile(Context context, String sPath, String sFileName) {
        // The empty string is returned whenever reading fails.
        String ret = "";
        // An empty path means the file is read by name from the app's private files directory.
        if (sPath.equals("")) {
            try {
                // A missing file raises FileNotFoundException, an IOException, which is caught, so
                // the method returns "".
                InputStream inputStream = context.openFileInput(sFileName);
                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((receiveString = bufferedReader.readLine()) != null) {
                        // A newline follows every line, so the text ends in one; String.split
                        // drops that trailing empty piece.
                        stringBuilder.append(receiveString).append("\n");
                    }
                    inputStream.close();
                    ret = stringBuilder.toString();
                }
            } catch (IOException ignored) {
            }
        } else {
            // Any other path is opened directly as a file path.
            File file = new File(sPath);
            StringBuilder text = new StringBuilder();
            String line;
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
                ret = text.toString();
            } catch (FileNotFoundException e) {
                // Failures here are only printed, and "" is returned.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public int toSecondsOfDay(String time) {
        // Turns "HH:mm" into seconds since midnight, so "07:30" gives 27000; a value with no colon
        // throws ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        String parts[] = time.split(":");
        String hours = parts[0];
        String mins = parts[1];
        Integer H = Integer.parseInt(hours);
        Integer m = Integer.parseInt(mins);
        H = H * 3600;
        m = m * 60;
        return (H + m);
    }

    /**
     * Runs when the first instance of this widget is placed, and shows a hint toast only while
     * FIRST_SMALL_WIDGET is true or absent.
     */
    @Override
    public void onEnabled(Context context) {
        Boolean first = true;
        SharedPreferences myOptions = context.getSharedPreferences("myOptions", Context.MODE_PRIVATE);
        try {
            // The stored flag is read with true as the default, so a missing key counts as a first
            // use.
            first = myOptions.getBoolean("FIRST_SMALL_WIDGET", true);
        } catch (Exception ignored) {
        }
        // The first enable stores false, so later enables skip the toast.
        if (!myOptions.contains("FIRST_SMALL_WIDGET")) {
            myOptions.edit().putBoolean("FIRST_SMALL_WIDGET", false).apply();
        }
        if (first) {
            Toast toast = Toast.makeText(context, context.getResources().getString(R.string.widget_3), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Nothing needs cleaning up when the last instance is removed, because the provider holds no
     * state.
     */
    @Override
    public void onDisabled(Context context) {
    }
}
