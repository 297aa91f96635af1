package com.teltario.camera2.widget;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.view.View;

import com.teltario.camera2.util.CameraUtils;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capturemode.AbstractModeInfo;
import com.teltario.camera2.capturemode.list.ModeList;
import com.teltario.camera2.capturemode.list.ModeListRegistry;
import com.teltario.camera2.feature.FeatureSetting;
import com.teltario.camera2.util2.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides whether the same-facing lens switch is shown, picks its layout and feeds it the lenses.
 * updateAvailability must run before update and show, since both depend on its result.
 */
public class LensSwitchHelper {

    /**
     * Callback for receiving lens visibility updates.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    /**
     * Callback for receiving info of lens selected by user.
     */
    public interface LensSelectionListener {
        /**
         * Notify outer class that lens has been selected by user.
         */
        void onLensSelected(String lensId, String lensType);
    }

    public LensSwitchHelper(Context context, DualLensSwitchLayout dualLensSwitchLayout) {
        this.context = context;
        this.dualLensLayout = dualLensSwitchLayout;
    }
    private Context context;
    private CameraLayoutHelper layoutHelper;

    // Code related to deciding when the layouts will be shown
    private boolean available = false;
    /**
     * Null until chooseLayout picks a layout, and cleared only by reset. chooseLayout never clears
     * it, so an earlier choice survives when the new lenses match no case.
     */
    private AbstractLensSwitchLayout activeSwitch;

    private DualLensSwitchLayout dualLensLayout;
    private VisibilityListener listener = null;

    /**
     * A group of lenses which have the same lens facing.
     */
    public static class LensGroup {
        private List<String> lensIds = new ArrayList<>();
        private List<String> lensTypes = new ArrayList<>();

        public List<String> getLensIds() {
            return this.lensIds;
        }

        public List<String> getLensTypes() {
            return this.lensTypes;
        }
    }

