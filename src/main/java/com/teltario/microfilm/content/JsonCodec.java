/*
 * Converts between JSON and the film project model using Android's streaming JsonReader and
 * JsonWriter. The write helpers emit lists and arrays of primitives, plus a matrix written as an
 * object keyed by row index. The read helpers turn those shapes back into primitive arrays or
 * ArrayLists. Record readers build FilmFrameStyle, FilmRenderParams, FilmLayoutParams, SceneData
 * and FrameData objects by matching member names and skipping unknown ones. The list readers take
 * an object whose "Count" member is skipped and whose other members each hold one record, and
 * readEffectParams collects loose values into a SparseArray under fixed integer keys.
 */
package com.teltario.microfilm.content;

import android.app.Activity;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.SparseArray;

import com.teltario.microfilm.project.FilmFrameStyle;
import com.teltario.microfilm.project.FilmLayoutParams;
import com.teltario.microfilm.project.FilmRenderParams;
import com.teltario.microfilm.project.FrameData;
import com.teltario.microfilm.project.SceneData;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Every reader here expects the JsonReader to sit just before the value it consumes and leaves it
 * just after that value, so the readers nest without extra bookkeeping; a token of the wrong kind
 * makes the begin/next call throw rather than being skipped.
 */
public class JsonCodec {
    
    /**
     * Used only as the constructor argument for FilmFrameStyle and FilmRenderParams in
     * readTextItem and readClipItem; nothing in this class assigns it, so it must be set from
     * outside before those readers run.
     */
    protected Activity activity;
	
    /**
     * JsonWriter has no overload taking Boolean, so each element is unboxed to call
     * value(boolean); a null element in the list throws NullPointerException here.
     */
    protected void writeBooleanList(JsonWriter writer, ArrayList<Boolean> list) throws IOException {
        
        writer.beginArray();
        
        for(int i = 0; i < list.size(); i++) {
            writer.value(list.get(i));
        }
        
        writer.endArray();
    } 
    
    
    /**
     * Each float widens to double for value(double), so the text holds the double form of the
     * float, for example 0.1f is written as 0.10000000149011612 rather than 0.1; readFloatArray
     * casts back to float, which restores the same float value.
     */
    protected void writeFloatArray(JsonWriter writer, float[] values) throws IOException {

        writer.beginArray();

        for (int i = 0; i < values.length; ++i) {
            writer.value(values[i]);
        }

        writer.endArray();
    }
    
    /**
     * Writes the ints as a plain JSON array in index order; an empty array produces [] and
     * readIntArray reads it back as a zero-length array.
     */
    protected void writeIntArray(JsonWriter writer, int[] intArray) throws IOException {
        writer.beginArray();
        
        for(int i = 0; i < intArray.length; i++) {
            writer.value(intArray[i]);
        }
        
        writer.endArray();
    }

    /**
     * Writes an object instead of an array so that null rows survive: {{1,2}, null} becomes
     * {"0":[1.0,2.0],"1":null}; readFloatMatrix ignores these names and relies only on the order
     * of the members, which this loop writes in ascending index order.
     */
    protected void writeFloatMatrix(JsonWriter writer, float[][] values) throws IOException {
        
        writer.beginObject();
        
        for (int i = 0; i < values.length; ++i) {
            writer.name("" + i);
            // A null row is written as JSON null instead of calling writeFloatArray, which would
            // throw on values[i].length.
            if (values[i] == null) {
                writer.nullValue();
            } else {
                writeFloatArray(writer, values[i]);
            }
        }
        
        writer.endObject();
    }

    /**
     * Collects into a boxed list first because the element count is only known after endArray,
     * then copies into an exact-length int array; nextInt throws if an element is not a number
     * that fits an int.
     */
    protected int[] readIntArray(JsonReader reader) throws IOException {
        
        ArrayList<Integer> dataList = new ArrayList<Integer>();
        
        reader.beginArray();
        while(reader.hasNext()) {
            dataList.add(reader.nextInt());
        }
        // endArray must be called after the loop to consume the closing bracket, or the caller's
        // next read would see it instead of the following value.
        reader.endArray();
        
        int[] intArray = new int[dataList.size()];
        for(int i = 0; i< dataList.size(); i++) {
            intArray[i] = dataList.get(i);
        }
        
        return intArray;
    }
    
