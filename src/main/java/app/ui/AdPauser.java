/*
 * Pauses the activity's AdView and then stops the auto-refresh of its moPubAd when one is set; any
 * exception is swallowed. If finding or pausing the AdView throws, the auto-refresh is never
 * paused.
 */
package app.ui;

import com.google.android.gms.ads.AdView;
import com.jallevio.letshydrate.MainActivity;
import com.jallevio.letshydrate.R;

public class AdPauser implements Runnable {

    public final MainActivity activity;

    public AdPauser(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            AdView mAdView = activity.findViewById(R.id.adView);
            mAdView.pause();


            // Nested try, so a failure here cannot undo the AdView pause above.
            try {
                if(activity.moPubAd != null) {
                    activity.moPubAd.pauseAutoRefresh();
                }
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }
    }
}
