/*
 * Waits out a CountDownTimer and only on finish offers a file for sharing. It builds a content URI
 * for filePath through FileProvider and opens a chooser for an ACTION_SEND intent. Ticks do
 * nothing, so the interval only matters to the timer itself.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;

import androidx.core.content.FileProvider;

import app.util.PathUtils;

import com.jallevio.letshydrate.MainActivity;

import java.io.File;

public class ShareFileTimer extends CountDownTimer {

    public final MainActivity activity;
    public final String filePath;

    public ShareFileTimer(final MainActivity activity, long durationMillis, long intervalMillis, String filePath) {
        super(durationMillis, intervalMillis);
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        File path = new File(filePath);
        try {
            // getUriForFile throws when the file is outside the provider's configured paths; the
            // catch below then drops the share silently.
            Uri uri = FileProvider.getUriForFile(
                    activity.getApplicationContext(),
                    "com.jallevio.letshydrate.provider",
                    path);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // A wildcard MIME type lets any receiving app be listed.
            sendIntent.setType("*/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            activity.startActivity(Intent.createChooser(sendIntent, "Share File " + PathUtils.getFileName(path.getAbsolutePath())));

        } catch (Exception ignored) {
        }
    }
}
