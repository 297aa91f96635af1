/*
 * Holds per-image edit settings for a set of images as parallel lists, where position i of every
 * list describes the image at position i of imagePaths and count tracks how many images there are.
 * Callers build it either filled with defaults or empty, then grow, shrink, reset or overwrite
 * entries with add, remove, reset and copyEntryFrom, each of which touches every list at the same
 * index so the lists stay aligned. The object can be passed between Android components as a
 * Parcelable, and writeToParcel and the private Parcel constructor must handle the fields in the
 * same order.
 */
package com.teltario.microfilm.roi;

import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import java.util.ArrayList;

public class ImageEditorInfo implements Parcelable {
	/**
	 * Number of images; add, remove, clear and fillDefaults keep it equal to the size of each
	 * list, and the parcel code uses it as the number of matrices to write and read.
	 */
	public int count;
	/**
	 * Not touched by add, remove, reset or copyEntryFrom; only clear empties it, and the parcel
	 * code stores it as a list whose positions are the keys.
	 */
	public SparseIntArray indexMap;
	public ArrayList<String> imagePaths;
	public ArrayList<String> labels;
	public ArrayList<Float> centerX;
	public ArrayList<Float> centerY;
	public ArrayList<Boolean> flipHorizontal;
	public ArrayList<Integer> cropIndex;
	public ArrayList<Integer> intensity;
	public ArrayList<Boolean> flipVertical;
	public ArrayList<Boolean> mirrored;
	public ArrayList<Float> brightness;
	public ArrayList<Float> contrast;
	public ArrayList<Float> saturation;
	public ArrayList<Float> sharpness;
	public ArrayList<Float> scaleX;
	public ArrayList<Float> scaleY;
	public ArrayList<Float> rotationAngle;
	/**
	 * Each entry holds the 9 values of a 3x3 android.graphics.Matrix as filled by
	 * Matrix.getValues, and new entries start as the identity matrix.
	 */
	public ArrayList<float[]> matrixValues;
	public ArrayList<Float> zoomX;
	public ArrayList<Float> zoomY;
	public ArrayList<Integer> maskId;

	/**
	 * Stores the given path list and index map objects themselves rather than copies, and makes
	 * every other list empty with room for count entries. With fill false the lists stay empty
	 * while count already holds the passed value, so the caller must fill them, as copy does by
	 * replacing them.
	 */
	public ImageEditorInfo(int count, boolean fill, SparseIntArray indexMap,
			ArrayList<String> imagePaths) {
		this.count = count;
		this.imagePaths = imagePaths;
		this.indexMap = indexMap;
		labels = new ArrayList<String>(count);
		centerX = new ArrayList<Float>(count);
		centerY = new ArrayList<Float>(count);
		flipHorizontal = new ArrayList<Boolean>(count);
		cropIndex = new ArrayList<Integer>(count);
		intensity = new ArrayList<Integer>(count);
		flipVertical = new ArrayList<Boolean>(count);
		mirrored = new ArrayList<Boolean>(count);
		brightness = new ArrayList<Float>(count);
		contrast = new ArrayList<Float>(count);
		saturation = new ArrayList<Float>(count);
		sharpness = new ArrayList<Float>(count);
		scaleX = new ArrayList<Float>(count);
		scaleY = new ArrayList<Float>(count);
		rotationAngle = new ArrayList<Float>(count);
		matrixValues = new ArrayList<float[]>(count);
		zoomX = new ArrayList<Float>(count);
		zoomY = new ArrayList<Float>(count);
		maskId = new ArrayList<Integer>(count);
		if (fill)
			fillDefaults();
	}

