package com.jallevio.letshydrate;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The app's files folder and myDB.db, as the tests set them up and read them back. */
final class AppFiles {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static File file(String name) {
        return new File(app().getFilesDir(), name);
    }

    static void write(String name, String text) {
        try {
            Files.write(file(name).toPath(), text.getBytes());
        } catch (IOException e) {
            // A file error fails the test instead of being passed on as a checked exception.
            throw new AssertionError(e);
        }
    }

    static String read(String name) {
        try {
            return new String(Files.readAllBytes(file(name).toPath()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** setup.ini's ten lines: weight 70 at index 3, goal 5, glass 6, unit 7, sound 9. */
    static String setup(int goal, int glass, int unit, int sound) {
        // setup(2000, 250, 0, 0) gives "0\n0\n0\n70\n0\n2000\n250\n0\n0\n0\n".
        return "0\n0\n0\n70\n0\n" + goal + "\n" + glass + "\n" + unit + "\n0\n" + sound + "\n";
    }

    /** Moves the default time zone so that the local time is 12:mm, whatever the hour. */
    static void noon() {
        // The anonymous subclass sets UTC before format is called.
        int utcHour = Integer.parseInt(new SimpleDateFormat("HH", Locale.US) {{
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }}.format(new Date()));
        // The offset is 12 - utcHour. At 15 UTC it is GMT-03:00, at 3 UTC GMT+09:00; %+03d writes
        // the sign and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", 12 - utcHour)));
    }

    static int today() {
        // This uses the default zone, so after noon() it is the date in the moved zone.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    }

    /** Runs SQL on myDB.db, created first with the app's own schema and seed rows. */
    static void sql(String sql, Object... args) {
        // get() without setup() skips onCreate, so only the schema and seed rows are made.
        if (!file("myDB.db").exists())
            Robolectric.buildActivity(MainActivity.class).get().prepareDatabase();
        // Flags 0 is OPEN_READWRITE, and the file must already exist.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file("myDB.db").getPath(), null, 0);
        db.execSQL(sql, args);
        db.close();
    }

    /** The first column of the first row that the query gives, or null. */
    static String query(String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file("myDB.db").getPath(), null, 0);
        Cursor cursor = db.rawQuery(sql, args);
        // No rows gives null, and so does a NULL column.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        db.close();
        return value;
    }
}
