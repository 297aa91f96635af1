/*
 * Shows and edits a photo collage inside a frame of a chosen aspect ratio and saves it as an
 * image. Touches and drawing go to one of two handlers, the template editor or the free layout
 * view, picked by whether a template is set; both get the same photos list. setupCollage builds
 * PhotoItem objects, then a LoadTask fills their bitmaps on a thread pool and redraws after each;
 * saveCollage runs a SaveTask that renders through the same drawCollage as onDraw, both under the
 * view's lock. toJson and fromJson carry the template, per-photo state and aspect index, and
 * consumeRedrawFlag reports whether anything changed since its last call.
 */
package com.teltario.collage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bumptech.glide.Glide;
import com.teltario.collage.MediaSaver;
import com.teltario.collage.editor.BaseCollageView;
import com.teltario.collage.editor.BaseCollageView.OnChangeListener;
import com.teltario.collage.editor.BaseCollageView.OnEditStateListener;
import com.teltario.collage.editor.BaseCollageView.OnHighlightFilter;
import com.teltario.collage.editor.CollageEditView;
import com.teltario.collage.editor.CollageLayoutView;
import com.teltario.collage.photo.PhotoItem;
import com.teltario.photopicker.ExifOrientationTransformation;
import com.teltario.photopicker.PhotoThumbnailCache;
import com.teltario.selfiemaster.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollageView extends View implements View.OnTouchListener, OnChangeListener {

    private AspectRatio         aspectRatio            = AspectRatio.RATIO_1_1;
    /**
     * When true, the next drawCollage recomputes frameRect, the border width and the shadow from
     * that canvas's size.
     */
    private boolean             layoutDirty            = true;
    /**
     * Area the collage takes on the last laid-out canvas; drawing is clipped to it.
     */
    private Rect                frameRect              = new Rect();

    private Paint               shadowPaint            = new Paint();

    private JSONObject          template;

    /**
     * Passed to both handlers through setItems, so they see the same items; setupCollage clears
     * and refills it.
     */
    private ArrayList<PhotoItem> photos                = new ArrayList<>();
    private CollageEditView     templateHandler;
    private CollageLayoutView   freeTouchHandler;
    /**
     * Receives every touch and draw call; starts as templateHandler.
     */
    private BaseCollageView     activeHandler;

    private Bitmap              placeholderBitmap;

    /**
     * Set by any visible change and cleared only by consumeRedrawFlag.
     */
    private boolean             redrawPending          = true;
    private SaveTask            saveTask;

    public enum AspectRatio {
        /**
         * Each index must equal the constant's position in declaration order, because fromJson
         * maps a saved aspectIndex back through values().
         */
        RATIO_1_1(0, 1, 1, R.drawable.asus_selfiemaster_collage_ic_proportion_1, "Aspect_1_1"),
        RATIO_4_3(1, 4, 3, R.drawable.asus_selfiemaster_collage_ic_proportion_2, "Aspect_4_3"),
        RATIO_3_4(2, 3, 4, R.drawable.asus_selfiemaster_collage_ic_proportion_3, "Aspect_3_4"),
        RATIO_16_9(3, 16, 9, R.drawable.asus_selfiemaster_collage_ic_proportion_4, "Aspect_16_9"),
        RATIO_9_16(4, 9, 16, R.drawable.asus_selfiemaster_collage_ic_proportion_5, "Aspect_9_16");

        private int index;
        private int widthRatio;
        private int heightRatio;
        private int iconRes;
        private String label;

        AspectRatio(int index, int widthRatio, int heightRatio, int iconRes, String label) {
            this.index = index;
            this.widthRatio  = widthRatio;
            this.heightRatio = heightRatio;
            this.iconRes = iconRes;
            this.label = label;
        }

        public int getIndex() { return index; }
        public int getWidth()  { return widthRatio; }
        public int getHeight() {
            return heightRatio;
        }
        public int getIconRes() {
            return iconRes;
        }
        /**
         * Width over height, e.g. 16:9 gives about 1.778 and 3:4 gives 0.75.
         */
        public float getRatio()  {
            return (float)widthRatio / heightRatio;
        }

        public String getLabel() { return label; }
    }

    public interface OnImageSavedListener {
        void onImageSaved(Uri uri);
    }

    public interface OnPhotosLoadedListener {
        void onPhotosLoaded();
    }

    /**
     * Loads each photo's bitmap on a background thread, preferring the thumbnail cache, and
     * invalidates the view after each one so photos appear one at a time.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        private final int maxSize = 1_280;
        private Context                 context;
        private OnPhotosLoadedListener  listener;
        /**
         * Snapshot taken when the task is created, so refilling photos later does not change which
         * items this task walks.
         */
        private final ArrayList<PhotoItem> items = new ArrayList<>(CollageView.this.photos);

        LoadTask(Context context, OnPhotosLoadedListener listener) {
            super();
            this.context  = context;
            this.listener = listener;
        }

        protected Void loadBitmaps(Void... params) {
            for (int i = 0; i < items.size(); ++i) {
                // If photos has shrunk below the snapshot, for example because setupCollage
                // cleared it, the task cancels itself; a cancelled task skips onPostExecute, so
                // the loaded listener is not called.
                if (items.size() > photos.size()) {
                    cancel(true);
                    return null;
                }
                PhotoItem item = items.get(i);
                try {
                    Bitmap bitmap = PhotoThumbnailCache.getCachedBitmap(item.getPhotoPath());
                    if(bitmap == null || bitmap.isRecycled()) {
                        // A cache miss or a recycled cached bitmap leads to a blocking Glide load
                        // fitted within 1280 x 1280 with an ExifOrientationTransformation applied;
                        // the blocking get() runs here because this is off the UI thread.
                        bitmap = Glide.with(context).load(item.getPhotoPath())
                                .asBitmap()
                                .fitCenter()
                                .transform(new ExifOrientationTransformation(context, item.getPhotoPath()))
                                .into(maxSize, maxSize).get();
                        if(bitmap == null ) {
                            bitmap = placeholderBitmap;
                        }
                        PhotoThumbnailCache.cacheBitmap(item.getPhotoPath(), bitmap);
                    }
                    item.setBitmap(bitmap);
                } catch (Exception e) {
                    // A failed load caches the grey placeholder under that path, so later loads
                    // reuse it rather than retry.
                    PhotoThumbnailCache.cacheBitmap(item.getPhotoPath(), placeholderBitmap);
                    item.setBitmap(placeholderBitmap);
                    e.printStackTrace();
                }
                // Each publish reaches onProgressUpdate on the UI thread, which invalidates the
                // view.
                publishProgress();
            }
            return null;
        }

        protected void redraw(Void... values) {
            invalidate();
        }

        /**
         * Runs on the UI thread once every bitmap is set, before the final invalidate.
         */
        protected void notifyLoaded(Void aVoid) {
            if (listener != null) {
                listener.onPhotosLoaded();
            }
            invalidate();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadBitmaps(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            notifyLoaded(aVoid);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            redraw(values);
        }
    }

    /**
     * Renders the collage off screen and stores it through MediaSaver, keeping a saving flag that
     * isSaving reports.
     */
    private class SaveTask extends AsyncTask<Void, Integer, Uri> {
        private Context                 context;
        private OnImageSavedListener    listener;
        private boolean                 saving = false;

        SaveTask(Context context, OnImageSavedListener listener) {
            super();
            this.context  = context;
            this.listener = listener;
        }

        boolean isSaving() { return saving; }

        protected Uri renderCollage(Void... params) {
            // The long side is fixed at 1280: 16:9 gives 1280 x 720, 3:4 gives 960 x 1280 and 1:1
            // gives 1280 x 1280.
            float aspectRatio = CollageView.this.aspectRatio.getRatio();
            int   height = 1_280;
            int   width  = 1_280;
            if (aspectRatio > 1.0f) {
                height  = (int)(width  / aspectRatio);
            } else if (aspectRatio < 1.0f) {
                width   = (int)(height * aspectRatio);
            }

            // Compose image
            Bitmap  bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas  canvas = new Canvas(bitmap);

            // Takes the same lock as onDraw so the UI thread cannot draw while layoutDirty and
            // previewMode are switched for this canvas. Marking the layout dirty first makes
            // frameRect fit this bitmap with no on-screen margin; marking it again afterwards
            // makes the next onDraw rebuild it for the view.
            synchronized (CollageView.this) {
                CollageView.this.layoutDirty   = true;
                CollageView.this.activeHandler.previewMode = true;
                CollageView.this.drawCollage(canvas, false);
                CollageView.this.layoutDirty   = true;
                CollageView.this.activeHandler.previewMode = false;
            }

            // A cancel during rendering returns before anything is written.
            if (isCancelled()) { return null; }

            // Save the composed image
            return MediaSaver.saveBitmap(context, bitmap);
        }

        /**
         * Reached through onCancelled; a result already written is deleted, so a cancelled save
         * leaves no file.
         */
        protected void discardSaved(Uri uri) {
            if (uri != null) {
                MediaSaver.deleteMedia(context, uri);
            }
            saving = false;
        }

        /**
         * Runs on the UI thread after an uncancelled save; removes the filter installed in
         * onPreExecute before passing the uri on.
         */
        protected void notifyListener(Uri uri) {
            CollageView.this.activeHandler.setHighlightFilter(null);
            CollageView.this.invalidate();

            if (listener != null) {
                listener.onImageSaved(uri);
            }
            saving = false;
        }

        protected void handleProgress(Integer... values) { }

        @Override
        protected void onPreExecute() {
            saving = true;
            // The filter forwards each progress and total it is given as task progress, and
            // answers with isCancelled() so its caller learns of a cancellation.
            CollageView.this.activeHandler.setHighlightFilter(new OnHighlightFilter() {
                @Override
                public boolean isSlotHighlighted(int progress, int total) {
                    if (!isCancelled()) {
                        publishProgress(progress, total);
                    }
                    return isCancelled();
                }
            });
        }

        @Override
        protected Uri doInBackground(Void... params) {
            return renderCollage(params);
        }

        @Override
        protected void onPostExecute(Uri uri) {
            notifyListener(uri);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            handleProgress(values);
        }


        @Override
        protected void onCancelled(Uri uri) {
            discardSaved(uri);
        }
    }

    //region Constructors
    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnTouchListener(this);
        // Software rendering lets the shadow layer on shadowPaint show for the frame rectangle,
        // which hardware acceleration did not draw for shapes on older Android versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.templateHandler = new CollageEditView(context);
        this.freeTouchHandler = new CollageLayoutView(context);
        this.templateHandler.setChangeListener(CollageView.this);
        this.freeTouchHandler.setChangeListener(CollageView.this);
        this.activeHandler = this.templateHandler;

        // Light grey 64 x 64 bitmap used for photos whose load fails or returns null.
        this.placeholderBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        new Canvas(placeholderBitmap).drawColor(Color.LTGRAY);
    }

    public CollageView(Context context) {
        this(context, null);
    }
    //endregion

    //region Overrides
    @Override
    protected void onDraw(Canvas canvas) {
        // Shares the lock with SaveTask's render, since both read and rewrite the layout state in
        // drawCollage.
        synchronized (this) {
            drawCollage(canvas, true);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only an event the handler consumes marks a redraw; otherwise false lets normal View
        // touch handling run.
        if (activeHandler.onTouch(v, event)) {
            redrawPending = true;
            invalidate();
            return true;
        }
        return false;
    }

    @Override
    public void onChanged() {
        redrawPending = true;
        invalidate();
    }
    //endregion

    //region Public methods
    public void saveCollage(OnImageSavedListener listener) {
        // Each call replaces saveTask, so isSaving reflects only the latest save.
        saveTask = new SaveTask(getContext(), listener);
        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setupCollage(JSONObject template, ArrayList<String> imagePaths, OnPhotosLoadedListener listener) {
        // Null or empty paths leave the current collage untouched.
        if (imagePaths == null || imagePaths.size() == 0) {
            return;
        }

        redrawPending = true;
        this.template = template;

        photos.clear();
        if (this.template == null) {
            // Free mode makes one item per path, with no outline.
            for (String path:imagePaths) {
                try {
                    PhotoItem item = new PhotoItem();
                    item.setPhotoPath(path);
                    photos.add(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            freeTouchHandler.setItems(photos);
            activeHandler = freeTouchHandler;
        } else {
            JSONArray frames;
            try {
                frames = this.template.getJSONArray("frames");
                int numFrame = frames.length();
                // Template mode needs exactly one path per frame; otherwise no photos are created
                // or loaded.
                if (numFrame != imagePaths.size()) {
                    return;
                }

                for (int i = 0; i < numFrame; i++) {
                    try {
                        // Each frame's "polygon" is a flat x,y array; a frame that fails to parse
                        // is skipped together with its path, so photos can end up shorter than
                        // frames.
                        JSONArray polygon = frames.getJSONObject(i).getJSONArray("polygon");
                        float [] poly = new float[polygon.length()];
                        for (int j = 0; j < poly.length; j++) {
                            poly[j] = (float)polygon.getDouble(j);
                        }
                        String path = imagePaths.get(i);
                        PhotoItem item = new PhotoItem();
                        item.setPhotoPath(path);
                        item.setPolygon(poly);
                        photos.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                templateHandler.setItems(photos);
                activeHandler = templateHandler;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Starts even if reading "frames" failed; the task snapshots photos as they are now.
        new LoadTask(getContext(), listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadTemplate(JSONObject template) {
        // Reuses the loaded photos and their bitmaps, giving them the template's outlines in order
        // and resetting each transform to defaults.
        redrawPending = true;
        this.template = template;

        if (this.template == null ) {
            for (PhotoItem item:photos) {
                item.getLocation().set(0,0);
                item.setAngle(0);
                item.setScale(1);
            }
            freeTouchHandler.setItems(photos);
            activeHandler = freeTouchHandler;
        } else {
            JSONArray frames;
            try {
                frames = this.template.getJSONArray("frames");
                int numFrame = frames.length();
                // A different count returns before any photo or the handler changes, and without
                // invalidating.
                if (numFrame != photos.size()) {
                    return;
                }

                for (int i = 0; i < numFrame; i++) {
                    try {
                        JSONArray polygon = frames.getJSONObject(i).getJSONArray("polygon");
                        float[] poly = new float[polygon.length()];
                        for (int j = 0; j < poly.length; j++) {
                            poly[j] = (float) polygon.getDouble(j);
                        }
                        photos.get(i).setPolygon(poly);
                        photos.get(i).getLocation().set(0,0);
                        photos.get(i).setAngle(0);
                        photos.get(i).setScale(1);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                templateHandler.setItems(photos);
                activeHandler = templateHandler;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        invalidate();
    }

    public void setAspectRatio(AspectRatio aspectRatio) {
        // Ignores null and the ratio already set; a change resets every photo's translation, angle
        // and scale and makes the next draw recompute the frame.
        if(aspectRatio!=null && this.aspectRatio != aspectRatio) {
            redrawPending = true;
            this.aspectRatio = aspectRatio;
            layoutDirty      = true;

            for (PhotoItem photo:photos) {
                photo.getLocation().set(0,0);
                photo.setAngle(0);
                photo.setScale(1);
            }
            invalidate();
        }
    }

    /**
     * Both handlers get the listener, so it keeps working after a mode switch.
     */
    public void setTouchingListener(OnEditStateListener listener){
        this.freeTouchHandler.setEditStateListener(listener);
        this.templateHandler.setEditStateListener(listener);
    }
    //endregion

    //region Getters & Setters
    public JSONObject toJson() {
        // Keys: "template" only when one is set, "photos" with each item's toJson() in list order,
        // and "aspectIndex".
        JSONObject    jsonObject = new JSONObject();
        try {
            if (template != null) {
                jsonObject.put("template", template);
            }

            JSONArray array = new JSONArray();
            for (PhotoItem item : photos) {
                array.put(item.toJson());
            }
            jsonObject.put("photos", array);
            jsonObject.put("aspectIndex", aspectRatio.getIndex());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public boolean isSaving() {
        return saveTask != null && saveTask.isSaving();
    }

    public void fromJson(JSONObject jsonData) {
        try {
             // A missing "template" key restores free mode.
             this.template = jsonData.has("template") ? jsonData.getJSONObject("template") : null;

            final JSONArray photoArray = jsonData.getJSONArray("photos");
            int n = photoArray.length();

            ArrayList<String> paths = new ArrayList<>();
            for (int i = 0; i < n; ++i) {
                paths.add(photoArray.getJSONObject(i).getString("photoPath"));
            }

            this.setupCollage(this.template, paths, new OnPhotosLoadedListener() {
                @Override
                public void onPhotosLoaded() {
                    // Runs on the UI thread once loading finishes, later than the setAspectRatio
                    // call below, so the transforms it resets are replaced here by the saved ones;
                    // loadFromJson also swaps each outline for the saved "frames".
                    int n = photoArray.length();
                    for (int i = 0; i < n; ++i) {
                        try {
                            if (i > CollageView.this.photos.size()) break;
                            CollageView.this.photos.get(i).loadFromJson(photoArray.getJSONObject(i));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });


            // Without "aspectIndex" the ratio falls back to index 0, RATIO_1_1.
            int aspectIndex = jsonData.has("aspectIndex") ? jsonData.getInt("aspectIndex") : 0;
            setAspectRatio(AspectRatio.values()[aspectIndex]);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public int getTemplateId() {
        // Free mode gives the photo count times 100, e.g. 3 photos give 300; with a template its
        // "id" string is parsed, and a missing or non-numeric id gives -1.
        try {
            if (template == null) {
                return photos.size() * 100;
            }
            return Integer.parseInt(template.getString("id"));

        } catch (Exception e) {
            return -1;
        }
    }

    public void release() {
        // Drops every bitmap reference, empties photos and recycles the placeholder.
        for (PhotoItem item:photos) {
            item.setBitmap(null);
        }
        photos.clear();
        if (placeholderBitmap != null && !placeholderBitmap.isRecycled()) {
            placeholderBitmap.recycle();
        }
        placeholderBitmap = null;
    }
    //endregion

    public boolean consumeRedrawFlag() {
        // Returns the flag as it was and clears it in finally, so two calls in a row give true
        // then false unless a change happens between them.
        try {
            return redrawPending;
        } finally {
            redrawPending = false;
        }
    }

    //region Painting
    private void drawCollage(Canvas canvas, boolean shadowed) {
        if (layoutDirty) {
            layoutDirty = false;
            // Dividing each canvas side by its ratio term compares the canvas with the target
            // ratio: a 1080 x 1920 canvas at 4:3 gives 270 < 640, so the frame keeps the full
            // width, its height becomes 1080 / 1.333 = 810 and it is centered at offsetY = (1920 -
            // 810) / 2 = 555. Equal values, like 1280 x 720 at 16:9 (80 and 80), use the whole
            // canvas.
            float newWidth  = (float) canvas.getWidth()  / aspectRatio.getWidth();
            float newHeight = (float) canvas.getHeight() / aspectRatio.getHeight();
            float realWidth = canvas.getWidth();
            float realHeight = canvas.getHeight();
            float realOffsetX = 0;
            float realOffsetY = 0;
            if (newWidth > newHeight) {
                realWidth   = realHeight * aspectRatio.getRatio();
                realOffsetX = (canvas.getWidth() - realWidth)/2;
            } else if (newWidth < newHeight) {
                realHeight  = realWidth / aspectRatio.getRatio();
                realOffsetY = (canvas.getHeight() - realHeight)/2;
            }

            // The border is 1/64 of the frame's long side, 16.875 in the 1080 x 810 example.
            float stroke = Math.max(realWidth, realHeight) / 64.0f;
            templateHandler.setBorderWidth(stroke);
            freeTouchHandler.setBorderWidth(stroke);

            float collage_margin = getContext().getResources().getDimension(R.dimen.clg_collage_margin);

            frameRect.set((int) realOffsetX, (int) realOffsetY, (int) (realOffsetX + realWidth), (int) (realOffsetY + realHeight));
            // Only the on-screen draw insets the frame by the margin and sets up the shadow; the
            // saved image fills its whole bitmap.
            if (shadowed) {
                frameRect.inset((int)collage_margin, (int)collage_margin);

                float space = getContext().getResources().getDimension(R.dimen.clg_collage_shadow_size);
                float shift = getContext().getResources().getDimension(R.dimen.clg_collage_shadow_shift);
                int   color = getContext().getResources().getColor(R.color.clg_collage_shadow_color);

                shadowPaint.setShadowLayer(space, 0, shift, color);
            }
        }

        if (shadowed) {
            // The shadow paint draws the frame with its shadow; the white fill below then covers
            // the rectangle, leaving only the shadow outside it.
            canvas.drawRect(frameRect, shadowPaint);
        }
        // Clipping first keeps the white fill and the handler's drawing inside the frame.
        canvas.clipRect(frameRect);

        canvas.drawColor(Color.WHITE);
        activeHandler.draw(canvas);
    }
    //endregion
}
