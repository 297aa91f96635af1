/*
 * Shows two lens buttons, left and right, each paired with a LensItem that holds the lens info
 * assigned to it. After the superclass populates the lens list, updateLensIcons copies the first
 * entries onto the items in order and picks an icon from facing and lens type. A shared click
 * listener moves the selection between items and reports the new lens id and display name to the
 * listener. Button backgrounds are set dark or gray depending on whether the switch overlaps the
 * preview on screen, retrying until both rectangles are known. setupLensItems must run after
 * inflation and before setMode or clicks, since those iterate the item list.
 */
package com.teltario.camera2.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCharacteristics;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.camera2.util2.AppLog;
import com.teltario.selfiemaster.beautylive.ScreenUtils;
import com.teltario.selfiemaster.R;

import java.util.ArrayList;
import java.util.List;

public class DualLensSwitchLayout extends AbstractLensSwitchLayout {

    private List<LensItem> lensItems = new ArrayList<>();

    private OptionButton leftLensButton;
    private OptionButton rightLensButton;

    /**
     * Index into lensItems; it starts at 0, the left item.
     */
    private int selectedLensIndex = 0;

    private Context context;

    public DualLensSwitchLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
    }

    /**
     * Linear search by reference; a button not in the list gives -1, which the click listener
     * rejects.
     */
    private int indexOfButton(OptionButton button){
        for(int i = 0;i < lensItems.size();i ++){
            if(lensItems.get(i).getButton() == button){
                return i;
            }
        }
        return -1;
    }

    private Drawable dividerDrawable(boolean enabled){
        return getContext().getResources().getDrawable(enabled ? R.drawable.dual_lens_switch_layout_divider
                : R.drawable.dual_lens_switch_layout_divider_disabled, null);
    }

    private void updateLensIcons(){
        List<LensInfo> lenses = getLensInfoList();
        // With fewer lens entries than items nothing is updated, not even the first item. Entry i
        // goes to item i, so the order of the lens list decides which lens sits on the left.
        if (lenses.size() < lensItems.size()) {
            AppLog.logWarning("DualLensSwitchLayout", "The size of LensInfo list is smaller than LensItem list!");
            return;
        }

        for (int i = 0; i < lensItems.size(); i++) {
            LensItem lensItem = lensItems.get(i);
            LensInfo lensInfo = lenses.get(i);

            lensItem.setLensInfo(lensInfo);
            // Failures are caught per item, so one bad lookup still lets the remaining items
            // update; the lens info is stored before the icon step.
            try {
                int resourceId = LensIconMapper.getLensIcon(lensInfo.getFacing(), lensInfo.getLensType());
                lensItem.getButton().setImageResource(resourceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateButtonBackground(){
        RectF previewRect = getPreviewRectOnScreen();
        RectF myRect = getRectOnScreen();

        if (previewRect == null || myRect == null) {
            // Not laid out yet, retry later
            removeCallbacks(updateBackgroundRunnable);
            postDelayed(updateBackgroundRunnable, 1000);
            return;
        }

        int backgroundLevel;
        // Level 0 (dark) when the switch overlaps the preview on screen, level 1 (gray) otherwise;
        // every button's background gets the same level, so each button needs a background
        // drawable.
        if (RectF.intersects(myRect, previewRect)) {
            backgroundLevel = 0;
            AppLog.logDebug("DualLensSwitchLayout", "Set button background as dark");
        } else {
            backgroundLevel = 1;
            AppLog.logDebug("DualLensSwitchLayout", "Set button background as gray");
        }

        for (LensItem lensItem : lensItems) {
            final OptionButton button = lensItem.getButton();
            button.getBackground().setLevel(backgroundLevel);
        }
    }

    private final Runnable updateBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            updateButtonBackground();
        }
    };

    private RectF getPreviewRectOnScreen() {
        final RectF rect = layoutHelper.getPreviewRect();

        // A bottom edge of 0 is taken to mean the preview rect has not been computed yet.
        if (rect.bottom == 0)
            return null;

        // Shifts the preview rect down by the navigation bar height before it is compared with
        // getLocationOnScreen coordinates; with a 48 px bar, a rect spanning 0..1000 becomes
        // 48..1048.
        if (ScreenUtils.getNavigationBarHeight((Activity) context) > 0) {
            int navigationBarHeight = ScreenUtils.getNavigationBarHeight((Activity) context);
            rect.top += navigationBarHeight;
            rect.bottom += navigationBarHeight;
        }

        return rect;
    }

    private RectF getRectOnScreen() {
        // A height of 0 means the switch is not laid out yet, which updateButtonBackground answers
        // by retrying later.
        if (getHeight() == 0)
            return null;

        final int[] location = new int[2];
        getLocationOnScreen(location);

        final int x = location[0];
        final int y = location[1];
        return new RectF(x, y, x + getWidth(), y + getHeight());
    }

    public void setupLensItems(){
        // The left button is added first, so it is index 0 in every index-based lookup; each call
        // appends two more items.
        lensItems.add(new LensItem(leftLensButton));
        lensItems.add(new LensItem(rightLensButton));

        View.OnClickListener lensClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int position = indexOfButton((OptionButton) view);
                if(position < 0){
                    AppLog.logWarning("DualLensSwitchLayout", "Invalid position for clicked button!");
                    return;
                }
                // Clicking the already selected button does nothing; otherwise the old button is
                // deselected before the index moves, and then the listener, if set, receives the
                // new id and name.
                if(position != selectedLensIndex){
                    lensItems.get(selectedLensIndex).getButton().setSelected(false);
                    selectedLensIndex = position;
                    lensItems.get(selectedLensIndex).getButton().setSelected(true);
                    if (listener != null) {
                        listener.onLensSelected(getSelectedLensId(), getSelectedLensDisplayName());
                    }
                }
            }
        };

        for(LensItem item : lensItems){
            item.getButton().setOnClickListener(lensClickListener);
        }

    }

    @Override
    public void setMode(int mode, boolean animation) {
        for(LensItem item : lensItems){
            item.getButton().setMode(mode, animation);
        }
    }

    @Override
    public boolean populateLenses(int cameraId, LensSwitchHelper.LensGroup lensGroup) {
        boolean isSuccess = super.populateLenses(cameraId, lensGroup);
        if(isSuccess){
            updateLensIcons();
        }
        return isSuccess;
    }

    @Override
    public String getSelectedLensDisplayName(){
        String name;
        try {
            // Any exception while resolving the name, such as missing lens info, an out-of-range
            // index or an unknown resource, yields an empty string.
            name = getContext().getResources().getString(LensIconMapper.checkLensId(lensItems.get(selectedLensIndex).getLensInfo().getLensType()));
        } catch (Exception e) {
            AppLog.logWarning("DualLensSwitchLayout", "Can't get selected lens display name from LensItem list!" + "Return empty string");
            name = "";
        }
        return name;
    }
    @Override
    public String getSelectedLensId(){
        String id = getDefaultLensId();
        try {
            id = lensItems.get(selectedLensIndex).getLensInfo().getLensId();
        } catch (Exception e) {
            AppLog.logWarning("DualLensSwitchLayout", "Can't get selected lens id from LensItem list!" + " Use default lens id");
        }
        return id;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        leftLensButton = (OptionButton) findViewById(R.id.button_dual_lens_left);
        rightLensButton = (OptionButton) findViewById(R.id.button_dual_lens_right);
    }
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        setDividerDrawable(dividerDrawable(enabled));
        leftLensButton.setEnabled(enabled);
        rightLensButton.setEnabled(enabled);
    }
    @Override
    public void setLensSelected(String id){
        // Every item is updated: a matching id becomes selected and the rest are cleared; with no
        // match all are cleared and selectedLensIndex keeps its old value. Each item must already
        // hold lens info, so this belongs after populateLenses.
        for (int i = 0; i < lensItems.size(); i++) {
            LensItem lensItem = lensItems.get(i);
            if (TextUtils.equals(lensItem.getLensInfo().getLensId(), id)) {
                selectedLensIndex = i;
                lensItem.getButton().setSelected(true);
            } else {
                lensItem.getButton().setSelected(false);
            }
        }
    }

    private static class LensIconMapper {
        private static int getLensIcon(int facing, String type){
            // Any facing or type not listed here, including types other than "standard" and
            // "wide-angle", falls through to -1.
            switch(facing){
                case CameraCharacteristics.LENS_FACING_FRONT:
                    if(TextUtils.equals(type,"standard")){
                        return R.drawable.ic_dual_lens_one_person;
                    }
                    if(TextUtils.equals(type,"wide-angle")){
                        return R.drawable.ic_dual_lens_three_persons;
                    }
                    break;
                case CameraCharacteristics.LENS_FACING_BACK:
                    if(TextUtils.equals(type,"standard")){
                        return R.drawable.ic_dual_lens_single_mountain;
                    }
                    if(TextUtils.equals(type,"wide-angle")){
                        return R.drawable.ic_dual_lens_three_mountains;
                    }
                    break;
                default:
                    break;
            }
            return -1;
        }
        private static int checkLensId(String lens) {
            switch (lens) {
                default:
                    return -1;
            }
        }
    }

    private class LensItem {
        private OptionButton button;
        private LensInfo lensInfo;

        public LensItem(OptionButton button){
            this.button = button;
        }
        public OptionButton getButton() {
            return button;
        }

        public void setLensInfo(LensInfo lensInfo) {
            this.lensInfo = lensInfo;
        }

        public LensInfo getLensInfo() {
            return lensInfo;
        }
    }
}
