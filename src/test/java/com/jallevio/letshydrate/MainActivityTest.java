package com.jallevio.letshydrate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void showsWeightGoalAndTodaysIntake() {
        AppFiles.write("setup.ini", AppFiles.setup(2000, 250, 0, 0));
        AppFiles.sql("INSERT INTO DailyWater VALUES (?, ?)", AppFiles.today(), 1500);
        MainActivity activity = start();
        ArcProgress arc = activity.findViewById(R.id.arc_progress);
        assertEquals("70", ((EditText) activity.findViewById(R.id.editText5)).getText().toString());
        assertEquals("Daily goal: 2000 ml", ((TextView) activity.findViewById(R.id.textView_progress)).getText().toString());
        assertEquals(75, arc.getProgress());
        assertEquals(100, arc.getMax());
        assertEquals("1500 / 2000 ml", arc.getBottomText());
    }
}
