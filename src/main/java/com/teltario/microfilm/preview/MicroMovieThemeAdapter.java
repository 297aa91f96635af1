/*
 * Fills a grid of theme cells from the activity's theme repository and switches the previewed film
 * when a cell is tapped. getView creates or recycles a ThemeViewHolder, records it per position,
 * sets padding, the selection badge and the click listener, then hands off to bindThemeView for
 * the Glide thumbnail and the title. A tap that passes its checks calls setSourceId, which makes
 * the player item at index 0 play the chosen theme, stores the selected id and adds a music track
 * when none is enabled, before the grid is redrawn. Each theme is identified by its item's
 * getDuration() value, which is compared against the inherited sourceId.
 */
package com.teltario.microfilm.preview;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.media.MusicManager;
import com.teltario.microfilm.media.SlideManager;
import com.teltario.microfilm.project.FilmPreviewPlayer;
import com.teltario.selfiemaster.R;

public class MicroMovieThemeAdapter extends MicroMovieAdapter {

    /**
     * Views of one cell, kept as the view's tag so a recycled view reuses them; themeId -1 means
     * no theme id was read, and bindThemeView compares themeId with the current item to decide
     * whether to reload the thumbnail.
     */
    public class ThemeViewHolder {
        public long themeId = -1;
        public TextView titleView;
        public ImageView thumbnail;
        public View selectedBadge;
        public View themeView;
    }

    private String tag = "SlideAdapter";
    private Object lock = new Object();
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Position whose title bindThemeView marks selected, besides position 0; it starts at 1 and is
     * set by every tap that is not ignored for a busy preview, even when later checks stop the
     * theme switch.
     */
    private int selectedPosition = 1;
    /**
     * Holder last bound at each position, filled by getView and read by getItem and release; a
     * position that was never bound gives null.
     */
    private SparseArray<ThemeViewHolder> holders = new SparseArray<>();

    public MicroMovieThemeAdapter(final MicroMovieActivity activity) {
        super();
        this.activity = activity;
        // Start from the first item: refreshItems puts that item on the player, and getView treats
        // it as chosen while sourceId is unset.
        sTypeId = 0;
    }

    private View.OnClickListener createClickListener(final int position, final View v) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignore clicks while the preview is busy.
                if(activity.isPreviewBusy())return;
                // Stored before the checks below, so the title highlight follows this cell on its
                // next bind even when no theme switch happens.
                selectedPosition = position;

                if(!activity.canShowPreview())return;
                // With an empty media list the tap goes no further.
                if(((MicroFilmImpl)activity.getApplicationContext()).getMediaList().size()==0){
                    return;
                }

                ImageView red_dot = (ImageView)v.findViewById(R.id.micromovie_theme_select_badge);
                // A new item loses its dot on the tap; the stored new flag is cleared only when
                // the item is also flagged, but the dot is hidden either way.
                if(activity.themeRepository.isNewAt(position)){
                    if(activity.themeRepository.isFlaggedAt(position)){
                        activity.themeRepository.clearNewFlag(position);
                    }
                    red_dot.setVisibility(View.INVISIBLE);
                }

                // An item whose id equals 10000000000000L cannot be chosen by a tap; getView also
                // pads it differently.
                if(((SlideManager)activity.themeRepository).getItemAt(position).getDuration() == 10000000000000L) {
                    return;
                }

