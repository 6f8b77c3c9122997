/*
 * Robolectric tests of the main screen's background list and preset menu, driven through the real
 * buttons, dialog and popup menus. Each test first writes a setup.ini and may seed imported
 * pictures and myOptions keys. It then starts MainActivity and checks what is shown, what is saved
 * in preferences and files, and what a fresh activity shows from that saved state. choose() is the
 * shared path: it opens dialog D, lays out its list so rows exist, taps a row and runs one menu
 * item. Backgrounds are told apart only by the colour of their pixels.
 */
package com.jallevio.letshydrate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundsAndPresetsTest {

    private final SharedPreferences myOptions = AppFiles.app().getSharedPreferences("myOptions", 0);

    @Before
    public void setUp() {
        // Every start needs a setup.ini; here the goal is 2000, the glass 250, the unit 0 and the
        // sound 0.
        AppFiles.write("setup.ini", AppFiles.setup(2000, 250, 0, 0));
    }

    private static MainActivity start() {
        // setup() runs the activity through create, start and resume. Idling the main looper then
        // runs the StartupRefresher that onResume posts, so the screen is filled before any
        // assertion.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Imported pictures imp_pic_1.jpg and on, each a solid colour (PNG data, so the colour stays exact). */
    private void imported(int... colours) throws Exception {
        for (int n = 1; n <= colours.length; n++) {
            Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            // A solid 4 by 4 bitmap is enough, since only one pixel of it is ever read.
            picture.eraseColor(colours[n - 1]);
            try (FileOutputStream out = new FileOutputStream(AppFiles.file("imp_pic_" + n + ".jpg"))) {
                // The files keep the .jpg name the activity looks for but hold PNG data; decoding
                // goes by the content, and lossless PNG keeps each pixel exactly the given colour.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // commit() writes at once, so the count is in place before start() lists 8 + count rows.
        myOptions.edit().putInt("IMP_BCK_IMAGE", colours.length).commit();
    }

    /** The colour in the middle of the main screen's background. */
    private static int background(MainActivity activity) {
        Drawable drawable = activity.findViewById(R.id.main_layout).getBackground();
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // ORing in 0xFF000000 makes the alpha opaque, so the value compares equal to a Color
        // constant such as Color.RED.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) | 0xFF000000;
    }

    private static int builtIn(int n) {
        // Resolves bck_image_n by name, the same way c0 does, so builtIn(0) is what a first start
        // shows.
        BitmapDrawable drawable = (BitmapDrawable) AppFiles.app().getDrawable(
                AppFiles.app().getResources().getIdentifier("bck_image_" + n, "drawable", AppFiles.app().getPackageName()));
        return drawable.getBitmap().getPixel(0, 0) | 0xFF000000;
    }

    /** Opens the background list, taps row k and chooses the menu item. */
    private static ListView choose(MainActivity activity, int k, int item) {
        activity.findViewById(R.id.button_backgrounds).performClick();
        // O() sets the ListView as D's content, so it is the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) activity.D.findViewById(android.R.id.content)).getChildAt(0);
        // A ListView only creates child views for rows it has laid out; 4000 pixels of height
        // leave room for every row these tests tap, so getChildAt(k) is row k.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Stores k in K and shows the set/delete menu, which ShadowPopupMenu keeps as the latest
        // one.
        list.performItemClick(list.getChildAt(k), k, k);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(item, 0);
        shadowOf(getMainLooper()).idle();
        return list;
    }

    @Test
    public void aChosenBackgroundIsShownAndKept() throws Exception {
        imported(Color.RED);
        MainActivity activity = start();
        // With no BCK_IMAGE saved, onCreate falls back to c0(0).
        assertEquals(builtIn(0), background(activity));
        ListView list = choose(activity, 3, R.id.set_file);
        // 8 built-in rows plus the one imported picture; row 3 reads n + 1 = 4 and row 8 reads n -
        // 7 = 1.
        assertEquals(9, list.getCount());
        assertEquals("Background 4", list.getItemAtPosition(3));
        assertEquals("Imported picture 1", list.getItemAtPosition(8));
        assertEquals(builtIn(3), background(activity));
        assertFalse(activity.D.isShowing());
        // A fresh activity reads the choice back from myOptions.
        assertEquals(builtIn(3), background(start()));

        // Row 8 maps to imp_pic_(8 - 7) = imp_pic_1, the red one.
        choose(activity, 8, R.id.set_file);
        assertEquals(Color.RED, background(activity));
        assertEquals(Color.RED, background(start()));
    }

    private static int picture(int n) {
        return BitmapFactory.decodeFile(AppFiles.file("imp_pic_" + n + ".jpg").getPath()).getPixel(0, 0);
    }

    @Test
    public void deletingAnImportedPictureRenumbersTheRest() throws Exception {
        imported(Color.RED, Color.GREEN, Color.BLUE);
        // 3 + 7 = 10, so onCreate shows imp_pic_3, the blue one.
        myOptions.edit().putInt("BCK_IMAGE_IMPSET", 3).commit();
        MainActivity activity = start();
        assertEquals(Color.BLUE, background(activity));

        // Row 9 is imported picture 9 - 7 = 2, the green one; picture 3 then moves down to 2, and
        // the saved choice follows it from 3 to 2.
        choose(activity, 9, R.id.delete_file);
        assertFalse(AppFiles.file("imp_pic_3.jpg").exists());
        assertEquals(Color.RED, picture(1));
        assertEquals(Color.BLUE, picture(2));
        assertEquals(2, myOptions.getInt("IMP_BCK_IMAGE", 0));
        assertEquals(2, myOptions.getInt("BCK_IMAGE_IMPSET", 0));
        assertFalse(activity.D.isShowing());
        // The list comes back after a delay: closed at once, open again with 8 + 2 = 10 rows after
        // 500 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.D.isShowing());
        assertEquals(10, ((ListView) ((ViewGroup) activity.D.findViewById(android.R.id.content)).getChildAt(0)).getCount());
        assertEquals(Color.BLUE, background(start()));

        // Row 9 is now the blue picture in use, so deleting it falls back to built-in 0 and
        // removes the saved imported choice.
        choose(activity, 9, R.id.delete_file);
        assertEquals(builtIn(0), background(activity));
        assertFalse(myOptions.contains("BCK_IMAGE_IMPSET"));
    }

    @Test
    public void deletingAmongTenPicturesRenumbersThemInNumberOrder() throws Exception {
        int[] colours = new int[10];
        for (int n = 0; n < 10; n++)
            colours[n] = Color.rgb(25 * n, 0, 0);
        imported(colours);
        // Deletes picture 2 of ten. Picture 1 stays and old pictures 3 to 10 become 2 to 9, so
        // picture n holds colours[n]. Sorted as text, imp_pic_10 would fall between 1 and 2; these
        // assertions need number order.
        choose(start(), 9, R.id.delete_file);
        for (int n = 1; n <= 9; n++)
            assertEquals(colours[n == 1 ? 0 : n], picture(n));
        assertFalse(AppFiles.file("imp_pic_10.jpg").exists());
        assertEquals(9, myOptions.getInt("IMP_BCK_IMAGE", 0));
    }

    @Test
    public void builtInBackgroundsCannotBeDeleted() throws Exception {
        imported(Color.RED);
        MainActivity activity = start();
        // Row 7 is the last built-in background; deleting it only shows a toast, while the
        // imported file stays and the list stays open.
        choose(activity, 7, R.id.delete_file);
        assertEquals("You can only delete imported backgrounds, please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(AppFiles.file("imp_pic_1.jpg").exists());
        assertTrue(activity.D.isShowing());
    }

    @Test
    public void aChosenPresetBecomesTheSetup() {
        // Named so that the sorted menu lists Heavy before Light.
        AppFiles.write("Heavy.prst", AppFiles.setup(3000, 300, 0, 1));
        AppFiles.write("Light.prst", "0\n0\n0\n60\n0\n1800\n200\n0\n0\n2\n");
        MainActivity activity = start();
        activity.findViewById(R.id.button_presets).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // v marks the preset menu as open until a preset is chosen.
        assertTrue(activity.v);
        assertEquals(2, menu.getMenu().size());
        assertEquals("Heavy", menu.getMenu().getItem(0).getTitle());

        // Item 1 is Light; the listener is called directly, as a tap would call it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        assertEquals(60, activity.R);
        assertEquals(1800, activity.T);
        // setup.ini is rewritten with the preset's ten values, one a line, so it matches the .prst
        // text exactly.
        assertEquals("0\n0\n0\n60\n0\n1800\n200\n0\n0\n2\n", AppFiles.read("setup.ini"));
        assertEquals("Daily goal: 1800 ml", ((TextView) activity.findViewById(R.id.textView_progress)).getText().toString());
        assertFalse(activity.v);
        assertFalse(shadowOf(menu).isShowing());
        assertEquals("Preset loaded.", ShadowToast.getTextOfLatestToast());
        // SetupData row 0 holds setup.ini with its lines joined by ':', the form prepareDatabase
        // stores.
        assertEquals("0:0:0:60:0:1800:200:0:0:2", AppFiles.query("SELECT Value FROM SetupData WHERE id = 0"));
    }
}
