/*
 * Opens the photo picker set up for mini-movie mode and then closes itself, so it acts only as a
 * launch point for that picker.
 */
package com.teltario.microfilm.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.photopicker.PhotoPickerActivity;
import com.teltario.selfiemaster.R;

public class MicrofilmEntry extends Activity {

    // 1002 is the mini movie mode.
    private int requestCode = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (requestCode == 1002) {
                Intent miniMovieIntent = new Intent();
                miniMovieIntent.setClass(this, PhotoPickerActivity.class);

                miniMovieIntent.putExtra("MiniMovieMode", 1002);
                miniMovieIntent.putExtra("TITLE_RES_ID", R.string.main_page_mini_movie_text);
                miniMovieIntent.putExtra("NEXT_STRING_RES_ID", R.string.ppk_action_bar_next_movie);
                // The picker gets the preview activity's Class object as a Serializable extra, not
                // an instance.
                miniMovieIntent.putExtra("NEXT_ACTIVITY_CLASS", MicroMovieActivity.class);
                miniMovieIntent.putExtra("CAMERA_MODE", false);
                // If the application object is not a MicroFilmImpl, this cast throws; the catch
                // below logs it and no picker starts.
                miniMovieIntent.putExtra("MAX_COUNT", ((MicroFilmImpl)getApplication()).maxMovieCount);
                miniMovieIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(miniMovieIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // finish runs after the try whether the launch succeeded or threw, so this screen closes
        // in both cases.
        finish();
    }
}
