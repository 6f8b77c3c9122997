/*
 * A started Android service that keeps exact alarms booked for the reminder times in times.txt
 * that are still ahead today. A shared static Timer fires ReminderTask every three minutes, which
 * posts an empty message to the handler. On each tick the handler re-arms a 30-second wake alarm
 * and logs the current minute in log.txt once. When schedules.txt lists no codes, or today has no
 * DailyWater row yet, it rebuilds the day's alarms. Rebuilding in scheduleUpcomingAlarms first
 * cancels every code stored in schedules.txt, then books one alarm per remaining time through
 * scheduleAlarm and stores the new codes.
 */
package com.jallevio.letshydrate;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

// ===================================================
// Background service that keeps today's reminder
// alarms scheduled and polls on a fixed timer.
// ===================================================

public class wecarenotifsrvc extends Service {

    //-------------------------------

    public boolean notified = false;

    //-------------------------------

    private static final int THREE_MINUTES = (60 * 1000) * 3;
    /**
     * Static, so every instance of the service shares this one timer thread; each instance cancels
     * only its own task, and onDestroy purges cancelled tasks from the shared queue.
     */
    public static Timer timer = new Timer();
    /**
     * This instance's repeating task on the shared timer.
     */
    private TimerTask reminderTask;

    //-------------------------------

    public Handler handler = new Handler(new Handler.Callback() {

        // The handler is built while the service object is constructed, so timer messages are
        // handled on the thread that created the service rather than on the timer thread.
        @Override
        public boolean handleMessage(Message msg) {

            // Any exception in the body is swallowed, and the message is still reported as handled
            // by returning true.
            try {

                // Each tick re-arms one alarm 30 seconds ahead; because the request code, intent
                // and FLAG_UPDATE_CURRENT are the same every time, AlarmManager replaces the
                // previous alarm instead of adding another.
                AlarmManager alarmManager =
                (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent intent = new Intent(getBaseContext(),MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                getBaseContext(),17101966,intent,PendingIntent.FLAG_UPDATE_CURRENT);

                // setExactAndAllowWhileIdle exists from API 23 and can fire during Doze; older
                // releases fall back to setExact.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + 30000L, pendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + 30000L, pendingIntent);
                }

                String sClientTimes = "";
                // readFile returns "" for a missing file, so without times.txt remind is false,
                // and without log.txt notlogged is true.
                sClientTimes = readFile("","times.txt");
                String sLog = readFile("", "log.txt");

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                // Both checks are plain substring matches: at 08:30 with times.txt
                // "08:30\n12:00\n", remind is true, and notlogged stays true until "08:30" has
                // been written to log.txt.
                String currentTime = sdf.format(new Date());
                Boolean remind = sClientTimes.indexOf(currentTime) >= 0;
                Boolean notlogged = sLog.indexOf(currentTime) < 0;
                // readFile adds a newline after every line, so the newline count equals the number
                // of logged minutes, e.g. a stored "08:30\n08:33" reads back as two lines.
                Integer numoflines = countLines(sLog);

                if (notlogged) {

                    currentTime = currentTime.trim();
                    String[] arrCurrentTime = currentTime.split(":");
                    String sCurrHH = arrCurrentTime[0];
                    String sCurrMM = arrCurrentTime[1];
                    Integer nCurrHH = Integer.parseInt(sCurrHH);
                    Integer nCurrMM = Integer.parseInt(sCurrMM);

                    // The schedule and day-record checks run only once reminder times exist.
                    Boolean existsdb = fileExists(getBaseContext(), "times.txt");

                    if (existsdb) {

                        // A missing schedules.txt and one emptied by cancelSchedules both count as
                        // zero, which triggers a rebuild of today's alarms.
                        Integer nSchedules = countLines(readFile("", "schedules.txt"));

                        if (nSchedules == 0)
                            scheduleUpcomingAlarms();

                        // ensureTodayRecord reschedules only when it has to insert a row for a new
                        // day, so this call is cheap on most minutes.
                        ensureTodayRecord();

                    }

                    // At 50 or more entries the first six characters, one "HH:mm" with its
                    // newline, are removed, keeping the log near 50 minutes long.
                    if (numoflines >= 50) {

                        // drop the oldest "HH:mm\n" entry
                        sLog = sLog.substring(6);

                        try {
                            OutputStreamWriter outputStreamWriter =
                                    new OutputStreamWriter(
                                            openFileOutput("log.txt", Context.MODE_PRIVATE));
                            outputStreamWriter.append(sLog);
                            outputStreamWriter.close();
                        } catch (IOException e) {
                        }

                    }

                    try {
                        OutputStreamWriter outputStreamWriter =
                                new OutputStreamWriter(
                                        openFileOutput("log.txt", Context.MODE_PRIVATE));
                        // MODE_PRIVATE overwrites the file; the text read back already ends each
                        // line with a newline, so appending the bare minute keeps entries one per
                        // line.
                        outputStreamWriter.append(sLog + currentTime);
                        outputStreamWriter.close();
                    } catch (IOException e) {
                    }

                    // A newly logged minute clears the flag so a reminder minute can set it again.
                    notified = false;

                }

                // notified turns true on the first tick that falls in a reminder minute, and is
                // cleared again when the next minute is logged or the service is restarted.
                if (remind) {

                    if (!notified) {

                        notified = true;

                    }

                }

            }

            catch (Exception e) {
            }

            return true;

        }

    });

