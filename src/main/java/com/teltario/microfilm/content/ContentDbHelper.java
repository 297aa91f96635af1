/*
 * Manages the SQLite database "Content.db" at schema version 4: it creates the contentbox,
 * contentelement, mydraft and myrecommend tables, seeds preloaded content boxes, and migrates
 * older databases one step at a time. When the database is created, and when upgrading from
 * version 1, a legacy "01" folder under the app's external files directory is registered as a row
 * in mydraft or myrecommend. The folder is then renamed to the id SQLite assigned to that row, and
 * the row stores the SHA-1 of the folder's describe.json and the SelectThemeID read from it.
 * Upgrade cases fall through, so an older database runs every later step in order.
 */
package com.teltario.microfilm.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.JsonReader;
import android.util.Log;

import com.teltario.microfilm.media.FileHasher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class ContentDbHelper extends SQLiteOpenHelper {
    /**
     * Used only to resolve the app-specific external files directory, which can be null when
     * storage is unavailable.
     */
    private Context context;

    public ContentDbHelper(Context context) {
        // SQLiteOpenHelper compares this version 4 with the stored one: a new file triggers
        // onCreate, and an older file triggers onUpgrade with its stored version as oldVersion.
        super(context, "Content.db", null, 4);
        this.context = context;
    }

    /**
     * Streams the top-level JSON object and returns the long value of "SelectThemeID", skipping
     * every other key. It returns -1 when the key is absent or when any exception occurs (missing
     * file, malformed JSON, non-numeric value), because the exception is only printed. If the key
     * appears twice, the later value wins.
     */
    private long readSelectThemeId(File jsonFile) {
        long selectThemeId = -1;

        FileInputStream in = null;
        try {
            in = new FileInputStream(jsonFile);
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

            HashMap<String, String> map = new HashMap<String, String>();
            String name;

            reader.beginObject();
            while (reader.hasNext()) {
                name = reader.nextName();
                if (name.equals("SelectThemeID")) {
                    selectThemeId = reader.nextLong();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also runs when parsing throws before the explicit closes above, so the stream is
            // released on that path too.
            closeQuietly(in);
        }
        return selectThemeId;
    }

    /**
     * Closes a non-null stream and prints any IOException instead of throwing it. This lets
     * finally blocks call it without replacing an exception already in flight.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts five preloaded contentbox rows of type 13 with placeholder values: version,
     * showindex and contentid are -1, adddate is 0 and newicon is false. Both onCreate and the
     * version 1 upgrade call it, so both paths end up holding these rows. Because id is the
     * primary key, SQLiteDatabase.insert returns -1 instead of throwing for any id already
     * present.
     */
    private void insertDefaultContentBoxes(SQLiteDatabase db) {
        long[] boxIds = new long[]{
                615110001L,
                615110002L,
                615110003L,
                615110004L,
                615110005L
        };

        for (int i = 0; i < boxIds.length; i++) {
            ContentValues values = new ContentValues();
            values.put("id", boxIds[i]);
            values.put("type", 13);
            values.put("version", -1);
            values.put("showindex", -1);
            values.put("newicon", false);
            values.put("contentid", -1);
            values.put("adddate", 0);
            values.put("ispreload", true);
            db.insert("contentbox", null, values);
        }
    }

    /**
     * Returns true only when the storage state is MEDIA_MOUNTED and the external files directory
     * resolves. Otherwise it logs the state and returns false, and any exception also yields
     * false.
     */
    private boolean isExternalStorageReady() {
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
                    (context.getExternalFilesDir(null) != null)) {
                return true;
            } else {
                Log.e("ContentDB", "External Storage get failed, State:" +
                        Environment.getExternalStorageState());
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Tests for a column by running a zero-row SELECT and looking the name up among the cursor's
     * columns, so no row data is read. It returns false on any error, including a missing table.
     * tableName is placed into the SQL text as is; the callers here pass literal names.
     */
    private boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT * FROM " + tableName + " LIMIT 0", null);
            if (cursor != null) {
                result = cursor.getColumnIndex(columnName) != -1;
            }
        } catch (Exception e) {
            Log.e("ContentDB", "checkColumnExist..." + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * If "Project/01/describe.json" exists under the external files directory, records it as a
     * mydraft row of type 1 with the file's mtime, theme id and SHA-1. It then finds the id SQLite
     * assigned and renames the folder to "Project/<id>/". Nothing happens when the directory,
     * folder or JSON file is missing.
     */
    private void renameDraftFolder(SQLiteDatabase db) {
        if (context.getExternalFilesDir(null) != null) {
            File oldFolder = new File(context.getExternalFilesDir(null).toString() +
                    "/Project/" + "01" + "/");

            if (oldFolder.exists()) {
                File jsonFile = new File(context.getExternalFilesDir(null).toString()
                        + "/Project/" + "01" +
                        File.separator + "describe.json");

                if (jsonFile.exists()) {
                    String sha1Checksum;
                    try {
                        sha1Checksum = FileHasher.computeSha1(jsonFile);
                    } catch (Exception e) {
                        // On a hashing failure the row is still inserted, with a null checksum.
                        sha1Checksum = null;
                        e.printStackTrace();
                    }
                    ContentValues values = new ContentValues();
                    values.put("type", 1);
                    values.put("lmdfytime", jsonFile.lastModified());
                    values.put("selectid", readSelectThemeId(jsonFile));
                    values.put("checksum", sha1Checksum);
                    db.insert("mydraft", null, values);

                    // The new id is found again by matching type 1 and lmdfytime to the file's
                    // mtime, not from insert's return value. If several type 1 rows share that
                    // mtime, the loop keeps the id of the last row returned.
                    String selectionArg = String.valueOf(jsonFile.lastModified());
                    String selectSql =
                            "SELECT * FROM mydraft WHERE type = 1 AND lmdfytime = " + selectionArg;
                    Cursor cursor = db.rawQuery(selectSql, null);
                    int Id = -1;

                    while (cursor.moveToNext()) {
                        Id = cursor.getInt(cursor.getColumnIndex("id"));
                    }
                    cursor.close();

                    // Id stays -1 when no row matched, and the folder then keeps its old name. A
                    // false result from renameTo is not logged.
                    if (Id > -1) {
                        File newFolder = new File(context.getExternalFilesDir(null).toString() +
                                "/Project/" + Id + "/");
                        if (oldFolder.renameTo(newFolder)) {
                            Log.e("ContentDB", "Rename successful");
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the same flow as renameDraftFolder for "Recommend/01/", inserting into myrecommend.
     * The renamed folder goes under "Project_Recommend/<id>/", not back under "Recommend/".
     */
    private void renameRecommendFolder(SQLiteDatabase db) {
        if (context.getExternalFilesDir(null) != null) {
            File oldFolder = new File(context.getExternalFilesDir(null).toString() +
                                        "/Recommend/" + "01/");

            if (oldFolder.exists()) {
                File jsonFile = new File(context.getExternalFilesDir(null).toString() +
                        "/Recommend/" + "01" +
                        File.separator + "describe.json");
                if (jsonFile.exists()) {
                    // Stays null if hashing throws, and that null is stored in the checksum
                    // column.
                    String sha1Checksum = null;
                    try {
                        sha1Checksum = FileHasher.computeSha1(jsonFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ContentValues values = new ContentValues();
                    values.put("type", 1);
                    values.put("lmdfytime", jsonFile.lastModified());
                    values.put("selectid", readSelectThemeId(jsonFile));
                    values.put("checksum", sha1Checksum);
                    db.insert("myrecommend", null, values);

                    String selectionArg = String.valueOf(jsonFile.lastModified());
                    String selectSql =
                            "SELECT * FROM myrecommend WHERE type = 1 AND lmdfytime = " + selectionArg;
                    Cursor cursor = db.rawQuery(selectSql, null);
                    int newId = -1;

                    while (cursor.moveToNext()) {
                        newId = cursor.getInt(cursor.getColumnIndex("id"));
                    }
                    cursor.close();

                    if (newId > -1) {
                        File newFolder = new File(context.getExternalFilesDir(null).toString() +
                                "/Project_Recommend/" + newId + "/");
                        if (oldFolder.renameTo(newFolder)) {
                            Log.e("ContentDB", "Rename successful");
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds all four tables in their version 4 layout, then seeds 14 contentbox rows: five of
     * type 1, five of type 13 and four of type 3. Last, it adopts any legacy "01" draft and
     * recommend folders.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // LONG and BOOL are not SQLite storage classes; by SQLite's type-name rules they get
        // numeric affinity. "LONG PRIMARY KEY" is not a rowid alias, so contentbox ids must be
        // supplied, as every seeding loop does.
        String SQL_CREATE_CONTENT_BOX = "CREATE TABLE contentbox (id LONG PRIMARY KEY, type INTEGER, version INTEGER, showindex INTEGER, newicon BOOL, contentid TEXT, adddate LONG, ispreload BOOL, incentive INTEGER, expiredate LONG, common1 INTEGER, common2 INTEGER, common3 INTEGER, common4 INTEGER, common5 INTEGER )";

        // There is no primary key here: rows point to content through refid, and several rows may
        // share an id, which ContentLoader uses to group type 8 images.
        String SQL_CREATE_CONTENT_ELEMENT = "CREATE TABLE contentelement (id LONG,refid LONG,type INTEGER, path TEXT, lmdfytime LONG, isencrypt BOOL,ratio INTEGER  )";

        // "id INTEGER PRIMARY KEY" aliases the rowid, so an insert that omits id gets a fresh one.
        // The rename helpers use that id as the new folder name.
        String SQL_CREATE_MYDRAFT = "CREATE TABLE mydraft (id INTEGER PRIMARY KEY,type INTEGER, lmdfytime LONG, selectid LONG,checksum TEXT  )";

        String SQL_CREATE_MYRECOMMEND = "CREATE TABLE myrecommend (id INTEGER PRIMARY KEY,type INTEGER, lmdfytime LONG, selectid LONG,checksum TEXT, title TEXT, description TEXT, videouri TEXT  )";

        sqLiteDatabase.execSQL(SQL_CREATE_CONTENT_BOX);
        sqLiteDatabase.execSQL(SQL_CREATE_CONTENT_ELEMENT);
        sqLiteDatabase.execSQL(SQL_CREATE_MYDRAFT);
        sqLiteDatabase.execSQL(SQL_CREATE_MYRECOMMEND);

        long[] boxIds = new long[]{
                115030001L,
                114090003L,
                114090005L,
                115010001L,
                115020001L
        };

        for (int i = 0; i < boxIds.length; i++) {
            ContentValues values = new ContentValues();
            values.put("id", boxIds[i]);
            values.put("type", 1);
            values.put("version", -1);
            values.put("showindex", -1);
            values.put("newicon", false);
            values.put("contentid", -1);
            values.put("adddate", 0);
            values.put("ispreload", true);
            sqLiteDatabase.insert("contentbox", null, values);
        }

        insertDefaultContentBoxes(sqLiteDatabase);

        long[] boxIdsVip = new long[]{
                215070001L,
                215070002L,
                215070003L,
                215070004L
        };

        for (int i = 0; i < boxIdsVip.length; i++) {
            ContentValues values = new ContentValues();
            values.put("id", boxIdsVip[i]);
            values.put("type", 3);
            values.put("version", -1);
            values.put("showindex", -1);
            values.put("newicon", false);
            values.put("contentid", -1);
            // Unlike the type 1 and type 13 rows, which use adddate 0, these type 3 rows are
            // stamped with the creation time in milliseconds.
            values.put("adddate", System.currentTimeMillis());
            values.put("ispreload", true);
            sqLiteDatabase.insert("contentbox", null, values);
        }

        // The rename steps run last because they insert into mydraft and myrecommend, which must
        // already exist.
        renameDraftFolder(sqLiteDatabase);

        renameRecommendFolder(sqLiteDatabase);
    }

    /**
     * No case ends with break, so an upgrade from version N runs every step from N through case 3.
     * For example, 2 to 4 creates myrecommend, moves instant movies and then patches and migrates
     * drafts. An oldVersion of 4 or higher reaches default and changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            Log.e("ContentDB", "Should update the database, oldVersion:" + oldVersion + ", newVersion:" + newVersion);

            switch (oldVersion) {
                case 1:
                   // Gives a version 1 database the type 13 boxes that onCreate seeds directly.
                   insertDefaultContentBoxes(sqLiteDatabase);

                    String SQL_CREATE_MYDRAFT = "CREATE TABLE mydraft (id INTEGER PRIMARY KEY,type INTEGER, lmdfytime LONG, selectid LONG,checksum TEXT  )";
                    sqLiteDatabase.execSQL(SQL_CREATE_MYDRAFT);

                    // Must come after mydraft is created, since the rename inserts a row into it.
                    renameDraftFolder(sqLiteDatabase);

                    // Adds the contentbox columns that onCreate declares up front, so both paths
                    // reach the same layout; existing rows get NULL in each new column.
                    String SQL_UPDATE_INCENTIVE = "ALTER TABLE contentbox ADD incentive INTEGER";
                    sqLiteDatabase.execSQL(SQL_UPDATE_INCENTIVE);

                    String SQL_UPDATE_EXPIRE = "ALTER TABLE contentbox ADD expiredate LONG";
                    sqLiteDatabase.execSQL(SQL_UPDATE_EXPIRE);

                    String SQL_UPDATE_COMMON1 = "ALTER TABLE contentbox ADD common1 INTEGER";
                    sqLiteDatabase.execSQL(SQL_UPDATE_COMMON1);

                    String SQL_UPDATE_COMMON2 = "ALTER TABLE contentbox ADD common2 INTEGER";
                    sqLiteDatabase.execSQL(SQL_UPDATE_COMMON2);

                    String SQL_UPDATE_COMMON3 = "ALTER TABLE contentbox ADD common3 INTEGER";
                    sqLiteDatabase.execSQL(SQL_UPDATE_COMMON3);

                    String SQL_UPDATE_COMMON4 = "ALTER TABLE contentbox ADD common4 INTEGER";
                    sqLiteDatabase.execSQL(SQL_UPDATE_COMMON4);

                    String SQL_UPDATE_COMMON5 = "ALTER TABLE contentbox ADD common5 INTEGER";
                    sqLiteDatabase.execSQL(SQL_UPDATE_COMMON5);

                case 2:
                    Log.i("ContentDB", "Update db! ");

                    // Creates myrecommend already including title, description and videouri; the
                    // version 3 step checks for those columns before adding them, so falling
                    // through does not fail.
                    String SQL_OUT_CREATE_MYRECOMMEND = "CREATE TABLE myrecommend (id INTEGER PRIMARY KEY,type INTEGER, lmdfytime LONG, selectid LONG,checksum TEXT, title TEXT, description TEXT, videouri TEXT  )";
                    sqLiteDatabase.execSQL(SQL_OUT_CREATE_MYRECOMMEND);

                    // Only the first matching row is handled, even when several rows have type
                    // 1001 or 1002. Its describe.json is copied to "Recommend/1/describe.json",
                    // its values are copied into myrecommend, and every mydraft row of its type is
                    // deleted. Columns are read by index 0 to 4, matching mydraft's order: id,
                    // type, lmdfytime, selectid, checksum.
                    String SQL_OUT_QUERY =
                            "SELECT * FROM mydraft WHERE type = 1001 OR type = 1002";
                    Cursor cursor = sqLiteDatabase.rawQuery(SQL_OUT_QUERY, null);
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        Log.e("ContentDB" , "Have instant miniMovie");
                        try {
                            if (context.getExternalFilesDir(null) != null) {
                                String oldFilePath = context.getExternalFilesDir(null).toString() +
                                        "/Project/" + cursor.getString(0) +
                                        File.separator + "describe.json";
                                Log.i("ContentDB", "oldFilePath: " + oldFilePath);
                                File oldDes = new File(oldFilePath);

                                // Lines are joined without their terminators; JSON text cannot
                                // hold raw newlines inside strings, so only whitespace between
                                // tokens is lost.
                                String fileName = oldFilePath;
                                String content = "";
                                // Set after a full read and cleared if the write fails; the old
                                // file is deleted only when both steps succeeded.
                                boolean copied = false;
                                BufferedReader br = null;
                                try {
                                    Log.d("ContentDB", "start to read");
                                    FileReader fr = new FileReader(fileName);
                                    br = new BufferedReader(fr);
                                    String line = br.readLine();
                                    while (line != null) {
                                        content += line;
                                        line = br.readLine();
                                    }
                                    copied = true;
                                } catch (Exception ex) {
                                    Log.d("ContentDB", "Read: Exception");
                                    ex.printStackTrace();
                                } finally {
                                    closeQuietly(br);
                                }

                                Log.d("ContentDB", "start to write");
                                File newFile = new File(context.getExternalFilesDir(null).toString() +
                                        "/Recommend/" + "1");
                                File newDes = new File(newFile, "describe.json");

                                Log.i("ContentDB", "newFilePath: " + newDes.toString());

                                newFile.mkdirs();
                                if (copied) {
                                    try {
                                        // Opened in append mode, so an existing
                                        // "Recommend/1/describe.json" gets this content added
                                        // after its own.
                                        FileWriter fw = new FileWriter(newDes, true);
                                        BufferedWriter bw = new BufferedWriter(fw);
                                        bw.write(content);
                                        bw.close();
                                    } catch (IOException e) {
                                        copied = false;
                                        Log.d("ContentDB", "Write: IOException");
                                        e.printStackTrace();
                                    }
                                }

                                if (copied) {
                                    Log.e("ContentDB", "delete old file");
                                    oldDes.delete();
                                }

                                // The myrecommend row receives a new id from SQLite rather than
                                // the old mydraft id, while the folder above is always named "1".
                                ContentValues values = new ContentValues();
                                values.put("type", cursor.getString(1));
                                values.put("lmdfytime", cursor.getString(2));
                                values.put("selectid", cursor.getString(3));
                                values.put("checksum", cursor.getString(4));
                                Log.e("ContentDB", "ID: " + cursor.getString(0));
                                Log.i("ContentDB", "COLUMN_NAME_TYPE: " + values.get("type"));
                                Log.i("ContentDB", "COLUMN_NAME_LASTMDFY: " + values.get("lmdfytime"));
                                Log.i("ContentDB", "COLUMN_NAME_SELECTID: " + values.get("selectid"));
                                Log.i("ContentDB", "COLUMN_NAME_CHECKSUM: " + values.get("checksum"));
                                sqLiteDatabase.insert("myrecommend", null, values);

                                // Deletes every mydraft row with the handled row's type, not only
                                // the one that was copied.
                                sqLiteDatabase.delete("mydraft",
                                        "type = " + cursor.getString(1), null);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // On any failure the rows of that type are still removed from mydraft,
                            // so the upgrade continues to the next step.
                            sqLiteDatabase.delete("mydraft",
                                    "type = " + cursor.getString(1), null);
                        }
                    } else {
                        Log.e("ContentDB" , "No instant miniMovie");
                    }
                    cursor.close();
                // Adds each of the three myrecommend columns only if missing, because ALTER TABLE
                // ADD COLUMN fails on a column that already exists. It then moves each type 1 or
                // 13 draft into myrecommend, copying its describe.json from "Project/<oldId>/" to
                // "Recommend/<newId>/", and drops mydraft.
                case 3:
                    if (!hasColumn(sqLiteDatabase, "myrecommend", "title")) {
                        sqLiteDatabase.execSQL(
                                "ALTER TABLE myrecommend ADD COLUMN title TEXT");
                    }

                    if (!hasColumn(sqLiteDatabase, "myrecommend", "description")) {
                        sqLiteDatabase.execSQL(
                                "ALTER TABLE myrecommend ADD COLUMN description TEXT");
                    }

                    if (!hasColumn(sqLiteDatabase, "myrecommend", "videouri")) {
                        sqLiteDatabase.execSQL(
                                "ALTER TABLE myrecommend ADD COLUMN videouri TEXT");
                    }

                    String SQL_OLD_MINI_MOVIE_QUERY =
                            "SELECT * FROM mydraft WHERE type = 1 OR type = 13";
                    Cursor mCursor = sqLiteDatabase.rawQuery(SQL_OLD_MINI_MOVIE_QUERY, null);
                    // Migration and the drop happen only when drafts exist and storage is ready;
                    // otherwise mydraft is kept as it is.
                    if (mCursor.getCount() > 0 && isExternalStorageReady()) {
                        while (mCursor.moveToNext()) {
                            Log.d("ContentDB", "There is draft content in database");
                            String content = "";
                            String oldFilePath = context.getExternalFilesDir(null).toString() +
                                    "/Project/" +
                                    mCursor.getString(0) + File.separator + "describe.json";
                            ContentValues values = new ContentValues();
                            File oldDes = new File(oldFilePath);
                            Log.d("ContentDB", "oldFilePath: " + oldFilePath);
                            values.put("type", mCursor.getString(1));
                            values.put("lmdfytime", mCursor.getString(2));
                            values.put("selectid", mCursor.getString(3));
                            values.put("checksum", mCursor.getString(4));
                            // newId is the rowid SQLite assigned, or -1 if the insert failed, in
                            // which case the target folder becomes "Recommend/-1".
                            long newId = sqLiteDatabase.insert("myrecommend", null, values);

                            BufferedReader br = null;
                            try {
                                FileReader fr = new FileReader(oldFilePath);
                                br = new BufferedReader(fr);
                                String line = br.readLine();

                                while (line != null) {
                                    content += line;
                                    line = br.readLine();
                                }

                                File newFile = new File(context.getExternalFilesDir(null).toString() +
                                        "/Recommend/" + newId);
                                File newDes = new File(newFile, "describe.json");
                                Log.d("ContentDB", "newFilePath: " + newDes.toString());

                                // mkdirs returns false when the folder already exists; then
                                // nothing is written and the old describe.json is kept.
                                if (newFile.mkdirs()) {
                                    FileWriter fw = new FileWriter(newDes, true);
                                    BufferedWriter bw = new BufferedWriter(fw);
                                    bw.write(content);
                                    bw.close();
                                    oldDes.delete();
                                }
                            } catch (FileNotFoundException e) {
                                Log.e("ContentDB", "FileNotFoundException: ", e);
                            } catch (IOException e) {
                                Log.e("ContentDB", "IOException: ", e);
                            } finally {
                                closeQuietly(br);
                            }
                        }

                        // Runs after the loop whatever happened to each file copy, so draft rows
                        // whose copy failed are lost with the table.
                        String SQL_DELETE_MYDRAFT_TABLE = "DROP TABLE IF EXISTS mydraft";
                        sqLiteDatabase.execSQL(SQL_DELETE_MYDRAFT_TABLE);
                    } else {
                        Log.d("ContentDB", "MyDraft database is null.");
                    }
                    mCursor.close();
                    break;
                default:
                    break;
            }
        }
    }
}
