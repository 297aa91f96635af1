/*
 * Static helpers for photo handling: reading an image file's EXIF orientation, turning a bitmap
 * upright by a right-angle rotation, finding a MediaStore content URI for a file path, and
 * deleting leftover JPEG files from the app's internal storage on a background thread.
 * getExifOrientation returns the value rotateBitmap switches on, and the methods share no state.
 */
package com.teltario.filter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class ImageUtils {

    private static final String TAG = ImageUtils.class.getPackage().toString();
    /**
     * Returns the raw EXIF orientation tag, or 0 when the file cannot be read or has no such tag,
     * so callers cannot tell those two cases apart.
     */
    public static int getExifOrientation(String filePath) {
        int orientation = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filePath);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (exif != null) {
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        }
        return orientation;
    }

    /**
     * Only the three rotation codes turn the image; any other value, including 0 from a failed
     * read and the mirror codes, yields an unrotated bitmap. A 90 or 270 turn swaps the sides, so
     * a 4000x3000 source comes back 3000x4000.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation){
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                return Bitmap.createBitmap(bitmap);
        }
        // Rotate the bitmap
        return Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, false);
    }

    /**
     * Looks up the image row whose DATA column equals the path exactly and builds its URI from the
     * first match's _ID, so id 42 gives EXTERNAL_CONTENT_URI/42. Returns null when the query
     * yields no cursor or no rows, and the cursor is closed in both the match and no-match
     * branches.
     */
    public static Uri getMediaUri(Context context, String path) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { path }, null);

        Uri uri = null;

        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int id = cursor.getInt(columnIndex);
            cursor.close();
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id + "");
        } else if (cursor != null) {
            cursor.close();
        }
        return uri;
    }
    public static void deleteTempFiles( Context context ) {
        if( context == null ) {
            return;
        }
        // Lists the internal files directory once, on the calling thread; listFiles gives null
        // when the path is not a directory or cannot be read.
        File folder = new File( context.getFilesDir( ).getPath( ) );
        final File[] files = folder.listFiles( );
        if( files == null ) {
            return;
        }
        // Deletion runs on a new thread so the caller does not wait on file I/O; it works on the
        // array captured above, so files created after the listing are left alone.
        new Thread( new Runnable( ) {
            @Override
            public void run( ) {
                for( File file : files ) {
                    String[] path = file.getAbsolutePath( ).split( "/" );
                    if( path.length >= 1 ) {
                        String fileName = path[ path.length - 1 ];
                        // Matching is case-sensitive: P_1.jpg is deleted, while p_1.jpg and
                        // P_1.JPG are kept.
                        if( fileName.startsWith( "P_" ) && fileName.endsWith( ".jpg" ) ) {
                            if( file.delete( ) ) {
                                Log.d( TAG, file.getAbsolutePath( ) + " was deleted." );
                            } else {
                                Log.d( TAG, "Deleting" + file.getAbsolutePath( ) + " failed" );
                            }
                        }
                    }
                }
            }
        } ).start( );
    }
}
