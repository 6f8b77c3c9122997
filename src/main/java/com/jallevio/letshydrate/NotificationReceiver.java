/*
 * Posts a reminder notification when a broadcast arrives. The title, text and request code come as
 * intent extras. A value read from the SetupData table decides whether anything is shown, and the
 * tenth line of setup.ini picks the sound. Each sound branch builds the same notification, which
 * opens MainActivity on tap and has its own sound turned off. The chosen sound is played
 * separately when do-not-disturb is off and the ringer is not silent or vibrate. Errors are
 * swallowed, so a failing step ends the method without notice.
 */
package com.jallevio.letshydrate;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NotificationReceiver extends BroadcastReceiver {

    // this is the class that manages the notifications (it only does that)
    // onReceive builds and shows the notification whose title, text and request code come with the intent
    @Override
    public void onReceive(Context context, Intent intent) {
        String title,value;
        Integer code;
        NotificationManager notificationManager;
        try {
            title = intent.getStringExtra("title");
            value = intent.getStringExtra("text");
            // parseInt throws on a missing or non-numeric rcode, and the inner catch then keeps
            // 72, which makes code 73.
            int requestCode = 72;
            String rcodeText;
            try {
                rcodeText = intent.getStringExtra("rcode");
                requestCode = Integer.parseInt(rcodeText);
            } catch(Exception e) { }
            // code serves as both the PendingIntent request code and the notification id. For
            // example, rcode "5" gives 6, so a later broadcast with the same rcode replaces that
            // notification.
            code=requestCode+1;
            // plyit gates both the sound and the notify call, so when it is false nothing is shown
            // at all.
            Boolean plyit=true;
            Boolean soundOn=true;

            // check if the notification may be shown and its sound played
            try {
                String dbPath = context.getFilesDir().getAbsolutePath();
                dbPath+="/myDB.db";
                SQLiteDatabase database;
                // If the database cannot be opened, the outer catch leaves plyit true.
                database = SQLiteDatabase.openDatabase(dbPath,null,SQLiteDatabase.OPEN_READWRITE);
                try {
                    Cursor cursor = database.rawQuery("SELECT * FROM SetupData",null);
                    cursor.moveToFirst();
                    // moveToFirst followed by move(2) lands on the third row. Any value in column
                    // 1 other than "1" or "0", a null, or too few rows leaves plyit true.
                    cursor.move(2);
                    String soundSwitch = cursor.getString(1);
                    if(soundSwitch.equals("1")) plyit=true;
                    else if(soundSwitch.equals("0")) plyit=false;
                    cursor.close();
                }
                catch (Exception e) { }
                // The database is closed even when the query fails, because the inner catch
                // absorbs query errors.
                database.close();
            }
            catch (Exception e) { }

            // setup.ini is read whole, each line followed by "\n"; if it cannot be opened, setup
            // stays empty.
            String setup="";
            try {
                InputStream inputStream = context.openFileInput("setup.ini");
                if ( inputStream != null ) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();
                    while ( (receiveString = bufferedReader.readLine()) != null ) {
                        stringBuilder.append(receiveString);
                        stringBuilder.append("\n");
                    }
                    inputStream.close();
                    setup = stringBuilder.toString();
                }
            } catch (Exception e) {
            }
            String soundChoice; // checks to see which notification to set
            // A soundChoice other than "0", "1" or "2" matches no branch, so nothing is posted or
            // played.
            try {
                // Index 9 is the tenth line. An empty or shorter file makes the index throw, and
                // "0" is used instead.
                soundChoice = setup.split("\n")[9];
            }
            catch(Exception e) { soundChoice="0"; }
            // "0": the default notification sound of the device
            if(soundChoice.equals("0")) {
                Intent Nintent = new Intent(context, MainActivity.class);
                Nintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // With CLEAR_TOP and SINGLE_TOP, a tap reuses a running MainActivity at the top of
                // the task. FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same
                // code.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, code, Nintent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder notificationBuilder;
                // Channels are needed from Android O on; creating one again with the same id
                // reuses it. Its sound is null, so the only sound heard is the one played below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "wecare_notifs_chnn";
                    String channelName = "wecare_notifss";
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setSound(null,null);
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationBuilder = new NotificationCompat.Builder(context,notificationChannel.getId());
                }
                else notificationBuilder = new NotificationCompat.Builder(context,null);

                notificationBuilder.setSmallIcon(R.drawable.ic_launcher_notif);
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setLights(Color.BLUE, 500, 500);
                notificationBuilder.setSound(null);
                notificationBuilder.setContentText(value);
                // Auto-cancel removes the notification once it is tapped.
                notificationBuilder.setAutoCancel(true);

                Integer zenval = 0;
                try {
                    // zen_mode stays 0 if the setting cannot be read. A non-zero value skips the
                    // sound but not the notification.
                    zenval = Settings.Global.getInt(context.getContentResolver(), "zen_mode");
                }
                catch (Exception e) { }
                try {
                    if(zenval == 0) {
                        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                        int volmode = am.getRingerMode();
                        // _SILENT, _VIBRATE, _NORMAL
                        if(volmode == AudioManager.RINGER_MODE_SILENT || volmode == AudioManager.RINGER_MODE_VIBRATE) soundOn=false;
                        else if(volmode == AudioManager.RINGER_MODE_NORMAL) soundOn=true;

                        // A ringer mode that is none of the three checked leaves soundOn at its
                        // initial true.
                        Ringtone mp;
                        if(soundOn && plyit) {

                            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            // The device's default notification sound is played as a Ringtone
                            // through the application context.
                            mp = RingtoneManager.getRingtone(context.getApplicationContext(), soundUri);
                            mp.play();
                        }
                    }
                    // notify sits outside the zen check, so the notification appears under
                    // do-not-disturb as long as plyit is true. Because it shares one try with
                    // playback, a failure while playing skips it.
                    if(plyit) notificationManager.notify(code,notificationBuilder.build());
                }
                catch (Exception e) { }
            }
            // "1": the app's first sound
            else if(soundChoice.equals("1")) {
                Intent Nintent = new Intent(context, MainActivity.class);
                Nintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, code, Nintent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder notificationBuilder=null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "wecare_notifs_chnn";
                    String channelName = "wecare_notifss";
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setSound(null,null);
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationBuilder = new NotificationCompat.Builder(context,notificationChannel.getId());
                }
                else notificationBuilder = new NotificationCompat.Builder(context,null);

                notificationBuilder.setSmallIcon(R.drawable.ic_launcher_notif);
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setLights(Color.BLUE, 500, 500);
                notificationBuilder.setSound(null);
                notificationBuilder.setContentText(value);
                notificationBuilder.setAutoCancel(true);

                Integer zenval = 0;
                try {
                    zenval = Settings.Global.getInt(context.getContentResolver(), "zen_mode");
                }
                catch (Exception e) { }
                try {
                    if(zenval == 0) {
                        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                        int volmode = am.getRingerMode();
                        // _SILENT, _VIBRATE, _NORMAL
                        if(volmode == AudioManager.RINGER_MODE_SILENT || volmode == AudioManager.RINGER_MODE_VIBRATE) soundOn=false;
                        else if(volmode == AudioManager.RINGER_MODE_NORMAL) soundOn=true;

                        MediaPlayer mp;
                        if(soundOn && plyit) {
                            // MediaPlayer.create returns a prepared player for the raw resource.
                            // The completion listener releases it when playback ends. If create
                            // returns null, start throws and notify is skipped.
                            mp=MediaPlayer.create(context, R.raw.sound1);
                            mp.setOnCompletionListener(MediaPlayer::release);
                            mp.start();
                        }
                    }
                    if(plyit) notificationManager.notify(code,notificationBuilder.build());
                }
                catch (Exception e) { }
            }
            // "2": the app's second sound
            else if(soundChoice.equals("2")) {
                Intent Nintent = new Intent(context, MainActivity.class);
                Nintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, code, Nintent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder notificationBuilder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "wecare_notifs_chnn";
                    String channelName = "wecare_notifss";
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setSound(null,null);
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationBuilder = new NotificationCompat.Builder(context,notificationChannel.getId());
                }
                else notificationBuilder = new NotificationCompat.Builder(context,null);

                notificationBuilder.setSmallIcon(R.drawable.ic_launcher_notif);
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setLights(Color.BLUE, 500, 500);
                notificationBuilder.setSound(null);
                notificationBuilder.setContentText(value);
                notificationBuilder.setAutoCancel(true);

                Integer zenval = 0;
                try {
                    zenval = Settings.Global.getInt(context.getContentResolver(), "zen_mode");
                }
                catch (Exception e) { }
                // This branch has no inner try, so an exception here reaches the outer catch,
                // which also skips notify.
                if(zenval == 0) {
                    AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    int volmode = am.getRingerMode();
                    // _SILENT, _VIBRATE, _NORMAL
                    if(volmode == AudioManager.RINGER_MODE_SILENT || volmode == AudioManager.RINGER_MODE_VIBRATE) soundOn=false;
                    else if(volmode == AudioManager.RINGER_MODE_NORMAL) soundOn=true;

                    MediaPlayer mp;
                    if(soundOn && plyit) {
                        // sound2 is played and released the same way as sound1 in the branch
                        // above.
                        mp=MediaPlayer.create(context, R.raw.sound2);
                        mp.setOnCompletionListener(MediaPlayer::release);
                        mp.start();
                    }
                }
                if(plyit) notificationManager.notify(code,notificationBuilder.build());
            }
        }
        catch (Exception e) { }
    }
}
