/*
 * Wraps the CustomBrightnessManager singleton: initialize and release forward to it, while apply
 * and reset change brightness only when the manager reports auto brightness enabled. Each method
 * fetches the instance again and does nothing when it is null.
 */
package com.teltario.selfiemaster;

import android.content.Context;

import com.teltario.selfiemaster.beautylive.CustomBrightnessManager;

public class EffectController {
    public void release() {
        CustomBrightnessManager manager = CustomBrightnessManager.getInstance();
        if (manager != null) {
            manager.release();
        }
    }

    public void initialize(Context context) {
        CustomBrightnessManager manager = CustomBrightnessManager.getInstance();
        if (manager != null) {
            manager.init(context);
        }
    }

    /**
     * Ready means a manager instance exists and reports auto brightness enabled. Both apply and
     * reset gate on this.
     */
    private boolean isReady() {
        CustomBrightnessManager manager = CustomBrightnessManager.getInstance();
        if (manager == null) {
            return false;
        }
        return manager.isAutoBrightnessEnabled();
    }

    public void apply() {
        CustomBrightnessManager manager = CustomBrightnessManager.getInstance();
        if (manager != null && isReady()) {
            manager.setBrightness(null, 0.0f, 2.0f, 22);
        }
    }

    public void reset() {
        CustomBrightnessManager manager = CustomBrightnessManager.getInstance();
        if (isReady()) {
            manager.resetBrightness();
        }
    }
}
