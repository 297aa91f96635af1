/*
 * Singleton that loads its own GTM container and turns its versioned entries into lists of
 * packages and activities to add and delete. After initialize has cached the container,
 * loadUpdateAppList walks each version after the caller's up to the server's. It checks each
 * version's counts against its lists and fills four SparseArrays keyed by version.
 */
package com.teltario.selfiemaster.gtm;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.tagmanager.Container;

public class LiveAppsGtmModule extends GtmModuleBase {

    private static final String containerId =
            debugContainer ? "GTM-TTT4VSJ"
                           : "GTM-KD5PH5N";

    private static volatile LiveAppsGtmModule instance = null;
    public static LiveAppsGtmModule getInstance() {
        if(instance == null) {
            synchronized(LiveAppsGtmModule.class) {
                if(instance == null) {
                    instance = new LiveAppsGtmModule();
                }
            }
        }
        return instance;
    }

    private LiveAppsGtmModule() { }

    public void initialize(Context context, GtmListener listener) {
        super.loadContainer(context, containerId, listener);
    }

    /**
     * Reads the key baseName followed by version, for example add_pkgs_v3, and splits it on
     * semicolons, so a;b gives two entries; an empty value gives an empty array.
     */
    private String[] readAppList(Container container, String baseName, int version) {
        String str = container.getString(baseName + version);
        if(!str.isEmpty()) {
            return str.split(";");
        } else {
            return new String[0];
        }
    }

    // return: -1 means not to update
    public int loadUpdateAppList(int curVersion, int serverVersion,
            SparseArray<String[]> addPkgs,
            SparseArray<String[]> addActs,
            SparseArray<String[]> delPkgs,
            SparseArray<String[]> delActs) {
        // The result is the last version whose entries all passed the checks. Every return passes
        // it back, so -1 means no version completed, and a result below serverVersion means the
        // walk stopped early.
        Log.d("GtmModule", "loadUpdateAppList, curVersion: " + curVersion + ", serverVersion: " + serverVersion);
        int rtnVer = -1;
        try {
            // A missing cache entry throws here and is caught below, giving -1.
            Container container = ContainerCache.getContainer(containerId).getContainer();
            if(container == null) {
                Log.w("GtmModule", "container null");
                return rtnVer;
            }

            // No work when the caller is already current, has no baseline (-1), or is ahead of the
            // server.
            if(curVersion == serverVersion){
                Log.d("GtmModule", "curVersion is the newest");
                return rtnVer;
            } if(curVersion == -1) {
                Log.d("GtmModule", "curVersion not yet insert default content");
                return rtnVer;
            } else if(curVersion > serverVersion) {
                Log.w("GtmModule", "unknown error, curVersion: " + curVersion +
                        ", server_version: " + serverVersion);
                return rtnVer;
            }

            // Cleared only after those checks pass, so an early -1 leaves the caller's arrays as
            // they were.
            addPkgs.clear();
            addActs.clear();
            delPkgs.clear();
            delActs.clear();

            // Example: curVersion 2 and serverVersion 4 read versions 3 then 4; if 3 passes and 4
            // has neither count, the method returns 3 with only version 3 stored.
            for(int ver = curVersion + 1; ver <= serverVersion; ver++) {
                String addCntStr = container.getString("add_count_v" + ver);
                String delCntStr = container.getString("del_count_v" + ver);

                // -1 stands for an empty count string; a non-numeric count throws, and the catch
                // returns the last completed version.
                int addCnt = -1;
                int delCnt = -1;
                if(!addCntStr.isEmpty()) {
                    addCnt = Integer.parseInt(addCntStr);
                }
                if(!delCntStr.isEmpty()) {
                    delCnt = Integer.parseInt(delCntStr);
                }

                // A version must declare at least one add or delete; otherwise its content is
                // treated as not yet published, and the walk stops.
                if(addCnt < 1 && delCnt < 1) {
                    Log.w("GtmModule","maybe GTM's LiveAppsUpdateVersion already update but "
                            + "LiveAppsUpdateContent not");
                    return rtnVer;
                }

                if(addCnt > 0) {
                    String[] tmpAddPkgs = readAppList(container, "add_pkgs_v", ver);
                    String[] tmpAddActs = readAppList(container, "add_acts_v", ver);

                    // Both lists must hold exactly the declared count, so a version's package and
                    // activity arrays always have the same length.
                    if(tmpAddPkgs.length != addCnt || tmpAddActs.length != addCnt) {
                        Log.w("GtmModule", "add size not match. addCount: " + addCnt +
                                ", addPkgs.length: " + tmpAddPkgs.length +
                                ", addActs.length: " + tmpAddActs.length);
                        return rtnVer;
                    }

                    addPkgs.put(ver, tmpAddPkgs);
                    addActs.put(ver, tmpAddActs);
                }

                if(delCnt > 0) {
                    String[] tmpDelPkgs = readAppList(container, "del_pkgs_v", ver);
                    String[] tmpDelActs = readAppList(container, "del_acts_v", ver);

                    // If the delete check fails, this version's add entries are already stored,
                    // but the returned version stays at the previous one.
                    if(tmpDelPkgs.length != delCnt || tmpDelActs.length != delCnt) {
                        Log.w("GtmModule", "delete size not match. delCount: " + delCnt +
                                ", delPkgs.length: " + tmpDelPkgs.length +
                                ", delActs.length: " + tmpDelActs.length);
                        return rtnVer;
                    }

                    delPkgs.put(ver, tmpDelPkgs);
                    delActs.put(ver, tmpDelActs);
                }
                // Advanced only after both add and delete entries of this version are stored.
                rtnVer = ver;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rtnVer;
    }
}
