/*
 * Flash mode picker built on FadeToggleGroup. It inflates the options layout into a given
 * container and keeps only the options for the supported modes, tagging each kept view with its
 * FlashMode so a selected view maps back to a mode. initFadeAnimation removes that inflated layout
 * so a replacement menu can inflate into the same container.
 */
package com.teltario.selfiemaster.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.camera.params.FlashMode;
import com.teltario.selfiemaster.component.Rotatable;

import java.util.List;

class FlashOptionsMenu extends FadeToggleGroup {

    private List<FlashMode> modes;
    // Pairs of flash mode ordinal and the id of its option view
    private static final int[][] optionIds = new int[][]{
            {FlashMode.FLASH_AUTO.ordinal(), R.id.camera_flash_option_auto},
            {FlashMode.FLASH_ON.ordinal(), R.id.camera_flash_option_on},
            {FlashMode.FLASH_OFF.ordinal(), R.id.camera_flash_option_off},
            {FlashMode.FLASH_TORCH.ordinal(), R.id.camera_flash_option_torch}};
    private ViewGroup _container;
    private Context _context;
    /**
     * Holds the orientation passed to the constructor and is used as the rotation for the inflated
     * options.
     */
    private int initialIntensity;

    public FlashOptionsMenu(Context context, ViewGroup container, List<FlashMode> modes,
                            FadeToggleGroup.ItemSelectionCallback<FlashMode> selectedCallback, int orientation) {
        super(context, selectedCallback);
        this._context = context;
        this._container = container;
        this.modes = modes;
        this.initialIntensity = orientation;
        setUpViews();
    }

    private boolean containsMode(FlashMode mode) {
        return modes.contains(mode);
    }

    @Override
    protected ViewGroup buildViews(List views) {
        LayoutInflater inflater = (LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup group = (ViewGroup) inflater.inflate(
                R.layout.camera_video_ui_flash_options, _container);

        if (group instanceof Rotatable) {
            ((Rotatable) group).rotateTo(initialIntensity);
        }

        for (int i = 0; i < optionIds.length; i++) {
            View view = group.findViewById(optionIds[i][1]);
            // The table stores ordinals, so the mode is recovered by indexing FlashMode.values().
            FlashMode mode = FlashMode.values()[optionIds[i][0]];
            if (containsMode(mode)) {
                views.add(view);
                view.setTag(mode);
            } else {
                view.setVisibility(View.GONE);
            }
        }


        // Returns the inflated options layout found in the container, not the container.
        return (ViewGroup) _container.findViewById(R.id.camera_video_ui_flash_options);
    }

    @Override
    protected Object viewToItem(View view) {
        return getFlashModeOf(view);
    }

    protected FlashMode getFlashModeOf(View view) {
        // Relies on buildViews having tagged every kept view with its mode.
        return (FlashMode) view.getTag();
    }

    public void initFadeAnimation() {
        // Nothing happens if no options layout is currently in the container.
        View flashOption = _container.findViewById(R.id.camera_video_ui_flash_options);
        if(null != flashOption ) _container.removeView(flashOption);
    }
}
