/*
 * Shows a grid of movie themes taken from activity.themeRepository and reacts to taps on them.
 * getView inflates or reuses a cell and its ViewHolder, and does nothing more until the repository
 * reports isPaused(). After that it sets the selection and entry-type indicators, works out a cell
 * size from resources and screen metrics, and hands off to bindItemSizedView or bindItemView. Both
 * bind methods either draw a thumbnail from bitmapCache or start a ThumbnailTask on the thread
 * pool, tracked per position in runningTasks under cacheLock. Click listeners update
 * selectedPosition, sourceId and pendingConfirm and report through sendMessage codes; refreshItems
 * registers a music track per theme, and release detaches drawables before the parent releases.
 */
package com.teltario.microfilm.preview;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.media.MusicManager;
import com.teltario.selfiemaster.R;

import java.lang.ref.WeakReference;

public class MicroThemeAdapter extends MicroMovieAdapter {

    /**
     * Loads one theme thumbnail off the UI thread. The holder is held weakly so a pending task
     * does not keep a discarded cell reachable, and the position is kept so the finished task can
     * remove its own entry from runningTasks.
     */
    private class ThumbnailTask extends AsyncTask<Integer, Void, Drawable> {

        private WeakReference<ViewHolder> mHolderRef;
        /**
         * Stays -1 until loadThumbnail records the position; showThumbnail removes nothing from
         * runningTasks while it is negative.
         */
        private int mPosition = -1;

        public ThumbnailTask(ViewHolder holder) {
            mHolderRef = new WeakReference<ViewHolder>(holder);
        }

        /**
         * Runs on the background thread through doInBackground. It returns null early if the
         * holder has been collected, the task is cancelled, the activity is destroyed or the
         * position is negative. holder.themeId is read when the task runs, not when it is
         * submitted, so a holder re-bound in the meantime loads its newer theme.
         */
        protected Drawable loadThumbnail(Integer... params) {
            ViewHolder holder = mHolderRef.get();
            Drawable thumbnail = null;
            // The position is recorded before the early-return checks, so showThumbnail can still
            // clear the runningTasks entry when no thumbnail is produced.
            mPosition = params[0];
            if (holder == null || isCancelled()
                    || activity.isDestroyed() || mPosition < 0) {
                return thumbnail;
            }

            // On a cache hit the stored drawable is reused. Otherwise the theme's background is
            // built and stored, and with a null cache it is built but not stored.
            if (bitmapCache != null && bitmapCache.get(holder.themeId) != null) {
                thumbnail = bitmapCache.get(holder.themeId);
            } else {
                try {
                    thumbnail = activity.themeRepository.findItemById(holder.themeId).createBackground(activity);
                    if (bitmapCache != null) {
                        bitmapCache.put(holder.themeId, thumbnail);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }
            }

            if (thumbnail == null) {
                Log.e(logTag, "Thumbnail is null at position: " + mPosition);
            }
            return thumbnail;
        }

        /**
         * Runs on the UI thread with the result of loadThumbnail. If the task was cancelled or the
         * activity destroyed, a non-null result is treated as a BitmapDrawable, its bitmap is
         * recycled and the reference is dropped.
         */
        protected void showThumbnail(Drawable thumbnail) {
            if ((isCancelled() || activity.isDestroyed()) && thumbnail != null) {
                ((BitmapDrawable) thumbnail).getBitmap().recycle();
                thumbnail = null;
            }
            // Code 4 is sent on every completion, whether or not a thumbnail was produced.
            sendMessage(4);
            // Uses the same lock that the bind methods hold while cancelling and replacing tasks,
            // so the entry for this position is not removed while another thread changes the map.
            synchronized (cacheLock) {
                if (runningTasks != null && mPosition >= 0) {
                    runningTasks.remove(mPosition);
                }
            }
            // Hands the possibly null drawable to AsyncTask's default onPostExecute, which does
            // nothing with it.
            super.onPostExecute(thumbnail);
        }

        @Override
        protected Drawable doInBackground(Integer... params) {
            return loadThumbnail(params);
        }

        @Override
        protected void onPostExecute(Drawable thumbnail) {
            showThumbnail(thumbnail);
        }
    }

