/*
 * Runs the collage screen on two generated JPEGs: it prepares external storage and a MediaStore
 * provider, starts CollageActivity with their paths, waits for loading, picks a template and the
 * 16:9 ratio, then saves. The save must start the share screen with a content URI whose MediaStore
 * row points to a 1280×720 file under DCIM/SelfieMaster. Both loading and saving are awaited
 * through the same progress bar.
 */
package com.teltario.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.teltario.collage.view.CollageView;
import com.teltario.microfilm.preview.ShareActivity;
import com.teltario.selfiemaster.R;
import com.teltario.stubs.MediaStoreStubProvider;
import com.teltario.stubs.SharedStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageActivityTest {

    /**
     * Polls up to 500 times at 10 ms (about five seconds), idling the main looper each time so
     * posted UI work runs; on timeout it returns silently and the caller's assertion decides.
     */
    private static void waitFor(View progress) throws InterruptedException {
        for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void laysOutTwoPhotosAndSavesTheCollage() throws Exception {
        SharedStorage.reset();
        // Write permission is granted up front, since the saved collage goes to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers MediaStoreStubProvider under the MediaStore authority, so the save's media
        // entry and the query below both use it.
        Robolectric.setupContentProvider(MediaStoreStubProvider.class, MediaStore.AUTHORITY);
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        // DCIM is created beforehand, since the saved file is expected under DCIM/SelfieMaster.
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
        ArrayList<String> paths = new ArrayList<>();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            File file = new File(pictures, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Each source is a blank 80×60 JPEG; only its being decodable matters here.
                Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            paths.add(file.getPath());
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollageActivity.class)
                .putStringArrayListExtra("SELECTED_PATHS", paths);
        CollageActivity activity = Robolectric.buildActivity(CollageActivity.class, intent).setup().get();
        View progress = activity.findViewById(R.id.progressBar);
        waitFor(progress);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // free mode plus the three templates of collage_2.txt
        RecyclerView templates = activity.findViewById(R.id.rcvTemplate);
        assertEquals(4, templates.getAdapter().getItemCount());
        CollageView collage = activity.findViewById(R.id.collageView);
        // findViewHolderForAdapterPosition returns null for items that are not laid out, so this
        // relies on setup() having laid the list out.
        templates.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tvPreview).performClick();
        assertEquals(202, collage.getTemplateId());

        activity.findViewById(R.id.imgAspectRatio).performClick();
        // The aspect menu is opened first, and its 16:9 choice then sets the collage ratio.
        activity.findViewById(R.id.imgAspect169).performClick();
        assertEquals(CollageView.AspectRatio.RATIO_16_9, collage.getAspectRatio());

        activity.findViewById(R.id.txtSave).performClick();
        // The progress bar also covers saving, so waiting on it again waits for the save to
        // finish.
        waitFor(progress);
        // getNextStartedActivity returns null if the save started nothing, which would then fail
        // at getComponent.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        Uri uri = share.getData();
        assertNotNull(uri);
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File saved = new File(c.getString(0));
            assertTrue(saved.getPath(), saved.getPath().contains("/DCIM/SelfieMaster/P_"));
            Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(saved.getPath());
            // The 16:9 output is 1280×720, independent of the 80×60 sources.
            assertEquals(1280, bitmap.getWidth());
            assertEquals(720, bitmap.getHeight());
        }
    }
}