    // Used for counting the number of lenses that facing the front/back.
    private int countLensesFacing(int facing) {
        // Counts every camera id with this facing, including ids with no CapabilityProvider. So it
        // can be larger than the group that collectLenses builds.
        int count = 0;
        String[] lensIdList = CameraUtils.getCameraIdList(context);
        for (String appCamId : lensIdList) {
            CameraCharacteristics chars = CameraUtils.getCameraCharacteristics(context, appCamId);
            int thisFacing = chars.get(CameraCharacteristics.LENS_FACING);
            if (thisFacing == facing) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Select a proper layout according to the number and type of lenses that facing the front/back.
     *
     * @param sameFacingLensGroup The lenses that facing the front/back.
     */
    private void chooseLayout(LensGroup sameFacingLensGroup) {
        // Only two cases pick dualLensLayout: exactly 2 lenses with no "telephoto", or exactly 3
        // lenses including a "virtual" one. Any other case leaves activeSwitch unchanged.
        int numberOfLens = sameFacingLensGroup.getLensIds().size();
        List<String> lensTypeList = sameFacingLensGroup.getLensTypes();
        if (numberOfLens == 2) {
            if (!hasTelephoto(lensTypeList)) {
                // No telephoto lens, show dualLensLayout
                AppLog.logDebug("SameFacingLensSwitchHelper",
                        "Set current SameFacingLensLayout as DualLensSwitchLayout");
                activeSwitch = dualLensLayout;
            }
        } else if (numberOfLens == 3) {
            if (hasVirtual(lensTypeList)) {
                // A virtual lens is present, show dualLensLayout
                AppLog.logDebug("SameFacingLensSwitchHelper",
                        "Set current SameFacingLensLayout as DualLensSwitchLayout");
                activeSwitch = dualLensLayout;
            }
        }
    }

    /**
     * Pass the lenses that are facing the front/back to the active switch layout.
     *
     * @param sameFacingLensGroup The lenses to pass on.
     */
    private boolean forwardLenses(int facing,
                                  LensGroup sameFacingLensGroup) {
        // False when no layout has been chosen, so update then skips selectLens.
        if (activeSwitch != null) {
            return activeSwitch.populateLenses(facing, sameFacingLensGroup);
        }
        return false;
    }

    // Check if camera lens has telephoto.
    private boolean hasTelephoto(List<String> lensTypeList) {
        return lensTypeList.contains("telephoto");
    }

    /**
     * Collect the lenses that facing the front/back.
     */
    private LensGroup collectLenses(int facing) {
        // Only ids with a CapabilityProvider are kept. Ids and types are added together, so the
        // two lists keep equal length and matching positions, as populateLenses requires.
        String[] lensIdList = CameraUtils.getCameraIdList(context);
        ModeList cameraModeList = ModeListRegistry.getCameraModeList(context);
        LensGroup sameFacingLensGroup = new LensGroup();
        for (String appCamId : lensIdList) {
            CameraCharacteristics cameraCharacteristics = CameraUtils.getCameraCharacteristics(context, appCamId);
            int thisFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (thisFacing == facing) {
                CapabilityProvider capabilityProvider = cameraModeList.getCamera(appCamId);
                if (capabilityProvider != null) {
                    sameFacingLensGroup.getLensIds().add(appCamId);
                    sameFacingLensGroup.getLensTypes().add(capabilityProvider.getLensType());
                }
            }
        }
        return sameFacingLensGroup;
    }

    // Check if camera lens is virtual type.
    private boolean hasVirtual(List<String> lensTypeList) {
        return lensTypeList.contains("virtual");
    }

    private void setDefaultLens(int facing) {
        if (activeSwitch != null) {
            activeSwitch.setDefaultLensId(facing);
        }
    }

    // Check whether same-facing lens switch feature is enabled in current mode.
    private boolean isFeatureEnabled(AbstractModeInfo modeInfo) {
        return modeInfo.hasFeatureValues(FeatureSetting.FeatureType.SAME_FACING_LENS_SWITCH_FEATURE);
    }

    private void notifyVisibility(int visibility) {
        if (listener != null) {
            listener.onVisibilityChanged(visibility);
        }
    }

    // We show lens switch layout when we have at least two lenses that facing the same direction.
    private boolean hasMultipleLenses(AbstractModeInfo modeInfo) {
        int facing = modeInfo.getCameraCapability().getLensFacing();
        int numberOfFacingLens = countLensesFacing(facing);
        // At least two cameras with the mode's facing are needed.
        if (numberOfFacingLens > 1) {
            return true;
        }
        return false;
    }

    /**
     * Reset the value.
     */
    public void reset() {
        // Does not change the layout's visibility or the lenses it already holds.
        available = false;
        activeSwitch = null;
    }

    public void setLayoutHelper(CameraLayoutHelper layoutHelper) {
        this.layoutHelper = layoutHelper;
    }

    /**
     * Set the listener to current active switch.
     *
     * @param listener The listener to handle lens selection result.
     */
    public void setOnLensSelectedListener(LensSelectionListener listener) {
        // Only reaches the current activeSwitch. Called before update has chosen a layout, the
        // listener is dropped.
        if (activeSwitch != null) {
            activeSwitch.setOnLensSelectedListener(listener);
        }
    }

    /**
     * Select the lens with given lens id.
     *
     * @param lensId The lens which are going to be selected.
     */
    public void selectLens(String lensId) {
        if (activeSwitch != null) {
            activeSwitch.setLensSelected(lensId);
        }
    }

    /**
     * Decide whether we are about to use some layout, and store it to local variable status in this class.
     *
     * @return The result that the layout which is about used available or not.
     */
    public boolean updateAvailability(AbstractModeInfo modeInfo) {
        // The camera count is queried only when the feature is enabled, because && stops at the
        // first false.
        available = isFeatureEnabled(modeInfo) && hasMultipleLenses(modeInfo);
        return available;
    }

    /**
     * Show the layout we are going to use.
     */
    public void show() {
        // Needs both a chosen layout and a positive availability result.
        if (activeSwitch != null && available) {
            activeSwitch.setVisibility(View.VISIBLE);
            notifyVisibility(View.VISIBLE);
        }
    }

    /**
     * Collect all the lenses with same facing, send them to the chosen layout,
     * and select the lens of the current mode if the layout accepted them.
     */
    public void update(AbstractModeInfo modeInfo) {
        // The layout is chosen before the default id and lenses are given to it. The mode's camera
        // id is selected only if the layout accepted the lenses.
        if (available) {
            int facing = modeInfo.getCameraCapability().getLensFacing();
            LensGroup sameFacingLensGroup = collectLenses(facing);
            chooseLayout(sameFacingLensGroup);
            setDefaultLens(facing);
            if (forwardLenses(facing, sameFacingLensGroup)) {
                selectLens(modeInfo.getCameraId());
            }
        }
    }

    /**
     * Hide the layout.
     */
    public void hide() {
        // Unlike show, this does not check availability. It notifies GONE whenever a layout
        // exists.
        if (activeSwitch != null) {
            activeSwitch.setVisibility(View.GONE);
            notifyVisibility(View.GONE);
        }
    }
}