    /**
     * Integer elements match value(Number) directly without unboxing.
     */
    protected void writeIntList(JsonWriter writer, ArrayList<Integer> list) throws IOException {
        
        writer.beginArray();
        
        for(int i = 0; i < list.size(); i++) {
            writer.value(list.get(i));
        }
        
        writer.endArray();
        
    }
    
    /**
     * Values are read as double and narrowed to float, so integral JSON numbers such as 3 are
     * accepted and become 3.0f.
     */
    protected float[] readFloatArray(JsonReader reader) throws IOException {

        ArrayList<Float> dataList = new ArrayList<Float>();

        reader.beginArray();
        while (reader.hasNext()) {
            float dAngle = (float) reader.nextDouble();
            dataList.add(dAngle);
        }
        reader.endArray();

        float[] floatArray = new float[dataList.size()];
        for (int i = 0; i < dataList.size(); ++i) {
            floatArray[i] = dataList.get(i);
        }

        return floatArray;
    }
    
    /**
     * Long elements match value(Number) directly, the counterpart of readLongList.
     */
    protected void writeLongList(JsonWriter writer, ArrayList<Long> list) throws IOException {
        
        writer.beginArray();
        
        for(int i = 0; i < list.size(); i++) {
            writer.value(list.get(i));
        }
        
        writer.endArray();
        
    }
    
    /**
     * Builds a row array from the object written by writeFloatMatrix; the member names are read
     * and discarded, and rows are numbered 0, 1, 2 in the order the members appear, so
     * {"5":[1],"2":null} yields row 0 = [1.0] and row 1 = null.
     */
    protected float[][] readFloatMatrix(JsonReader reader) throws IOException {

        // Keys are put as consecutive integers from 0, so size() equals the number of members and
        // get(i) returns them in order in the copy loop below.
        SparseArray<float[]> denseArray = new SparseArray<float[]>();

        reader.beginObject();
        
        int index = 0;
        
        while(reader.hasNext()) {
            
            reader.nextName();
            
            // A null member must be consumed with nextNull, since readFloatArray's beginArray
            // would throw on a NULL token; the row is stored as null so the row count still
            // matches the member count.
            if (reader.peek() == JsonToken.NULL) {
                denseArray.put(index, null);
                reader.nextNull();
            } else {
                denseArray.put(index, readFloatArray(reader));
            }
            
            index++;
        }
        
        reader.endObject();
        
        // Only the outer dimension is allocated; each row keeps the array produced by
        // readFloatArray or stays null.
        float[][] fArray = new float[denseArray.size()][];
        for (int i = 0; i < denseArray.size(); ++i) {
            fArray[i] = denseArray.get(i);
        }

        return fArray;
    }
    
    /**
     * Float elements match value(Number), so they are written through a different overload than
     * the primitive floats in writeFloatArray.
     */
    protected void writeFloatList(JsonWriter writer, ArrayList<Float> list) throws IOException {
        
        writer.beginArray();
        
        for(int i = 0; i < list.size(); i++) {
            writer.value(list.get(i));
        }
        
        writer.endArray();
        
    }
    
    /**
     * Same two-pass shape as readIntArray: buffer booleans in a list, then unbox into an
     * exact-length primitive array; nextBoolean throws on a non-boolean element.
     */
    protected boolean[] readBooleanArray(JsonReader reader) throws IOException {
        
        ArrayList<Boolean> dataList = new ArrayList<Boolean>();
        
        reader.beginArray();
        while(reader.hasNext()) {
            boolean booleanValue = reader.nextBoolean();
            dataList.add(booleanValue);
        }
        reader.endArray();
        
        boolean[] booleanArray = new boolean[dataList.size()];
        for(int i = 0; i< dataList.size(); i++) {
            booleanArray[i] = dataList.get(i);
        }
        
        return booleanArray;
    }
    
