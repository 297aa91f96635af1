package com.teltario.camera2.feature;

import java.util.Comparator;

/* compiled from: lambda */
public final /* synthetic */ class _$$Lambda$g$0PnTgxGyQVQjoUG9hAiTtDJrUag implements Comparator {
    /**
     * Stateless Comparator with one shared instance. It casts both arguments to QualityLevel and
     * passes them to CamcorderProfileFeature.compareHeight, so any other element type throws
     * ClassCastException.
     */
    public static final /* synthetic */ _$$Lambda$g$0PnTgxGyQVQjoUG9hAiTtDJrUag INSTANCE = new _$$Lambda$g$0PnTgxGyQVQjoUG9hAiTtDJrUag();

    private /* synthetic */ _$$Lambda$g$0PnTgxGyQVQjoUG9hAiTtDJrUag() {
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        return CamcorderProfileFeature.compareHeight((CamcorderProfileFeature.QualityLevel) obj, (CamcorderProfileFeature.QualityLevel) obj2);
    }
}
