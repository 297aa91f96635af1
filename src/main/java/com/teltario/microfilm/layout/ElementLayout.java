/*
 * Works out, for one media element, which part of its source image to show and how big to draw it,
 * then rebuilds the OpenGL vertex, texture-coordinate and index buffers for five shapes from that
 * result. updateLayout is the entry point. It picks the crop centre once from the selection bounds
 * or regions, derives the crop width and height from the source and screen aspect ratios, and sets
 * tileColumns. It then calls the quad, circle, grid, tile and curved-mesh builders. Each builder
 * clamps its own copy of the centre so the crop window stays inside the unit texture square, and
 * replaces its buffers with new direct, native-order ones. copy and clone return a new instance
 * that carries the layout scalars and shares the lists and the bounds array.
 */
package com.teltario.microfilm.layout;

import android.graphics.Bitmap;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.project.PlaybackTimer;
import com.teltario.microfilm.effect.Effect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Random;

public class ElementLayout {
	private final String logTag = "ElementInfo";

	public int sourceId = -1;
	public int targetId = -1;
	public int tileCount;
	public int frameIndex;
	public int elementCount;
	public BitmapSlot slot = new BitmapSlot();
	public int trackId = -1;
	public boolean visible = false;
	public long timestamp;
	public ArrayList<String> paths;
	/**
	 * Candidate areas in source pixels, each as {x0, x1, y0, y1} like bounds; updateLayout may
	 * remove entries from this list in place.
	 */
	public ArrayList<long[]> regions = new ArrayList<>();
	// for quad
	public FloatBuffer quadVertices = null;
	public FloatBuffer quadTexCoords = null;
	// for circle
	public FloatBuffer circleVertices = null;
	public FloatBuffer circleTexCoords = null;
	// for grid
	public FloatBuffer gridVertices = null;
	public FloatBuffer gridTexCoords = null;
	// for tile puzzle
	public FloatBuffer tileVertices = null;
	public FloatBuffer tileTexCoords = null;
	// for curved mesh
	public FloatBuffer meshVertices = null;
	public FloatBuffer meshTexCoords = null;
	public ShortBuffer meshIndices = null;

	public PlaybackTimer transform;
	public Effect projection;

	public final int borderWidth = 25;
	public ArrayList<int[]> pathIndexes;

	// for slot
	public class BitmapSlot {
		public Bitmap bitmap;
		public int index = -1;
	}
	public final float aspectLimit = 0.4f;

	// cells per side of the curved mesh
	public static final int GRID_SEGSIZE = 25;

	// for grid
	public int gridColumns = 4;
	/**
	 * Each grid cell gets its own four vertices, so columns × rows × 4 must stay within short
	 * range (32767) for the index buffers.
	 */
	public int gridRows = 4;
	public ShortBuffer gridIndices = null;
	/**
	 * Same triangles as gridIndices with the cells listed in opposite order.
	 */
	public ShortBuffer gridReverseIndices = null;

	// for tile puzzle
	public int tileColumns = 16;
	/**
	 * tileColumns is overwritten by updateLayout from the screen aspect ratio, so only tileRows
	 * keeps its value here.
	 */
	public int tileRows = 9;
	public ShortBuffer tileIndices = null;

	// for GL
	public float scaleX = 1.0f;
	/**
	 * On-screen scale; it sets vertex extents (halfWidth = aspectRatio·scaleX, halfHeight =
	 * scaleY) and the circle radii, and feeds the crop size before updateLayout normalises it.
	 */
	public float scaleY = 1.0f;
	public float halfWidth = 1.0f;
	public float halfHeight = 1.0f;
	/**
	 * Crop window size as a fraction of the source texture. After updateLayout, the larger of the
	 * two is at least 1.
	 */
	public float width = 1.0f;
	public float height = 1.0f;