    /**
     * Returns the boxed list directly, unlike readBooleanArray, for callers that want an
     * ArrayList.
     */
    protected ArrayList<Boolean> readBooleanList(JsonReader reader) throws IOException {
        
        ArrayList<Boolean> list = new ArrayList<Boolean>();
        
        reader.beginArray();
        
        while(reader.hasNext()) {
            list.add(reader.nextBoolean());
        }
        
        reader.endArray();
        
        return list;
    }
    
    protected void writeStringList(JsonWriter writer, ArrayList<String> list) throws IOException {
        
        writer.beginArray();
        
        for(int i = 0; i < list.size(); i++) {
            writer.value(list.get(i));
        }
        
        writer.endArray();
    }
    
    /**
     * The list counterpart of readIntArray, pairing with writeIntList.
     */
    protected ArrayList<Integer> readIntList(JsonReader reader) throws IOException {

        ArrayList<Integer> list = new ArrayList<Integer>();

        reader.beginArray();

        while (reader.hasNext()) {
            list.add(reader.nextInt());
        }

        reader.endArray();

        return list;
    }
    
    /**
     * Each element goes through nextLong, so values beyond the int range are kept, pairing with
     * writeLongList.
     */
    protected ArrayList<Long> readLongList(JsonReader reader) throws IOException {

        ArrayList<Long> list = new ArrayList<Long>();

        reader.beginArray();

        while (reader.hasNext()) {
            list.add(reader.nextLong());
        }

        reader.endArray();

        return list;
    }
    
    /**
     * Each element is narrowed from double to float, like readFloatArray, and the boxed list is
     * returned.
     */
    protected ArrayList<Float> readFloatList(JsonReader reader) throws IOException {

        ArrayList<Float> list = new ArrayList<Float>();

        reader.beginArray();

        while (reader.hasNext()) {
            list.add((float) reader.nextDouble());
        }

        reader.endArray();

        return list;
    }
    
    /**
     * Pairs with writeStringList; every element must be a JSON string or a value nextString
     * accepts.
     */
    protected ArrayList<String> readStringList(JsonReader reader) throws IOException {
        
        ArrayList<String> list = new ArrayList<String>();
        
        reader.beginArray();
        
        while(reader.hasNext()) {
            list.add(reader.nextString());
        }
        
        reader.endArray();
        
        return list;
    }
    
    /**
     * The string "no", matched regardless of case, stands for a missing entry: ["a","NO","b"]
     * yields ["a", null, "b"]. A real text value equal to "no" in any case therefore cannot be
     * stored, and JSON null elements are not turned into null by this loop.
     */
    protected ArrayList<String> readNullableStringList(JsonReader reader) throws IOException {
        
        ArrayList<String> list = new ArrayList<String>();
        
        reader.beginArray();
        
        while(reader.hasNext()) {
            String stringValue = reader.nextString();
            if(stringValue.equalsIgnoreCase("no")){
            	stringValue = null;
            }
            list.add(stringValue);
        }
        
        reader.endArray();
        
        return list;
    }
    
    /**
     * Fills a FilmFrameStyle from one JSON object; fields whose keys are absent keep whatever the
     * constructor set, and a key that appears twice leaves the later value.
     */
    protected FilmFrameStyle readTextItem(JsonReader reader) throws IOException {
        
        FilmFrameStyle style = new FilmFrameStyle(activity);
        
        reader.beginObject();
        
        while(reader.hasNext()) {
        	
        	String name = reader.nextName();
        	
            // The key strings are the stored format and are matched case-sensitively; the field
            // each key fills is fixed by this chain, for example "FontType" is read as a long into
            // time and "Rotate" as a float into padding, so changing a key means older data falls
            // through to skipValue without error.
            if(name.equals("String")) {
            	style.lines = readStringList(reader);
            }else if(name.equals("FontType")){
        	    style.time = reader.nextLong();
            }else if(name.equals("FontSize")){
        	    style.alpha = reader.nextInt();
            }else if(name.equals("Align")){
            	style.dateType = reader.nextInt();
            }else if(name.equals("CanEdit")){
            	style.showTime = reader.nextBoolean();
            }else if(name.equals("ScaleX")){
            	style.scale = (float) reader.nextDouble();
            }else if(name.equals("StringColorA")){
            	style.colorTop = readIntArray(reader);
            }else if(name.equals("StringColorB")){
            	style.colorBottom = readIntArray(reader);
            }else if(name.equals("Rotate")){
            	style.padding = (float) reader.nextDouble();
            }else if (name.equals("BGColorSet")) {
            	style.visible = reader.nextBoolean();
            }else if (name.equals("BGColor")) {
            	style.borderColors = readIntArray(reader);
            }else if (name.equals("IsDateString")) {
            	style.locked = reader.nextBoolean();
            }else if (name.equals("DateStringType")) {
            	style.format = reader.nextInt();
            }else if(name.equals("BeltAlpha")){
            	style.borderAlpha = reader.nextInt();
            } else if(name.equals("BeltHeight")){
            	style.borderWidth = (float) reader.nextDouble();
            } else if(name.equals("BeltColor")){
            	style.shadowColors = readIntArray(reader);
            } else {
                reader.skipValue();
            }
        }
        
        reader.endObject();
        
        return style;
        
    }

