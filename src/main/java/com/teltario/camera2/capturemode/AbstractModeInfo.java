/*
 * Holds, for one camera and capture mode, a set of feature settings and the picture sizes grouped
 * by aspect ratio. The constructor registers the common features in addFeatures and then calls the
 * subclass's setupFeatures. A subclass that wants sizes calls initCapabilities, which gets the
 * output sizes for the chosen image format, buckets and sorts them by ratio, trims each bucket
 * into sizeMap, and registers resolution and ratio features built from that map. featureMap is
 * keyed by FeatureType, so a later feature of the same type replaces an earlier one, and the query
 * and membership helpers all read it.
 */
package com.teltario.camera2.capturemode;

import android.util.Size;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.util.CameraUtils;
import com.teltario.camera2.feature.AntiBandingFeature;
import com.teltario.camera2.feature.AuxiliaryLineFeature;
import com.teltario.camera2.feature.CameraSoundFeature;
import com.teltario.camera2.feature.FeatureSetting;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;
import com.teltario.camera2.feature.FileSaveToFeature;
import com.teltario.camera2.feature.GalleryFeature;
import com.teltario.camera2.feature.GalleryFeature.GalleryApp;
import com.teltario.camera2.feature.InstantCameraFeature;
import com.teltario.camera2.feature.LocationFeature;
import com.teltario.camera2.feature.PreviewFrameProcessorFeature;
import com.teltario.camera2.feature.RatioFeature;
import com.teltario.camera2.feature.RatioFeature.AspectRatio;
import com.teltario.camera2.feature.ResetToDefaultFeature;
import com.teltario.camera2.feature.ResolutionFeature;
import com.teltario.camera2.feature.SetVolumeKeyAsFeature;
import com.teltario.camera2.feature.ShowCameraSettingFeature;
import com.teltario.camera2.util2.AppLog;
import com.teltario.camera2.util2.BuildTypeChecks;
import com.teltario.camera2.util2.SizeAreaComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public abstract class AbstractModeInfo {
    private static final String TAG = "AbstractModeInfo";

    protected final String cameraId;
    protected final CameraModes.CaptureMode modeId;
    protected final CameraDefaults cameraOption;
    protected final CapabilityProvider cameraCapability;
    /**
     * Holds one entry per FeatureType, and addFeature only stores features whose value array is
     * non-empty.
     */
    protected final HashMap<FeatureType, FeatureSetting> featureMap = new HashMap<>();
    /**
     * Only fillSizeMap fills this map; its keys iterate in AspectRatio order, which also sets the
     * order of the ratio feature's values.
     */
    protected final TreeMap<AspectRatio, Size[]> sizeMap = new TreeMap<>();

    /**
     * Both setup steps run inside this constructor, before any subclass field initializer or
     * constructor body, so setupFeatures overrides cannot rely on subclass instance fields;
     * featureMap and sizeMap already exist because this class's initializers run first.
     */
    public AbstractModeInfo(CameraModes.CaptureMode modeId, CapabilityProvider capability, CameraDefaults option) {
        this.modeId = modeId;
        cameraId = capability.getCameraId();
        cameraCapability = capability;
        cameraOption = option;
        addFeatures(cameraCapability, cameraOption);
        setupFeatures(cameraCapability, cameraOption);
    }

    protected abstract void setupFeatures(final CapabilityProvider capability, final CameraDefaults option);

    public abstract boolean isAvailable();

    public CameraDefaults getCameraOption() {
        return cameraOption;
    }

    public CapabilityProvider getCameraCapability() {
        return cameraCapability;
    }

    public CameraModes.CaptureMode getModeId() { return modeId; }

    public String getCameraId() {
        return cameraId;
    }

    /**
     * This runs before setupFeatures, so a subclass feature of the same type replaces one added
     * here. The gallery, camera sound, file-save and preview-frame-processor features depend on
     * their conditions, and addFeature can still drop any feature that has no values.
     */
    protected void addFeatures(final CapabilityProvider capability, final CameraDefaults option) {
        GalleryApp miniViewer = option.getMiniViewer();
        if (miniViewer != null) {
            GalleryApp[] galleryApps = new GalleryApp[]{ miniViewer };
            addFeature(new GalleryFeature(capability, option, galleryApps));
        }
        addFeature(new AuxiliaryLineFeature(capability, option, null));
        addFeature(new LocationFeature(capability, option, null));
        addFeature(new AntiBandingFeature(capability, option, null));
        addFeature(new SetVolumeKeyAsFeature(capability, option, null));
        addFeature(new ResetToDefaultFeature(capability, option, null));
        addFeature(new AntiBandingFeature(capability, option, null));
        addFeature(new InstantCameraFeature(capability, option, null));
        if (!CameraUtils.isShutterSoundForced()) {
            addFeature(new CameraSoundFeature(capability, option, null));
        }
        if (BuildTypeChecks.isFlagDisabled()) {
            addFeature(new FileSaveToFeature(capability, option, null));
        }
        if (option.isFrameProcessorEnabled()) {
            addFeature(new PreviewFrameProcessorFeature(capability, option, null));
        }
        addFeature(new ShowCameraSettingFeature(capability, option, null));
    }

    /**
     * fillSizeMap must run first because both the interleaved resolution list and the ratio list
     * are read from sizeMap; if sizeMap stays empty, both features are built from empty arrays.
     */
    protected final void initCapabilities(final CapabilityProvider capability,
            final CameraDefaults option) {
        fillSizeMap();

        final Size[] sizes = collectInterleavedSizes();
        final ResolutionFeature resolution = new ResolutionFeature(capability, option, sizes);
        addFeature(resolution);

        final Set<AspectRatio> ratios = sizeMap.keySet();
        final AspectRatio[] ratioElements = ratios.toArray(new AspectRatio[0]);
        final RatioFeature ratio = new RatioFeature(capability, option, ratioElements);
        addFeature(ratio);
    }

    /**
     * Returns true whether or not the type was present.
     */
    public boolean removeFeature(FeatureType ft) {
        featureMap.remove(ft);
        return true;
    }

    /**
     * Removes whatever is stored under the feature's type, even a different object of that type; a
     * null feature returns false.
     */
    public boolean removeFeatureObject(FeatureSetting feature) {
        if (feature == null) {
            return false;
        }
        return removeFeature(feature.getFeature());
    }

    /**
     * Returns false when the type is not registered or its values are null or empty.
     */
    public boolean hasFeatureValues(FeatureType feature) {
        Object[] featureValues = getFeatureValues(getFeature(feature));
        return (featureValues != null && featureValues.length > 0) ? true : false;
    }

    public <T> T[] getFeatureValues(final FeatureSetting<T> feature) {
        return (feature != null) ? feature.getValues() : null;
    }

    public FeatureSetting getFeature(final FeatureType feature) {
        return featureMap.get(feature);
    }

    public <T> boolean containsFeatureValue(final FeatureType feature, T value) {
        return containsValue(getFeature(feature), value);
    }

    /**
     * Compares by reference with ==, so only the very same instance matches, which for enum
     * constants is the same as equality; a null feature or a null value gives false.
     */
    public <T> boolean containsValue(final FeatureSetting<T> feature, T value) {
        T[] values = (feature != null && value != null) ? getFeatureValues(feature) : null;
        if (values != null) {
            final int n = values.length;
            for (int i = 0; i < n; i++) {
                if (values[i] == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The cast is unchecked because getFeature returns a raw FeatureSetting.
     */
    public <T> T pickFeatureValue(final FeatureType feature, T value) {
        return (T) findValue(getFeature(feature), value);
    }

    /**
     * Uses the same identity search as containsValue, but returns the passed value itself on a
     * match and null otherwise.
     */
    public <T> T findValue(final FeatureSetting<T> feature, T value) {
        T[] values = (feature != null && value != null) ? getFeatureValues(feature) : null;
        if (values != null) {
            final int n = values.length;
            for (int i = 0; i < n; i++) {
                if (values[i] == value) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Returns false for a null feature or one with null or empty values; otherwise stores it under
     * its type, replacing any earlier entry.
     */
    public <T> boolean addFeature(final FeatureSetting<T> feature) {
        if (feature == null) {
            return false;
        }
        T[] values = feature.getValues();
        if (values == null || values.length == 0) {
            return false;
        }
        featureMap.put(feature.getFeature(), feature);
        return true;
    }

    /**
     * Returns the bucket unchanged when it has no more entries than getBufferCount. Otherwise it
     * keeps at most two sizes: the first one and one near half of its area. A null entry, null
     * options or a null array give null.
     */
    protected Size[] trimSizes(Entry<AspectRatio, Size[]> entry) {
      if (entry == null || cameraOption == null) {
        return null;
      }
      Size[] sizes = entry.getValue();
      if (sizes == null) {
        return null;
      }
      int bufferCount = cameraOption.getBufferCount(getCameraId(), getModeId());
      if (sizes.length <= bufferCount) {
        return sizes;
      }

      List<Size> trimedSizeList = new ArrayList<>();
      // allSize is the same array as sizes, read again from the entry.
      Size[] allSize = entry.getValue();
      Size firstPictureSize = allSize[0];
      trimedSizeList.add(firstPictureSize);
      AppLog.logDebug(TAG, "CameraId: " + cameraId + ", ModeId: " + modeId + ", " +
          entry.getKey() + ", first pictureSize: " + firstPictureSize);

      // Keep the first size and, of the neighbouring pair around half its area, the closer one
      int halfSize = firstPictureSize.getWidth() * firstPictureSize.getHeight() >> 1;
      // The shift applies after the multiply, so halfSize is the first area divided by two. The
      // search starts at index 1 and only matches a pair whose area falls from at least halfSize
      // to at most halfSize, so it finds one when areas run from larger to smaller; without a
      // match only the first size is kept. Example: 4000x3000 gives 6000000; with neighbours
      // 3264x2448 (7990272) and 2592x1944 (5038848), d1 is 1990272 and d2 is 961152, so 2592x1944
      // is kept.
      for (int i = 1; i < allSize.length - 1; i++) {
        Size a = allSize[i];
        Size b = allSize[i + 1];
        int aSize = a.getWidth() * a.getHeight();
        int bSize = b.getWidth() * b.getHeight();
        if (aSize >= halfSize && bSize <= halfSize) {
          int d1 = Math.abs(aSize - halfSize);
          int d2 = Math.abs(halfSize - bSize);
          // On a tie the larger size a is kept.
          Size pickedSize = (d1 <= d2) ? a : b;
          trimedSizeList.add(pickedSize);
          AppLog.logDebug(TAG, "CameraId: " + cameraId + ", ModeId: " + modeId + ", " +
              entry.getKey() + ", second pictureSize: " + pickedSize);
          break;
        }
      }
      return trimedSizeList.toArray(new Size[trimedSizeList.size()]);
    }

    /**
     * Returns an empty list when there is no capability provider.
     */
    public List<Size> getSizes(int format) {
        return cameraCapability != null ? cameraCapability.getOutputSizes3(format) : new ArrayList<Size>();
    }

    public <T> List<Size> getSizesByType(Class<T> klass) {
        return cameraCapability != null ?
                cameraCapability.getOutputSizesFor(klass) : new ArrayList<Size>();
    }

    /**
     * Compares only the first size of each ratio's array, and returns a new 0x0 Size when no array
     * has any entries.
     */
    public Size getLargestSize() {
        Size size = new Size(0, 0);
        for (Size[] sizes : sizeMap.values()) {
            if (sizes == null || sizes.length == 0) {
                continue;
            }
            if (size.getWidth() * size.getHeight() <
                    sizes[0].getWidth() * sizes[0].getHeight()) {
                size = sizes[0];
            }
        }
        return size;
    }

    /**
     * Returns the field itself, so changes made by a caller alter this object's sizes.
     */
    public final TreeMap<AspectRatio, Size[]> getSizeMap() {
        return sizeMap;
    }

    /**
     * Puts each size into one of four ratio buckets by findMatchingRatio; sizes of any other ratio
     * are only logged and dropped. Each bucket is sorted with SizeAreaComparator and added only if
     * non-empty, so every array in the result has at least one size.
     */
    private TreeMap<AspectRatio, Size[]> assortSizesByRatio(List<Size> sizes) {
        long startTime = System.currentTimeMillis();
        TreeMap<AspectRatio, Size[]> map = new TreeMap<>();
        List<Size> ratio4Sizes = new ArrayList<>();
        List<Size> ratio16Sizes = new ArrayList<>();
        List<Size> ratio1Sizes = new ArrayList<>();
        List<Size> ratioSpecialSizes = new ArrayList<>();

        for(int i = 0; i < sizes.size(); i++) {
            Size pictureSize = sizes.get(i);
            AspectRatio ratio =
                    AspectRatio.findMatchingRatio(pictureSize.getWidth(), pictureSize.getHeight());
            switch (ratio) {
                case RATIO_FOUR_TO_THREE:
                    ratio4Sizes.add(pictureSize);
                    break;
                case RATIO_SIXTEEN_TO_NINE:
                    ratio16Sizes.add(pictureSize);
                    break;
                case RATIO_ONE_TO_ONE:
                    ratio1Sizes.add(pictureSize);
                    break;
                case RATIO_EIGHTEEN_TO_NINE:
                    ratioSpecialSizes.add(pictureSize);
                    break;
                default:
                    AppLog.logDebug(TAG, "CameraId: " + cameraId + ", ModeId: " + modeId + ", " + ratio
                            + ", pictureSize: " + pictureSize);
                    break;
            }
        }

        SizeAreaComparator areaComparator = new SizeAreaComparator();
        ratio4Sizes.sort(areaComparator);
        ratio16Sizes.sort(areaComparator);
        ratio1Sizes.sort(areaComparator);
        ratioSpecialSizes.sort(areaComparator);

        if (!ratio4Sizes.isEmpty()) {
            map.put(AspectRatio.RATIO_FOUR_TO_THREE, ratio4Sizes.toArray(new Size[ratio4Sizes.size()]));
        }
        if (!ratio16Sizes.isEmpty()) {
            map.put(AspectRatio.RATIO_SIXTEEN_TO_NINE, ratio16Sizes.toArray(new Size[ratio16Sizes.size()]));
        }
        if (!ratio1Sizes.isEmpty()) {
            map.put(AspectRatio.RATIO_ONE_TO_ONE, ratio1Sizes.toArray(new Size[ratio1Sizes.size()]));
        }
        if (!ratioSpecialSizes.isEmpty()) {
            map.put(AspectRatio.RATIO_EIGHTEEN_TO_NINE, ratioSpecialSizes.toArray(new Size[ratioSpecialSizes.size()]));
        }

        AppLog.logDebug(TAG,"CameraId: " + cameraId + ", ModeId: " + modeId + ", assortAspectRatioToOutputSizeArrayMap(), total spent time(ms): " + (System.currentTimeMillis() - startTime));

        return map;
    }

    /**
     * Returns null when there is no capability provider, which leaves sizeMap empty in
     * fillSizeMap.
     */
    private TreeMap<AspectRatio, Size[]> getPictureSizes(int format) {
        if (cameraCapability == null) {
            return null;
        }
        int outputFormat = format;
        return assortSizesByRatio(cameraCapability.getOutputSizes3(outputFormat));
    }

    private void fillSizeMap() {
        // The result of resolveDefaultIndex is used directly as the output format passed to
        // getOutputSizes3.
        TreeMap<AspectRatio, Size[]> ratioMap = getPictureSizes(resolveDefaultIndex());
        if (ratioMap == null) {
            return;
        }
      // Walks the buckets in key order with firstEntry and higherEntry; a bucket is stored only if
      // its key is not RATIO_UNSUPPORTED and trimming left at least one size.
      for (Entry<AspectRatio, Size[]> entry = ratioMap.firstEntry();
          entry != null; entry = ratioMap.higherEntry(entry.getKey())) {
        Size[] sizes = trimSizes(entry);

        if (entry.getKey() != AspectRatio.RATIO_UNSUPPORTED && sizes != null && sizes.length > 0) {
          sizeMap.put(entry.getKey(), sizes);
        }
      }
    }

    /**
     * Builds the resolution list by taking index i from each ratio in turn (4:3, 16:9, 1:1, 18:9)
     * for each i below getBufferCount, skipping ratios that are missing or too short. Example:
     * with 4:3 [A0, A1], 16:9 [B0] and a buffer count of 2, the result is A0, B0, A1.
     */
    private Size[] collectInterleavedSizes() {
        List<Size> sizeList = new ArrayList<>();
        Size[] sizes4v3  = sizeMap.get(AspectRatio.RATIO_FOUR_TO_THREE);
        Size[] sizes16v9 = sizeMap.get(AspectRatio.RATIO_SIXTEEN_TO_NINE);
        Size[] sizes1v1  = sizeMap.get(AspectRatio.RATIO_ONE_TO_ONE);
        Size[] sizes18v9 = sizeMap.get(AspectRatio.RATIO_EIGHTEEN_TO_NINE);
        int bufferCount = cameraOption.getBufferCount(getCameraId(), getModeId());
        for (int i = 0; i < bufferCount; ++i) {
            if (sizes4v3 != null && i < sizes4v3.length) {
                sizeList.add(sizes4v3[i]);
            }
            if (sizes16v9 != null && i < sizes16v9.length) {
                sizeList.add(sizes16v9[i]);
            }
            if (sizes1v1 != null && i < sizes1v1.length) {
                sizeList.add(sizes1v1[i]);
            }
            if (sizes18v9 != null && i < sizes18v9.length) {
                sizeList.add(sizes18v9[i]);
            }
        }
        return sizeList.toArray(new Size[0]);
    }

    /**
     * Lets the options choose, for this mode, among the provider's output formats; returns 0 when
     * the list is null or empty.
     */
    public int resolveDefaultIndex() {
        List<Integer> outputFormats = getCameraCapability().getOutputFormats2();
        return outputFormats != null && outputFormats.size() > 0 ?
            getCameraOption().chooseImageFormat(getModeId(), outputFormats) : 0;
    }
}