    /**
     * Caches the child views of one inflated cell. It is stored as the cell's tag, so a reused
     * convertView skips the findViewById lookups.
     */
    public class ViewHolder {
        public View root;
        public ImageView thumb;
        public ImageView instagramBadge;
        public ImageView shadow;
        public ImageView check;
        public ImageView select;
        public View numberContainer;
        public ImageView icon;
        public TextView countText;
        public TextView nameText;
        public ImageView selectBadge;
        /**
         * -1 means no theme is bound. The bind methods compare this with the position's current
         * theme id to decide whether the thumbnail must be reloaded.
         */
        public long themeId = -1; // store themeID in order to maintain sync with position
    }

    /**
     * Index whose title is drawn selected. Taps set it and setMixSelected can set it; position 0
     * is drawn selected as well, whatever this holds.
     */
    private int selectedPosition;

    /**
     * The mix theme sits just before the default position; selecting it highlights that title.
     */
    public void setMixSelected(boolean selected) {
        // Only true changes anything, and false keeps the previous selection. For example,
        // getTypeId() returning 3 selects position 2.
        if (selected) {
            selectedPosition = getTypeId() - 1;
        }
    }
    /**
     * Set by a first tap on the edit entry; while it is true, the next tap on that entry sends
     * message 1 instead of 0. Taps on other entries clear it, and setPendingConfirm lets callers
     * set it.
     */
    private boolean pendingConfirm;
    private String logTag;
    /**
     * Reused buffer that getRealMetrics fills in portrait layout, so getView does not allocate a
     * new one per cell.
     */
    private DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Guards runningTasks against concurrent change by the bind methods and the finishing
     * ThumbnailTasks.
     */
    private Object cacheLock = new Object();

    /**
     * Builds the listener for one position. v is the cell view it was created with, used to find
     * the badge.
     */
    private View.OnClickListener createClickListener(final int position, final View v){
        return new View.OnClickListener(){
            @Override
            public void onClick(final View view) {
                // While a preview is busy the tap is ignored completely, and the selection is left
                // unchanged.
                if (activity.isPreviewBusy()) {
                    return;
                }
                // The selection is recorded before the remaining checks, so a tap still moves the
                // highlighted title when no preview can be shown or no media is loaded.
                selectedPosition = position;
                if (!activity.canShowPreview()) {
                    return;
                }
                // With no media items the tap stops here, after only selectedPosition has changed.
                if(((MicroFilmImpl)activity.getApplicationContext()).getMediaItems().size() == 0){
                    return;
                }

                // 10000000000000L is the "add theme" entry, 9999999999999L the "edit theme" entry
                if(activity.themeRepository.getIdAt(position) != 10000000000000L){
                    // Every entry except the add entry becomes the source. The media path is the
                    // theme id cast to int plus 1001, so id 5 gives "1006". notifyDataSetChanged
                    // then makes getView redraw the check marks.
                    setSourceId(activity.themeRepository.getItemByIndex(position).getId());
                    MicroMovieActivity.setMediaPath(Integer.toString((int) activity.themeRepository.getItemByIndex(position).getId() + 1001));
                    notifyDataSetChanged();
                }

                // The badge is looked up in the view captured when the listener was built, which
                // getView passes as the current convertView.
                ImageView selectBadge = (ImageView) v.findViewById(R.id.micromovie_theme_select_badge);
                // The badge is hidden for any new entry, but the stored new flag is cleared only
                // for flagged entries.
                if(activity.themeRepository.isNewAt(position)){
                    if (activity.themeRepository.isFlaggedAt(position)) {
                        activity.themeRepository.clearNewFlag(position);
                    }
                    selectBadge.setVisibility(View.INVISIBLE);
                }

                // The add entry clears pendingConfirm and sends 2. The edit entry sends 0 on its
                // first tap, which arms pendingConfirm, and 1 on the next tap. Any other entry
                // clears pendingConfirm and sends 0.
                if(activity.themeRepository.getIdAt(position) == 10000000000000L){
                    pendingConfirm = false;
                    sendMessage(2);
                }else{
                    if(activity.themeRepository.getIdAt(position) == 9999999999999L){
                        if(pendingConfirm){
                            sendMessage(1);
                            return;
                        }
                        pendingConfirm = true;
                    }else{
                        pendingConfirm = false;
                    }
                    sendMessage(0);
                }
            }
        };
    }