    /**
     * Expects an object such as {"Count":2,"0":{...},"1":{...}}; names other than "Count" are
     * ignored and records are appended in order of appearance. The Count value is skipped and
     * never checked, so the list length is the number of other members.
     */
    protected ArrayList<FilmFrameStyle> readTextItemList(JsonReader reader) throws IOException {
        ArrayList<FilmFrameStyle> list = new ArrayList<FilmFrameStyle>();

        reader.beginObject();
        
        while(reader.hasNext()) {
            String name = reader.nextName();
            
            // continue is needed after skipping, because falling through would call readTextItem
            // on the value after Count's.
            if(name.equals("Count")) {
                reader.skipValue();
                continue;
            }
            
            // Any non-Count member must be an object, since readTextItem starts with beginObject
            // and throws on any other token.
            FilmFrameStyle textItem = readTextItem(reader);
            list.add(textItem);
        }

        reader.endObject();
        
        return list;
    }

	/**
	 * Fills a FilmRenderParams the same way readTextItem fills a style, sharing its first nine
	 * keys and field targets, then adding per-item arrays, flags, shadow values and two rotation
	 * matrices.
	 */
	protected FilmRenderParams readClipItem(JsonReader reader) throws IOException {
		
		FilmRenderParams item = new FilmRenderParams(activity);
		
		reader.beginObject();
		
		while(reader.hasNext()) {
			
	        final String name = reader.nextName();
            
            // Scalar keys read one value directly, while array keys go through readIntArray,
            // readFloatArray or readBooleanArray, so the JSON value kind must match the branch or
            // the read call throws.
            if (name.equals("String")) {
            	item.lines = readStringList(reader);
            } else if (name.equals("FontType")){
            	item.time = reader.nextLong();
            }else if (name.equals("FontSize")){             
            	item.alpha = reader.nextInt();
            }else if (name.equals("Align")){
            	item.dateType = reader.nextInt();
            }else if (name.equals("CanEdit")){
            	item.showTime = reader.nextBoolean();
            }else if (name.equals("ScaleX")){
            	item.scale = (float) reader.nextDouble();
            } else if(name.equals("StringColorA")){
            	item.colorTop = readIntArray(reader);
            } else if(name.equals("StringColorB")){
            	item.colorBottom = readIntArray(reader);
            }else if (name.equals("Rotate")){
            	item.padding = (float) reader.nextDouble();
            } else if (name.equals("TimeShow")){
            	item.count = reader.nextInt();
            } else if (name.equals("Duration")){
            	item.sizes = readIntArray(reader);
            } else if (name.equals("StartPosX")){
            	item.valuesS = readFloatArray(reader);
            } else if (name.equals("EndPosX")){
            	item.valuesT = readFloatArray(reader);
            } else if (name.equals("StartPosY")){
            	item.valuesU = readFloatArray(reader);
            } else if (name.equals("EndPosY")){
            	item.valuesV = readFloatArray(reader);
            } else if (name.equals("StartAngle")){
            	item.valuesW = readFloatArray(reader);
            } else if (name.equals("EndAngle")){
            	item.valuesX = readFloatArray(reader);
            } else if (name.equals("StartScale")){
            	item.valuesY = readFloatArray(reader);
            } else if (name.equals("EndScale")){
            	item.valuesZ = readFloatArray(reader);
            } else if (name.equals("StartAlpha")){
            	item.valuesA = readFloatArray(reader);
            } else if (name.equals("EndAlpha")){
            	item.valuesB = readFloatArray(reader);
            } else if (name.equals("SType")){
            	item.indicesC = readIntArray(reader);
            } else if (name.equals("RType")){
                item.indicesD = readIntArray(reader);
            } else if (name.equals("Util")){
            	item.indicesE = readIntArray(reader);
            } else if (name.equals("Trans")){
            	item.flags = readBooleanArray(reader);
            } else if (name.equals("IncludeSticker")){
            	item.flagged = reader.nextBoolean();
            } else if (name.equals("StickerPos")){
            	item.textureId = reader.nextInt();
            } else if (name.equals("StickerID")){
            	item.timeStamp = reader.nextLong();
            } else if (name.equals("ShowShadow")){
            	item.enabledJ = reader.nextBoolean();
            } else if (name.equals("ShadowRadius")){
            	item.offsetK = (float) reader.nextDouble();
            } else if (name.equals("ShadowX")){
            	item.offsetL = (float) reader.nextDouble();
            } else if (name.equals("ShadowY")){
            	item.offsetM = (float) reader.nextDouble();
            } else if (name.equals("ShadowColor")){
            	item.colorRgb = readIntArray(reader);
            } else if (name.equals("IsDateString")) {
            	item.locked = reader.nextBoolean();
            }else if (name.equals("DateStringType")) {
            	item.format = reader.nextInt();
            }else if (name.equals("IsSpecial")) {
            	item.loop = reader.nextBoolean();
            }else if (name.equals("Sleep")) {
            	item.frameIndex = reader.nextInt();
            }else if (name.equals("StartRotateAxis")) {
            	// Both rotation keys go through readFloatMatrix, so their values must be objects
            	// of arrays or nulls, in the form written by writeFloatMatrix.
            	item.matricesG = readFloatMatrix(reader);
            }else if (name.equals("EndRotateAxis")) {
            	item.matricesH = readFloatMatrix(reader);
            }else{
            	reader.skipValue();
            }
	    }
		
		
		reader.endObject();
		
		return item;
	}
	   
