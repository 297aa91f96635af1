/*
 * Turns the contentelement rows of the content database into playback data, using files under the
 * app's external files directory. loadContent reads every element with a given refid and maps each
 * element type to a fixed folder under "Content/". It keeps only elements whose file mtime still
 * equals the recorded lmdfytime, and from them fills a SlideshowBuilder loaded from the type 13
 * config file. Image groups and type 9 media items go to the activity's loaders when the activity
 * is a MicroMovieActivity. loadAudioItems applies the same mtime check to type 9 elements only.
 */
package com.teltario.microfilm.content;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.JsonReader;
import android.util.Log;
import android.util.LongSparseArray;

import com.teltario.microfilm.asset.ImageGroup;
import com.teltario.microfilm.asset.MediaItem;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.theme.SlideshowBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class ContentLoader {
    private final String tag = "ContentLoader";

    private Activity activity;
    /**
     * Set once in the constructor; it stays null when storage is not mounted or the files
     * directory cannot be resolved, and ready reflects whether it was set.
     */
    private String contentRoot;
    private boolean ready = false;

    public ContentLoader(Activity activity) {
        this.activity = activity;
        initContentRoot();
    }

    private void initContentRoot() {
        String errMsg;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File fileInSd = activity.getExternalFilesDir(null);

            if (fileInSd != null) {
                contentRoot = fileInSd.getPath();
                if (contentRoot != null) {
                    ready = true;
                }

                return;
            } else {
                errMsg = "Can't get ExternalFilesDir";
            }
        } else {
            errMsg = "Mount failed";
        }

        Log.e(tag, errMsg);
    }

    /**
     * Returns null when no unchanged type 13 element exists. In that case font, music, frame and
     * titles are dropped, but image groups and media items are still registered with the activity.
     * Types 1 and 7, and any type without a case, get a null parent folder.
     */
    public SlideshowBuilder loadContent(long contentId) {
        SlideshowBuilder builder = null;
        SlideConfigLoader configLoader = new SlideConfigLoader(activity);
        ContentDbHelper dbHelper = new ContentDbHelper(activity);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // refid has numeric affinity, so SQLite converts the quoted id to a number before
        // comparing, and '42' matches a stored 42.
        String selectSql = "SELECT * FROM contentelement WHERE refid = '" + contentId + "'";
        Cursor cursor = db.rawQuery(selectSql, null);
        // Keyed by element id, so type 8 rows that share an id end up in one ImageGroup, one image
        // per ratio.
        LongSparseArray<ImageGroup> imageGroupMapping = new LongSparseArray<>();
        HashMap<String, String> titlesMapping = new HashMap<String, String>();
        String frame = null;
        String titlePath = null;
        String musicPath = null;
        String fontPath = null;

        while (cursor.moveToNext()) {
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            String parent = null;

            switch (type) {
                case 2:
                    parent = contentRoot + "/Content/070155a2fd405231d1faeaa4afb906e882792d98/";
                    break;
                case 3:
                    parent = contentRoot + "/Content/131260cbfbb0c821f8eae5e7c3c296c7aa4d50b9/";
                    break;
                case 4:
                    parent = contentRoot + "/Content/72ce8812c15c7131a4c12d76e2e8931a5ac0b8cc/";
                    break;
                case 5:
                case 6:
                    parent = contentRoot + "/Content/2e9d0e77aac97284a0e5554199497e43f93426b7/";
                    break;
                case 8:
                    parent = contentRoot + "/Content/5d10d3f42121c3aa0d7923d1f05cccf56ef176e5/";
                    break;
                case 9:
                    parent = contentRoot + "/Content/ffe688a5014306635cd935f7169187b7db387cd5/";
                    break;
                case 10:
                    parent = contentRoot + "/Content/01ea98a62f2de21f5b3db72ab7ef97798ad63161/";
                    break;
                case 11:
                    parent = contentRoot + "/Content/be98294b2a60b08b42042843e21c8a1d1b685b62/";
                    break;
                case 12:
                    parent = contentRoot + "/Content/0eb5ed506e4923c28d7f4a8aa69efe99b3ad75d1/";
                    break;
                case 13:
                    parent = contentRoot + "/Content/76bd5c92727c584ad99c75747f6136d34ad3d1e0/";
                    break;
            }

            int pathColumn = cursor.getColumnIndex("path");
            String child = cursor.getString(pathColumn);
            int idColumn = cursor.getColumnIndex("id");
            long id = cursor.getLong(idColumn);
            int ratioColumn = cursor.getColumnIndex("ratio");
            int ratio = cursor.getInt(ratioColumn);
            int modifiedColumn = cursor.getColumnIndex("lmdfytime");
            long lastModified = cursor.getLong(modifiedColumn);
            // With a null parent, File(parent, child) resolves child by itself.
            File icon = new File(parent, child);

            // lastModified is 0 for a missing file, so a missing file is skipped unless its
            // recorded lmdfytime is also 0.
            long realDate = icon.lastModified();

            // Only elements whose file is unchanged since it was registered are used
            if (lastModified == realDate) {
                // A later row of the same type overwrites an earlier one: with two unchanged type
                // 3 rows, the music path of the one read last is used, and likewise only the last
                // type 13 builder is kept.
                switch (type) {
                    case 2:
                        fontPath = parent + child;
                        break;
                    case 3:
                        musicPath = parent + child;
                        break;
                    case 4:
                        frame = parent + child;
                        break;
                    case 8:
                        if (imageGroupMapping.get(id) != null) {
                            imageGroupMapping.get(id).addImage(ratio, parent + child);
                        } else {
                            ImageGroup imageGroup = new ImageGroup(activity, id);
                            imageGroup.addImage(ratio, parent + child);
                            imageGroupMapping.put(id, imageGroup);
                        }
                        break;
                    case 9:
                        if (activity instanceof MicroMovieActivity) {
                            ((MicroMovieActivity) activity).resourceLoader.add(id,
                                    new MediaItem(activity, id, parent + child, false, true));
                        }
                        break;
                    case 10:
                        try {
                            // If reading fails, titlesMapping keeps its previous contents, which
                            // start as an empty map.
                            titlesMapping = readJsonMap(parent, child);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 11:
                        titlePath = parent + child;
                        break;
                    case 13:
                        builder = configLoader.loadFromFile(parent, child);
                        break;
                    default:
                        break;
                }
            }
        }

        // Every setter except setTitle is called even when its value is null; setTitle runs only
        // when a type 11 element was found.
        if (builder != null) {
            builder.setFontPath(fontPath);
            builder.setTitles(titlesMapping);
            builder.setMusicPath(musicPath);
            builder.setFrameFile(frame);

            if (titlePath != null) {
                builder.setTitle(titlePath);
            }
        }

        // Groups are handed over only after the loop, so each one already holds all of its ratio
        // images.
        for (int i = 0; i < imageGroupMapping.size(); i++) {
            if (activity instanceof MicroMovieActivity) {
                ((MicroMovieActivity) activity).assetLoader.add(imageGroupMapping.keyAt(i), imageGroupMapping.valueAt(i));
            }
        }

        cursor.close();
        // A new helper and database connection are opened for each call and closed here.
        db.close();
        dbHelper.close();
        return builder;
    }

    /**
     * Reads a flat JSON object into a key-to-string map; a duplicate key keeps its last value.
     * Reader and stream are closed in finally, including when parsing throws.
     */
    public HashMap<String, String> readJsonMap(String parent, String childName)
            throws IOException {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        File jsonFile = new File(parent, childName);
        FileInputStream in = new FileInputStream(jsonFile);
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

        try {
            reader.beginObject();
            while (reader.hasNext()) {
                hashMap.put(reader.nextName(), reader.nextString());
            }
            reader.endObject();
        } finally {
            reader.close();
            in.close();
        }
        return hashMap;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Returns MediaItems for the type 9 elements of itemId whose file is unchanged, or an empty
     * list if there are none. Each item is built with the final flag false, whereas loadContent
     * passes true.
     */
    public ArrayList<MediaItem> loadAudioItems(long itemId) {
        ContentDbHelper helper = new ContentDbHelper(activity);
        SQLiteDatabase db = helper.getWritableDatabase();
        String selectSql = "SELECT * FROM contentelement WHERE refid = '" + itemId + "'";
        Cursor cursor = db.rawQuery(selectSql, null);
        ArrayList<MediaItem> itemList = new ArrayList<>();

        while (cursor.moveToNext()) {
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            String parent;

            if (type != 9) {
                parent = null;
            } else {
                parent = contentRoot + "/Content/ffe688a5014306635cd935f7169187b7db387cd5/";
            }

            String child = cursor.getString(cursor.getColumnIndex("path"));
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            long lastModified = cursor.getLong(cursor.getColumnIndex("lmdfytime"));
            File icon = new File(parent, child);
            long realDate = icon.lastModified();

            // Rows of other types get a null parent but still reach the mtime check, so the type
            // test here keeps them out of the list.
            if (lastModified == realDate && type == 9) {
                itemList.add(new MediaItem(activity, id, parent + child, false, false));
            }
        }

        cursor.close();
        db.close();
        helper.close();
        return itemList;
    }
}