    //-------------------------------

    public void ensureTodayRecord() {

        // Builds today's key as year, two-digit month and two-digit day; month 3 and day 5 become
        // "03" and "05", so the key ends in "0305".
        try {

            Calendar calendar = Calendar.getInstance();
            int yr = calendar.get(Calendar.YEAR);
            int mo = calendar.get(Calendar.MONTH) + 1;
            int dy = calendar.get(Calendar.DAY_OF_MONTH);
            String syr = String.valueOf(yr);
            String smo = String.valueOf(mo);
            String sdy = String.valueOf(dy);
            if (smo.length() < 2)
                smo = "0" + smo;
            if (sdy.length() < 2)
                sdy = "0" + sdy;
            SQLiteDatabase oCDb = null;
            String sDbPath = getFilesDir().getAbsolutePath() +
                    "/myDB.db";
            // OPEN_READWRITE without a create flag needs myDB.db to exist already; if opening
            // fails, the outer catch ends the method silently.
            oCDb = SQLiteDatabase.openDatabase(sDbPath,
                    null,
                    SQLiteDatabase.OPEN_READWRITE);

            String sCreateSQL = "";

            // The key is appended without quotes, so MyDate is compared against a number.
            sCreateSQL = "SELECT * FROM DailyWater WHERE MyDate = ";
            sCreateSQL = sCreateSQL + syr + smo + sdy;
            Cursor c = oCDb.rawQuery(sCreateSQL,null);

            Integer numrec = c.getCount();

            c.close();

            // No row for today means a new day: the row starts at 0, party.txt is reset to "0",
            // and the day's alarms are booked.
            if (numrec == 0) {

                sCreateSQL = "INSERT INTO DailyWater VALUES (";
                sCreateSQL = sCreateSQL + syr + smo + sdy + " , 0)";

                oCDb.execSQL(sCreateSQL);

                try {
                    OutputStreamWriter outputStreamWriter =
                            new OutputStreamWriter(
                                    openFileOutput("party.txt",
                                            Context.MODE_PRIVATE));
                    outputStreamWriter.append("0");
                    outputStreamWriter.close();
                }
                catch (IOException e) {
                }

                // a new day: schedule its alarms
                scheduleUpcomingAlarms();

            } // if record exits do nothing

            oCDb.close();

        }

        catch (Exception ex) {
        }

    }