	@SuppressWarnings("unchecked")
	private ImageEditorInfo(Parcel in) {
		count = in.readInt();
		imagePaths = in.createStringArrayList();
		// The index map is stored as a plain list; keys are its positions.
		ArrayList<Integer> indexMapList = in
				.readArrayList(Integer.class.getClassLoader());
		SparseIntArray indexMap = new SparseIntArray(indexMapList.size());
		for (int i = 0; i < indexMapList.size(); i++)
			indexMap.put(i, indexMapList.get(i));
		this.indexMap = indexMap;
		labels = in.createStringArrayList();
		centerX = in.readArrayList(Float.class.getClassLoader());
		centerY = in.readArrayList(Float.class.getClassLoader());
		flipHorizontal = in.readArrayList(Boolean.class.getClassLoader());
		cropIndex = in.readArrayList(Integer.class.getClassLoader());
		intensity = in.readArrayList(Integer.class.getClassLoader());
		flipVertical = in.readArrayList(Boolean.class.getClassLoader());
		mirrored = in.readArrayList(Boolean.class.getClassLoader());
		brightness = in.readArrayList(Float.class.getClassLoader());
		contrast = in.readArrayList(Float.class.getClassLoader());
		saturation = in.readArrayList(Float.class.getClassLoader());
		sharpness = in.readArrayList(Float.class.getClassLoader());
		scaleX = in.readArrayList(Float.class.getClassLoader());
		scaleY = in.readArrayList(Float.class.getClassLoader());
		rotationAngle = in.readArrayList(Float.class.getClassLoader());
		// One 3x3 matrix (9 floats) per entry.
		ArrayList<float[]> matrixValues = new ArrayList<float[]>();
		// The matrices have no list header of their own, so this loop relies on count read first,
		// and each array goes into a fresh 9-float buffer matching the 9 values written per entry.
		for (int i = 0; i < count; i++) {
			float[] temp = new float[9];
			in.readFloatArray(temp);
			matrixValues.add(temp);
		}
		this.matrixValues = matrixValues;
		zoomX = in.readArrayList(Float.class.getClassLoader());
		zoomY = in.readArrayList(Float.class.getClassLoader());
		maskId = in.readArrayList(Integer.class.getClassLoader());
	}

	/**
	 * Appends count default entries to every list except imagePaths, which the constructor already
	 * received; these values must stay the same as those in add and reset.
	 */
	private void fillDefaults() {
		for (int i = 0; i < count; i++) {
			labels.add(null);
			centerX.add(0.5f);
			centerY.add(0.5f);
			flipHorizontal.add(false);
			cropIndex.add(-1);
			intensity.add(25);
			flipVertical.add(false);
			mirrored.add(false);
			brightness.add(0f);
			contrast.add(0f);
			saturation.add(0f);
			sharpness.add(0f);
			scaleX.add(1f);
			scaleY.add(1f);
			rotationAngle.add(0f);
			Matrix m = new Matrix();
			float[] values = new float[9];
			m.getValues(values);
			matrixValues.add(values);
			zoomX.add(1f);
			zoomY.add(1f);
			maskId.add(-1);
		}
	}

	/**
	 * ArrayList.clone copies each list but not its elements, so the copy and the original hold the
	 * same float arrays in matrixValues: replacing an entry in one list leaves the other alone,
	 * but writing into an array in place shows in both.
	 */
	public ImageEditorInfo copy() {
		@SuppressWarnings("unchecked")
		ImageEditorInfo copy = new ImageEditorInfo(count, false,
				indexMap.clone(), (ArrayList<String>) imagePaths.clone());
		copy.labels = (ArrayList<String>) labels.clone();
		copy.centerX = (ArrayList<Float>) centerX.clone();
		copy.centerY = (ArrayList<Float>) centerY.clone();
		copy.flipHorizontal = (ArrayList<Boolean>) flipHorizontal.clone();
		copy.cropIndex = (ArrayList<Integer>) cropIndex.clone();
		copy.intensity = (ArrayList<Integer>) intensity.clone();
		copy.flipVertical = (ArrayList<Boolean>) flipVertical.clone();
		copy.mirrored = (ArrayList<Boolean>) mirrored.clone();
		copy.brightness = (ArrayList<Float>) brightness.clone();
		copy.contrast = (ArrayList<Float>) contrast.clone();
		copy.saturation = (ArrayList<Float>) saturation.clone();
		copy.sharpness = (ArrayList<Float>) sharpness.clone();
		copy.scaleX = (ArrayList<Float>) scaleX.clone();
		copy.scaleY = (ArrayList<Float>) scaleY.clone();
		copy.rotationAngle = (ArrayList<Float>) rotationAngle.clone();
		@SuppressWarnings("unchecked")
		ArrayList<float[]> list = (ArrayList<float[]>) matrixValues.clone();
		copy.matrixValues = list;
		copy.zoomX = (ArrayList<Float>) zoomX.clone();
		copy.zoomY = (ArrayList<Float>) zoomY.clone();
		copy.maskId = (ArrayList<Integer>) maskId.clone();
		return copy;
	}