                // Tapping the current theme skips the switch; a different id goes through
                // setSourceId and a full redraw so the badge moves to this cell.
                if(sourceId != ((SlideManager)activity.themeRepository).getItemAt(position).getDuration()){
                    setSourceId(((SlideManager)activity.themeRepository).getItemAt(position).getDuration());
                    notifyDataSetChanged();

                    // Runs only if the track of the player item at index 0 is still disabled after
                    // setSourceId; a flagged theme is added with its title as the second argument
                    // and -1 as the fifth, any other with the path and duration MusicManager gives
                    // for item 0's frame index.
                    if(!activity.musicStore.isEnabled(activity.themeRepository.getItemByIndex(0).getId())){
                        if(activity.themeRepository.isFlaggedAt(position)){
                            activity.musicStore.addTrack(activity.themeRepository.getIdAt(0),
                                    activity.themeRepository.getTitleAt(position),
                                    null,
                                    0,
                                    -1,
                                    false,
                                    true);
                        } else {
                            activity.musicStore.addTrack(activity.themeRepository.getIdAt(0),
                                    MusicManager.getThemePath(activity.themeRepository.getItemByIndex(0).getFrameIndex()),
                                    null,
                                    0,
                                    MusicManager.getThemeDuration(activity.themeRepository.getItemByIndex(0).getFrameIndex()),
                                    false,
                                    true);
                        }
                    }
                }

