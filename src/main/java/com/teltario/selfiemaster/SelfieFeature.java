/*
 * Lists the main-page features and links each to the view id of its main-page item and the
 * activity that opens it. fromResourceId turns a clicked item id into a feature. getActivityClass
 * finds a feature's row in featureItems by its ordinal.
 */
package com.teltario.selfiemaster;

import com.teltario.photopicker.PhotoPickerActivity;
import com.teltario.selfiemaster.camera.CameraActivity;
import com.teltario.selfiemaster.live.BeautyLiveActivity;

public enum SelfieFeature{

    CAMERA,VIDEO, COLLAGE, MINI_MOVIE, BEAUTY_LIVE, ZENIMOJI;

    public static class FeatureItem{
        public int featureOrdinal;
        public int resourceId;
        public Class activityClass;
        public FeatureItem(int featureOrdinal, int resourceId,Class activityClass){
            this.featureOrdinal = featureOrdinal;
            this.resourceId = resourceId;
            this.activityClass = activityClass;
        }
    }

    /**
     * Rows must follow enum declaration order, because getActivityClass indexes this array by
     * ordinal. For example, BEAUTY_LIVE has ordinal 4 and row 4. CAMERA and VIDEO share
     * CameraActivity, and COLLAGE and MINI_MOVIE share PhotoPickerActivity.
     */
    public static final FeatureItem[] featureItems = {

            new FeatureItem(CAMERA.ordinal(), R.id.main_page_circle_item_camera, CameraActivity.class),
            new FeatureItem(VIDEO.ordinal(), R.id.main_page_circle_item_video, CameraActivity.class),
            new FeatureItem(COLLAGE.ordinal(), R.id.main_page_circle_item_collage, PhotoPickerActivity.class),
            new FeatureItem(MINI_MOVIE.ordinal(), R.id.main_page_circle_item_mini_movie, PhotoPickerActivity.class),
            new FeatureItem(BEAUTY_LIVE.ordinal(), R.id.main_page_circle_item_beauty_live, BeautyLiveActivity.class),
            new FeatureItem(ZENIMOJI.ordinal(), R.id.main_page_circle_item_zenimoji, BeautyLiveActivity.class),

    };

    public static int itemCount = featureItems.length;

    /**
     * Scans every row in order. An id with no row throws IllegalArgumentException instead of
     * returning null.
     */
    public static SelfieFeature fromResourceId(int resourceId){
        for(int i =0;i<itemCount;i++){
            if(resourceId == featureItems[i].resourceId){
                return SelfieFeature.values()[featureItems[i].featureOrdinal];
            }
        }
        throw new IllegalArgumentException("Can't find corresponding SelfieFeature for resourceId = " + resourceId);
    }


    public Class getActivityClass(){
        return featureItems[ordinal()].activityClass;
    }



}