	/**
	 * Source size in pixels; updateLayout divides by both, so they must be nonzero before it runs
	 * (0/0 gives NaN).
	 */
	public float sourceWidth = 0;
	public float sourceHeight = 0;
	/**
	 * Crop centre in texture units; builders clamp a local copy, so this field itself can lie
	 * where the window would overflow.
	 */
	public float centerX = 0.5f;
	public float centerY = 0.5f;
	public int selectionCount = 0;
	/**
	 * Selection extent in source pixels as {x0, x1, y0, y1}, read by updateLayout.
	 */
	public float bounds[] = new float[4];
	public boolean sizeLocked = false;
	public boolean positionLocked = false;
	/**
	 * Set once updateLayout has chosen the centre; a copy starts with it false and so chooses
	 * again.
	 */
	private boolean initialized = false;


	/**
	 * Builds a single rectangle spanning ±halfWidth by ±halfHeight, textured with the crop window
	 * of size width × height around the clamped centre.
	 */
	private void buildQuad(ScreenInfo dispInfo) {

		int index;
		float _verSpanX = 0, _verSpanY = 0;
		float _texSpanX  = 0, _texSpanY  = 0;

		float _centerX = centerX;
		float _centerY = centerY;

		// Shifts the window right if it runs past 0: centerX 0.1 with width 0.4 gives left edge
		// -0.1, so the centre moves to 0.2 and the window becomes 0 to 0.4.
		if((_centerX - width / 2) < 0){
			_centerX = _centerX + Math.abs(_centerX - width / 2);
		}

		// This check starts from centerX rather than _centerX, so when width exceeds 1 both checks
		// fire and this result wins.
		if((centerX + width / 2) > 1){
			_centerX = centerX - Math.abs((centerX + width / 2) - 1);
		}

		if((_centerY - height / 2) < 0){
			_centerY = _centerY + Math.abs(_centerY - height / 2);
		}

		if((centerY + height / 2) > 1){
			_centerY = centerY - Math.abs((centerY + height / 2) - 1);
		}

		// With scale 1, the quad spans ±aspectRatio horizontally and ±1 vertically.
		halfWidth = dispInfo.aspectRatio * scaleX;
		halfHeight = 1 * scaleY;

		_verSpanX = halfWidth;
		_verSpanY = halfHeight;
		_texSpanX = width / 2;
		_texSpanY = height / 2;

		index = 0;
		float[] verArray = new float[4 * 3];
		verArray[index++] = -_verSpanX;
		verArray[index++] = -_verSpanY;
		verArray[index++] = 0.0f;
		verArray[index++] = _verSpanX;
		verArray[index++] = -_verSpanY;
		verArray[index++] = 0.0f;
		verArray[index++] = -_verSpanX;
		verArray[index++] = _verSpanY;
		verArray[index++] = 0.0f;
		verArray[index++] = _verSpanX;
		verArray[index++] = _verSpanY;
		verArray[index++] = 0.0f;
		index = 0;
		float[] texArray = new float[4 * 2];
		texArray[index++] = _centerX - _texSpanX;
		texArray[index++] = _centerY - _texSpanY;
		texArray[index++] = _centerX + _texSpanX;
		texArray[index++] = _centerY - _texSpanY;
		texArray[index++] = _centerX - _texSpanX;
		texArray[index++] = _centerY + _texSpanY;
		texArray[index++] = _centerX + _texSpanX;
		texArray[index++] = _centerY + _texSpanY;

		// clear() only resets position and limit; the fields are then pointed at new allocations
		// anyway.
		if (null != quadVertices)
			quadVertices.clear();
		if (null != quadTexCoords)
			quadTexCoords.clear();

		// 4 bytes per float, native order, rewound to position 0 so the reader starts at the first
		// vertex.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(verArray.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		quadVertices = byteBuf.asFloatBuffer();
		quadVertices.put(verArray);
		quadVertices.position(0);

		byteBuf = ByteBuffer.allocateDirect(texArray.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		quadTexCoords = byteBuf.asFloatBuffer();
		quadTexCoords.put(texArray);
		quadTexCoords.position(0);
	}

	/**
	 * Builds an ellipse from 72 wedge triangles. Positions and texture coordinates use different
	 * radii, so the circle's screen size does not follow aspectRatio.
	 */
	private void buildCircle(ScreenInfo dispInfo) {

		int index;
		int count = 0;
		double r;
		// Radius factor from the preview width relative to 1280: a 640-wide preview gives 0.5, so
		// scaleX 1 yields a horizontal radius of 0.5.
		float rH = ((float)MicroMovieActivity.previewWidth / 1280.0f);
		float[] texArray = new float[432];
		float _centerX = centerX;
		float _centerY = centerY;
		float _a = scaleX * rH;
		float _b = scaleY * rH;

		// The horizontal texture radius is width/2 divided by aspectRatio, and the clamping uses
		// that same radius.
		if(centerX -(width / 2) / dispInfo.aspectRatio < 0){
			_centerX = _centerX + Math.abs(_centerX -(width / 2) / dispInfo.aspectRatio);
		}

		if(centerX +(width / 2) / dispInfo.aspectRatio > 1){
			_centerX = centerX - Math.abs(centerX +(width / 2) / dispInfo.aspectRatio - 1);
		}

		if(centerY -(height / 2) < 0){
			_centerY = _centerY + Math.abs(_centerY -(height / 2));
		}

		if(centerY +(height / 2) > 1){
			_centerY = centerY - Math.abs(centerY +(height / 2) - 1);
		}


		// i runs 0, 5, …, 355, giving 72 wedges of centre, point at i degrees and point at i+5;
		// angle 0 sits at +y and 90 at −x.
		for(float i=0; Math.ceil(i)<360; i=i+5){
			r = Math.toRadians(i);
			texArray[count++] = _centerX;
			texArray[count++] = _centerY;
			texArray[count++] = (float)(_centerX -(width / 2) / dispInfo.aspectRatio * Math.sin(r));
			texArray[count++] = (float)(_centerY + (height / 2) * Math.cos(r));
			r = Math.toRadians(i+5);
			texArray[count++] = (float)(_centerX -(width / 2) / dispInfo.aspectRatio * Math.sin(r));
			texArray[count++] = (float)(_centerY + (height / 2) * Math.cos(r));
		}

		index = 0;
		float[] verArray = new float[72*9];
		for(float i=0; Math.ceil(i)<360; i=i+5){
			r = Math.toRadians(i);
			verArray[index++] = 0;
			verArray[index++] = 0;
			verArray[index++] = 0;
			// Vertex radii _a and _b ignore aspectRatio, unlike halfWidth in the other builders.
			verArray[index++] = (float) (-_a * Math.sin(r));
			verArray[index++] = (float) (_b * Math.cos(r));
			verArray[index++] = 0;
			r = Math.toRadians(i+5);
			verArray[index++] = (float) (-_a * Math.sin(r));
			verArray[index++] = (float) (_b * Math.cos(r));
			verArray[index++] = 0;
		}

		if (null != circleVertices)
			circleVertices.clear();
		if (null != circleTexCoords)
			circleTexCoords.clear();

		ByteBuffer byteBuf = ByteBuffer.allocateDirect(verArray.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		circleVertices = byteBuf.asFloatBuffer();
		circleVertices.put(verArray);
		circleVertices.position(0);

		byteBuf = ByteBuffer.allocateDirect(texArray.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		circleTexCoords = byteBuf.asFloatBuffer();
		circleTexCoords.put(texArray);
		circleTexCoords.position(0);
	}

	/**
	 * Splits the quad area into gridColumns × gridRows cells, each textured with its matching part
	 * of the crop window, and builds forward and reversed index lists.
	 */
	private void buildGrid(ScreenInfo dispInfo) {

		float _centerX = centerX;
		float _centerY = centerY;
		int index1, index2, tIndex;
		float gridColSpan  = 0;
		float gridRowSpan  = 0;

		if((_centerX - width / 2) < 0){
			_centerX = _centerX + Math.abs(_centerX - width / 2);
		}

		if((centerX + width / 2) > 1){
			_centerX = centerX - Math.abs((centerX + width / 2) - 1);
		}

		if((_centerY - height / 2) < 0){
			_centerY = _centerY + Math.abs(_centerY - height / 2);
		}

		if((centerY + height / 2) > 1){
			_centerY = centerY - Math.abs((centerY + height / 2) - 1);
		}

		halfWidth = dispInfo.aspectRatio * scaleX;
		halfHeight = 1 * scaleY;

		// Cell size in vertex space: halfWidth 1.78 with 4 columns gives 0.89 per cell.
		gridColSpan = halfWidth * 2 / gridColumns;
		gridRowSpan = halfHeight * 2 / gridRows;

		// create vertices
		float[] verArray = new float[gridColumns * gridRows * 4 * 3];
		float[] texArray = new float[gridColumns * gridRows * 4 * 2];
		// Cell k = columns·i + j owns vertices 4k to 4k+3 and triangles (4k, 4k+1, 4k+2) and
		// (4k+1, 4k+2, 4k+3); a 4×4 grid gives 64 vertices and 96 indices.
		short[] indArray1 = new short[gridColumns * gridRows * 6];	// original
		short[] indArray2 = new short[gridColumns * gridRows * 6];	// reversed

		// vertice information
		index1 = 0;
		index2 = 0;
		for (int i = 0; i < gridRows; i++)
		{
			for (int j = 0; j < gridColumns; j++)
			{
				// 0
				verArray[index1++] = -halfWidth + (j + 0) * gridColSpan;
				verArray[index1++] = -halfHeight + (i + 0) * gridRowSpan;
				verArray[index1++] = 0.0f;

				// 1
				verArray[index1++] = -halfWidth + (j + 1) * gridColSpan;
				verArray[index1++] = -halfHeight + (i + 0) * gridRowSpan;
				verArray[index1++] = 0.0f;

				// 2
				verArray[index1++] = -halfWidth + (j + 0) * gridColSpan;
				verArray[index1++] = -halfHeight + (i + 1) * gridRowSpan;
				verArray[index1++] = 0.0f;

				// 3
				verArray[index1++] = -halfWidth + (j + 1) * gridColSpan;
				verArray[index1++] = -halfHeight + (i + 1) * gridRowSpan;
				verArray[index1++] = 0.0f;

				indArray1[index2] = (short) ((gridColumns * i + j) * 4 + 0);
				indArray1[index2+1] = (short) ((gridColumns * i + j) * 4 + 1);
				indArray1[index2+2] = (short) ((gridColumns * i + j) * 4 + 2);
				indArray1[index2+3] = (short) ((gridColumns * i + j) * 4 + 1);
				indArray1[index2+4] = (short) ((gridColumns * i + j) * 4 + 2);
				indArray1[index2+5] = (short) ((gridColumns * i + j) * 4 + 3);
				// Slot (i, j) here holds cell (rows−1−i, columns−1−j); for 4×4, the first six
				// entries belong to cell 15, starting at vertex 60.
				indArray2[index2] = (short) ((gridColumns * (gridRows-1-i) + (gridColumns-1-j)) * 4 + 0);
				indArray2[index2+1] = (short) ((gridColumns * (gridRows-1-i) + (gridColumns-1-j)) * 4 + 1);
				indArray2[index2+2] = (short) ((gridColumns * (gridRows-1-i) + (gridColumns-1-j)) * 4 + 2);
				indArray2[index2+3] = (short) ((gridColumns * (gridRows-1-i) + (gridColumns-1-j)) * 4 + 1);
				indArray2[index2+4] = (short) ((gridColumns * (gridRows-1-i) + (gridColumns-1-j)) * 4 + 2);
				indArray2[index2+5] = (short) ((gridColumns * (gridRows-1-i) + (gridColumns-1-j)) * 4 + 3);

				index2 += 6;
			}
		}

		// texcoord information
		tIndex = 0;
		for (int i = 0; i < gridRows; i++)
		{
			for (int j = 0; j < gridColumns; j++)
			{
				// 0
				texArray[tIndex++] = _centerX - width /2 + width * j / gridColumns;
				// Texture rows advance with i in step with the vertex rows, so cell (i, j) shows
				// the matching fraction of the crop window.
				texArray[tIndex++] = _centerY - height /2 + height * i / gridRows;

				// 1
				texArray[tIndex++] = _centerX - width /2 + width * (j + 1) / gridColumns;
				texArray[tIndex++] = _centerY - height /2 + height * i / gridRows;

				// 2
				texArray[tIndex++] = _centerX - width /2 + width * j / gridColumns;
				texArray[tIndex++] = _centerY - height /2 + height * (i + 1) / gridRows;

				// 3
				texArray[tIndex++] = _centerX - width /2 + width * (j + 1) / gridColumns;
				texArray[tIndex++] = _centerY - height /2 + height * (i + 1) / gridRows;
			}
		}

		if (null != gridVertices)
			gridVertices.clear();
		if (null != gridIndices)
			gridIndices.clear();
		if (null != gridReverseIndices)
			gridReverseIndices.clear();
		if (null != gridTexCoords)
			gridTexCoords.clear();
		// FloatBuffer
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(verArray.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		gridVertices = byteBuf.asFloatBuffer();
		gridVertices.put(verArray);
		gridVertices.position(0);

		// ShortBuffer
		byteBuf = ByteBuffer.allocateDirect(indArray1.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		gridIndices = byteBuf.asShortBuffer();
		gridIndices.put(indArray1);
		gridIndices.position(0);

		byteBuf = ByteBuffer.allocateDirect(indArray2.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		gridReverseIndices = byteBuf.asShortBuffer();
		gridReverseIndices.put(indArray2);
		gridReverseIndices.position(0);

		byteBuf = ByteBuffer.allocateDirect(texArray.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		gridTexCoords = byteBuf.asFloatBuffer();
		gridTexCoords.put(texArray);
		gridTexCoords.position(0);
	}

	/**
	 * Same cell layout as buildGrid, using tileColumns × tileRows and only a forward index list;
	 * 16 × 9 tiles give 576 vertices and 864 indices.
	 */
	private void buildTiles(ScreenInfo dispInfo) {

		float _centerX = centerX;
		float _centerY = centerY;
		float tileColSpan  = 0;
		float tileRowSpan  = 0;
		int i, j, index1, index2, tIndex;

		if((_centerX - width / 2) < 0){
			_centerX = _centerX + Math.abs(_centerX - width / 2);
		}

		if((centerX + width / 2) > 1){
			_centerX = centerX - Math.abs((centerX + width / 2) - 1);
		}

		if((_centerY - height / 2) < 0){
			_centerY = _centerY + Math.abs(_centerY - height / 2);
		}

		if((centerY + height / 2) > 1){
			_centerY = centerY - Math.abs((centerY + height / 2) - 1);
		}

		halfWidth = dispInfo.aspectRatio * scaleX;
		halfHeight = 1 * scaleY;

		tileColSpan = halfWidth * 2 / tileColumns;
		tileRowSpan = halfHeight * 2 / tileRows;

		// create vertices
		float[] verArray = new float[tileColumns * tileRows * 4 * 3];
		float[] texArray = new float[tileColumns * tileRows * 4 * 2];
		// Vertex indices reach cells × 4 − 1, so tileColumns × tileRows must not exceed 8192.
		short[] indArray = new short[tileColumns * tileRows * 6];

		// vertice information
		index1 = 0;
		index2 = 0;
		for (i = 0; i < tileRows; i++)
		{
			for (j = 0; j < tileColumns; j++)
			{
				// 0
				verArray[index2++] = -halfWidth + (j + 0) * tileColSpan;
				verArray[index2++] = -halfHeight + (i + 0) * tileRowSpan;
				verArray[index2++] = 0.0f;

				// 1
				verArray[index2++] = -halfWidth + (j + 1) * tileColSpan;
				verArray[index2++] = -halfHeight + (i + 0) * tileRowSpan;
				verArray[index2++] = 0.0f;

				// 2
				verArray[index2++] = -halfWidth + (j + 0) * tileColSpan;
				verArray[index2++] = -halfHeight + (i + 1) * tileRowSpan;
				verArray[index2++] = 0.0f;

				// 3
				verArray[index2++] = -halfWidth + (j + 1) * tileColSpan;
				verArray[index2++] = -halfHeight + (i + 1) * tileRowSpan;
				verArray[index2++] = 0.0f;

				indArray[index1] = (short) ((tileColumns * i + j) * 4 + 0);
				indArray[index1+1] = (short) ((tileColumns * i + j) * 4 + 1);
				indArray[index1+2] = (short) ((tileColumns * i + j) * 4 + 2);
				indArray[index1+3] = (short) ((tileColumns * i + j) * 4 + 1);
				indArray[index1+4] = (short) ((tileColumns * i + j) * 4 + 2);
				indArray[index1+5] = (short) ((tileColumns * i + j) * 4 + 3);
				index1 += 6;
			}
		}

		// texcoord information
		tIndex = 0;

		for (i = 0; i < tileRows; i++)
		{
			for (j = 0; j < tileColumns; j++)
			{
				// 0
				texArray[tIndex++] = _centerX - width /2 + width * j / tileColumns;
				texArray[tIndex++] = _centerY - height /2 + height * i / tileRows;

				// 1
				texArray[tIndex++] = _centerX - width /2 + width * (j + 1) / tileColumns;
				texArray[tIndex++] = _centerY - height /2 + height * i / tileRows;

				// 2
				texArray[tIndex++] = _centerX - width /2 + width * j / tileColumns;
				texArray[tIndex++] = _centerY - height /2 + height * (i + 1) / tileRows;

				// 3
				texArray[tIndex++] = _centerX - width /2 + width * (j + 1) / tileColumns;
				texArray[tIndex++] = _centerY - height /2 + height * (i + 1) / tileRows;
			}
		}

		if (null != tileVertices)
			tileVertices.clear();
		if (null != tileIndices)
			tileIndices.clear();
		if (null != tileTexCoords)
			tileTexCoords.clear();
		// FloatBuffer
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(verArray.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		tileVertices = byteBuf.asFloatBuffer();
		tileVertices.put(verArray);
		tileVertices.position(0);

		// ShortBuffer
		byteBuf = ByteBuffer.allocateDirect(indArray.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		tileIndices = byteBuf.asShortBuffer();
		tileIndices.put(indArray);
		tileIndices.position(0);

		byteBuf = ByteBuffer.allocateDirect(texArray.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		tileTexCoords = byteBuf.asFloatBuffer();
		tileTexCoords.put(texArray);
		tileTexCoords.position(0);
	}

	/**
	 * Vertices here are shared by neighbouring cells, ignore scaleX and scaleY, and always span
	 * ±aspectRatio by ±1, with row 0 at y = +1.
	 */
	private void buildCurvedMesh(ScreenInfo dispInfo) {
		int i, j;
		int meshRes = GRID_SEGSIZE;
		float _centerX = centerX;
		float _centerY = centerY;

		float[] texArray =new float[(meshRes+1)*(meshRes+1)*2];
		short[] indArray = new short[meshRes*meshRes*2*3];
		float[] verArray = new float[(meshRes+1)*(meshRes+1)*3];

		for(i = 0; i <= meshRes; i++) {
			for(j = 0; j <= meshRes; j++) {
				// Column j maps linearly from −aspectRatio at j = 0 to +aspectRatio at j = 25.
				verArray[(i*(meshRes+1)+j)*3] = (float)j / meshRes * dispInfo.aspectRatio * 2 - dispInfo.aspectRatio;
				verArray[(i*(meshRes+1)+j)*3+1] = -(float)i / meshRes * 2 + 1;
				verArray[(i*(meshRes+1)+j)*3+2] = 0;
			}
		}

		if (null != meshVertices)
			meshVertices.clear();

		ByteBuffer byteBuf = ByteBuffer.allocateDirect(verArray.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		meshVertices = byteBuf.asFloatBuffer();
		meshVertices.put(verArray);
		meshVertices.position(0);

		for(i = 0; i < meshRes; i++) {
			for(j = 0; j < meshRes; j++) {
				// Cell (i, j) with top-left vertex v = 26i + j forms triangles (v, v+1, v+26) and
				// (v+1, v+27, v+26); the largest index is 675.
				indArray[(i*meshRes+j)*6] = (short)(i*(meshRes+1)+j);
				indArray[(i*meshRes+j)*6+1] = (short)(i*(meshRes+1)+j+1);
				indArray[(i*meshRes+j)*6+2] = (short)((i+1)*(meshRes+1)+j);
				indArray[(i*meshRes+j)*6+3] = (short)(i*(meshRes+1)+j+1);
				indArray[(i*meshRes+j)*6+4] = (short)((i+1)*(meshRes+1)+j+1);
				indArray[(i*meshRes+j)*6+5] = (short)((i+1)*(meshRes+1)+j);
			}
		}

		// Clamping after the vertex upload is harmless, because the vertices do not use the
		// centre.
		if((_centerX - width / 2) < 0){
			_centerX = _centerX + Math.abs(_centerX - width / 2);
		}

		if((centerX + width / 2) > 1){
			_centerX = centerX - Math.abs((centerX + width / 2) - 1);
		}

		if((_centerY - height / 2) < 0){
			_centerY = _centerY + Math.abs(_centerY - height / 2);
		}

		if((centerY + height / 2) > 1){
			_centerY = centerY - Math.abs((centerY + height / 2) - 1);
		}

		for(i = 0; i <= meshRes; i++) {
			for(j = 0; j <= meshRes; j++) {
				texArray[(i*(meshRes+1)+j)*2] = _centerX - width / 2 + width * (j / (float)meshRes);
				// v is highest at row 0 and lowest at row meshRes, matching vertex rows running
				// from y = +1 down to −1.
				texArray[(i*(meshRes+1)+j)*2+1] = _centerY - height / 2 + height * (1 - i / (float)meshRes);
			}
		}

		if (null != meshTexCoords)
			meshTexCoords.clear();
		if (null != meshIndices)
			meshIndices.clear();

		byteBuf = ByteBuffer.allocateDirect(texArray.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		meshTexCoords = byteBuf.asFloatBuffer();
		meshTexCoords.put(texArray);
		meshTexCoords.position(0);

		byteBuf = ByteBuffer.allocateDirect(indArray.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		meshIndices = byteBuf.asShortBuffer();
		meshIndices.put(indArray);
		meshIndices.position(0);
	}

	/**
	 * Shallow copy of the layout scalars. The GL buffers, slot, transform, projection and
	 * initialized flag are not carried over, so the copy needs updateLayout before it has
	 * geometry.
	 */
	public ElementLayout copy() {
		ElementLayout temp = new ElementLayout();

		temp.sourceId = sourceId;
		temp.targetId = targetId;
		temp.tileCount = tileCount;
		temp.frameIndex = frameIndex;
		temp.elementCount = elementCount;
		temp.trackId = trackId;
		temp.visible = visible;
		temp.timestamp = timestamp;
		// paths, regions, bounds and pathIndexes are shared references, so pruning regions in
		// either instance changes both.
		temp.paths = paths;
		temp.regions = regions;

		temp.gridColumns = gridColumns;
		temp.gridRows = gridRows;
		temp.tileColumns = tileColumns;
		temp.tileRows = tileRows;

		temp.scaleX = scaleX;
		temp.scaleY = scaleY;
		temp.halfWidth = halfWidth;
		temp.halfHeight = halfHeight;

		temp.sourceWidth = sourceWidth;
		temp.sourceHeight = sourceHeight;
		temp.centerX = centerX;
		temp.centerY = centerY;
		temp.selectionCount = selectionCount;
		temp.bounds = bounds;
		temp.pathIndexes = pathIndexes;
		temp.sizeLocked = sizeLocked;
		temp.positionLocked = positionLocked;
		temp.width = width;
		temp.height = height;

		return temp;
	}

	/**
	 * Must run before any buffer is read. Centre choice happens at most once per instance, while
	 * size and all five geometries are recomputed on every call.
	 */
	public void updateLayout(ScreenInfo dispInfo) {
		// Both ratios are height over width, so a value above the screen's means the source is
		// relatively taller.
		float layoutAspectRatio = (float)dispInfo.screenHeight / dispInfo.screenWidth;
		float imageAspectRatio = sourceHeight / sourceWidth;
		// Skipped when either lock is set or the centre was already chosen, which keeps a
		// user-placed or earlier centre.
		if (selectionCount > 0 && !sizeLocked && !positionLocked && !initialized) {
			// width and height here still hold the previous call's values, or 1.0 before the first
			// call, because they are recomputed further down.
			if ((bounds[1] - bounds[0]) / sourceWidth > width
					|| (bounds[3] - bounds[2]) / sourceHeight > height) {

				if (selectionCount > 1) {
					// pick a random region among those with at least a quarter of the largest area
					ArrayList<Long> areas = new ArrayList<Long>();
					long largestArea = 0;
					for (int i = 0; i < regions.size(); i++) {
						// Area uses long arithmetic on {x0, x1, y0, y1}: a region 0–200 by 0–100
						// gives 20000.
						long area = (regions.get(i)[1] - regions.get(i)[0]) * (regions.get(i)[3] - regions.get(i)[2]);
						if (area > largestArea)
							largestArea = area;
						areas.add(area);
					}
					// Drops regions below a quarter of the largest: areas 100, 30 and 20 keep 100
					// and 30. The i-- keeps both lists aligned after each removal.
					for (int i = 0; i < regions.size(); i++) {
						if (areas.get(i) < largestArea / 4) {
							areas.remove(i);
							regions.remove(i);
							i--;
						}
					}
					Random rnd = new Random(System.currentTimeMillis());
					// An empty regions list makes nextInt(0) throw IllegalArgumentException.
					int randomIndex = rnd.nextInt(regions.size());
					// The long sum is halved with integer division before the float divide: 101 +
					// 300 gives 200, and over a source width of 400 that is 0.5.
					centerX = (regions.get(randomIndex)[0] + regions.get(randomIndex)[1]) / 2 / sourceWidth;
					centerY = (regions.get(randomIndex)[2] + regions.get(randomIndex)[3]) / 2 / sourceHeight;
				} else {
					centerX = (bounds[0] + bounds[1]) / 2 / sourceWidth;
					centerY = (bounds[2] + bounds[3]) / 2 / sourceHeight;
				}
			} else {
				centerX = (bounds[0] + bounds[1]) / 2 / sourceWidth;
				centerY = (bounds[2] + bounds[3]) / 2 / sourceHeight;
			}
			initialized = true;
		}

		if (layoutAspectRatio == imageAspectRatio) {
			width = scaleX;
			height = scaleY;
		} else if(imageAspectRatio > layoutAspectRatio) {
			width = scaleX;
			height = layoutAspectRatio * sourceWidth / sourceHeight * scaleY;
		} else {
			width = sourceHeight / layoutAspectRatio / sourceWidth * scaleX;
			height = scaleY;
		}

		// Stretches a window smaller than the texture so its larger side is 1: width 0.5 and
		// height 0.4 become 1 and 0.8. Scale below 1 thus shrinks the drawn geometry but not the
		// crop proportion.
		if (Math.max(width, height) < 1.0)
		{
			float scale = Math.max(width, height) / 1.0f;
			width = width / scale;
			height = height / scale;
		}

		// Matches the tile count to the screen shape: aspectRatio 16/9 with 9 rows gives 16
		// columns; the cast truncates fractions.
		tileColumns =(int)(dispInfo.aspectRatio * tileRows);
		// Builders each read width, height and the centre set above, so they must run after the
		// size step.
		buildCurvedMesh(dispInfo);
		buildQuad(dispInfo);
		buildCircle(dispInfo);
		buildGrid(dispInfo);
		buildTiles(dispInfo);
	}

	/**
	 * Delegates to copy() instead of Object.clone's field copy, so the same sharing and omissions
	 * apply.
	 */
	@Override
	public Object clone() {
		return this.copy();
	}
}