    /**
     * Used when the column-count resource is not positive. The picture layout is made a square of
     * side picWidthHeight, the thumbnail is centred in it, and then the thumbnail, count, title
     * and badge are bound.
     */
    public void bindItemView(int position, View convertView, ViewHolder holder, int picWidthHeight) {
        int width = activity.getResources().getDimensionPixelSize(R.dimen.asus_micromovie_theme_select_width);
        // Scales the image size by picWidthHeight divided by the select width. For example, image
        // 80, select 100 and picWidthHeight 90 give 72.
        int height = (int) (activity.getResources().getDimensionPixelSize(R.dimen.asus_micromovie_theme_image_width) * ((float) picWidthHeight / width));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(picWidthHeight, picWidthHeight);
        convertView.findViewById(R.id.micromovie_theme_pic_layout).setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams thumbnailParams = new RelativeLayout.LayoutParams(height, height);
        thumbnailParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        holder.thumb.setLayoutParams(thumbnailParams);
        long themeID = activity.themeRepository.getItemByIndex(position).getId();
        // Reloading is skipped only when the theme is unchanged (or there is none) and the
        // position's loaded flag is false, which the last bind sets after serving from the cache.
        // A true flag means a task was started, so the next bind starts a new one.
        if ((themeID == -1 || holder.themeId == themeID) && !this.loadedFlags.get(position)) {
        } else {
            // store themeId
            holder.themeId = themeID;
            holder.thumb.setBackgroundColor(Color.TRANSPARENT);
            // A cache hit is drawn at once and clears the flag. A miss sets the flag and starts a
            // background load.
            if(bitmapCache.get(holder.themeId) != null){
                this.loadedFlags.set(position, Boolean.valueOf(false));
                holder.thumb.setImageDrawable(bitmapCache.get(holder.themeId));
            }else{
                this.loadedFlags.set(position, Boolean.valueOf(true));
                synchronized (cacheLock) {
                    // Any earlier task for this position is cancelled and removed before the new
                    // one is stored, so runningTasks holds at most one task per position.
                    if (runningTasks.get(position) != null) {
                        runningTasks.get(position).cancel(true);
                        runningTasks.remove(position);
                    }
                    ThumbnailTask task = new ThumbnailTask(holder);
                    // THREAD_POOL_EXECUTOR lets several thumbnails load in parallel instead of on
                    // AsyncTask's serial executor. The position arrives as params[0].
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
                    runningTasks.put(position, task);
                }
            }
        }

        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(picWidthHeight, picWidthHeight);
        layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
        holder.select.setLayoutParams(layoutParams2);
        holder.countText.setText(String.valueOf(activity.themeRepository.getItemByIndex(position).getFrameCount()));

        holder.nameText.setText(activity.themeRepository.getItemByIndex(position).getLabel(false));
        holder.nameText.setClickable(true);
        holder.nameText.setFocusable(true);
        holder.nameText.setFocusableInTouchMode(true);
        // Position 0's title is always drawn selected, in addition to selectedPosition.
        if (position == 0 || position == selectedPosition){
            holder.nameText.setSelected(true);
        }else {
            holder.nameText.setSelected(false);
        }
        // The badge is changed here only for flagged entries; other entries keep the INVISIBLE
        // state getView set.
        if(activity.themeRepository.isFlaggedAt(position)){
            if(activity.themeRepository.isNewAt(position)){
                holder.selectBadge.setVisibility(View.VISIBLE);
            }else{
                holder.selectBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Used when the column-count resource is positive. The content block is picWidth wide, the
     * picture layout is a square of side picHeight, and the picture keeps a square the size of a
     * theme drawable resource. Reload and text binding follow the same rules as bindItemView.
     */
    public void bindItemSizedView(int position, View convertView, ViewHolder holder, int picWidth, int picHeight) {
        // content
        RelativeLayout relativeLayout = (RelativeLayout)convertView.findViewById(R.id.micromovie_theme_content);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(picWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(layoutParams);

        // image
        relativeLayout = (RelativeLayout) convertView.findViewById(R.id.micromovie_theme_pic_layout);
        layoutParams = new RelativeLayout.LayoutParams(picHeight, picHeight);
        relativeLayout.setLayoutParams(layoutParams);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.micromovie_theme_pic);
        // The drawable's intrinsic width is the side of the picture, so the image keeps the
        // resource's size whatever the cell width.
        int picFrameHeight = activity.getResources().getDrawable(R.drawable.mov_asus_micromovie_theme_00).getIntrinsicWidth();
        layoutParams = new RelativeLayout.LayoutParams(picFrameHeight, picFrameHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(layoutParams);

        long themeID = activity.themeRepository.getItemByIndex(position).getId();
        // Same skip rule as in bindItemView: reload unless the theme is unchanged and the
        // position's loaded flag is false.
        if ((themeID == -1 || holder.themeId == themeID) && !this.loadedFlags.get(position)) {
        } else {
            // store themeId
            holder.themeId = themeID;

            holder.thumb.setBackgroundColor(Color.TRANSPARENT);
            if(bitmapCache.get(holder.themeId) != null){
                this.loadedFlags.set(position, Boolean.valueOf(false));
                holder.thumb.setImageDrawable(bitmapCache.get(holder.themeId));
            }else{
                this.loadedFlags.set(position, Boolean.valueOf(true));
                synchronized (cacheLock) {
                    if (runningTasks.get(position) != null) {
                        runningTasks.get(position).cancel(true);
                        runningTasks.remove(position);
                    }
                    ThumbnailTask task = new ThumbnailTask(holder);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
                    runningTasks.put(position, task);
                }
            }
        }

        // content
        holder.countText.setText(String.valueOf(activity.themeRepository.getItemByIndex(position).getFrameCount()));
        holder.nameText.setText(activity.themeRepository.getItemByIndex(position).getLabel(false));
        holder.nameText.setClickable(true);
        holder.nameText.setFocusable(true);
        holder.nameText.setFocusableInTouchMode(true);
        if (position == 0 || position == selectedPosition){
            holder.nameText.setSelected(true);
        }else {
            holder.nameText.setSelected(false);
        }
        if(activity.themeRepository.isFlaggedAt(position)){
            if(activity.themeRepository.isNewAt(position)){
                holder.selectBadge.setVisibility(View.VISIBLE);
            }else{
                holder.selectBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Lets a caller arm or clear the two-tap confirmation of the edit entry.
     */
    public void setPendingConfirm(boolean pendingConfirm) {
        this.pendingConfirm = pendingConfirm;
    }

    /**
     * After the parent refresh, registers a track in musicStore for each position whose theme id
     * has none yet. Existing tracks are left as they are.
     */
    @Override
    public void refreshItems() {
        super.refreshItems();

        for (int i = 0; i < this.getCount(); i++) {
            if (activity.musicStore.getTrack(activity.themeRepository.getIdAt(i)) == null) {
                // A flagged entry takes its music path and name from the repository.
                if (activity.themeRepository.isFlaggedAt(i)) {
                    activity.musicStore.addTrack(activity.themeRepository.getIdAt(i),
                            activity.themeRepository.getMusicPath(i),
                            activity.themeRepository.getMusicName(i), 0,
                            -1, false, false);
                } else if (activity.themeRepository.getItemByIndex(i) == null){
                    // A position with no item gets no track. This check comes after the flag test,
                    // so a flagged position is handled first.
                    continue;
                } else {
                    // Any other theme gets a pattern path derived from its frame index, passed in
                    // the name argument with a null path.
                    activity.musicStore.addTrack(activity.themeRepository.getIdAt(i), null,
                            MusicManager.getPatternPathForTheme(activity.themeRepository.getItemByIndex(i).getFrameIndex()),
                            0, -1,
                            false, false);
                }
            }
        }
    }

    /**
     * Each getItem(i) is cast to ViewHolder, so the parent must return a holder for every index
     * below getCount().
     */
    @Override
    public void release () {
        // Drawables are detached from every non-null view before the parent releases its state.
        // The bitmaps are not recycled, since resource and cached bitmaps are shared.
        for (int i = 0; i < this.getCount(); i++) {
            if (((ViewHolder)this.getItem(i)).thumb != null) {
                ((ViewHolder)this.getItem(i)).thumb.setImageDrawable(null);
            }
            if (((ViewHolder)this.getItem(i)).instagramBadge != null) {
                ((ViewHolder)this.getItem(i)).instagramBadge.setImageDrawable(null);
            }
            if (((ViewHolder)this.getItem(i)).shadow != null) {
                ((ViewHolder)this.getItem(i)).shadow.setImageDrawable(null);
            }
            if (((ViewHolder)this.getItem(i)).check != null) {
                ((ViewHolder)this.getItem(i)).check.setImageDrawable(null);
            }
            if (((ViewHolder)this.getItem(i)).select != null) {
                ((ViewHolder)this.getItem(i)).select.setImageDrawable(null);
            }
            if (((ViewHolder)this.getItem(i)).icon != null) {
                ((ViewHolder)this.getItem(i)).icon.setImageDrawable(null);
            }
            if (((ViewHolder)this.getItem(i)).selectBadge != null) {
                ((ViewHolder)this.getItem(i)).selectBadge.setImageDrawable(null);
            }
        }
        super.release();
    }

    /**
     * A new view is inflated and given a fresh holder; a reused one takes its holder from the tag.
     * Cells get state, a listener and a size only once the repository reports isPaused().
     */
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.mov_asus_micromovie_theme, null);

            holder.root = convertView.findViewById(R.id.micromovie_theme);

            // Need to set background with ripple animation
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // The ripple selector is applied only on Lollipop and later.
                holder.root.setBackground(activity.getResources().getDrawable(R.drawable.mov_theme_ripple_selector));
            }

            holder.thumb = (ImageView) convertView.findViewById(R.id.micromovie_theme_pic);

            if (activity.themeRepository.getItemByIndex(i) != null) {
                holder.themeId = activity.themeRepository.getItemByIndex(i).getId();
            } else {
                // no theme at this position, keep the default value -1
                holder.themeId = -1;
            }

            holder.instagramBadge = (ImageView) convertView.findViewById(R.id.micromovie_theme_instagram);
            holder.shadow = (ImageView) convertView.findViewById(R.id.micromovie_theme_shadow);
            holder.check = (ImageView) convertView.findViewById(R.id.micromovie_theme_check);
            holder.select = (ImageView) convertView.findViewById(R.id.micromovie_theme_select);
            holder.numberContainer = convertView.findViewById(R.id.micromovie_theme_num);
            holder.icon = (ImageView) convertView.findViewById(R.id.micromovie_theme_icon);
            holder.countText = (TextView) convertView.findViewById(R.id.micromovie_theme_count);
            holder.nameText = (TextView) convertView.findViewById(R.id.micromovie_theme_name);
            holder.selectBadge = (ImageView) convertView.findViewById(R.id.micromovie_theme_select_badge);

            // Only cells with a theme get a true flag, which makes the bind methods start a load.
            // A non-empty list is updated at index i; an empty one gets a single element appended.
            if(holder.themeId != -1){
                if(loadedFlags.size() != 0) {
                    this.loadedFlags.set(i, Boolean.valueOf(true));
                } else {
                    this.loadedFlags.add(Boolean.valueOf(true));
                }
                holder.thumb.setBackgroundColor(Color.TRANSPARENT);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // The old listener is detached before rebinding; if the early return below is taken,
            // the reused cell stays unclickable.
            holder.root.setOnClickListener(null);
        }
        // Until the repository reports isPaused(), or when the position has no item, the view is
        // returned as inflated or reused, without sizing or a listener.
        if (activity.themeRepository.getItemByIndex(i) == null || !activity.themeRepository.isPaused()) {
            return convertView;
        }

        if(activity.themeRepository.isPaused()) {
            // Initialize sourceId once the themes are loaded.
            if (sourceId == -1L && activity.themeRepository.isPaused())
                sourceId = activity.themeRepository.getItemByIndex(sTypeId).getId();
        }

        // All indicators are reset on every bind because reused cells carry the previous
        // position's state; the ones that apply are turned back on below.
        convertView.setPadding(5, 5, 5, 5);
        holder.shadow.setVisibility(View.INVISIBLE);
        holder.check.setVisibility(View.INVISIBLE);
        holder.select.setVisibility(View.INVISIBLE);
        holder.numberContainer.setVisibility(View.VISIBLE);
        holder.selectBadge.setVisibility(View.INVISIBLE);
        holder.root.setOnClickListener(createClickListener(i, convertView));

        // The entry matching sourceId shows the shadow, check and select overlays.
        if (activity.themeRepository.getItemByIndex(i).getId() == sourceId) {
            holder.shadow.setVisibility(View.VISIBLE);
            holder.check.setVisibility(View.VISIBLE);
            holder.select.setVisibility(View.VISIBLE);
        }
        // Theme mode 1002 hides the count container for every entry.
        if(activity.getThemeMode() == 1002) {
            holder.numberContainer.setVisibility(View.INVISIBLE);
        }
        // 10000000000000L is the "add theme" entry, 9999999999999L the "edit theme" entry
        if(activity.themeRepository.getIdAt(i) == 10000000000000L) {
            // The add entry gets no padding in landscape and only the bottom gap in portrait. It
            // never shows the check, select or count, even when it matches sourceId.
            if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                holder.root.setPadding(0, 0, 0, 0);
            else
                holder.root.setPadding(0, 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.micromovie_theme_gap_portrait));
            holder.shadow.setBackgroundColor(Color.TRANSPARENT);
            holder.check.setVisibility(View.INVISIBLE);
            holder.select.setVisibility(View.INVISIBLE);
            holder.numberContainer.setVisibility(View.INVISIBLE);
        }else if(activity.themeRepository.getIdAt(i) == 9999999999999L){
            // The edit entry gets the top gap in landscape or the bottom gap in portrait. Its
            // shadow is tinted black at alpha 48 of 255 and its select overlay shows the edit
            // icon; the count is hidden when it has no frames.
            if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                holder.root.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.micromovie_theme_gap_landscape), 0, 0);
            else
                holder.root.setPadding(0, 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.micromovie_theme_gap_portrait));
            holder.shadow.setBackgroundColor(Color.argb(48, 0, 0, 0));
            holder.check.setVisibility(View.INVISIBLE);
            holder.select.setImageDrawable(activity.getResources().getDrawable(R.drawable.mov_minimovie_ic_themeedit));
            if(activity.themeRepository.getItemByIndex(i).getFrameCount() == 0){
                holder.numberContainer.setVisibility(View.INVISIBLE);
            }
        }else{
            // Regular entries use the same gaps as the edit entry, with a clear shadow and the
            // standard select drawable.
            if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                holder.root.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.micromovie_theme_gap_landscape), 0, 0);
            else
                holder.root.setPadding(0, 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.micromovie_theme_gap_portrait));
            holder.shadow.setBackgroundColor(Color.TRANSPARENT);
            holder.select.setImageDrawable(activity.getResources().getDrawable(R.drawable.mov_asus_micromovie_theme_select));
        }

        // Instagram badge
        if (activity.themeRepository.getItemByIndex(i).isLooping()) {
            holder.instagramBadge.setVisibility(View.VISIBLE);
        } else {
            holder.instagramBadge.setVisibility(View.INVISIBLE);
        }

        int columnNum = activity.getResources().getInteger(R.integer.micromovie_theme_columns);
        int width = activity.getResources().getDimensionPixelSize(R.dimen.asus_micromovie_theme_select_width);

        int widthHeight = 0;
        // Portrait with a positive column count divides the real screen width evenly. For example,
        // 1080 px over 4 columns gives 270, passed as picWidth with the select width as picHeight.
        if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // getRealMetrics reports the full display size without subtracting system decorations.
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            if (columnNum > 0) {
                widthHeight = (int)((float)metrics.widthPixels / (columnNum));
                bindItemSizedView(i, convertView, holder, widthHeight, width);
                return convertView;
            } else {
                // With no column resource, the number of columns is however many select widths
                // fit. For example, 1080 / 200 gives 5, and with 16 px padding the size is (1080 -
                // 50 - 32) / 5 * 0.9 = 179.
                int currentNumColumns = metrics.widthPixels /  width;
                int paddingSize = activity.getResources().getDimensionPixelSize(R.dimen.mov_micromovie_theme_padding);
                widthHeight = (int)(((float)metrics.widthPixels - 10 * currentNumColumns - paddingSize * 2) / currentNumColumns * 0.9f);
            }
        } else {
            if (columnNum > 0) {
                // Landscape with a positive column count uses 2.2 select widths for the content
                // width; for example, 200 gives 440.
                widthHeight = (int)((float)width * 2.2f);
                bindItemSizedView(i, convertView, holder, widthHeight, width);
                return convertView;
            } else {
                // Landscape without a column resource uses 90% of the select width; for example,
                // 200 gives 180.
                widthHeight = (int)((float)width * 0.90f);
            }
        }
        // Reached only when the column resource is not positive, in either orientation.
        bindItemView(i, convertView, holder, widthHeight);
        return convertView;
    }
}
