/*
 * Adapts three parallel arrays into list rows, each showing a country name, a capital and a flag
 * image at the same index. The item count comes from the countries array passed to the superclass,
 * so capitals and flags must be at least as long as it.
 */
package app.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevio.letshydrate.R;

public class CountryAdapter extends ArrayAdapter {
    public Activity      activity;
    public String[]      countries;
    public String[]      capitals;
    public Integer[]     flags;

    public CountryAdapter(Activity act, String[] cntrs, String[] caps, Integer[] imgs) {
        // The superclass gets only cntrs, so getCount() follows the countries array; a shorter
        // caps or imgs array fails in getView with an index error.
        super(act, R.layout.row_item, cntrs);

        activity = act;
        countries = cntrs;
        capitals = caps;
        flags = imgs;

    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View thisView;
        // A recycled row is reused as is, since every field is overwritten below.
        if ( convertView == null ) {
            // With a null parent the attach flag has no effect and the inflated row itself is
            // returned.
            thisView = inflater.inflate(R.layout.row_item, null, true);
        } else {
            thisView = convertView;
        }
        TextView  t1 = thisView.findViewById(R.id.textViewCountry);
        TextView  t2 = thisView.findViewById(R.id.textViewCapital);
        ImageView i1 = thisView.findViewById(R.id.imageViewFlag);

        t1.setText(countries[pos]);
        t2.setText(capitals[pos]);
        // Entries are drawable resource ids, not bitmaps.
        i1.setImageResource(flags[pos]);

        return thisView;
    }

}
