package com.teltario.camera2.feature;

import java.util.Comparator;

public final class QualityLevelHeightComparator implements Comparator {
    /**
     * Stateless Comparator with one shared instance. It casts both arguments to QualityLevel and
     * passes them to CamcorderProfileFeature.compareHeight, so any other element type throws
     * ClassCastException.
     */
    public static final QualityLevelHeightComparator INSTANCE = new QualityLevelHeightComparator();

    private QualityLevelHeightComparator() {
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        return CamcorderProfileFeature.compareHeight((CamcorderProfileFeature.QualityLevel) obj, (CamcorderProfileFeature.QualityLevel) obj2);
    }
}
