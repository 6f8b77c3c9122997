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
            // The preset file is named after the clicked item's title plus ".prst". It must hold
            // at least ten lines, each an integer, or the exception escapes this listener.
            String[] inprsts=activity.readFile("",item.getTitle()+".prst").split("\n");
            activity.O = Integer.valueOf(inprsts[0]);
            activity.P = Integer.valueOf(inprsts[1]);
            activity.Q = Integer.valueOf(inprsts[2]);
            activity.R = Integer.valueOf(inprsts[3]);
            activity.S = Integer.valueOf(inprsts[4]);
            activity.T = Integer.valueOf(inprsts[5]);
            activity.U = Integer.valueOf(inprsts[6]);
            activity.V = Integer.valueOf(inprsts[7]);
            activity.W = Integer.valueOf(inprsts[8]);
            activity.X = Integer.valueOf(inprsts[9]);

            // b0 and Y run only after all ten values are assigned.
            activity.b0();
            activity.Y();
            activity.v = false; activity.F.dismiss();
        Toast.makeText(activity,activity.getResources().getString(R.string.main_activ60),Toast.LENGTH_SHORT).show();
        return true;
        }
};
