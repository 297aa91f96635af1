/*
 * Base for lens-switch views. It stores one LensInfo per lens of a given facing and a default lens
 * id, and leaves selection and display names to subclasses. LensSwitchHelper calls
 * setDefaultLensId and then populateLenses with a LensGroup whose id and type lists line up index
 * by index. Subclasses read the results through getLensInfoList and getDefaultLensId, and report
 * picks to the listener set by setOnLensSelectedListener.
 */
package com.teltario.camera2.widget;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.teltario.camera2.util2.AppLog;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractLensSwitchLayout extends LinearLayout implements ModeSettable {

    public AbstractLensSwitchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null until setOnLensSelectedListener is called, so subclasses must check it before
     * notifying.
     */
    protected LensSwitchHelper.LensSelectionListener listener = null;

    /**
     * Entries are appended by populateLenses and never removed in this class, so each call adds to
     * what earlier calls stored.
     */
    private List<LensInfo> lensInfos = new ArrayList<>();    // Given by outer class
    /**
     * Changes only when setDefaultLensId receives a front or back facing.
     */
    private String defaultLensId = "0";

    protected CameraLayoutHelper layoutHelper;

    protected static class LensInfo {
        private int facing;
        private String lensId;
        private String lensType;

        public LensInfo(int facing, String lensId, String lensType) {
            this.facing = facing;
            this.lensId = lensId;
            this.lensType = lensType;
        }

        protected int getFacing() {
            return this.facing;
        }

        protected String getLensId() {
            return this.lensId;
        }

        protected String getLensType() {
            return this.lensType;
        }
    }

    public abstract String getSelectedLensDisplayName();

    public abstract String getSelectedLensId();

    public boolean populateLenses(int facing,
                                  LensSwitchHelper.LensGroup allSameFacingLenses) {
        List<String> sameFacingLensIdList = allSameFacingLenses.getLensIds();
        List<String> sameFacingLensTypeList = allSameFacingLenses.getLensTypes();
        // The two lists are paired by index, so a length mismatch is rejected before anything is
        // added; the false return makes LensSwitchHelper skip selecting a lens.
        if (sameFacingLensIdList.size() != sameFacingLensTypeList.size()) {
            AppLog.logWarning("AbstractLensSwitchLayout",
                    "The size of sameFacingLensIdList should be the same as sameFacingLensTypeList!");
            return false;
        }

        for (int index = 0; index < sameFacingLensIdList.size(); index++) {
            String lendId = sameFacingLensIdList.get(index);
            String lensType = sameFacingLensTypeList.get(index);
            LensInfo lensInfo = new LensInfo(facing, lendId, lensType);
            this.lensInfos.add(lensInfo);
        }
        return true;
    }

    protected String getDefaultLensId() {
        return this.defaultLensId;
    }

    protected List<LensInfo> getLensInfoList() {
        return this.lensInfos;
    }

    /**
     * Maps LENS_FACING_BACK to "0" and LENS_FACING_FRONT to "1"; any other facing returns early
     * and keeps the previous id.
     */
    public void setDefaultLensId(int facing) {
        String defaultLensId = "0";
        if (facing == CameraCharacteristics.LENS_FACING_BACK) {
            defaultLensId = "0";
        } else if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
            defaultLensId = "1";
        } else {
            // Only front & back facing are handled.
            return;
        }
        this.defaultLensId = defaultLensId;
    }

    public void setLayoutHelper(CameraLayoutHelper layoutHelper) {
        this.layoutHelper = layoutHelper;
    }

    public abstract void setLensSelected(String lensId);

    public void setOnLensSelectedListener(LensSwitchHelper.LensSelectionListener listener) {
        this.listener = listener;
    }
}
