/*
 * Checks the reminder chain. wecarenotifsrvc reads times.txt, cancels the alarms listed in
 * schedules.txt and sets one exact alarm for each upcoming time; its timer tick logs the minute,
 * rolls the day over and reschedules. Each alarm fires NotificationReceiver, which posts a
 * notification and plays the sound chosen in the setup. Every MediaPlayer created is collected in
 * played, so the sound tests can check which source was set and whether playback started. The
 * expected alarms put the clock between 11:30 and 13:15 after setUp.
 */
package com.jallevio.letshydrate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * Filled by the create listener with every MediaPlayer made during a test, in order; a test
     * that needs a fresh count clears it itself.
     */
    private final List<MediaPlayer> played = new ArrayList<>();

    /** The device's notification sound, then the app's sound1 and sound2. */
    private final DataSource[] sounds = {
            DataSource.toDataSource(AppFiles.app(), Settings.System.DEFAULT_NOTIFICATION_URI),
            DataSource.toDataSource("android.resource://com.jallevio.letshydrate/" + R.raw.sound1),
            DataSource.toDataSource("android.resource://com.jallevio.letshydrate/" + R.raw.sound2)};

    @Before
    public void setUp() {
        AppFiles.noon();
        AppFiles.write("setup.ini", AppFiles.setup(2000, 250, 0, 0));
        // ShadowMediaPlayer rejects a data source it holds no media info for, so each possible
        // sound gets a 100 ms entry with no preparation delay.
        for (DataSource sound : sounds)
            ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
        AppFiles.app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    private static List<ScheduledAlarm> reminders() {
        List<ScheduledAlarm> reminders = new ArrayList<>();
        // Keeps only alarms whose PendingIntent targets NotificationReceiver, in the order
        // AlarmManager holds them, so alarms set for other receivers don't count.
        for (ScheduledAlarm alarm : shadowOf(AppFiles.app().getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(NotificationReceiver.class.getName()))
                reminders.add(alarm);
        return reminders;
    }

    private static long todayAt(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        // MILLISECOND is left unset, but dividing by 1000 drops it, so the result matches an
        // alarm's trigger time divided the same way.
        return calendar.getTimeInMillis() / 1000;
    }

    /** Starts the service and waits for its first timer tick to run on the main looper. */
    private static void tick(ServiceController<wecarenotifsrvc> service) throws InterruptedException {
        service.startCommand(0, 1);
        // log.txt appears once the first tick has run. The loop waits at most 250 times 20 ms,
        // about five seconds, idling the main looper each turn to run what the tick posted there.
        // If the file never shows up it simply returns and leaves the asserts to fail.
        for (int i = 0; i < 250 && !AppFiles.file("log.txt").exists(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void schedulesOneExactAlarmPerUpcomingTimeAndCancelsTheOldOnes() {
        AppFiles.write("times.txt", "08:00\n11:30\n13:15\n21:00\n");
        // schedules.txt lists a request code from an earlier run, and an alarm is set with that
        // same code, so creating the service must cancel it and leave only two reminders.
        AppFiles.write("schedules.txt", "1710660800\n");
        Intent old = new Intent(AppFiles.app(), NotificationReceiver.class);
        AppFiles.app().getSystemService(AlarmManager.class).setExact(AlarmManager.RTC_WAKEUP, 1L,
                PendingIntent.getBroadcast(AppFiles.app(), 1710660800, old, PendingIntent.FLAG_UPDATE_CURRENT));

        Robolectric.buildService(wecarenotifsrvc.class).create();
        List<ScheduledAlarm> alarms = reminders();
        assertEquals(2, alarms.size());
        // 08:00 and 11:30 have passed, so only 13:15 and 21:00 are expected. Each request code
        // ends in the time's hour and minute (1315, 2100) and is repeated as the rcode extra.
        String[][] expected = {{"13:15", "1710661315"}, {"21:00", "1710662100"}};
        for (int i = 0; i < 2; i++) {
            ScheduledAlarm alarm = alarms.get(i);
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertTrue(alarm.allowWhileIdle);
            assertEquals(Integer.parseInt(expected[i][1]), shadowOf(alarm.operation).getRequestCode());
            assertEquals("Time to drink, it's " + expected[i][0] + "!", intent.getStringExtra("title"));
            assertEquals("Have a glass of water.", intent.getStringExtra("text"));
            assertEquals(expected[i][1], intent.getStringExtra("rcode"));
        }
        // The trigger time is today's 13:15 in local time, compared in whole seconds.
        assertEquals(todayAt(13, 15), alarms.get(0).triggerAtTime / 1000);
        // The file is rewritten with the new codes only; the cancelled one is gone.
        assertEquals("1710661315\n1710662100\n", AppFiles.read("schedules.txt"));
    }

    @Test
    public void schedulesNothingWhenEveryTimeHasPassedOrNoTimesExist() {
        // With no times.txt the service writes no schedules.txt at all; when every time has passed
        // it writes an empty one.
        Robolectric.buildService(wecarenotifsrvc.class).create();
        assertFalse(AppFiles.file("schedules.txt").exists());

        AppFiles.write("times.txt", "08:00\n11:30\n");
        Robolectric.buildService(wecarenotifsrvc.class).create();
        assertTrue(reminders().isEmpty());
        assertEquals("", AppFiles.read("schedules.txt"));
    }

    @Test
    public void aTickLogsTheMinuteAndReschedulesWhenNothingIsScheduled() throws Exception {
        AppFiles.sql("INSERT INTO DailyWater VALUES (?, ?)", AppFiles.today(), 500);
        ServiceController<wecarenotifsrvc> service = Robolectric.buildService(wecarenotifsrvc.class).create();
        // times.txt is written after create, so create schedules nothing and the tick finds
        // nothing scheduled; the tick then schedules 21:00, the only upcoming time.
        AppFiles.write("times.txt", "08:00\n21:00\n");
        tick(service);
        // log.txt holds just the hour and minute of the tick.
        assertTrue(AppFiles.read("log.txt").matches("12:\\d\\d"));
        assertEquals("1710662100\n", AppFiles.read("schedules.txt"));
        // Today's row already exists, so the tick starts no new day and creates no party.txt.
        assertFalse(AppFiles.file("party.txt").exists());
    }

    @Test
    public void aTickOnANewDayAddsTodaysRowResetsThePartyAndSchedules() throws Exception {
        // Only a 2020 row exists, so the tick treats today as a new day; the stale code in
        // schedules.txt must be replaced by the 21:00 one.
        AppFiles.sql("INSERT INTO DailyWater VALUES (?, ?)", 20200101, 500);
        ServiceController<wecarenotifsrvc> service = Robolectric.buildService(wecarenotifsrvc.class).create();
        AppFiles.write("times.txt", "08:00\n21:00\n");
        AppFiles.write("schedules.txt", "1710662200\n");
        AppFiles.write("party.txt", "500");
        tick(service);
        assertEquals("0", AppFiles.query("SELECT Glasses FROM DailyWater WHERE MyDate = ?", "" + AppFiles.today()));
        assertEquals("0", AppFiles.read("party.txt"));
        assertEquals("1710662100\n", AppFiles.read("schedules.txt"));
    }

    @Test
    public void aRestartedOrDestroyedServiceLeavesNoTaskOfItsOwnOnTheTimer() {
        List<TimerTask> tasks = new ArrayList<>();
        // The static timer is swapped for one that records each task before scheduling it, so the
        // test can reach the tasks the service starts.
        wecarenotifsrvc.timer = new Timer() {
            @Override
            public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
                tasks.add(task);
                super.scheduleAtFixedRate(task, delay, period);
            }
        };
        ServiceController<wecarenotifsrvc> service = Robolectric.buildService(wecarenotifsrvc.class).create();
        service.startCommand(0, 1).startCommand(0, 2);
        // TimerTask.cancel returns false for a task that was already cancelled, while a repeating
        // task that is still scheduled returns true. So the second start must have cancelled the
        // first task.
        assertFalse(tasks.get(0).cancel());
        service.destroy();
        // Likewise, destroy must have cancelled the task from the second start.
        assertFalse(tasks.get(1).cancel());
    }

    private static Notification posted(int id) {
        return shadowOf(AppFiles.app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static void remind(String rcode) {
        AppFiles.app().sendBroadcast(new Intent(AppFiles.app(), NotificationReceiver.class)
                .putExtra("title", "Drink").putExtra("text", "Now").putExtra("rcode", rcode));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aFiredAlarmPostsTheReminderThatOpensTheApp() throws Exception {
        AppFiles.write("times.txt", "21:00\n");
        Robolectric.buildService(wecarenotifsrvc.class).create();
        // Sends the 21:00 alarm's PendingIntent the way AlarmManager would when the alarm fires.
        reminders().get(0).operation.send();
        shadowOf(getMainLooper()).idle();

        // The notification id is the request code plus one: 1710662100 + 1.
        Notification notification = posted(1710662101);
        assertEquals("Time to drink, it's 21:00!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Have a glass of water.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(R.drawable.ic_launcher_notif, notification.getSmallIcon().getResId());
        assertEquals("wecare_notifs_chnn", notification.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // An rcode that is not a number gives the fixed id 73.
        remind("soon");
        assertEquals("Drink", posted(73).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theSoundFollowsSetupLineNine() {
        // Sound 0 plays the device's notification sound, 1 plays sound1 and 2 plays sound2, each
        // through exactly one started player. Each rcode gives a distinct notification id, rcode +
        // 1.
        for (int sound = 0; sound < 3; sound++) {
            AppFiles.write("setup.ini", AppFiles.setup(2000, 250, 0, sound));
            played.clear();
            remind("" + sound);
            assertEquals(1, played.size());
            assertEquals(sounds[sound], shadowOf(played.get(0)).getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(played.get(0)).getState());
            assertEquals("Drink", posted(sound + 1).extras.getString(Notification.EXTRA_TITLE));
        }
        // A sound value of 3 posts no notification at all.
        AppFiles.write("setup.ini", AppFiles.setup(2000, 250, 0, 3));
        remind("10");
        assertNull(posted(11));
    }

    @Test
    public void aQuietRingerOrTheSoundSwitchOffKeepItSilent() {
        AppFiles.write("setup.ini", AppFiles.setup(2000, 250, 0, 1));
        // RINGER_MODE_SILENT is 0 and RINGER_MODE_VIBRATE is 1, so the ids are 1 and 2. In both
        // modes the notification is posted but no player is created.
        for (int mode : new int[] {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE}) {
            AppFiles.app().getSystemService(AudioManager.class).setRingerMode(mode);
            remind("" + mode);
            assertEquals("Drink", posted(mode + 1).extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(played.isEmpty());

        AppFiles.app().getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // With the ringer back on normal, setting SetupData row 2 to 0 blocks both the
        // notification and the sound.
        AppFiles.sql("UPDATE SetupData SET Value = '0' WHERE id = 2");
        remind("5");
        assertNull(posted(6));
        assertTrue(played.isEmpty());
    }
}