	/**
	 * Same container shape as readTextItemList: the "Count" member is skipped and every other
	 * member is parsed as one FilmRenderParams in order of appearance.
	 */
	protected ArrayList<FilmRenderParams> readClipItemList(JsonReader reader) throws IOException {
		
		ArrayList<FilmRenderParams> list = new ArrayList<FilmRenderParams>();
		
		reader.beginObject();
		
		while(reader.hasNext()) {
		    
		    String name = reader.nextName();
		    if(name.equals("Count")) {
		        reader.skipValue();
		        continue;
		    }
			
			FilmRenderParams clipItem = readClipItem(reader);
			list.add(clipItem);
		}
		
		reader.endObject();
		
		return list;
	}

	
    /**
     * Builds a FilmLayoutParams from one object; unlike the two readers above it takes no
     * activity, and several keys shared with readClipItem feed different fields here, for example
     * "FontSize" goes to sampleCount and "RType" to startFlags.
     */
    protected FilmLayoutParams readSloganItem(JsonReader reader) throws IOException {
        
        FilmLayoutParams item = new FilmLayoutParams();
        
        reader.beginObject();
        
        while(reader.hasNext()) {
            
            String name = reader.nextName();
            if(name.equals("FontType")){
            	item.durationMs = reader.nextLong();
            }else if(name.equals("FontSize")){             
            	item.sampleCount = reader.nextInt();
            }else if(name.equals("LogoSize")){             
            	item.gridSize = reader.nextInt();
            }else if(name.equals("ScaleX")){
            	item.scale = (float) reader.nextDouble();
            } else if(name.equals("StringColor")) {
            	// Here the color arrives under the single key "StringColor", not the A/B pair read
            	// by the text and clip readers.
            	item.colorRgb = readIntArray(reader);
            }else if (name.equals("Duration")){
            	item.durations = readIntArray(reader);
            } else if (name.equals("StartPosX")){
            	item.startX = readFloatArray(reader);
            } else if (name.equals("EndPosX")){
            	item.endX = readFloatArray(reader);
            } else if (name.equals("StartPosY")){
            	item.startY = readFloatArray(reader);
            } else if (name.equals("EndPosY")){
            	item.endY = readFloatArray(reader);
            }else if (name.equals("StartAngle")){
            	item.startZ = readFloatArray(reader);
            }else if (name.equals("EndAngle")){
            	item.endZ = readFloatArray(reader);
            }else if (name.equals("StartScale")){
            	item.startScale = readFloatArray(reader);
            }else if (name.equals("EndScale")){
            	item.endScale = readFloatArray(reader);
            }else if (name.equals("StartAlpha")){
            	item.startAlpha = readFloatArray(reader);
            }else if (name.equals("EndAlpha")){
            	item.endAlpha = readFloatArray(reader);
            }else if (name.equals("SType")){
            	item.modes = readIntArray(reader);
            }else if (name.equals("RType")){
            	item.startFlags = readIntArray(reader);
            }else if(name.equals("Util")){
            	item.endFlags = readIntArray(reader);
            }else if(name.equals("SloganType")){
            	item.repeatCount = reader.nextInt();
            }else if (name.equals("TextAnimation")){
            	item.indicesZ = readIntArray(reader);
            }else if (name.equals("DateAnimation")){
            	item.indicesA = readIntArray(reader);
            }else if (name.equals("LineAnimation")){
            	item.indicesB = readIntArray(reader);
            }else if (name.equals("StartAnimation")){
            	item.layerCount = reader.nextInt();
            }else if (name.equals("StartRotateAxis")) {
            	item.matricesT = readFloatMatrix(reader);
            }else if (name.equals("EndRotateAxis")) {
            	item.matricesU = readFloatMatrix(reader);
            }else{
                reader.skipValue();
            }
            
        }
        
        reader.endObject();
        
        
        return item;
    }

