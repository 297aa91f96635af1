package com.teltario.start;

import android.compat.Compatibility;
import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.RenderScript;
import android.renderscript.RenderScriptCacheDir;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;

/**
 * Device stand-in for the RenderScript driver, on top of Robolectric (whose RenderScript natives
 * do nothing and return 0): scripts and allocations get ids, so RenderScript code runs through;
 * the kernels compute nothing, so their outputs stay blank. setUp prepares what the OS prepares
 * for an app that targets API 28: the script cache directory, and ScriptC still allowed.
 * Tests use it with @Config(shadows = DeviceRenderScript.class).
 */
@Implements(RenderScript.class)
public class DeviceRenderScript {

    private static final long SCRIPTC_UNSUPPORTED_FROM_API_36 = 297019750L;
    private long lastId;

    public static void setUp(Context context) {
        RenderScriptCacheDir.setupDiskCache(context.getCacheDir());
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(),
                Collections.singleton(SCRIPTC_UNSUPPORTED_FROM_API_36)));
    }

    @Implementation
    protected long nDeviceCreate() {
        return ++lastId;
    }

    @Implementation
    protected synchronized long nContextCreate(long device, int flags, int sdkVersion, int contextType) {
        return ++lastId;
    }

    @Implementation
    protected synchronized long nElementCreate(long type, int kind, boolean normalized, int vectorSize) {
        return ++lastId;
    }

    @Implementation
    protected synchronized long nTypeCreate(long element, int x, int y, int z, boolean mipmaps, boolean faces, int yuv) {
        return ++lastId;
    }

    @Implementation
    protected synchronized long nScriptIntrinsicCreate(int id, long element) {
        return ++lastId;
    }

    @Implementation
    protected synchronized long nScriptCCreate(String resDir, String file, byte[] script, int length) {
        return ++lastId;
    }

    @Implementation
    protected synchronized long nAllocationCreateTyped(long type, int mip, int usage, long pointer) {
        return ++lastId;
    }

    @Implementation
    protected synchronized long nAllocationCreateFromBitmap(long type, int mip, Bitmap bmp, int usage) {
        return ++lastId;
    }

    @Implementation
    protected synchronized long nAllocationCreateBitmapBackedAllocation(long type, int mip, Bitmap bmp, int usage) {
        return ++lastId;
    }
}
