/*
 * Applies a preset chosen from a popup menu. It reads the file named after the item's title plus
 * ".prst" and parses its first ten lines as integers into activity fields O through X. It then
 * calls b0 and Y, clears v, dismisses F and shows a toast.
 */
package app.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.jallevio.letshydrate.MainActivity;
import com.jallevio.letshydrate.R;

public class PresetMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final MainActivity activity;

    public PresetMenuListener(MainActivity activity) {
        this.activity=activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
            String[] presetLines=activity.readFile("",item.getTitle()+".prst").split("\n");
            // Fields are set in order and nothing is caught. A missing or non-numeric line throws
            // at that point, after the earlier fields are already changed.
            activity.O = Integer.valueOf(presetLines[0]);
            activity.P = Integer.valueOf(presetLines[1]);
            activity.Q = Integer.valueOf(presetLines[2]);
            activity.R = Integer.valueOf(presetLines[3]);
            activity.S = Integer.valueOf(presetLines[4]);
            activity.T = Integer.valueOf(presetLines[5]);
            activity.U = Integer.valueOf(presetLines[6]);
            activity.V = Integer.valueOf(presetLines[7]);
            activity.W = Integer.valueOf(presetLines[8]);
            activity.X = Integer.valueOf(presetLines[9]);

            activity.b0();
            activity.Y();
            activity.v = false; activity.F.dismiss();
        Toast.makeText(activity,activity.getResources().getString(R.string.main_activ60),Toast.LENGTH_SHORT).show();
        return true;
        }
};
