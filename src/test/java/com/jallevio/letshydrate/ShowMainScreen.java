/*
 * main() stores the input folder in a system property and runs the single show() test through
 * JUnitCore, so Robolectric sets up the Android runtime before show() copies the files, starts the
 * activity and reads its views.
 */
package com.jallevio.letshydrate;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: runs MainActivity under Robolectric (the host), after copying the files of the folder
 * given as the first argument into the app's files folder; prints what the main screen shows and
 * writes a picture of it to target/main-screen.png. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowMainScreen {

    public static void main(String[] args) {
        // Set before JUnitCore starts the Robolectric runner, so the runner sees it.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // With no argument the path is empty, and an empty path lists no files.
        System.setProperty("letshydrate.input", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(ShowMainScreen.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exits with 1 when show() failed, after its stack traces have gone to standard error.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        // listFiles returns null for a path that is not a folder, the empty one included; such a
        // path copies nothing, and the app runs on whatever its files folder already holds.
        File[] inputs = new File(System.getProperty("letshydrate.input", "")).listFiles();
        for (File input : inputs == null ? new File[0] : inputs)
            Files.copy(input.toPath(), AppFiles.file(input.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        ArcProgress arc = activity.findViewById(R.id.arc_progress);
        System.out.println("Weight:      " + ((EditText) activity.findViewById(R.id.editText5)).getText());
        System.out.println("Goal:        " + ((TextView) activity.findViewById(R.id.textView_progress)).getText());
        System.out.println("Arc:         " + arc.getProgress() + " of " + arc.getMax());
        System.out.println("Arc bottom:  " + arc.getBottomText());

        View root = activity.getWindow().getDecorView();
        // The decor view was measured and laid out during setup, so its size is the screen's; in
        // native graphics mode the drawing produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Resolved against the working directory; FileOutputStream fails if the target folder does
        // not exist.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:      " + png.getPath());
    }
}