    /**
     * Expects the same Count-plus-records object as the other list readers; the Count value is
     * neither read nor compared with the list size.
     */
    protected ArrayList<FilmLayoutParams> readSloganItemList(JsonReader reader) throws IOException {
        
        ArrayList<FilmLayoutParams> list = new ArrayList<FilmLayoutParams>();
        
        reader.beginObject();
        
        while(reader.hasNext()) {
            
            String name = reader.nextName();
            if(name.equals("Count")) {
                reader.skipValue();
                continue;
            }

            FilmLayoutParams sloganItem = readSloganItem(reader);
            list.add(sloganItem);
        }
        
        reader.endObject();
        
        return list;
    }
    

    /**
     * Reads a SceneData record with a smaller key set; the alpha and scale keys fill startPoints,
     * endPoints, controlPoints and levels as float arrays, and "Sleep" sets extraFrames.
     */
    protected SceneData readBorderItem(JsonReader reader) throws IOException {
        
    	SceneData item = new SceneData();
        reader.beginObject();
        
        while(reader.hasNext()) {
            
            String name = reader.nextName();
            if(name.equals("BorderID")){
            	item.timeStamp = reader.nextLong();
            }else if(name.equals("TimeShow")){             
            	item.duration = reader.nextInt();
            }else if (name.equals("Duration")){
            	item.weights = readIntArray(reader);
            } else if (name.equals("StartAlpha")){
            	item.startPoints = readFloatArray(reader);
            }else if (name.equals("EndAlpha")){
            	item.endPoints = readFloatArray(reader);
            }else if (name.equals("StartScale")){
            	item.controlPoints = readFloatArray(reader);
            }else if (name.equals("EndScale")){
            	item.levels = readFloatArray(reader);
            }else if (name.equals("Sleep")){
            	item.extraFrames = reader.nextInt();
            } else {
                reader.skipValue();
            }
            
        }
        
        reader.endObject();
        
        return item;
    }

