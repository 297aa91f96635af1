/*
 * Shares one RenderScript context per Android Context, keyed by the context's hash code, with a
 * request count for each key. acquire creates the RenderScript on the first request for a key and
 * returns the cached one after that. release only lowers the count and leaves the cached
 * RenderScript in place. Both methods are synchronized on the single instance.
 */
package com.teltario.camera2.render;

import android.content.Context;
import android.renderscript.RenderScript;

import com.teltario.camera2.util2.AppLog;

import java.util.HashMap;

public class RenderScriptController {
    private static String tag = "RenderScriptController";
    private static RenderScriptController instance = null;
    /**
     * Maps each hash code to its outstanding acquires. No entry is ever removed, so a key stays in
     * the map after its count falls to 0.
     */
    private HashMap<Integer,Integer> requestCounts = new HashMap<>();
    private HashMap<Integer, RenderScript> renderScripts = new HashMap<>();
    private static boolean debugLogging = false;

    private RenderScriptController() {
    }

    public static RenderScriptController getInstance() {
        if (instance == null) {
            instance = new RenderScriptController();
        }
        return instance;
    }

    public synchronized RenderScript acquire(Context context) {
        RenderScript rs;
        int contextHashCode = context.hashCode();
        // A key whose count has dropped to 0 still takes this branch. Its count goes back to 1,
        // and the cached RenderScript is returned without creating a new one.
        if (requestCounts.containsKey(contextHashCode)) {
            int count = requestCounts.get(contextHashCode) + 1;
            requestCounts.put(contextHashCode, count);
            rs = renderScripts.get(contextHashCode);
        } else {
            requestCounts.put(contextHashCode, 1);
            rs = RenderScript.create(context);
            renderScripts.put(contextHashCode, rs);
        }

        if(debugLogging)
            AppLog.logDebug(tag, "createRenderScript from " + context +
                    ", hashCode:" + contextHashCode + ", mRequestCountMap:" +
                    requestCounts.get(contextHashCode) + ", rs:" + rs);

        return rs;
    }

    public synchronized void release(Context context) {
        int contextHashCode = context.hashCode();

        if (requestCounts.containsKey(contextHashCode)) {
            int count = requestCounts.get(contextHashCode);
            // The count floors at 0, so extra releases cannot make it negative. A release for a
            // key that was never acquired changes nothing.
            if (count > 0) {
                count--;
            }
            requestCounts.put(contextHashCode, count);
        }

        if(debugLogging)
            AppLog.logDebug(tag, "destroyRenderScript from " + context +
                    ", mRequestCountMap = " + requestCounts.get(contextHashCode));
    }
}
