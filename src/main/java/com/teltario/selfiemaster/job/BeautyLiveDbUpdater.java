/*
 * Brings the local white-list database of apps up to the server's content version through a chain
 * of steps on one dedicated handler thread. Each step posts a message code that the handler
 * dispatches to the next step: 11 reads and, if needed, seeds the local version; 12 asks the
 * content module for the server version; 13 compares the two versions; 14 loads the white-list
 * module; 15 applies the changes for each version. Code 1 or code 2 then quits the thread and
 * calls the listener, so setListener must be called before startUpdate. The thread is started in
 * the constructor and is meant for one run.
 */
package com.teltario.selfiemaster.job;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.teltario.selfiemaster.beautylive.BeautyLiveDb;
import com.teltario.selfiemaster.gtm.ContentUpdateModule;
import com.teltario.selfiemaster.gtm.GtmModuleBase;
import com.teltario.selfiemaster.gtm.LiveAppsGtmModule;

import java.lang.ref.WeakReference;

public class BeautyLiveDbUpdater {
    private static final String TAG = "BeautyLiveDbUpdater";
    private HandlerThread handlerThread = null;
    private UpdateHandler handler;
    private Context context;
    private UpdateListener listener;
    
    /**
     * The lock is static, so database updates from different updater instances never run at the
     * same time.
     */
    private static final Object sLock = new Object();
    
    public interface UpdateListener {
        public void onUpdateDone();
        public void onUpdateFail();
    }
    
    public BeautyLiveDbUpdater(Context context) {
        this.context = context;
        handlerThread = new HandlerThread("updateDbHandlerThread");
        handlerThread.start();
        // The handler is bound to the background looper, so each step runs on that thread even
        // when a module callback arrives on another thread and only posts a message.
        handler = new UpdateHandler(this, handlerThread.getLooper());
    }
    
    private static class UpdateHandler extends Handler {
        /**
         * A weak reference, so that pending messages do not keep the updater reachable on their
         * own.
         */
        private WeakReference<BeautyLiveDbUpdater> updaterRef;
        
        public UpdateHandler(BeautyLiveDbUpdater updater, Looper looper) {
            super(looper);
            updaterRef = new WeakReference<BeautyLiveDbUpdater>(updater);
        }
        
        @Override
        public void handleMessage(Message msg) {
            BeautyLiveDbUpdater updater = updaterRef.get();
            switch (msg.what) {
            case 1: // update success
                updater.notifySuccess();
                break;
            
            case 2: // update fail
                updater.notifyFailure();
                break;
                
            case 11: // check db version
                updater.checkDbVersion();
                break;
                
            case 12: // fetch gtm version
                // Step 12 carries the database version boxed in obj, as checkDbVersion posts it.
                // Steps 13 to 15 use arg1 for the server version and arg2 for the database
                // version.
                int dbVersion = (Integer) msg.obj;
                updater.fetchGtmContent(dbVersion);
                break;
            
            case 13: // compare versions
                int serverVersion = msg.arg1;
                int dbVer = msg.arg2;
                updater.compareDbVersion(serverVersion, dbVer);
                break;
                
            case 14: // fetch white list
                serverVersion = msg.arg1;
                dbVer = msg.arg2;
                updater.fetchWhiteListContent(serverVersion, dbVer);
                break;
                
            case 15: // update db
                serverVersion = msg.arg1;
                dbVer = msg.arg2;
                LiveAppsGtmModule module = (LiveAppsGtmModule) msg.obj;
                updater.updateDbContent(serverVersion, dbVer, module);
                break;

            default:
                break;
            }
        }
    }
    
    private void fetchGtmContent(final int dbVersion) {
        final ContentUpdateModule module = ContentUpdateModule.getInstance();
        
        GtmModuleBase.GtmListener listener = new GtmModuleBase.GtmListener() {
            @Override
            public void onFailed() {
                Log.d(TAG, "getGtmWhiteListVersion onUpdateFail");
                Message msg = handler.obtainMessage(2);
                handler.sendMessage(msg);
            }

            @Override
            public void onLoaded() {
                Log.d(TAG, "getGtmWhiteListVersion onUpdateDone");
                // The server version is read only after the module reports it has loaded, then it
                // travels with the database version as arg1 and arg2.
                int serverVersion = module.getUpdateVersion();
                Message msg = handler.obtainMessage(13,
                        serverVersion, dbVersion);
                handler.sendMessage(msg);
            }
        };
        module.initialize(context, listener);
    }
    
    private void compareDbVersion(int serverVersion, int dbVersion) {
        Log.d(TAG, "compareDbVersionWithGtmVersion, serverVersion: " + serverVersion);
        Message msg;
        // The order of the checks matters. Equal versions finish as success even when both are -1.
        // A database version of -1 fails. A lower database version, for example 30 against 32,
        // moves to fetching the list. A database version above the server version fails.
        if (dbVersion == serverVersion) {
            // dbVersion is the newest, just finish db updating
            Log.d(TAG, "dbVersion is the newest");
            msg = handler.obtainMessage(1);
        } else if (dbVersion == -1) {
            // db not yet insert default content
            Log.d(TAG, "dbVersion not yet insert default content");
            msg = handler.obtainMessage(2);
        } else if (dbVersion <= serverVersion) {
            // need fetch GTM white list content
            msg = handler.obtainMessage(14, serverVersion, dbVersion);
        } else {
            Log.w(TAG, "unknown error, dbVersion: " + dbVersion + ", serverVersion: " + serverVersion);
            msg = handler.obtainMessage(2);
        }
        
        handler.sendMessage(msg);
    }