                // Reached on every tap that passed the checks above, whether or not the theme
                // changed.
                sendMessage(0);
            }

        };
    }

    /**
     * Called from getView only after padding, the badge state and the click listener are set, for
     * an existing item while the repository is paused.
     */
    public void bindThemeView(final int position, View v, ThemeViewHolder holder, int mThemeItemWidth) {

        final int mThemeSelectWidth = activity.getResources().getDimensionPixelSize(R.dimen.asus_micromovie_theme_select_width);
        final int mThemeItemImageWidth = activity.getResources().getDimensionPixelSize(R.dimen.asus_micromovie_theme_image_width);
        final int mThemeItemImageHeight = activity.getResources().getDimensionPixelSize(R.dimen.asus_micromovie_theme_height);

        // The item's getDuration() value serves as the theme id; for example, a holder at id 5
        // bound to an item with id 7 reloads, a holder already at 7 reloads only if its position's
        // flag was set, and an item id of -1 reloads only through the flag.
        long themeId = ((SlideManager)activity.themeRepository).getItemAt(position).getDuration();

        // The holder id and loadedFlags are read and updated together under lock, so a reload
        // decision and its flag reset stay paired.
        synchronized (lock) {
            // Reload the thumbnail only for a new theme or when it is flagged for reload.
            if ((themeId != -1 && holder.themeId != themeId) || loadedFlags.get(position)) {
                holder.themeId = themeId;
                holder.thumbnail.setBackgroundColor(Color.WHITE);
                // The icon comes from the repository item found by the holder.themeId just stored,
                // cropped to fill the view, with the white background behind it.
                Glide.with(activity).load(((SlideManager)activity.themeRepository).getItemById(holder.themeId).getSettings().iconResId).centerCrop().into(holder.thumbnail);
                // Clearing the flag makes later binds of the same theme skip the load.
                loadedFlags.set(position, false);
            }
        }

        // The selection badge takes the thumbnail image's size and sits at the top of the cell.
        android.widget.RelativeLayout.LayoutParams mSelectedRLP = new android.widget.RelativeLayout.LayoutParams(mThemeItemImageWidth, mThemeItemImageHeight);
        mSelectedRLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        holder.selectedBadge.setLayoutParams(mSelectedRLP);

        holder.titleView.setText(((SlideManager)activity.themeRepository).getItemAt(position).getLocalizedTitle(false));
        holder.titleView.setClickable(true);
        holder.titleView.setFocusable(true);
        holder.titleView.setFocusableInTouchMode(true);

        // Position 0 is always shown selected, together with the last tapped position.
        if(position == 0 || position == selectedPosition){
            holder.titleView.setSelected(true);
        }else{
            holder.titleView.setSelected(false);
        }
    }

    /**
     * The argument is a theme id: the item with that id becomes the film of the player item at
     * index 0, and the selected id is stored before the music check. A track is added when item 0
     * has none or its track is disabled, using the title for a flagged theme or MusicManager's
     * theme path and duration otherwise. The parent's setSourceId runs last.
     */
    @Override
    public void setSourceId(long filePath) {
        ((FilmPreviewPlayer)activity.themeRepository.getItemByIndex(0)).setFilm(((SlideManager)activity.themeRepository).getItemById(filePath));
        
        activity.orderStore.setSelectedId(activity.themeRepository.getItemByIndex(0).getId());

        if(activity.musicStore.getTrack(activity.themeRepository.getItemByIndex(0).getId()) == null
               || !activity.musicStore.isEnabled(activity.themeRepository.getItemByIndex(0).getId())
               ){
            
            if(activity.themeRepository.isFlagged(filePath)){
                activity.musicStore.addTrack(activity.themeRepository.getIdAt(0),
                        activity.themeRepository.getTitle(filePath),
                        null,
                        0,
                        -1,
                        false,
                        true);
                
            }else{
                activity.musicStore.addTrack(activity.themeRepository.getIdAt(0),
                        MusicManager.getThemePath(activity.themeRepository.getItemByIndex(0).getFrameIndex()),
                        null,
                        0,
                        MusicManager.getThemeDuration(activity.themeRepository.getItemByIndex(0).getFrameIndex()),
                        false,
                        true);
            }
        
        }
        
        super.setSourceId(filePath);
    }

    /**
     * Reapplies the theme at position sTypeId after the parent's refresh, looking it up by
     * position rather than by id, with the same music rule as setSourceId but without storing a
     * selected id or calling the parent's setSourceId.
     */
    @Override
    public void refreshItems() {
        super.refreshItems();

        ((FilmPreviewPlayer)activity.themeRepository.getItemByIndex(0)).setFilm(((SlideManager)activity.themeRepository).getItemAt(sTypeId));
        
        if(activity.musicStore.getTrack(activity.themeRepository.getItemByIndex(0).getId()) == null
                || !activity.musicStore.isEnabled(activity.themeRepository.getItemByIndex(0).getId())
                ){

            if(activity.themeRepository.isFlaggedAt(sTypeId)){
                activity.musicStore.addTrack(activity.themeRepository.getIdAt(0),
                         activity.themeRepository.getTitleAt(sTypeId),
                         null,
                         0,
                         -1,
                         false,
                         true);
                 
            }else{
                activity.musicStore.addTrack(activity.themeRepository.getIdAt(0),
                         MusicManager.getThemePath(activity.themeRepository.getItemByIndex(0).getFrameIndex()),
                         null,
                         0,
                         MusicManager.getThemeDuration(activity.themeRepository.getItemByIndex(0).getFrameIndex()),
                         false,
                         true);
            }
        
         }
    }

    /**
     * Recycles the bitmap of each bound thumbnail that holds a BitmapDrawable, walking positions 0
     * to getCount() - 1 and skipping those without a holder, before the parent releases its own
     * state.
     */
    @Override
    public void release(){
        for(int i=0;i<getCount();i++){
            ThemeViewHolder holder = (ThemeViewHolder)getItem(i);
            if(holder!=null && holder.thumbnail!=null && holder.thumbnail.getDrawable() instanceof BitmapDrawable){
                ((BitmapDrawable)holder.thumbnail.getDrawable()).getBitmap().recycle();
            }
        }
        super.release();
    }

    /**
     * The holder of the view last bound at this position, or null.
     */
    @Override
    public Object getItem(int position) {
        return holders.get(position);
    }

    /**
     * Builds or recycles a cell: a new view gets its holder, a ripple background on Lollipop and
     * later, a theme id and a reload flag, while a recycled view drops its old click listener. The
     * listener, badge, padding and bound content are set again only when the item exists and the
     * repository is paused; otherwise the view is returned as it was.
     */
    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        ThemeViewHolder holder;
        if (v == null) {
            holder = new ThemeViewHolder();
            v = LayoutInflater.from(activity).inflate(R.layout.mov_asus_micromovie_slideshow, null);
            holder.themeView = v.findViewById(R.id.micromovie_theme);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                holder.themeView.setBackground(activity.getResources().getDrawable(R.drawable.mov_theme_ripple_selector));
            }
            holder.thumbnail = (ImageView)v.findViewById(R.id.micromovie_theme_pic);
            if(((SlideManager)activity.themeRepository).getItemAt(position)!=null){
                holder.themeId = ((SlideManager)activity.themeRepository).getItemAt(position).getDuration();
            }else{
                holder.themeId = -1;
            }
            holder.selectedBadge = v.findViewById(R.id.micromovie_theme_select);
            holder.titleView = (TextView)v.findViewById(R.id.micromovie_theme_name);

            if(holder.themeId!=-1){
                // The flag makes the next bindThemeView load this cell's thumbnail even though
                // holder.themeId already matches the item.
                if(loadedFlags.size()!=0){
                    loadedFlags.set(position, true);
                }else {
                    loadedFlags.add(true);
                }

                // Transparent until bindThemeView loads the icon and paints the background white.
                holder.thumbnail.setBackgroundColor(Color.TRANSPARENT);
            }
            v.setTag(holder);
        } else {
            holder = (ThemeViewHolder) v.getTag();
            holder.themeView.setOnClickListener(null);
        }

        // Stored on every call, new or recycled, so getItem and release see the holder now showing
        // this position.
        holders.put(position, holder);

        if(((SlideManager)activity.themeRepository).getItemAt(position)!=null
            && activity.themeRepository.isPaused()
            ) {
            // With no theme chosen yet, the item at sTypeId counts as chosen, so one cell gets the
            // badge.
            if(sourceId==-1 && activity.themeRepository.isPaused()){
                sourceId = ((SlideManager)activity.themeRepository).getItemAt(sTypeId).getDuration();
            }
        
            v.setPadding(5, 5, 5, 5);
            // Every cell starts unmarked with the theme background behind its title; only the cell
            // whose id equals sourceId shows the badge with a transparent title.
            holder.selectedBadge.setVisibility(View.GONE);
            holder.themeView.setOnClickListener(createClickListener(position, v));
            holder.titleView.setBackgroundColor(activity.getResources().getColor(R.color.mov_slide_show_theme_background, null));

            if (((SlideManager)activity.themeRepository).getItemAt(position).getDuration() == sourceId) {
                holder.selectedBadge.setVisibility(View.VISIBLE);
                holder.titleView.setBackgroundColor(activity.getResources().getColor(R.color.transparent, null));
            }

            // In portrait every cell gets the bottom portrait gap; in landscape the
            // 10000000000000L item gets no padding and every other item gets the top landscape
            // gap.
            if(((SlideManager)activity.themeRepository).getItemAt(position).getDuration() == 10000000000000L) {
                if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    holder.themeView.setPadding(0, 0, 0, 0);
                } else{
                    holder.themeView.setPadding(0, 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.micromovie_theme_gap_portrait));
                }
            } else {
                if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    holder.themeView.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.micromovie_theme_gap_landscape), 0, 0);
                }else{
                    holder.themeView.setPadding(0, 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.micromovie_theme_gap_portrait));
                }
            }

            final int columns = activity.getResources().getInteger(R.integer.micromovie_theme_columns);
            int mColumnWidth;
            int mThemeItemWidth;
            final int mThemeSelectWidth = activity.getResources().getDimensionPixelSize(R.dimen.asus_micromovie_theme_select_width);

            if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){

                activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

                if(columns > 0){
                    mThemeItemWidth = displayMetrics.widthPixels;

                }else{
                    mColumnWidth = displayMetrics.widthPixels / mThemeSelectWidth;
                    final int padding = activity.getResources().getDimensionPixelSize(R.dimen.mov_micromovie_theme_padding);

                }
            }
            bindThemeView(position, v, holder, mThemeSelectWidth);

        }
        return v;
    }
}
