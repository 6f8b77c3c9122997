/*
 * Handles clicks in a popup menu of backgrounds. The set_file item passes activity.K to c0 and
 * dismisses D. The delete_file item deletes the imported picture that K points to and renames the
 * later .jpg files in the app's files folder so that their numbers close the gap. It then stores
 * the new picture count and adjusts the saved selection in the "myOptions" preferences, and calls
 * activity.O() after a 500 ms timer. Any exception in either item is swallowed, and the click
 * still counts as handled.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.jallevio.letshydrate.MainActivity;
import com.jallevio.letshydrate.R;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class BackgroundMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final MainActivity activity;

    public BackgroundMenuListener(MainActivity activity) {
        this.activity=activity;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()) {

            case R.id.set_file:

                try {
                    activity.c0(activity.K);
                    activity.D.dismiss();
                }
                catch (Exception e) { }
                return true;

            case R.id.delete_file:

                try {
                    SharedPreferences myOptions = activity.getSharedPreferences("myOptions", Context.MODE_PRIVATE);
                    boolean hasSavedImport = myOptions.contains("BCK_IMAGE_IMPSET");
                    int savedImport = -1;
                    // When the key is absent, savedImport stays -1. Since deletedNumber is at
                    // least 1, the equality and greater-than tests further down then never match.
                    if(hasSavedImport) savedImport = myOptions.getInt("BCK_IMAGE_IMPSET", 1);
                    // Only K values of 8 and above map to imported files, starting at
                    // imp_pic_1.jpg.
                    if(activity.K <= 7) {
                        Toast.makeText(activity,"You can only delete imported backgrounds, please try again.",Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    String folder=activity.getFilesDir().getAbsolutePath();
                    String picPath = folder+"/";
                    // Example: K of 9 gives deletedNumber 2 and the file imp_pic_2.jpg.
                    int deletedNumber=activity.K-7;
                    picPath += "imp_pic_"+deletedNumber+".jpg";

                    File file = new File(picPath);
                    // If the delete fails, nothing is renamed, stored or dismissed.
                    if(!file.delete()) return true;

                    file=new File(folder);
                    File[] files=file.listFiles();
                    int current_counter = 0;
                    if(files!=null && files.length > 0) {
                        Arrays.sort( files,new FileNameComparator());

                        // renumber the remaining imported pictures so that no gap is left
                        for(int i = 0; i < files.length; i++) {
                            String name = files[i].getName();
                            // Files whose names lack ".jpg" are neither counted nor renamed.
                            if(!name.contains(".jpg")) continue;
                            current_counter++;
                            // Pictures counted before deletedNumber keep their names; from
                            // deletedNumber on, each is renamed to its position among the sorted
                            // .jpg files.
                            if(current_counter < deletedNumber) continue;
                            picPath = folder+"/";
                            picPath += name;
                            File to = new File(folder+"/imp_pic_"+current_counter+".jpg");
                            file = new File(picPath);
                            // The result of renameTo is ignored, so a failed rename leaves the old
                            // name in place.
                            file.renameTo(to);
                        }
                    }
                    // current_counter ends as the number of .jpg files counted and is stored as
                    // the new count; it stays 0 when the folder holds no file.
                    myOptions.edit().putInt("IMP_BCK_IMAGE", current_counter).apply();
                    activity.D.dismiss();
                    CountDownTimer timer;
                    // The countdown runs 500 ms in 100 ms ticks; onTick does nothing, and only
                    // onFinish acts.
                    timer = new CountDownTimer(500,100) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            activity.O();
                        }
                    };
                    timer.start();
                    // If the deleted picture was the saved selection, c0 is called with 0.
                    if(savedImport == deletedNumber) activity.c0(0);
                    if(hasSavedImport) {
                        // A saved selection numbered above the deleted picture moves down by one
                        // to follow the renaming. For example, a saved 4 after deleting 2 becomes
                        // 3.
                        if(savedImport > deletedNumber)
                            myOptions.edit().putInt("BCK_IMAGE_IMPSET", savedImport -1).apply();
                    }
                }
                catch (Exception e) { }
                return true;

            default:
                // Any other item returns false, so the click is left unhandled.
                return false;
        }
    }

    /**
     * Orders files by name length, then by lower-cased name in the default locale, so that
     * imp_pic_2.jpg comes before imp_pic_10.jpg.
     */
    class FileNameComparator implements Comparator<File> {
        public int compare(File file1, File file2) {
            String path1 = file1.getName();
            String path2 = file2.getName();
            if(path1.length() != path2.length()) return path1.length() - path2.length();
            return path1.toLowerCase(Locale.getDefault()).compareTo(path2.toLowerCase(Locale.getDefault()));
        }
    }
};