    private void fetchWhiteListContent(final int serverVersion, final int dbVersion) {
        final LiveAppsGtmModule module = LiveAppsGtmModule.getInstance();

        GtmModuleBase.GtmListener listener = new GtmModuleBase.GtmListener() {
            @Override
            public void onFailed() {
                Log.d(TAG, "getGtmWhiteListContent onUpdateFail");
                Message msg = handler.obtainMessage(2);
                handler.sendMessage(msg);
            }

            @Override
            public void onLoaded() {
                Log.d(TAG, "getGtmWhiteListContent onUpdateDone");
                Message msg = handler.obtainMessage(15,
                        serverVersion, dbVersion, module);
                handler.sendMessage(msg);
            }
        };

        module.initialize(context, listener);
    }
    
    private enum Action {
        INSERT, DELETE;
    }
    
    private void updateDbContent(int serverVersion, int dbVersion, LiveAppsGtmModule module) {
        synchronized (sLock) {
            Log.d(TAG, "updateDbContent, curDbVersion: " + dbVersion);
            boolean success;
            SparseArray<String[]> insPkgs = new SparseArray<String[]>();
            SparseArray<String[]> insVerCodes = new SparseArray<String[]>();
            SparseArray<String[]> delPkgs = new SparseArray<String[]>();
            SparseArray<String[]> delVerCodes = new SparseArray<String[]>();
            int ret;
            
            try {
                // The four arrays are filled per version number, and ret is treated as the newest
                // version they cover. A NullPointerException from loading ends the run as a
                // failure.
                ret = module.loadUpdateAppList(dbVersion, serverVersion, insPkgs, insVerCodes, delPkgs, delVerCodes);
            } catch (NullPointerException e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(2);
                handler.sendMessage(msg);
                return;
            }
            
            // When ret is not above the current version, nothing is applied and the run still
            // reports success.
            if (ret > dbVersion) {
                Log.i(TAG, "Need update db white list content");
                // Versions are applied in ascending order, inserts before deletes. The stored
                // version moves forward only after both succeed, so with a database at 30 and ret
                // 32, a failure at 32 leaves the stored version at 31 and the next run resumes
                // from there.
                for (int i = dbVersion + 1; i <= ret; i++) {
                    String[] insLabelArr = insPkgs.get(i);
                    String[] insVerCodeArr = insVerCodes.get(i);
                    String[] delLabelArr = delPkgs.get(i);
                    String[] delVerCodeArr = delVerCodes.get(i);
                    success = applyActions(Action.INSERT, insLabelArr, insVerCodeArr, i);
                    if (success) {
                        success = applyActions(Action.DELETE, delLabelArr, delVerCodeArr, i);
                    }
                    if (success) {
                        Log.i(TAG, "update version " + i + " success");
                        BeautyLiveDb.setDbContentVersion(context, i);
                    } else {
                        Log.w(TAG, "update version " + i + " error");
                        Message msg = handler.obtainMessage(2);
                        handler.sendMessage(msg);
                        return;
                    }
                }
            }
            
            Message msg = handler.obtainMessage(1);
            handler.sendMessage(msg);
        }
    }

    private boolean applyActions(Action action, String[] labelArr, String[] versionCodeArr, int version) {
        boolean success = true;
        // Both arrays null means there is nothing to do and counts as success. Both arrays present
        // with equal lengths are applied pairwise by index. One null array or mismatched lengths
        // is a failure.
        if (labelArr == null && versionCodeArr == null) {
            Log.i(TAG, "no " + actionName(action) + " items in version " + version);
        } else if (labelArr != null && versionCodeArr != null && labelArr.length == versionCodeArr.length) {
            for (int i = 0; i < labelArr.length; i++) {
                if (action == Action.INSERT) {
                    success = BeautyLiveDb.insertBeautyLiveApp(context, labelArr[i], 0L, versionCodeArr[i], 1);
                } else if (action == Action.DELETE) {
                    success = BeautyLiveDb.deleteBeautyLiveApp(context, labelArr[i], 0L, versionCodeArr[i]);
                }
                // This stops at the first failing item, and items already applied in this version
                // stay in the database.
                if (!success) {
                    Log.w(TAG, "update " + actionName(action) + " error in version " + version);
                    break;
                }
            }
        } else {
            success = false;
        }
        return success;
    }
    
    private String actionName(Action action) {
        switch (action) {
            case INSERT:
                return "add";
                
            case DELETE:
                return "delete";
                
            default:
                return "";
        }
    }

    private void checkDbVersion() {
        int dbContentVersion = BeautyLiveDb.getDbContentVersion(context);
        Log.i(TAG, "dbVersion: " + dbContentVersion);
        // -1 marks a database without its default content; the version is re-read after seeding.
        if (dbContentVersion == -1) {
            // db not yet insert default content, insert default apps to database
            BeautyLiveDb.insertDefaultContent(context);
            dbContentVersion = BeautyLiveDb.getDbContentVersion(context);
        }
        Message msg;
        // Only versions at or above 29 go on to the server check; anything lower ends the run as a
        // failure.
        if (dbContentVersion >= 29) {
            // check with gtm
            msg = handler.obtainMessage(12, Integer.valueOf(dbContentVersion));
        } else {
            msg = handler.obtainMessage(2);
        }
        handler.sendMessage(msg);
    }

    private void notifySuccess() {
        // The thread is quit before the listener runs. quitSafely lets messages that are already
        // due finish and then stops the looper.
        quitHandlerThread();
        listener.onUpdateDone();
    }

    private void notifyFailure() {
        quitHandlerThread();
        listener.onUpdateFail();
    }

    private void quitHandlerThread() {
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        // Clearing the field makes a later quit call do nothing.
        handlerThread = null;
    }
    
    public void startUpdate() {
        // The entry point: it posts step 11 to the background thread and returns at once.
        Message msg = handler.obtainMessage(11);
        handler.sendMessage(msg);
    }
    
    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }
}
