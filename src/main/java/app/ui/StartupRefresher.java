/*
 * Restores the main screen when run: it prepares the database if present, reads the profile from
 * setup.ini and a bonus from party.txt, finds or creates today's row in DailyWater, then fills the
 * weight field, arc progress and goal text and resumes ads. Each stage has its own try block, so a
 * failure skips only the rest of that stage; the intake and goal values set in the database stage
 * feed the drawing stage. Last, a boot_start option sends the task to the background once.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.gms.ads.AdView;
import com.jallevio.letshydrate.MainActivity;
import com.jallevio.letshydrate.R;

import java.util.Calendar;

public class StartupRefresher implements Runnable {

    public final MainActivity activity;

    public StartupRefresher(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // The database is prepared only if its file already exists.
            if (activity.fileExists(activity.getBaseContext(), "myDB.db")){
                try {
                    activity.prepareDatabase();
                } catch (Exception ignored) {
                }
            }


            // carica dati personali ed aggiorna campi
            if (activity.fileExists(activity.getBaseContext(), "setup.ini")) {
                try {
                    String setup = activity.readFile("", "setup.ini");
                    // setup.ini needs at least eight lines; fewer throw here and the outer catch
                    // skips every screen update, though the minimize step below still runs.
                    String[] LinePref = setup.split("\n");
                    String myweight = LinePref[3];
                    String myGoal = LinePref[5];
                    String myFixedBottlesQuantity = LinePref[6];
                    String myMeasmentUnit = LinePref[7];
                    // Stays 0 when party.txt is missing or its first line is not a number.
                    Integer myPartyBonus = 0;

                    // party mode
                    if(activity.fileExists(activity.getBaseContext(), "party.txt")){
                        try{
                            String setup2 = activity.readFile("", "party.txt");
                            String[] temp2 = setup2.split("\n");
                            myPartyBonus = Integer.parseInt(temp2[0]);
                        }catch (Exception ignored){}

                    }

                    try {
                        // myGoal becomes goal plus bonus as text, e.g. 2000 and 500 give "2500"; a
                        // non-numeric goal is left unchanged.
                        myGoal = String.valueOf(Integer.parseInt(myGoal) + myPartyBonus);
                    }catch (Exception ignored){}

                    ((EditText) activity.findViewById(R.id.editText5)).setText(myweight);

                    // Ottengo il giorno corrente
                    Calendar c = Calendar.getInstance();
                    Integer intYear = c.get(Calendar.YEAR);
                    // Calendar months are zero-based, hence the +1.
                    Integer intMonth = c.get(Calendar.MONTH) + 1;
                    int intDay = c.get(Calendar.DAY_OF_MONTH);
                    String myYear = String.valueOf(intYear);
                    String myMonth = String.valueOf(intMonth);
                    String myDay = String.valueOf(intDay);
                    // Padding keeps the key in yyyymmdd form, e.g. month 3 becomes "03", so it
                    // matches the rows inserted below.
                    if (myMonth.length() < 2) {
                        myMonth = "0" + myMonth;
                    }
                    if (myDay.length() < 2) {
                        myDay = "0" + myDay;
                    }


                    // If the database stage fails, both stay 0; the drawing stage then computes
                    // 0/0 as NaN, which casts to 0, so the arc shows 0 on a max of 100.
                    Integer myCurrentValue = 0;
                    Integer myDailyGoal = 0;

                    try {
                        String myDB_PATH = activity.getFilesDir().getAbsolutePath() + "/myDB.db";
                        SQLiteDatabase database = SQLiteDatabase.openDatabase(myDB_PATH, null, SQLiteDatabase.OPEN_READWRITE);

                        Cursor cc = database.rawQuery("SELECT * FROM DailyWater WHERE MyDate = " + myYear + myMonth + myDay, null);
                        Integer count = cc.getCount();
                        String tempData = "0";
                        if ((count) > 0) {
                            cc.moveToFirst();
                            // Column 1 is the stored amount; the insert below writes the date key
                            // and 0 into the two columns.
                            tempData = cc.getString(1);
                        }
                        cc.close();

                        // Creates today's row on first run of the day so later updates have a row
                        // to change; the intake read stays "0".
                        if (count==0){
                            database.execSQL("INSERT INTO DailyWater VALUES ("+myYear+myMonth+myDay+" , 0)");
                        }

                        myCurrentValue = Integer.parseInt(tempData);
                        // myGoal already includes the party bonus at this point.
                        myDailyGoal = Integer.parseInt(myGoal);

                        try {
                            // The bonus is read again from party.txt, not reused from above.
                            myPartyBonus = 0;
                            if(activity.fileExists(activity.getBaseContext(), "party.txt")) {
                                try {
                                    String setup2 = activity.readFile("", "party.txt");
                                    String[] temp2 = setup2.split("\n");
                                    myPartyBonus = Integer.parseInt(temp2[0]);
                                } catch (Exception ignored) {
                                }

                            }
                            // A non-numeric bottle count throws here and skips refreshData and the
                            // ad resume, but the database is still closed below.
                            Integer myFixedBottlesQty = Integer.parseInt(myFixedBottlesQuantity);

                            // Integer division: bonus 500 and 3 bottles gives 166. With 2 bottles
                            // and a 2000 goal, myDailyGoal becomes 2500 + 250 = 2750. Zero bottles
                            // add nothing.
                            myDailyGoal = myDailyGoal + (myFixedBottlesQty == 0 ? 0 : myPartyBonus / myFixedBottlesQty);

                            activity.refreshData();

                            // resume ads when enabled
                            try {
                                // Ads resume only when showAds is exactly "1"; a null value throws
                                // and is caught.
                                if (activity.showAds.equals("1")) {
                                    AdView mAdView = activity.findViewById(R.id.adView);
                                    mAdView.resume();

                                    try {
                                        if(activity.moPubAd != null) {
                                            activity.moPubAd.resumeAutoRefresh();
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            }catch (Exception ignored){}

                        } catch (Exception ignored){}
                        database.close();
                    } catch (Exception ignored) {
                    }

                    /*
                    * aggiorna dati grafici
                    * */
                    try {
                        // The maximum is raised above 100 only when the intake exceeds
                        // myDailyGoal, e.g. 3000 of 2000 gives 150. Progress itself is measured
                        // against myGoal, not myDailyGoal.
                        Integer percentualeProgress = (int) ((double) myCurrentValue / myDailyGoal * 100);
                        ArcProgress arcProgress = activity.findViewById(R.id.arc_progress);
                        // Example: 1000 ml drunk with a goal of 2500 gives 40.
                        Double progressValue = (double) myCurrentValue / Integer.parseInt(myGoal) * 100;
                        // The max is reset to 100 on every run so a max raised earlier does not
                        // carry over.
                        arcProgress.setMax(100);
                        if (percentualeProgress > 100) {
                            arcProgress.setMax(percentualeProgress);
                        }
                        arcProgress.setProgress(progressValue.intValue());

                        TextView textView_progress = activity.findViewById(R.id.textView_progress);
                        String progressString = activity.getString(R.string.main_activ17);
                        // "0" means millilitres and "1" ounces; any other value leaves the text
                        // unchanged.
                        if (myMeasmentUnit.equals("0")) {
                            textView_progress.setText(progressString + " " + myGoal + " ml");
                        }
                        if (myMeasmentUnit.equals("1")) {
                            try {
                                // Ounces are ml divided by 30 and truncated, e.g. 2500 becomes 83.
                                // myGoal is overwritten with this value.
                                double myVol = Integer.parseInt(myGoal) / 30.0;
                                Integer myVol_Int = (int) myVol;
                                myGoal = myVol_Int.toString();
                                textView_progress.setText(progressString + " " + myGoal + " oz");
                            } catch (Exception ignored) {
                            }
                        }

                        // For unit "0" myGoal is still the ml value, as it was only overwritten in
                        // the ounce branch.
                        if (myMeasmentUnit.equals("0")) {
                            arcProgress.setBottomText(Integer.toString(myCurrentValue) + " / " + myGoal  + " ml");
                        }
                        if (myMeasmentUnit.equals("1")) {
                            // Truncated like the goal, e.g. 1000 ml shows as 33 oz.
                            Double myVol = (double) myCurrentValue / 30;
                            Integer myCurrent = myVol.intValue();
                            Double myVol2 = (double) myDailyGoal / 30;
                            Integer myDailyg = myVol2.intValue();
                            // The ounce total uses myDailyGoal, while the ml text above uses
                            // myGoal.
                            arcProgress.setBottomText(myCurrent.toString() + " / " + myDailyg.toString() + " oz");
                        }
                    } catch (Exception e) {

                    }
                    /*
                    * aggiorna dati grafici
                    * */

                } catch (Exception e) {
                }

            }



            // Minimize Activity
            try{
                // Runs even when setup.ini is missing or its stage failed.
                SharedPreferences myOptions = activity.getSharedPreferences("myOptions", Context.MODE_PRIVATE);
                Boolean RunMinimized = myOptions.getBoolean("boot_start", false);
                if (RunMinimized) {
                    // The flag is cleared with a synchronous commit before the task is hidden, so
                    // only the launch that set it starts minimized.
                    myOptions.edit().putBoolean("boot_start", false).commit();
                    // true lets the task move back even when this activity is not the root of its
                    // task.
                    activity.moveTaskToBack(true);
                }
            }catch (Exception ignored){}

        } catch (Exception ignored) {
        }

    }
}
