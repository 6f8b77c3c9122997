package com.jallevio.letshydrate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import app.ui.AdPauser;
import app.ui.BackgroundMenuListener;
import app.ui.PermissionRequester;
import app.ui.PresetMenuListener;
import app.ui.StartupRefresher;

import com.mopub.mobileads.MoPubView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen. It has a field named R, so resources are written com.jallevio.letshydrate.R here.
 */
public class MainActivity extends Activity {

    /** The callback that PermissionRequester expects from its callers. */
    public interface PermissionListener extends PermissionRequester.PermissionCallback {
    }

    /** Ads.note_flag: "1" ads on, "0" off. */
    public String showAds = "1";
    public MoPubView moPubAd;
    /** The row picked in the background list D. */
    public int K;
    public Dialog D;
    /** The preset menu, and whether it is open. */
    public PopupMenu F;
    public boolean v;
    /** The ten setup.ini lines of a preset, in order. */
    public int O, P, Q, R, S, T, U, V, W, X;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.jallevio.letshydrate.R.layout.activity_main);
        prepareDatabase();
        startService(new Intent(this, wecarenotifsrvc.class));

        SharedPreferences myOptions = getSharedPreferences("myOptions", Context.MODE_PRIVATE);
        // This must come after setContentView, because c0 looks up main_layout. An imported choice
        // is stored as its picture number, so adding 7 gives its list row: picture 2 is row 9.
        if (myOptions.contains("BCK_IMAGE_IMPSET"))
            c0(myOptions.getInt("BCK_IMAGE_IMPSET", 1) + 7);
        else
            c0(myOptions.getInt("BCK_IMAGE", 0));

        findViewById(com.jallevio.letshydrate.R.id.button_backgrounds).setOnClickListener(view -> O());
        findViewById(com.jallevio.letshydrate.R.id.button_presets).setOnClickListener(this::showPresets);
        showReviewDialog(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showReviewDialog(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting the refresher makes it run after onResume has returned.
        new Handler(getMainLooper()).post(new StartupRefresher(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        new AdPauser(this).run();
    }

    /**
     * The file is looked up in the files folder of the given context.
     */
    public boolean fileExists(Context context, String filename) {
        File file = context.getFileStreamPath(filename);
        return file != null && file.exists();
    }

    /**
     * An empty path reads filename from the app's files folder, any other path is read as a file.
     * Every line is followed by "\n"; a missing or unreadable file gives "".
     */
    public String readFile(String path, String filename) {
        StringBuilder text = new StringBuilder();
        // An empty path means the app's files folder. A null path throws, since equals is called
        // on it.
        try (BufferedReader br = new BufferedReader(path.equals("")
                ? new InputStreamReader(openFileInput(filename)) : new FileReader(path))) {
            String line;
            while ((line = br.readLine()) != null)
                text.append(line).append("\n");
        } catch (IOException e) {
            // An error partway through also gives "", not the lines read up to that point.
            return "";
        }
        return text.toString();
    }

    /**
     * Opens or creates files/myDB.db with its three tables and their seed rows, copies setup.ini
     * and party.txt into SetupData, and reads Ads.note_flag into showAds.
     */
    public void prepareDatabase() {
        // Each call opens its own handle and closes it at the end.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(getFilesDir(), "myDB.db"), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS DailyWater (MyDate INTEGER, Glasses INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS SetupData (id INTEGER, Value TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Ads (id INTEGER, note_flag TEXT, reviews TEXT, review_flag TEXT)");
        // SetupData rows: 0 setup.ini joined by ':', 1 the extra goal, 2 the sound switch
        if (DatabaseUtils.queryNumEntries(db, "SetupData") == 0)
            for (Object[] row : new Object[][] {{0, ""}, {1, "0"}, {2, "1"}})
                db.execSQL("INSERT INTO SetupData VALUES (?, ?)", row);
        // Like SetupData, Ads is seeded only while empty, so saved flags survive every start:
        // note_flag "1", reviews and review_flag "0".
        if (DatabaseUtils.queryNumEntries(db, "Ads") == 0)
            db.execSQL("INSERT INTO Ads VALUES (?, ?, ?, ?)", new Object[] {0, "1", "0", "0"});
        // setup.ini overwrites row 0 on every start. trim drops the last "\n" before the join, so
        // ten lines become "0:0:0:70:0:2000:250:0:0:0".
        if (fileExists(this, "setup.ini"))
            db.execSQL("UPDATE SetupData SET Value = ? WHERE id = ?",
                    new Object[] {readFile("", "setup.ini").trim().replace("\n", ":"), 0});
        // Only the first line is kept. An empty or unreadable file stores "", since splitting ""
        // gives [""].
        if (fileExists(this, "party.txt"))
            db.execSQL("UPDATE SetupData SET Value = ? WHERE id = ?",
                    new Object[] {readFile("", "party.txt").split("\n")[0], 1});
        // Without a row with id 0, showAds keeps its "1".
        Cursor ads = db.rawQuery("SELECT note_flag FROM Ads WHERE id = ?", new String[] {"0"});
        if (ads.moveToFirst())
            showAds = ads.getString(0);
        ads.close();
        db.close();
    }

    /** Asks both widget providers to redraw every placed widget. */
    public void refreshData() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // The broadcast is sent even when no widget of that provider is placed; the id array is
        // then empty.
        for (Class<?> provider : new Class<?>[] {StayHydrateWidget.class, stay_hydrate_widget_small.class}) {
            Intent update = new Intent(this, provider);
            update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    manager.getAppWidgetIds(new ComponentName(this, provider)));
            sendBroadcast(update);
        }
    }

    /**
     * Shows the background list D: 8 built-in rows, then one per imported picture. A tap keeps the
     * row in K and opens the set/delete menu.
     */
    public void O() {
        int imported = getSharedPreferences("myOptions", Context.MODE_PRIVATE).getInt("IMP_BCK_IMAGE", 0);
        // Rows 0 to 7 are built-in and labelled from 1, so row 3 reads "Background 4". Row 8 and
        // on is imported picture row - 7.
        List<String> names = new ArrayList<>();
        for (int n = 0; n < 8 + imported; n++)
            names.add(n < 8 ? getString(com.jallevio.letshydrate.R.string.background_builtin, n + 1)
                    : getString(com.jallevio.letshydrate.R.string.background_imported, n - 7));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, row, position, id) -> {
            // K holds the tapped row while its menu is open.
            K = position;
            PopupMenu menu = new PopupMenu(this, row);
            menu.inflate(com.jallevio.letshydrate.R.menu.background_menu);
            menu.setOnMenuItemClickListener(new BackgroundMenuListener(this));
            menu.show();
        });
        // Each call builds a new dialog, and D points to the latest one.
        D = new Dialog(this);
        D.setTitle(com.jallevio.letshydrate.R.string.backgrounds);
        D.setContentView(list);
        D.show();
    }

    /**
     * Shows background n (built-in 0 to 7, or imported picture imp_pic_(n-7).jpg) and saves it.
     */
    public void c0(int n) {
        View main = findViewById(com.jallevio.letshydrate.R.id.main_layout);
        SharedPreferences.Editor editor = getSharedPreferences("myOptions", Context.MODE_PRIVATE).edit();
        // Rows above 7 are imported pictures: n 9 loads imp_pic_2.jpg and saves 2. BCK_IMAGE is
        // left as it was.
        if (n > 7) {
            main.setBackground(Drawable.createFromPath(getFilesDir().getAbsolutePath() + "/imp_pic_" + (n - 7) + ".jpg"));
            editor.putInt("BCK_IMAGE_IMPSET", n - 7);
        } else {
            main.setBackgroundResource(getResources().getIdentifier("bck_image_" + n, "drawable", getPackageName()));
            // Removing the imported key makes onCreate fall back to BCK_IMAGE.
            editor.remove("BCK_IMAGE_IMPSET").putInt("BCK_IMAGE", n);
        }
        editor.apply();
    }

    /** Opens the preset menu F, one item per saved NAME.prst file. */
    private void showPresets(View button) {
        F = new PopupMenu(this, button);
        // list() gives null if the folder can't be read, and then the menu stays empty.
        String[] files = getFilesDir().list();
        if (files != null) {
            // Sorting puts the items in name order, so Heavy comes before Light. Removing the
            // suffix turns "Heavy.prst" into "Heavy".
            Arrays.sort(files);
            for (String name : files)
                if (name.endsWith(".prst"))
                    F.getMenu().add(name.substring(0, name.length() - ".prst".length()));
        }
        F.setOnMenuItemClickListener(new PresetMenuListener(this));
        v = true;
        F.show();
    }

    /** Writes O to X to setup.ini, one a line. */
    public void b0() {
        // MODE_PRIVATE replaces the whole file, and O to X are written in the ten-line order that
        // setup.ini uses.
        try (OutputStreamWriter writer = new OutputStreamWriter(openFileOutput("setup.ini", MODE_PRIVATE))) {
            for (int value : new int[] {O, P, Q, R, S, T, U, V, W, X})
                writer.append(String.valueOf(value)).append("\n");
        } catch (IOException ignored) {
        }
    }

    /** Refreshes the screen from the saved data. */
    public void Y() {
        new StartupRefresher(this).run();
    }

    /** The widgets ask for a review with the extra rvw = showreviewdlg. */
    private void showReviewDialog(Intent intent) {
        // With the constant first, a missing extra (null) just returns.
        if (!"showreviewdlg".equals(intent.getStringExtra("rvw")))
            return;
        SharedPreferences myOptions = getSharedPreferences("myOptions", Context.MODE_PRIVATE);
        new AlertDialog.Builder(this)
                .setTitle(com.jallevio.letshydrate.R.string.review_title)
                .setMessage(com.jallevio.letshydrate.R.string.review_message)
                .setPositiveButton(com.jallevio.letshydrate.R.string.review_rate, (dialog, which) -> {
                    // RATED is saved before the store is opened, so it stays set even when nothing
                    // can open the market link.
                    myOptions.edit().putBoolean("RATED", true).apply();
                    try {
                        // If no app handles the link, the click only records RATED.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException ignored) {
                    }
                })
                .setNegativeButton(com.jallevio.letshydrate.R.string.review_never,
                        (dialog, which) -> myOptions.edit().putBoolean("NEVER_RATE", true).apply())
                .show();
    }
}
