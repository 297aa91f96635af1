package com.teltario.camera2.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.teltario.selfiemaster.R;

/**
 * Shows the picture or clip an intent capture took. Done returns it to the camera with RESULT_OK,
 * the intent's data and its "data" bitmap if any; retake returns RESULT_CANCELED. Extras:
 * "filepath", "MINE" (the mime type), "is_secure" (started over the lock screen) and "data".
 */
public class ReviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        final Intent intent = getIntent();
        if (intent.getBooleanExtra("is_secure", false)) {
            setShowWhenLocked(true);
        }
        setContentView(R.layout.review_layout);

        String filePath = intent.getStringExtra("filepath");
        String mimeType = intent.getStringExtra("MINE");
        Bitmap preview = null;
        if (filePath != null) {
            preview = mimeType != null && mimeType.startsWith("video/")
                    ? ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND)
                    : BitmapFactory.decodeFile(filePath);
        }
        ((ImageView) findViewById(R.id.review_image)).setImageBitmap(preview);

        findViewById(R.id.review_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The small bitmap of a capture without an output Uri goes back as "data".
                Intent result = new Intent().setData(intent.getData());
                if (intent.hasExtra("data")) {
                    result.putExtra("data", (Bitmap) intent.getParcelableExtra("data"));
                }
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.review_retake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