	/**
	 * Shifts every later entry down one place in each list, so entry i+1 becomes i. An index
	 * outside 0..count-1 throws on the first removal, before count is decremented; indexMap is
	 * left as it is.
	 */
	public void remove(int index) {
		imagePaths.remove(index);
		count--;
		labels.remove(index);
		centerX.remove(index);
		centerY.remove(index);
		flipHorizontal.remove(index);
		cropIndex.remove(index);
		intensity.remove(index);
		flipVertical.remove(index);
		mirrored.remove(index);
		brightness.remove(index);
		contrast.remove(index);
		saturation.remove(index);
		sharpness.remove(index);
		scaleX.remove(index);
		scaleY.remove(index);
		rotationAngle.remove(index);
		matrixValues.remove(index);
		zoomX.remove(index);
		zoomY.remove(index);
		maskId.remove(index);
	}

	/**
	 * Overwrites entry toIndex with sourceInfo's entry fromIndex in every list, including the
	 * path; sizes and count stay the same, so both indices must already exist. The matrix array is
	 * stored by reference rather than copied, and sourceInfo may be this object.
	 */
	public void copyEntryFrom(int toIndex, int fromIndex,
			ImageEditorInfo sourceInfo) {
		imagePaths.set(toIndex, sourceInfo.imagePaths.get(fromIndex));
		labels.set(toIndex, sourceInfo.labels.get(fromIndex));
		centerX.set(toIndex, sourceInfo.centerX.get(fromIndex));
		centerY.set(toIndex, sourceInfo.centerY.get(fromIndex));
		flipHorizontal.set(toIndex, sourceInfo.flipHorizontal.get(fromIndex));
		cropIndex.set(toIndex, sourceInfo.cropIndex.get(fromIndex));
		intensity.set(toIndex, sourceInfo.intensity.get(fromIndex));
		flipVertical.set(toIndex, sourceInfo.flipVertical.get(fromIndex));
		mirrored.set(toIndex, sourceInfo.mirrored.get(fromIndex));
		brightness.set(toIndex, sourceInfo.brightness.get(fromIndex));
		contrast.set(toIndex, sourceInfo.contrast.get(fromIndex));
		saturation.set(toIndex, sourceInfo.saturation.get(fromIndex));
		sharpness.set(toIndex, sourceInfo.sharpness.get(fromIndex));
		scaleX.set(toIndex, sourceInfo.scaleX.get(fromIndex));
		scaleY.set(toIndex, sourceInfo.scaleY.get(fromIndex));
		rotationAngle.set(toIndex, sourceInfo.rotationAngle.get(fromIndex));
		matrixValues.set(toIndex, sourceInfo.matrixValues.get(fromIndex));
		zoomX.set(toIndex, sourceInfo.zoomX.get(fromIndex));
		zoomY.set(toIndex, sourceInfo.zoomY.get(fromIndex));
		maskId.set(toIndex, sourceInfo.maskId.get(fromIndex));
	}

	/**
	 * Appends one entry to the end of every list with the same defaults as fillDefaults, so the
	 * new image's index is the old count; for example, with 3 images the new one sits at index 3
	 * and count becomes 4.
	 */
	public void add(String imagePath) {
		count++;
		imagePaths.add(imagePath);
		labels.add(null);
		centerX.add(0.5f);
		centerY.add(0.5f);
		flipHorizontal.add(false);
		cropIndex.add(-1);
		intensity.add(25);
		flipVertical.add(false);
		mirrored.add(false);
		brightness.add(0f);
		contrast.add(0f);
		saturation.add(0f);
		sharpness.add(0f);
		scaleX.add(1f);
		scaleY.add(1f);
		rotationAngle.add(0f);
		// A new Matrix is the identity, so values becomes 1,0,0,0,1,0,0,0,1; creating a fresh
		// array each time keeps entries from sharing one array.
		Matrix m = new Matrix();
		float[] values = new float[9];
		m.getValues(values);
		matrixValues.add(values);
		zoomX.add(1f);
		zoomY.add(1f);
		maskId.add(-1);
	}