    /**
     * The "Count" member is skipped and each remaining member becomes one SceneData in the order
     * it appears.
     */
    protected ArrayList<SceneData> readBorderItemList(JsonReader reader) throws IOException {
        
        ArrayList<SceneData> list = new ArrayList<SceneData>();
        
        reader.beginObject();
        
        while(reader.hasNext()) {
            String name = reader.nextName();
            
            if(name.equals("Count")) {
                reader.skipValue();
                continue;
            }
            
            SceneData borderItem = readBorderItem(reader);
            list.add(borderItem);
        }

        reader.endObject();
        
        return list;
    }
   
    /**
     * Reads a FrameData record; it takes the positional, angle, scale and alpha arrays like
     * readSloganItem, but "Sleep" fills order and the rotation matrices fill startPositions and
     * endPositions.
     */
    protected FrameData readStickerItem(JsonReader reader) throws IOException {
        
        FrameData item = new FrameData();
        reader.beginObject();
        
        while(reader.hasNext()) {
            
            String name = reader.nextName();
            if(name.equals("StickerID")){
            	item.startTime = reader.nextLong();
            }else if(name.equals("TimeShow")){             
            	item.index = reader.nextInt();
            }else if(name.equals("IsSpecial")){             
            	item.visible = reader.nextBoolean();
            }else if (name.equals("Duration")){
            	item.timestamps = readIntArray(reader);
            } else if (name.equals("StartPosX")){
            	item.startX = readFloatArray(reader);
            }else if (name.equals("EndPosX")){
            	item.endX = readFloatArray(reader);
            }else if (name.equals("StartPosY")){
            	item.startY = readFloatArray(reader);
            }else if (name.equals("EndPosY")){
            	item.endY = readFloatArray(reader);
            }else if (name.equals("StartAngle")){
            	item.startAngle = readFloatArray(reader);
            }else if (name.equals("EndAngle")){
            	item.endAngle = readFloatArray(reader);
            }else if (name.equals("StartScale")){
            	item.startScale = readFloatArray(reader);
            }else if (name.equals("EndScale")){
            	item.endScale = readFloatArray(reader);
            }else if (name.equals("StartAlpha")){
            	item.startAlpha = readFloatArray(reader);
            }else if (name.equals("EndAlpha")){
            	item.endAlpha = readFloatArray(reader);
            }else if(name.equals("SType")) {
            	item.easing = readIntArray(reader);
            } else if(name.equals("RType")) {
            	item.motionType = readIntArray(reader);
            } else if(name.equals("Util")) {
            	item.interpolator = readIntArray(reader);
            }else if (name.equals("Sleep")){
            	item.order = reader.nextInt();
            }else if (name.equals("StartRotateAxis")) {
            	item.startPositions = readFloatMatrix(reader);
            }else if (name.equals("EndRotateAxis")) {
            	item.endPositions = readFloatMatrix(reader);
            }else {
                reader.skipValue();
            }
            
        }
        
        reader.endObject();
        
        return item;
    }

    /**
     * Same Count-skipping container loop as the other list readers, producing FrameData records.
     */
    protected ArrayList<FrameData> readStickerItemList(JsonReader reader) throws IOException {
        
        ArrayList<FrameData> list = new ArrayList<FrameData>();
        
        reader.beginObject();
        
        while(reader.hasNext()) {
            String name = reader.nextName();
            
            if(name.equals("Count")) {
                reader.skipValue();
                continue;
            }
            
            FrameData stickerItem = readStickerItem(reader);
            list.add(stickerItem);
        }

        reader.endObject();
        
        return list;
    }
    
