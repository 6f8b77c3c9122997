package com.jallevio.letshydrate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // this class only helps us detect if the user rebooted or turned on his device;
        // it sets the boolean "boot_start" to true in the shared preferences and starts MainActivity
        try {
        SharedPreferences myOptions = context.getSharedPreferences("myOptions", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is saved before MainActivity is started.
        myOptions.edit().putBoolean("boot_start", true).commit();

        Intent i=new Intent(context, MainActivity.class);
        // Required here, because the receiver's context is not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        }
        catch (Exception e) { }
    }
}
