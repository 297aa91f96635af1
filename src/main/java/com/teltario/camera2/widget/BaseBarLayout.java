/*
 * Base for bar layouts such as TopBarLayout. bind hides the subclass's buttons, stores the mode
 * info and settings source, and then asks the subclass to redraw from them. The stored values stay
 * readable through the protected getters for later menu work.
 */
package com.teltario.camera2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.teltario.camera2.capturemode.AbstractModeInfo;
import com.teltario.camera2.settings.SettingsProvider;

public abstract class BaseBarLayout extends LinearLayout implements ModeSettable {

    private CameraLayoutHelper layoutHelper = null;
    private AbstractModeInfo modeInfo;
    private SettingsProvider settingGetter;

    abstract protected void hideButtons();

    public void bind(AbstractModeInfo modeInfo, SettingsProvider settingGetter) {
        // Hiding first means that any button the subclass's updateViews does not show again stays
        // hidden for the new mode.
        hideButtons();

        this.modeInfo = modeInfo;
        this.settingGetter = settingGetter;

        updateViews(modeInfo, settingGetter);
    }

    public BaseBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    abstract protected void updateViews(AbstractModeInfo modeInfo, SettingsProvider settingGetter);

    protected CameraLayoutHelper getLayoutHelper() {
        return layoutHelper;
    }

    protected AbstractModeInfo getModeInfo() {
        return modeInfo;
    }

    protected SettingsProvider getSettingGetter() {
        return settingGetter;
    }

    public void setLayoutHelper(CameraLayoutHelper layoutHelper) {
        this.layoutHelper = layoutHelper;
    }
}