	/**
	 * Empties every list and the index map and sets count to 0, leaving the object ready for add.
	 */
	public void clear() {
		count = 0;
		imagePaths.clear();
		indexMap.clear();
		labels.clear();
		centerX.clear();
		centerY.clear();
		flipHorizontal.clear();
		cropIndex.clear();
		intensity.clear();
		flipVertical.clear();
		mirrored.clear();
		brightness.clear();
		contrast.clear();
		saturation.clear();
		sharpness.clear();
		scaleX.clear();
		scaleY.clear();
		rotationAngle.clear();
		matrixValues.clear();
		zoomX.clear();
		zoomY.clear();
		maskId.clear();
	}

	/**
	 * Restores one entry's settings to the defaults used by add while keeping its image path and
	 * leaving indexMap and count unchanged; currentIndex must be in 0..count-1.
	 */
	public void reset(int currentIndex) {
		labels.set(currentIndex, null);
		centerX.set(currentIndex, 0.5f);
		centerY.set(currentIndex, 0.5f);
		flipHorizontal.set(currentIndex, false);
		cropIndex.set(currentIndex, -1);
		intensity.set(currentIndex, 25);
		flipVertical.set(currentIndex, false);
		mirrored.set(currentIndex, false);
		brightness.set(currentIndex, 0f);
		contrast.set(currentIndex, 0f);
		saturation.set(currentIndex, 0f);
		sharpness.set(currentIndex, 0f);
		scaleX.set(currentIndex, 1f);
		scaleY.set(currentIndex, 1f);
		rotationAngle.set(currentIndex, 0f);
		Matrix m = new Matrix();
		float[] values = new float[9];
		m.getValues(values);
		matrixValues.set(currentIndex, values);
		zoomX.set(currentIndex, 1f);
		zoomY.set(currentIndex, 1f);
		maskId.set(currentIndex, -1);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(count);
		dest.writeStringList(imagePaths);
		// Flatten the index map by reading keys 0..size-1.
		ArrayList<Integer> indexMapList = new ArrayList<Integer>();
		// Only keys 0..size-1 are read, and SparseIntArray.get returns 0 for an absent key, so the
		// map comes back unchanged only when its keys are exactly those positions.
		for (int i = 0; i < indexMap.size(); i++)
			indexMapList.add(indexMap.get(i));
		dest.writeList(indexMapList);
		dest.writeStringList(labels);
		dest.writeList(centerX);
		dest.writeList(centerY);
		dest.writeList(flipHorizontal);
		dest.writeList(cropIndex);
		dest.writeList(intensity);
		dest.writeList(flipVertical);
		dest.writeList(mirrored);
		dest.writeList(brightness);
		dest.writeList(contrast);
		dest.writeList(saturation);
		dest.writeList(sharpness);
		dest.writeList(scaleX);
		dest.writeList(scaleY);
		dest.writeList(rotationAngle);
		for (int i = 0; i < count; i++)
			dest.writeFloatArray(matrixValues.get(i));
		dest.writeList(zoomX);
		dest.writeList(zoomY);
		dest.writeList(maskId);
	}

	/**
	 * Android finds this static field by name to rebuild instances from a Parcel through the
	 * private constructor.
	 */
	public static final Creator<ImageEditorInfo> CREATOR = new Creator<ImageEditorInfo>() {
		@Override
		public ImageEditorInfo createFromParcel(Parcel source) {
			return new ImageEditorInfo(source);
		}

		@Override
		public ImageEditorInfo[] newArray(int size) {
			return new ImageEditorInfo[size];
		}
	};
}
