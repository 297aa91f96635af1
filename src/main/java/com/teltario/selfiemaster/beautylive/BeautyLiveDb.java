/*
 * Reads and writes rows of one content provider table, where each row pairs a package with an
 * activity, a version code and an enable flag. Lookup helpers report whether a package or an
 * activity is enabled. Insert and delete helpers add or remove single rows. Two marker rows reuse
 * the package column: one holds a widget enable flag and one holds a content version number, and
 * both are written by update-then-insert. insertDefaultContent clears the table, fills it from the
 * default arrays and writes the content version only after that, so a -1 from getDbContentVersion
 * means the table was never seeded or was seeded only in part.
 */
package com.teltario.selfiemaster.beautylive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class BeautyLiveDb {

    /**
     * Column names of the provider table; every selection, projection and ContentValues key below
     * is built from these.
     */
    private final static String COLUMN_PACKAGE = "package";
    private final static String COLUMN_ACTIVITY = "activity";
    private final static String COLUMN_VERSION_CODE = "version_code";
    private final static String COLUMN_ENABLE = "enable";

    /**
     * Package values that name no app; they key the marker rows for the widget flag and the
     * content version, which live in the same table as the app rows.
     */
    private final static String WIDGET_STATUS_PACKAGE = "com.teltario.beautylive_widget.status";
    private final static String CONTENT_VERSION_PACKAGE = "com.teltario.beautylive.content_version";

    /**
     * Every method goes through this one URI; each catches exceptions from the resolver call and
     * checks cursors for null, returning its fallback value on failure.
     */
    private final static Uri beautyLiveUri =
            Uri.parse("content://com.teltario.focusapplistener.beautylive.BeautyLiveDbProvider/beautylive_apps");

    /**
     * Parallel arrays: entry i of livePackages, liveActivities and liveVersionCodes describes one
     * package/activity pair, so all three hold 26 entries and must be edited together; a package
     * repeats when it has several listed activities.
     */
    private final static String[] livePackages = {
            "com.teltario.selfiemaster",
            "com.facebook.katana",
            "com.machipopo.media17",
            "sg.bigo.live",
            "com.zhiliaoapp.lively",
            "com.zhiliaoapp.lively",
            "tv.periscope.android",
            "younow.live",
            "younow.live",
            "com.asiainno.uplive",
            "chat.meme.inke",
            "com.kitty.android",
            "com.chumslive.android",
            "com.cmcm.live",
            "com.pocketsocial.pocketlive",
            "com.streamago.android",
            "air.tv.douyu.android",
            "com.duowan.kiwi",
            "cn.v6.xiuchang",
            "com.kascend.chushou",
            "com.duowan.mobile",
            "com.maimiao.live.tv",
            "com.huajiao",
            "com.netease.cc",
            "com.meelive.ingkee",
            "tv.panda.live.broadcast"
    };

    private final static String[] liveActivities = {
            "com.teltario.selfiemaster.live.BeautyLiveActivity",
            "com.facebook.facecast.FacecastActivity",
            "com.machipopo.media17.activity.LiveBroadcastQiniuActivity",
            "sg.bigo.live.LiveVideoOwnerActivity",
            "com.zhiliaoapp.lively.room.anchor.view.AnchorRoomActivity",
            "com.zhiliaoapp.lively.livevideochat.view.LiveVideoChatBaseRoomActivity",
            "o.bde",
            "younow.live.ui.MainBroadcastActivity",
            "younow.live.ui.BroadcastEndActivity",
            "com.asiainno.uplive.live.ui.LiveShowActivity",
            "chat.meme.inke.activity.CastActivity",
            "com.kitty.android.ui.chatroom.LiveActivity",
            "com.chumslive.android.ui.activity.live.LiveShowActivity",
            "com.cmcm.cmlive.activity.UpLiveActivity",
            "com.pocketsocial.pocketlive.presentation.view.activities.liveNewView.PushStreamActivity",
            "com.streamago.android.activity.recorder.StreamRecorderActivity",
            "com.dy.live.activity.RecorderCameraPortraitActivity",
            "com.duowan.live.live.living.LivingLandActivity",
            "cn.v6.sixrooms.ui.phone.LiveRoomActivity",
            "tv.chushou.record.ui.onlinelive.FullScreenChatActivity",
            "com.yy.mobile.ui.channeltemplate.template.mobilelive.MobileLiveChannelActivity",
            "la.shanggou.live.ui.activities.TakeActivity",
            "com.huajiao.live.hard.HardLiveActivity",
            "com.netease.cc.activity.mobilelive.MobileLiveActivity",
            "com.meelive.ingkee.ui.room.activity.CreateRoomActivity",
            "tv.panda.live.broadcast.pili.CameraActivity3"
    };

    private final static long[] liveVersionCodes = {
            0,
            45904170,
            98,
            291,
            2017010401,
            2017010401,
            1900311,
            130705100,
            130705100,
            3681,
            202,
            51,
            18,
            33060026,
            1000000090,
            20000324,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
    };

    /**
     * A second set of parallel arrays, 19 entries each and indexed the same way; these are aliased
     * as the defaults below, so they are what insertDefaultContent writes.
     */
    private final static String[] sharePackages = {
            "com.teltario.selfiemaster",
            "com.facebook.katana",
            "com.facebook.katana",
            "com.instagram.android",
            "com.instagram.android",
            "com.instagram.android",
            "com.google.android.youtube",
            "com.google.android.youtube",
            "com.twitter.android",
            "com.twitter.android",
            "com.vk.stream",
            "sg.bigo.live",
            "sg.bigo.live",
            "com.asiainno.uplive",
            "com.machipopo.media17",
            "com.machipopo.media17",
            "com.cmcm.live",
            "com.lang.lang",
            "com.lang.lang"
    };

    private final static String[] shareActivities = {
            "com.teltario.selfiemaster.live.BeautyLiveActivity",
            "com.facebook.facecast.FacecastActivity",
            "com.facebook.inspiration.activity.InspirationCameraActivity",
            "com.instagram.android.activity.MainTabActivity",
            "com.instagram.modal.ModalActivity",
            "com.instagram.mainactivity.MainTabActivity",
            "com.google.android.libraries.youtube.livecreation.ui.LiveCreationActivity",
            "com.google.android.apps.youtube.app.MainLiveCreationActivity",
            "com.twitter.android.periscope.broadcaster.PeriscopeBroadcasterActivity",
            "com.twitter.periscope.broadcaster.PeriscopeBroadcasterActivity",
            "com.vk.stream.MainActivity",
            "sg.bigo.live.LiveVideoOwnerActivity",
            "sg.bigo.live.LiveCameraOwnerActivity",
            "com.asiainno.uplive.live.ui.LiveShowActivity",
            "com.machipopo.media17.activity.LiveBroadcastQiniuActivity",
            "com.machipopo.media17.activity.LiveBroadcast17Activity",
            "com.cmcm.cmlive.activity.UpLiveActivity",
            "com.lang.lang.ui.activity.room.YunfanRecordActivity",
            "com.lang.lang.ui.activity.room.RecordRoomActivity"
    };

    private final static long[] shareVersionCodes = {
            0,
            45904170,
            0,
            0,
            0,
            0,
            121754344,
            0,
            0,
            0,
            0,
            291,
            0,
            3681,
            98,
            0,
            33060026,
            0,
            0
    };

    /**
     * Aliases, not copies: the default rows are exactly the share arrays, and getWhiteListPackages
     * leaves out rows whose package equals defaultPackages[0].
     */
    private final static String[] defaultPackages = sharePackages;
    private final static String[] defaultActivities = shareActivities;
    private final static long[] defaultVersionCodes = shareVersionCodes;

    /**
     * Matches on package and activity only; the version argument plays no part in the match.
     * Returns true when at least one row was removed, and false when none matched or the call
     * threw, because deletedRows then stays 0.
     */
    public static boolean deleteBeautyLiveApp(Context context, String target0,
            long version, String activityName) {

        int deletedRows = 0;

        String whereClause = COLUMN_PACKAGE + "=? AND " + COLUMN_ACTIVITY + "=?";
        String[] whereArgs = { target0, activityName };
        try {
            deletedRows = context.getContentResolver().delete(beautyLiveUri, whereClause, whereArgs);
        } catch (Exception e) {
            Log.d("BeautyLiveDbUtility", "deleteBeautyLiveApp, failed, " + e);
        }

        return deletedRows != 0;
    }

    /**
     * Adds one app row unless a row with the same package and activity already exists; in that
     * case it returns true and leaves that row's version code and enable flag unchanged.
     */
    public static boolean insertBeautyLiveApp(Context context, String targetPackageName,
            long versionCode, String activityName, int enable) {
        int status = -1;

        String whereClause = COLUMN_PACKAGE + "=? AND " + COLUMN_ACTIVITY + "=?";
        String[] whereArgs = { targetPackageName, activityName };
        Cursor cursor = null;
        // A failed query leaves cursor null, which is treated as "no existing row", so the insert
        // is still attempted.
        try {
            cursor = context.getContentResolver().query(beautyLiveUri,
                    null,
                    whereClause,
                    whereArgs,
                    null);
        } catch (Exception e) {
            Log.d("BeautyLiveDbUtility", "insertBeautyLiveApp, query failed: " + e);
        }

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    Log.i("BeautyLiveDbUtility", "insertBeautyLiveApp, app:" +
                            "[" + targetPackageName + "/" + activityName
                            + "] already exist");
                    // The finally block still runs on this early return, so the cursor is closed
                    // here too.
                    return true;
                }
            } finally {
                cursor.close();
            }
        }

        ContentValues newItem = new ContentValues();
        newItem.put(COLUMN_PACKAGE, targetPackageName);
        newItem.put(COLUMN_VERSION_CODE, versionCode);
        newItem.put(COLUMN_ACTIVITY, activityName);
        newItem.put(COLUMN_ENABLE, enable);
        try {
            context.getContentResolver().insert(beautyLiveUri, newItem);
            // Success depends only on insert not throwing; the returned Uri is not inspected.
            status = 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.d ("BeautyLiveDbUtility", "insertBeautyLiveApp failed, " + e);
        }

        return status != -1;
    }

    /**
     * Updates the widget marker row's enable value and inserts the row only when the update
     * matched nothing, so repeated calls rewrite one row instead of adding more. Returns true
     * unless update returned -1 or any call threw; an insert that returns null still counts as
     * success.
     */
    public static boolean setWidgetStatus(Context context, int enable) {
        boolean result = false;

        ContentValues newItem = new ContentValues();
        newItem.put(COLUMN_PACKAGE, WIDGET_STATUS_PACKAGE);
        newItem.put(COLUMN_ENABLE, enable);
        int updatedRows = 0;
        try {
            updatedRows = context.getContentResolver().update(
                    beautyLiveUri, newItem, "package=?", new String[]{WIDGET_STATUS_PACKAGE});
            if (updatedRows == 0) {
                context.getContentResolver().insert(beautyLiveUri, newItem);
            }
            result = !(updatedRows == -1);
        } catch (Exception e) {
            // Do nothing
        }

        return result;
    }

    /**
     * Null or empty input returns false without a query. Otherwise the result is the enable value
     * of the first row the provider returns for this package; no sort order is given, so a package
     * stored with several activities is judged by whichever of its rows comes first.
     */
    public static boolean isBeautyLivePackage(Context context, String targetPackageName) {
        if (targetPackageName == null || targetPackageName.isEmpty()) {
            return false;
        }

        String[] whereArgs = { targetPackageName };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(beautyLiveUri,
                    new String[] { COLUMN_ENABLE },
                    COLUMN_PACKAGE + "=?",
                    whereArgs,
                    null);
        } catch (Exception e) {
            Log.d("BeautyLiveDbUtility", "isBeautyLivePackage, query COLUMN_ENABLE failed: " + e);
        }

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndex(COLUMN_ENABLE)) == 1;
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * The selection uses the activity name alone; packageName only has to pass the null/empty
     * guard. As in isBeautyLivePackage, the first matching row's enable value decides, and any
     * failure yields false.
     */
    public static boolean isBeautyLiveActivity(Context context, String packageName, String activityName) {
        if (packageName == null || packageName.isEmpty() || activityName == null || activityName.isEmpty()) {
            return false;
        }

        String[] whereArgs = { activityName };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(beautyLiveUri,
                    new String[] { COLUMN_ENABLE },
                    COLUMN_ACTIVITY + "=?",
                    whereArgs,
                    null);
        } catch (Exception e) {
            Log.d("BeautyLiveDbUtility", "isBeautyLiveActivity, query COLUMN_ENABLE failed: " + e);
        }

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndex(COLUMN_ENABLE)) == 1;
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Collects the package value of every row except rows equal to defaultPackages[0]; rows
     * written by setWidgetStatus or setDbContentVersion are rows of the same table, so their
     * package values appear here when present.
     */
    public static ArrayList<String> getWhiteListPackages(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(beautyLiveUri,
                    null,
                    null,
                    null,
                    null);
        } catch (Exception e) {
            Log.d("BeautyLiveDbUtility", "getWhiteListApps, query failed: " + e);
        }

        if (cursor != null) {
            try {

                // An empty table or a failed query returns null rather than an empty list.
                if (cursor.moveToFirst()) {
                    ArrayList<String> applist = new ArrayList<>();
                    String packageName;
                    // The loop is bounded by getCount and calls moveToNext after each read, so it
                    // visits each row once, starting from the row moveToFirst selected.
                    for (int i = 0; i < cursor.getCount(); ++i) {
                        packageName = cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE));
                        if (!packageName.equals(defaultPackages[0])) {
                            applist.add(packageName);
                        }
                        cursor.moveToNext();
                    }

                    return applist;
                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Reads the content version marker row's version_code and narrows it from long to int. Returns
     * -1 when the row is missing or the query failed, which is also what a failed
     * insertDefaultContent leaves behind.
     */
    public static int getDbContentVersion(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(beautyLiveUri,
                    new String[] { COLUMN_VERSION_CODE },
                    COLUMN_PACKAGE + "=?",
                    new String[] { CONTENT_VERSION_PACKAGE },
                    null);
        } catch (Exception e) {
            Log.d("BeautyLiveDbUtility", "getDbContentVersion, query COLUMN_VERSION_CODE failed: " + e);
        }

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return (int) cursor.getLong(cursor.getColumnIndex(COLUMN_VERSION_CODE));
                }
            } finally {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Uses the same update-then-insert steps and the same result rule as setWidgetStatus, but
     * keyed on the content version marker row and writing version_code instead of enable.
     */
    public static boolean setDbContentVersion(Context context, int version) {
        boolean result = false;

        ContentValues newItem = new ContentValues();
        newItem.put(COLUMN_PACKAGE, CONTENT_VERSION_PACKAGE);
        newItem.put(COLUMN_VERSION_CODE, version);
        int updatedRows = 0;
        try {
            updatedRows = context.getContentResolver().update(
                    beautyLiveUri, newItem, COLUMN_PACKAGE + "=?", new String[]{CONTENT_VERSION_PACKAGE});
            if (updatedRows == 0) {
                context.getContentResolver().insert(beautyLiveUri, newItem);
            }
            result = !(updatedRows == -1);
        } catch (Exception e) {
            // Do nothing
        }

        return result;
    }

    /**
     * Deletes every row, both marker rows included, then inserts each default entry with enable
     * set to 1. If the delete throws, the loop still runs, and pairs already present are kept
     * because insertBeautyLiveApp skips duplicates.
     */
    public static void insertDefaultContent(Context context) {
        try {
            context.getContentResolver().delete(beautyLiveUri, null, null);
        } catch (Exception e) {
            Log.d("BeautyLiveDbUtility", "insertDefaultContent, failed to delete db " + e);
        }

        boolean insertFailed = false;
        // One counter indexes all three default arrays, so they must keep equal lengths (19 each).
        for (int i = 0; i < defaultPackages.length; ++i) {
            if (!insertBeautyLiveApp(context,
                    defaultPackages[i],
                    defaultVersionCodes[i],
                    defaultActivities[i],
                    1)) {
                insertFailed = true;
            }
        }

        // Version 29 is written only when every insert reported success. For example, one provider
        // exception among the 19 inserts, after a successful delete, leaves no version row, so
        // getDbContentVersion returns -1.
        if (!insertFailed) {
            setDbContentVersion(context, 29);
        }
    }

}
