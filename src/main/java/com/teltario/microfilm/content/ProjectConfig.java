/*
 * Serializes a movie project into a JSON file under the app's external files directory, and parses
 * a saved project JSON back into a flat map from key to value. saveProject takes a SparseArray of
 * project data in fixed integer slots and writes the global settings first. It then writes one
 * block of id-suffixed keys per slide (order, editor, music, user string and subtitle data), then
 * the theme id, file path, ROI and mix-theme lists, and returns a SHA-1 of the file. loadProject
 * reads describe.json from a per-date folder and chooses a reader for each key by exact name or by
 * substring. Both methods check isExternalStorageReady before touching the external files
 * directory, and both use the activity set in the constructor.
 */
package com.teltario.microfilm.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.teltario.microfilm.media.FileHasher;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.project.FilmRenderParams;
import com.teltario.microfilm.roi.ImageEditorInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The list and array helpers called here (writeIntArray, readFloatList, readFloatMatrix and the
 * rest) and the activity field are inherited from JsonCodec rather than declared in this class.
 */
public class ProjectConfig extends JsonCodec {

    /**
     * Emitted as the first key, ProjectVersion, of every file that saveProject writes.
     */
    private long projectVersion = 1;
    private boolean createdByInstant;
    private static final String TAG = "ProjectConfig";


