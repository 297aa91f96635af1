package com.teltario.camera2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.teltario.selfiemaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReviewActivityTest {

    /** An intent capture's picture is shown, and Done hands its uri back to the camera. */
    @Test
    public void showsPictureAndReturnsItsUri() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "P_review.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri output = Uri.parse("content://media/external/images/media/7");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewActivity.class)
                .setData(output).putExtra("filepath", picture.getPath()).putExtra("MINE", "image/jpeg");

        ReviewActivity activity = Robolectric.buildActivity(ReviewActivity.class, intent).setup().get();
        ImageView image = activity.findViewById(R.id.review_image);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        activity.findViewById(R.id.review_done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(output, shadowOf(activity).getResultIntent().getData());
    }
}