    /**
     * Returns loose parameters keyed by fixed integers instead of a typed object; the stored value
     * type depends on the key: Integer, Float, Boolean, int[], float[], boolean[] or float[][].
     * For example "EffectType":5 gives params.get(0) == Integer 5 and "WRatio":1.5 gives
     * params.get(24) == 1.5f, so callers must cast to the matching type.
     */
    protected SparseArray<Object> readEffectParams(JsonReader reader) throws IOException {
    	
    	SparseArray<Object> params = new SparseArray<Object>();
    	
    	reader.beginObject();
        
        while(reader.hasNext()) {
        	
            String name = reader.nextName();
            Object object = null;
            // The starting value -1 is never stored, because every unmatched name leaves through
            // the continue below before put is reached.
            int key = -1;
            
            if(name.equals("EffectType")){
        		key = 0;
        		object = reader.nextInt();
            }else if(name.equals("Duration")){
        		key = 1;
        		object = readIntArray(reader);
            }else if(name.equals("Sleep")){
        		key = 2;
            	object = reader.nextInt();
            }else if(name.equals("Shader")){
        		// The keys used are 0 to 2, 4 to 16, 18 to 27 and 29 to 37; keys 3, 17 and 28 are
        		// never produced by this method, so get returns null for them.
        		key=4;object = readIntArray(reader);
            }else if(name.equals("ItemIndex")){
            	key=5;object = reader.nextInt();
            }else if(name.equals("Transition")){
            	key=6;object = readBooleanArray(reader);
            }else if(name.equals("BackGroundSet")){
            	key=7;object = readBooleanArray(reader);
            }else if(name.equals("Util")){
            	key=8;object = readIntArray(reader);
            }else if(name.equals("ConvertType")){
            	key=9;object = reader.nextInt();
            }else if(name.equals("ConvertSize")){
            	key=10;object = reader.nextInt();
            }else if(name.equals("IsInCount")){
            	key=11;object = reader.nextBoolean();
            }else if(name.equals("StartPosX")){
            	key=12;object = readFloatArray(reader);
            }else if(name.equals("EndPosX")){
            	key=13;object = readFloatArray(reader);
            }else if(name.equals("StartPosY")){
            	key=14;object = readFloatArray(reader);
            }else if(name.equals("EndPosY")){
            	key=15;object = readFloatArray(reader);
            }else if(name.equals("ShowRange")){
            	// ShowRange, FilterColor, BackgroundColor and the two rotate axes are stored as
            	// float[][] read by readFloatMatrix, so their rows may be null.
            	key=16;object = readFloatMatrix(reader);
            }else if(name.equals("StartScale")){
            	key=18;object = readFloatArray(reader);
            }else if(name.equals("EndScale")){
            	key=19;object = readFloatArray(reader);
            }else if(name.equals("StartAlpha")){
            	key=20;object = readFloatArray(reader);
            }else if(name.equals("EndAlpha")){
            	key=21;object = readFloatArray(reader);
            }else if(name.equals("StartRotate")){
            	key=22;object = readFloatArray(reader);
            }else if(name.equals("EndRotate")){
            	key=23;object = readFloatArray(reader);
            }else if(name.equals("WRatio")){
            	// The double is narrowed before boxing, so the stored object is a Float, not a
            	// Double.
            	key=24;object = (float)reader.nextDouble();
            }else if(name.equals("HRatio")){
            	key=25;object = (float)reader.nextDouble();
            }else if(name.equals("Mask")){
            	key=26;object = readIntArray(reader);
            }else if(name.equals("RotateType")){
            	key=27;object = readIntArray(reader);
            }else if(name.equals("Bound")){
            	key=29;object = readIntArray(reader);
            }else if(name.equals("InfoString")){
            	key=30;object = reader.nextBoolean();
            }else if(name.equals("FilterColor")){
            	key=31;object = readFloatMatrix(reader);
            }else if(name.equals("BackgroundColor")){
            	key=32;object = readFloatMatrix(reader);
            }else if(name.equals("EffectCount")){
            	key=33;object = reader.nextInt();
            }else if(name.equals("IsSpecial")){
            	key=34;object = reader.nextBoolean();
            }else if (name.equals("StartRotateAxis")) {
            	key=35; object = readFloatMatrix(reader);
            }else if (name.equals("EndRotateAxis")) {
            	key=36; object = readFloatMatrix(reader);
            }else if(name.equals("UseBlendMode")){
            	key=37;object = reader.nextBoolean();
            }else{
                reader.skipValue();
                continue;
            }
            
            // A repeated name overwrites the earlier entry under the same key, so the last
            // occurrence wins.
            params.put(key, object);
            
        } 

        reader.endObject();
        
    	return params;
    }
    
	
}