    public void cancelSchedules() {

        // Each stored request code is rebuilt into a PendingIntent for the same receiver class;
        // Intent matching ignores extras and flags, so it matches the alarm booked by
        // scheduleAlarm and can be cancelled.
        try {

            AlarmManager alarmManager = null;

            Boolean existss = fileExists(getBaseContext(),
                    "schedules.txt");

            if (existss) {

                String sSchedules = readFile("", "schedules.txt");
                String[] arrSchedules = sSchedules.split("\n");
                Integer nSchedules = countLines(sSchedules);

                if (nSchedules > 0) {

                    // readFile ends every line with a newline, so the newline count matches the
                    // number of entries that split returns.
                    for (int n = 0; n < nSchedules; n++) {

                        try {

                            alarmManager =
                                    (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            String sRCode = "";
                            sRCode = arrSchedules[n].trim();
                            // A line that is not a number throws here, but the per-entry catch
                            // lets the remaining codes still be cancelled.
                            Integer nRCode = Integer.parseInt(sRCode);
                            Intent myIntent = null;
                            myIntent =    new Intent(
                                    getBaseContext(), NotificationReceiver.class);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PendingIntent pendingIntent =
                                    PendingIntent.getBroadcast(
                                            getBaseContext(), nRCode,
                                            myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            // Cancelling the PendingIntent itself as well as the alarm stops it
                            // from being reused with stale extras.
                            pendingIntent.cancel();
                            alarmManager.cancel(pendingIntent);

                        }

                        catch (Exception ex) {
                        }

                    }

                    // 2-step approach

                    try {

                        // Truncating schedules.txt records that no alarms are booked, so the
                        // handler's zero count will start a rebuild.
                        OutputStreamWriter outputStreamWriter =
                                new OutputStreamWriter(
                                        openFileOutput("schedules.txt",
                                                Context.MODE_PRIVATE));
                        outputStreamWriter.append("");
                        outputStreamWriter.close();

                    }

                    catch (IOException e) {
                    }

                }

            }

        }

        catch (Exception ex) {
        }

    }

    public void scheduleUpcomingAlarms() {

        try {

            String sCurrentSchedules = "";

            // Cancelling first means codes from an earlier run cannot leave duplicate or outdated
            // alarms behind.
            cancelSchedules();

            String sSampleTimes = readFile("","times.txt");
            // If times.txt is missing or empty, split yields one empty element, toSeconds throws
            // on it, and the outer catch skips the rest, including the rewrite of schedules.txt.
            String[] arrClientTimes = sSampleTimes.split("\n");
            Integer nTimes = arrClientTimes.length;
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String currentTime = sdf.format(new Date());
            Integer nTimeNowInSec = toSeconds(currentTime);
            Integer nTimessInSec = 0;
            Boolean bAfter = false;
            Boolean bFirstFound = false;
            Integer nFirst = -1;

            // The loop keeps the index of the first time not yet past; a time equal to the current
            // minute counts as upcoming because the difference is 0. With now 10:15 (36900 s) and
            // times 08:00, 12:00, 18:00, nFirst is 1.
            for (int t = 0; t < nTimes; t++) {

                nTimessInSec = toSeconds(arrClientTimes[t].trim());

                bAfter = (nTimessInSec - nTimeNowInSec) < 0;

                if (bAfter == false)
                    if (bFirstFound == false) {
                        bFirstFound = true;
                        nFirst = t;
                    }

            }

            // schedule every time from 'nFirst' onwards

            if (nFirst > -1) {

                // Every entry from nFirst to the end is booked, so later lines are expected to
                // hold later times.
                for (int v = nFirst; v < nTimes; v++) {

                    String sCode = "";
                    String sClientTimes = "";
                    String sMsg_1 = "";
                    String sMsg_2 = "";
                    String sHH = "";
                    String sMM = "";
                    Integer nHH = 0;
                    Integer nMM = 0;
                    Integer nRCode = 0;
                    int yr = 0;
                    int mo = 0;
                    int dy = 0;

                    sClientTimes = arrClientTimes[v].trim();
                    String[] arrCurrentTime = sClientTimes.split(":");
                    sHH = arrCurrentTime[0];
                    sMM = arrCurrentTime[1];
                    nHH = Integer.parseInt(sHH);
                    nMM = Integer.parseInt(sMM);

                    Calendar calendar = Calendar.getInstance();
                    yr = calendar.get(Calendar.YEAR);
                    mo = calendar.get(Calendar.MONTH) + 1;
                    dy = calendar.get(Calendar.DAY_OF_MONTH);

                    // The request code is the digit prefix followed by HHmm, so "12:00" yields a
                    // code ending in "1200"; the largest, for 23:59, is 1710662359, still below
                    // Integer.MAX_VALUE.
                    sCode = "171066" + sClientTimes;
                    sCode = sCode.replaceAll(":", "");
                    nRCode = Integer.parseInt(sCode);

                    // Codes are collected one per line so cancelSchedules can rebuild them on the
                    // next run.
                    sCurrentSchedules = sCurrentSchedules +
                            sCode + "\n";

                    // Calendar months are zero-based, so the +1 above is undone here.
                    calendar.set(yr, mo - 1, dy, nHH, nMM, 0);

                    // The title reads as service_1, a space, the time and "!", and the body is
                    // service_2.
                    sMsg_1 = getString(R.string.service_1) + " ";
                    sMsg_2 = getString(R.string.service_2);

                    // A distinct request code per time keeps the PendingIntents separate, so
                    // booking one alarm does not replace another.
                    scheduleAlarm(getBaseContext(), calendar.getTimeInMillis(),
                            nRCode, (sMsg_1 + sClientTimes + "!"), sMsg_2);

                }

            }

            // When no time is left today, an empty file is written, and the handler then rebuilds
            // on each newly logged minute until times are upcoming again.
            try {

                OutputStreamWriter outputStreamWriter =
                        new OutputStreamWriter(
                                openFileOutput("schedules.txt",
                                        Context.MODE_PRIVATE));
                outputStreamWriter.append(sCurrentSchedules);
                outputStreamWriter.close();

            }

            catch (IOException e) {
            }

        }

        catch (Exception ex) {
        }

    }

    public static int countLines(String str) {
        // Only '\n' characters are counted, so "" gives 0 and a last line without a trailing
        // newline is not counted.
        int lines = 0;
        for (int i = 0; i < str.length(); i++)
            if (str.charAt(i) == '\n')
                lines++;
        return lines;
    }

    public boolean fileExists(Context context, String filename) {
        // getFileStreamPath resolves the name in the app's private files directory, the same place
        // openFileInput reads from.
        File file = context.getFileStreamPath(filename);
        if(file == null || !file.exists()) {
            return false;
        }
        return true;
    }

    public String readFile(String path, String filename) {
        String ret = "";
        // An empty path reads the named private file; any other path is read as a filesystem path,
        // and filename is then ignored.
        if (path.equals("")) {
            try {
                InputStream inputStream = openFileInput(filename);
                if ( inputStream != null ) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();
                    // readLine strips line terminators, so each line, including the last, is
                    // re-terminated with a single "\n".
                    while ( (receiveString = bufferedReader.readLine()) != null ) {
                        stringBuilder.append(receiveString);
                        stringBuilder.append("\n");
                    }
                    inputStream.close();
                    ret = stringBuilder.toString();
                }
            }
            catch (IOException eee) {
            }
        }
        else {
            File file = new File(path);
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append("\n");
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

    public void scheduleAlarm(Context context,
                              long triggerAtMillis,
                              Integer reqcode,
                              String title,
                              String text) {
        try {

            Intent intent = new Intent(context, NotificationReceiver.class);
            intent.putExtra("title", title);
            intent.putExtra("text", text);
            // The receiver gets the title, the text and the request code as a string, so it can
            // tell which alarm fired.
            intent.putExtra("rcode", reqcode.toString());
            // FLAG_UPDATE_CURRENT lets a rebooked code replace the extras of an existing
            // PendingIntent with the same code.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(
                            context, reqcode,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager =
                    (AlarmManager) context.getSystemService(
                            Context.ALARM_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        triggerAtMillis, pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                        triggerAtMillis, pendingIntent);
            }


        }

        catch (Exception ex) {
        }

    }

    public int toSeconds(String sHHMM) {
        // Converts "HH:mm" to seconds since midnight, e.g. "08:30" gives 8*3600 + 30*60 = 30600;
        // input without a colon or with non-digits throws.
        String[] arrCurrentTime = sHHMM.split(":");
        String sCurrHH = arrCurrentTime[0];
        String sCurrMM = arrCurrentTime[1];
        Integer nCurrHH = Integer.parseInt(sCurrHH);
        Integer nCurrMM = Integer.parseInt(sCurrMM);
        return nCurrHH * (60 * 60) + nCurrMM * 60;
    }

    //-------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works when started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        // The startup check runs only when times.txt exists and holds at least one line.
        Boolean existsdb = fileExists(getBaseContext(), "times.txt");
        if (existsdb) {
            String sTimes = "";
            sTimes = readFile("", "times.txt");
            Integer nTimes = countLines(sTimes);
            String sRCode = "";
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String currentTime = sdf.format(new Date());
            // "HH:mm" becomes "HHmm". A stored code ending in it means an alarm for this minute
            // is already recorded.
            sRCode = currentTime.replaceAll(":", "");
            Boolean alarmset = false;
            if (nTimes > 0) {
                try {
                    existsdb = fileExists(getBaseContext(), "schedules.txt");
                    if (existsdb) {
                        String sSchedules = "";
                        sSchedules = readFile("", "schedules.txt");
                        String[] arrSchedules = sSchedules.split("\n");
                        Integer nSchedules = countLines(sSchedules);
                        if (nSchedules > 0) {
                            try {
                                for (int m = 0; m < nSchedules; m++) {
                                    // A code ending in the current HHmm counts as proof that
                                    // alarms were already booked for this minute.
                                    if (arrSchedules[m].endsWith(sRCode))
                                        alarmset = true;
                                }
                            }
                            catch (Exception ex) {
                            }
                        }
                    }
               }
                catch (Exception ex) {
                }
                // If no matching code is found, or reading schedules.txt failed, the day's alarms
                // are rebuilt.
                if (alarmset == false)
                    scheduleUpcomingAlarms();
            }
        }
    }

    //-------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A fresh start clears the reminder flag before the timer's first tick.
        notified = false;

        // ===========================================
        // This is where the timer is 'activated' !
        // ===========================================

        // A restart replaces this instance's task instead of adding another one.
        if (reminderTask != null) reminderTask.cancel();
        // The first run happens at once (delay 0), then every 180000 ms; fixed-rate timing runs
        // missed ticks quickly in a row to catch up.
        reminderTask = new ReminderTask();
        timer.scheduleAtFixedRate(reminderTask, 0, THREE_MINUTES);

        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;

    }

    //-------------------------------

    @Override
    public void onDestroy() {
        // Only this instance's task is cancelled; purge removes cancelled tasks from the static
        // timer, whose thread keeps running for any other instance.
        if (reminderTask != null) reminderTask.cancel();
        timer.purge();
    }

    //------------------------------------------------
    // Custom TimerTask class
    //------------------------------------------------

    public class ReminderTask extends TimerTask {

        @Override
        public void run() {
            // Only an empty message is sent, so all file, database and alarm work runs on the
            // handler's thread rather than the timer thread.
            handler.sendEmptyMessage(0);
        }

    }

}