    /**
     * The activity given here supplies the external files directory for both methods, and
     * saveProject casts it to MicroMovieActivity for theme mode, order paths and editor info.
     */
    public ProjectConfig(Activity act, boolean instant) {
        activity = act;
        createdByInstant= instant;
    }
    /*
     Indexes read from projectdata:
     0 Long select theme id
     1 ArrayList<SlideData> slides
     2 ArrayList<String> file paths
     3 float[] ROI x
     4 float[] ROI y
     5 Boolean default sort
     6 ArrayList<Long> mix theme ids
     7 ArrayList<Integer> mix theme boundaries
     8 Float slide speed
     9 Boolean is Instagram
     13 String select theme name
     Returns the SHA-1 of the written file, or "" on failure.*/
    public String saveProject(String path, SparseArray<Object> projectdata) {

        // A null data array or unavailable storage returns "" before any file is touched, which is
        // the same value a failed write returns.
        try {
            if (projectdata == null)
                return "";
            else if (!isExternalStorageReady())
                return "";
            // Saved projects go to a hidden .temp folder, and path is taken as a file name
            // relative to it.
            File folder = new File(activity.getExternalFilesDir(null).toString() + "/.temp/");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File json = new File(folder.getAbsolutePath(), path);
            // An existing file is deleted and recreated so nothing from an earlier save remains. A
            // failure here is only logged, and the later FileOutputStream open decides whether the
            // write can go ahead.
            try {
                if (json.createNewFile()) {
                } else {
                    json.delete();
                    if (!json.createNewFile()) {
                        Log.e(TAG, "JSON file create failed");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            boolean retValue;
            FileOutputStream fos = null;
            JsonWriter writer = null;
            try {
                fos = new FileOutputStream(json);
                writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
                writer.beginObject();
                writer.name("ProjectVersion").value(projectVersion);
                // The theme id and name keys are optional and are written only when slots 0 and 13
                // are non-null. The (long) cast unboxes a Long.
                if (projectdata.get(0) != null) {
                    writer.name("SelectThemeID").value((long) projectdata.get(0));
                }
                if (projectdata.get(13) != null) {
                    writer.name("SelectThemeName").value((String) projectdata.get(13));
                }
                // SlideSpeed and IsInstagram are written only for a MicroMovieActivity in theme
                // mode 1002. The casts unbox, so a null slot 8 or 9 throws, the catch below sets
                // retValue to false, and the method returns "".
                if(activity instanceof MicroMovieActivity){
                    if(((MicroMovieActivity)activity).getThemeMode()==1002){
                        writer.name("SlideSpeed").value((float)projectdata.get(8));
                        writer.name("IsInstagram").value((boolean) projectdata.get(9));
                    }
                }
                // Slot 1 must hold a non-null slide list, or the loop throws and the save fails.
                // Each slide's keys carry its themeId as a suffix, so themeId 7 gives
                // "OrderList_7", "CenterX_7" and so on.
                ArrayList<SlideData> slidedata = (ArrayList<SlideData>) projectdata.get(1);
                ArrayList<Long> ids = new ArrayList<>();
                long id;
                for (int i = 0; i < slidedata.size(); i++) {
                    id = slidedata.get(i).themeId;
                    ids.add(id);
                    // The order and editor block is written only when the slide has an orderList.
                    // Inside it the activity is cast to MicroMovieActivity with no instanceof
                    // check, so any other activity type fails the whole save.
                    if (slidedata.get(i).orderList != null) {
                        writer.name("OrderList_" + id);
                        writeIntArray(writer, slidedata.get(i).orderList);
                        writer.name("CenterX_" + id);
                        writeFloatArray(writer, slidedata.get(i).centerX);
                        writer.name("CenterY_" + id);
                        writeFloatArray(writer, slidedata.get(i).centerY);
                        writer.name("NeedReScan_" + id).value(slidedata.get(i).needReScan);
                        writer.name("OrderType_" + id).value(slidedata.get(i).orderType);
                        writer.name("NormalOrderPath_" + id);
                        writeStringList(writer, ((MicroMovieActivity) activity).normalOrderPaths);

                        // If the editor info is null, the NullPointerException comes from
                        // info.indexMap before any editor key name is written. The slide then
                        // simply has no editor keys, and the save continues.
                        ImageEditorInfo info = ((MicroMovieActivity) activity).orderStore.getEditorInfo(id);
                        try {
                            // indexMap is flattened by looking up keys 0 through size-1 in order.
                            // loadProject rebuilds it as a SparseIntArray that uses each list
                            // position as the key, so a mapping {0:2, 1:0} round-trips as [2, 0].
                            ArrayList<Integer> orderMappingElementList = new ArrayList<>();
                            for (int i1 = 0; i1 < info.indexMap.size(); i1++)
                                orderMappingElementList.add(info.indexMap.get(i1));
                            writer.name("OrderMappingElementList_" + id);
                            writeIntList(writer, orderMappingElementList);

                            writer.name("CollageImagePath_" + id);
                            ArrayList<String> collageImagePathStrings = new ArrayList<>();
                            for (int i1 = 0; i1 < info.imagePaths.size(); i1++) // missing paths are stored as "no"
                                collageImagePathStrings.add((info.imagePaths.get(i1) == null) ? "no" : info.imagePaths.get(i1));
                            writeStringList(writer, collageImagePathStrings);

                            // Each key is paired with the field written right after it, and
                            // loadProject picks a float, boolean or int list reader by the same
                            // key prefix. A field's element type and its prefix's reader must
                            // therefore stay matched.
                            writer.name("AimRatioX_" + id);
                            writeFloatList(writer, info.centerX);
                            writer.name("AimRatioY_" + id);
                            writeFloatList(writer, info.centerY);
                            writer.name("IsFitBtnSelected_" + id);
                            writeBooleanList(writer, info.flipHorizontal);
                            writer.name("ColorButtonIndex_" + id);
                            writeIntList(writer, info.cropIndex);
                            writer.name("BlurProgress_" + id);
                            writeIntList(writer, info.intensity);
                            writer.name("IsBlurMode_" + id);
                            writeBooleanList(writer, info.flipVertical);
                            writer.name("IsStateChanged_" + id);
                            writeBooleanList(writer, info.mirrored);
                            writer.name("EffectRatioW_" + id);
                            writeFloatList(writer, info.brightness);
                            writer.name("EffectRatioH_" + id);
                            writeFloatList(writer, info.contrast);

                            writer.name("RelativeImgCenterPosX_" + id);
                            writeFloatList(writer, info.saturation);
                            writer.name("RelativeImgCenterPosY_" + id);
                            writeFloatList(writer, info.sharpness);
                            writer.name("RelativeImgScaleX_" + id);
                            writeFloatList(writer, info.scaleX);
                            writer.name("RelativeImgScaleY_" + id);
                            writeFloatList(writer, info.scaleY);
                            writer.name("RelativeImgRotateAngle_" + id);
                            writeFloatList(writer, info.rotationAngle);

                            // When matrixValues has at most info.count entries, List.toArray fills
                            // the preallocated count-by-9 array. With more entries it returns a
                            // new array sized to the list, so the written row count is the larger
                            // of the two.
                            float[][] transMatrix = info.matrixValues.toArray(new float[info.count][9]); // convert arraylist to float[][]
                            writer.name("RegionMatrixValues_" + id);
                            writeFloatMatrix(writer, transMatrix);

                            writer.name("InitDoneScaleX_" + id);
                            writeFloatList(writer, info.zoomX);
                            writer.name("InitDoneScaleY_" + id);
                            writeFloatList(writer, info.zoomY);
                            writer.name("Color_" + id);
                            writeIntList(writer, info.maskId);
                        } catch (NullPointerException e) {
                            Log.w(TAG, "getTempDraftSha1()...null ImageEditorInfo: " + e);
                        }
                    }
                    // Music keys have no underscore, so for id 7 they become
                    // "mIsUserSelectMusic7", "filename7", "starttime7" and "endtime7". They are
                    // written only when the user picked music.
                    if(slidedata.get(i).userSelectMusic){
                        writer.name("mIsUserSelectMusic" + id).value(slidedata.get(i).userSelectMusic);
                        writer.name("filename" + id).value(slidedata.get(i).musicFileName);
                        writer.name("starttime" + id).value(slidedata.get(i).musicStartTime);
                        writer.name("endtime" + id).value(slidedata.get(i).musicEndTime);
                    }
                    // The key joins id and index as decimal text, so id 12 and entry 3 give
                    // "userString123". userStrings must be non-null, or the save fails.
                    for(int j=0;j<slidedata.get(i).userStrings.size();j++){
                        writer.name("userString" + String.valueOf(id + String.valueOf(j)));
                        writeStringList(writer,slidedata.get(i).userStrings.get(j));
                    }
                    //subtitles
                    SparseArray<FilmRenderParams> subtitle = slidedata.get(i).subtitles;
                    // The subtitle count is written before the indexed entries. Entries are read
                    // with valueAt, so j is the position in the SparseArray, not its key:
                    // subtitles keyed 4 and 9 become entries 0 and 1.
                    writer.name("userSubTitleNumber" + id).value(subtitle.size());
                    for(int j=0;j<subtitle.size();j++){
                        // Each entry writes textStyle fields under these keys: fontId, fontSize,
                        // alpha, texts, fontColor, shadowColor, shadowX, shadowY and shadowRadius,
                        // in that order. loadProject reads userFontType as a long, the next five
                        // as ints or a string list, and the last three as floats.
                        writer.name("userFontType" + String.valueOf(id + String.valueOf(j))).value(subtitle.valueAt(j).textStyle.fontId);
                        writer.name("userFontSize" + String.valueOf(id + String.valueOf(j))).value(subtitle.valueAt(j).textStyle.fontSize);
                        writer.name("userStartTime" + String.valueOf(id + String.valueOf(j))).value(subtitle.valueAt(j).textStyle.alpha);
                        writer.name("userSubTitle" + String.valueOf(id + String.valueOf(j)));
                        writeStringList(writer,subtitle.valueAt(j).textStyle.texts);
                        writer.name("userColor" + String.valueOf(id + String.valueOf(j))).value(subtitle.valueAt(j).textStyle.fontColor);
                        writer.name("userDuration" + String.valueOf(id + String.valueOf(j))).value(subtitle.valueAt(j).textStyle.shadowColor);
                        writer.name("userPosX" + String.valueOf(id + String.valueOf(j))).value(subtitle.valueAt(j).textStyle.shadowX);
                        writer.name("userPosY" + String.valueOf(id + String.valueOf(j))).value(subtitle.valueAt(j).textStyle.shadowY);
                        writer.name("userAngle" + String.valueOf(id + String.valueOf(j))).value(subtitle.valueAt(j).textStyle.shadowRadius);
                    }
                    writer.name("CreateDate" + id).value(slidedata.get(i).createDate);
                }

                // Ids are gathered in slide order, so ThemeId[i] belongs to the i-th slide, and
                // the suffixed keys above can be matched back to slides through this list.
                writer.name("ThemeId");
                writeLongList(writer, ids);

                // Slot 2 must be a non-null list. The ROI arrays from slots 3 and 4 are written
                // only when at least one path exists.
                ArrayList<String> paths = (ArrayList<String>) projectdata.get(2);
                writer.name("FilePath");
                writeStringList(writer, paths);

                if (paths.size() > 0) {
                    writer.name("ROI_X");
                    writeFloatArray(writer, (float[]) projectdata.get(3));
                    writer.name("ROI_Y");
                    writeFloatArray(writer, (float[]) projectdata.get(4));
                }

                // DefaultSort unboxes slot 5, so a null there fails the save. The mix theme id and
                // boundary lists come from slots 6 and 7.
                writer.name("DefaultSort").value((boolean) projectdata.get(5));
                ArrayList<Long> mThemeIds = (ArrayList<Long>) projectdata.get(6);
                writer.name("MIXThemeIdList");
                writeLongList(writer, mThemeIds);
                ArrayList<Integer> themeboundaries = (ArrayList<Integer>) projectdata.get(7);
                writer.name("MIXThemeBoundaryList");
                writeIntList(writer, themeboundaries);

                writer.endObject();
                writer.close();
                Context context = activity.getApplicationContext();
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri fileContentUri = Uri.parse("file://" + json.getAbsolutePath());
                mediaScanIntent.setData(fileContentUri);
                context.sendBroadcast(mediaScanIntent);
                retValue = true;

            } catch (Exception e1) {
                e1.printStackTrace();
                retValue = false;
            } finally {
                // The writer and the stream are closed again here on both the success and failure
                // paths. Errors from these closes are only printed.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            // The SHA-1 is computed over the file as written, only after a successful write. A
            // missing algorithm or a read error leaves the result as "".
            String recipeSha1 = "";
            if (retValue) {
                try {
                    recipeSha1 = FileHasher.computeSha1(json);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return recipeSha1;
        } catch (Exception e1) {
            throw e1;
        }
    }

    /**
     * Reads Recommend/<dateDir>/describe.json and returns each recognized key with its decoded
     * value. It returns null when storage is unavailable, the file is missing, or parsing throws.
     */
    public HashMap<String, Object> loadProject(String dateDir) {
        JsonReader reader = null;
        FileInputStream fis = null;
        File json = null;
        // When storage is not ready, json stays null, and the check below returns null without
        // opening anything.
        json = isExternalStorageReady() ?
                new File(activity.getExternalFilesDir(null).toString() + "/Recommend/" + dateDir + "/", "describe.json")
                : json;

        if (json == null || !json.exists()) {
            Log.e(TAG, "File not found!");
            return null;
        }
        try {
            fis = new FileInputStream(json);
            reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
            HashMap<String, Object> map = new HashMap<>();
            reader.beginObject();
            // The first matching branch wins. Global keys are matched by exact name and suffixed
            // per-slide keys by substring, so branch order matters whenever one prefix is
            // contained in another key.
            while (reader.hasNext()) {
                String name = reader.nextName();
                Object content;
                if (name.equals("ProjectVersion")) {
                    content = reader.nextLong();
                } else if (name.equals("CreatedByInstant")) {
                    content = reader.nextBoolean();
                } else if (name.equals("SelectThemeID")) {
                    content = reader.nextLong();
                } else if (name.equals("SelectThemeName")) {
                    content = reader.nextString();
                } else if (name.equals("SlideSpeed")) {
                    content = (float)reader.nextDouble();
                } else if (name.equals("IsInstagram")) {
                    content = reader.nextBoolean();
                } else if (name.contains("OrderList_")) {
                    // Branches that build primitive arrays, SparseIntArray or row lists store
                    // their result themselves and continue, skipping the shared put at the end of
                    // the loop.
                    ArrayList<Integer> tmp = readIntList(reader);
                    int content2[] = new int[tmp.size()];
                    for (int i = 0; i < tmp.size(); i++)
                        content2[i] = tmp.get(i);
                    map.put(name, content2);
                    continue;
                } else if (name.contains("CenterX_")) {
                    ArrayList<Float> tmp = readFloatList(reader);
                    float content2[] = new float[tmp.size()];
                    for (int i = 0; i < tmp.size(); i++)
                        content2[i] = tmp.get(i);
                    map.put(name, content2);
                    continue;
                } else if (name.contains("CenterY_")) {
                    ArrayList<Float> tmp = readFloatList(reader);
                    float content2[] = new float[tmp.size()];
                    for (int i = 0; i < tmp.size(); i++)
                        content2[i] = tmp.get(i);
                    map.put(name, content2);
                    continue;
                } else if (name.contains("NeedReScan_")) {
                    content = reader.nextBoolean();
                } else if (name.contains("OrderType_")) {
                    content = reader.nextInt();
                } else if (name.contains("NormalOrderPath_")) {
                    content = readStringList(reader);
                }else if (name.contains("mIsUserSelectMusic")) {
                    content = reader.nextBoolean();
                } else if (name.contains("filename")) {
                    content = reader.nextString();
                } else if (name.contains("starttime")) {
                    content = reader.nextInt();
                } else if (name.contains("endtime")) {
                    content = reader.nextInt();
                } else if (name.contains("CreateDate")) {
                    content = reader.nextLong();
                } else if (name.contains("userString")) {
                    content = readStringList(reader);
                } else if (name.contains("userSubTitleNumber")){
                    content = reader.nextInt();
                } else if (name.contains("userFontType")) {
                    content = reader.nextLong();
                } else if (name.contains("userFontSize")) {
                    content = reader.nextInt();
                } else if (name.contains("userStartTime")) {
                    content = reader.nextInt();
                } else if (name.contains("userSubTitle")) {
                    content = readStringList(reader);
                } else if (name.contains("userColor")) {
                    content = reader.nextInt();
                } else if (name.contains("userDuration")) {
                    content = reader.nextInt();
                } else if (name.contains("userPosX")) {
                    content = (float)reader.nextDouble();
                } else if (name.contains("userPosY")) {
                    content = (float)reader.nextDouble();
                } else if (name.contains("userAngle")) {
                    content = (float)reader.nextDouble();
                }  else if (name.equals("ThemeId")) {
                    content = readLongList(reader);
                } else if (name.equals("FilePath")) {
                    content = readStringList(reader);
                } else if (name.equals("ROI_X")) {
                    ArrayList<Float> tmp = readFloatList(reader);
                    float content2[] = new float[tmp.size()];
                    for (int i = 0; i < tmp.size(); i++)
                        content2[i] = tmp.get(i);
                    map.put(name, content2);
                    continue;
                } else if (name.equals("ROI_Y")) {
                    ArrayList<Float> tmp = readFloatList(reader);
                    float content2[] = new float[tmp.size()];
                    for (int i = 0; i < tmp.size(); i++)
                        content2[i] = tmp.get(i);
                    map.put(name, content2);
                    continue;
                } else if (name.equals("DefaultSort")) {
                    content = reader.nextBoolean();
                } else if (name.equals("EditSlogan")) {
                    content = reader.nextBoolean();
                } else if (name.equals("day")) {
                    content = reader.nextInt();
                } else if (name.equals("month")) {
                    content = reader.nextInt();
                } else if (name.equals("year")) {
                    content = reader.nextInt();
                } else if (name.equals("MIXThemeIdList")) {
                    content = readLongList(reader);
                } else if (name.equals("MIXThemeBoundaryList")) {
                    content = readIntList(reader);
                } else if (name.contains("OrderMappingElementList_")) {
                    ArrayList<Integer> orderMappingList = readIntList(reader);
                    SparseIntArray mappingList = new SparseIntArray(orderMappingList.size());
                    for (int i = 0; i < orderMappingList.size(); i++)
                        mappingList.put(i, orderMappingList.get(i));
                    map.put(name, mappingList);
                    continue;
                } else if (name.contains("CollageImagePath_")) {
                    content = readNullableStringList(reader);
                }  else if (name.contains("AimRatioX_")) {
                    content = readFloatList(reader);
                } else if (name.contains("AimRatioY_")) {
                    content = readFloatList(reader);
                } else if (name.contains("IsFitBtnSelected_")) {
                    content = readBooleanList(reader);
                } else if (name.contains("ColorButtonIndex_")) {
                    content = readIntList(reader);
                } else if (name.contains("BlurProgress_")) {
                    content = readIntList(reader);
                } else if (name.contains("IsBlurMode_")) {
                    content = readBooleanList(reader);
                } else if (name.contains("IsStateChanged_")) {
                    content = readBooleanList(reader);
                } else if (name.contains("EffectRatioW_")) {
                    content = readFloatList(reader);
                } else if (name.contains("EffectRatioH_")) {
                    content = readFloatList(reader);
                } else if (name.contains("RelativeImgCenterPosX_")) {
                    content = readFloatList(reader);
                } else if (name.contains("RelativeImgCenterPosY_")) {
                    content = readFloatList(reader);
                } else if (name.contains("RelativeImgScaleX_")) {
                    content = readFloatList(reader);
                } else if (name.contains("RelativeImgScaleY_")) {
                    content = readFloatList(reader);
                } else if (name.contains("RelativeImgRotateAngle_")) {
                    content = readFloatList(reader);
                } else if (name.contains("RegionMatrixValues_")) {
                    // Matrix rows are returned as an ArrayList of float[], which is the same list
                    // shape that saveProject converted from.
                    float[][] transMatrix = readFloatMatrix(reader);
                    ArrayList<float[]> tempArray = new ArrayList<>(transMatrix.length);
                    Collections.addAll(tempArray, transMatrix);
                    map.put(name, tempArray);
                    continue;
                } else if (name.contains("InitDoneScaleX_")) {
                    content = readFloatList(reader);
                } else if (name.contains("InitDoneScaleY_")) {
                    content = readFloatList(reader);
                } else if (name.contains("Color_")) {
                    content = readIntList(reader);
                } else {
                    // Unrecognized keys have their values skipped, so extra keys in a file do not
                    // stop the parse.
                    reader.skipValue();
                    continue;
                }
                map.put(name, content);
            }
            reader.endObject();
            reader.close();
            fis.close();
            return map;
        } catch (Exception e1) {
            e1.printStackTrace();
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Returns true only when the external storage state is MEDIA_MOUNTED and
     * getExternalFilesDir(null) is non-null. Both callers check this first because they call
     * toString on that directory.
     */
    public boolean isExternalStorageReady() {
        if( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ||
                activity.getExternalFilesDir(null) == null
                ) {
            Log.e(TAG, "External Storage get failed, State:" + Environment.getExternalStorageState());
            return false;
        }
        return true;
    }

}
