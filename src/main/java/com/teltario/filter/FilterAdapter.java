/*
 * Drives a horizontal strip of filter previews, each with a thumbnail, a label from the
 * filter_names string array and a selection marker. Thumbnail 0 is decoded from a drawable in the
 * constructor. Every other thumbnail is made lazily by running that image through
 * FilterManager.applyFilter on an AsyncTask and is cached. Clicks only report the adapter position
 * to the listener. The highlight moves only through setSelectedIndex, which redraws the old and
 * new items and scrolls a neighbour of the selection into view.
 */
package com.teltario.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.selfiemaster.R;

/**
 * {@link RecyclerView.Adapter} for showing filter items in {@link RecyclerView}.
 */
class FilterAdapter extends RecyclerView.Adapter {

    interface FilterSelectListener{
        void onFilterSelected(int index);
    }

    private Context context;
    private LinearLayoutManager layoutManager;
    private SpacingDecoration decoration;
    private RecyclerView recyclerView;

    /**
     * Item count comes from FilterManager.filterNames, so this resource array needs at least that
     * many entries in the same order.
     */
    private String[] filterNames;
    /**
     * Previews by filter index; a null entry is still to be rendered. Entry 0 is the unfiltered
     * source for all the others.
     */
    private Bitmap[] thumbnails = new Bitmap[FilterManager.filterNames.length];
    private int selectedIndex = 0;

    private FilterSelectListener listener;

    FilterAdapter(Context context, FilterSelectListener listener) {
        super();
        this.context = context;
        decoration = new SpacingDecoration(this.context);
        layoutManager = new SmoothLinearLayoutManager(this.context);

        this.listener = listener;
        filterNames = this.context.getResources().getStringArray(R.array.filter_names);
        thumbnails[selectedIndex] = BitmapFactory.decodeResource(this.context.getResources(),
                R.drawable.selfie_master_photo_filterphoto);
    }

    /**
     * Tags the view before any async work so a recycled view can tell whether a finished result
     * still belongs to it. Until the preview is ready, the unfiltered image is shown.
     */
    private void loadThumbnail(final ImageView imageView, final int index) {
        imageView.setTag(index);
        Bitmap thumb = thumbnails[index];
        if (thumb != null) {
            imageView.setImageBitmap(thumb);
        } else {
            imageView.setImageBitmap(thumbnails[0]);

            // applyFilter makes its own temporary GL context, so rendering works on the background
            // thread. execute() queues tasks on AsyncTask's serial executor, so previews render
            // one after another.
            new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... voids) {
                    return FilterManager.applyFilter(context, thumbnails[0], FilterManager.filterNames[index]);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // Runs on the main thread. The cache is filled even if the view has moved on,
                    // but the tag check keeps a stale result off it: a view bound to item 5 and
                    // then rebound to 9 keeps item 9's image. A null result leaves the entry
                    // empty, so the next bind tries again.
                    thumbnails[index] = bitmap;
                    if (Integer.valueOf(index).equals(imageView.getTag())) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }.execute();
        }
    }

    /**
     * Scroll near the selected item if it is not in current viewport.
     */
    private void scrollNearSelected() {
        // With no fully visible item both positions are RecyclerView.NO_POSITION, no view is found
        // and the method returns early.
        int firstCompletePos = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastCompletePos = layoutManager.findLastCompletelyVisibleItemPosition();
        View firstView = layoutManager.findViewByPosition(firstCompletePos);
        View lastView = layoutManager.findViewByPosition(lastCompletePos);

        if (firstView == null || lastView == null) {
            return;
        }

        if (firstView.getRight() < firstView.getWidth() / 2) {
            // firstView is less than half visible
            firstCompletePos++;
        }

        if (recyclerView.getWidth() - lastView.getLeft() < lastView.getWidth()) {
            // lastView is only partly visible
            lastCompletePos--;
        }



        // Example: with items 3 to 7 counted as visible, selecting 3 scrolls to 2 and selecting 7
        // scrolls to 8, so a neighbour shows. Selecting 5 does not scroll. At either end of the
        // list the target is the item itself.
        if (selectedIndex <= firstCompletePos) {
            // Scroll left near selected item
            if (selectedIndex > 0) {
                layoutManager.smoothScrollToPosition(recyclerView, null, selectedIndex - 1);
            } else {
                // selectedIndex at the start, has nothing to scroll
                layoutManager.smoothScrollToPosition(recyclerView, null, selectedIndex);
            }
        } else if (selectedIndex >= lastCompletePos) {

            if (selectedIndex < FilterManager.filterNames.length - 1) {
                // Scroll right near selected item
                layoutManager.smoothScrollToPosition(recyclerView, null, selectedIndex + 1);
            } else {
                // selectedIndex at the end, has nothing to scroll
                layoutManager.smoothScrollToPosition(recyclerView, null, selectedIndex);
            }
        }
        // else the selectedIndex is completely visible already, no need to scroll
    }

    @Override
    public int getItemCount() {
        return FilterManager.filterNames.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
        bindItem((FilterViewHolder) vh, i);
    }

    public void bindItem(FilterViewHolder vh, int i) {
        // Rebinding after notifyItemChanged reuses views, so the marker and background are set for
        // both states. A colour of 0 is transparent.
        boolean selected = selectedIndex == i;

        loadThumbnail(vh.thumbnail, i);
        vh.label.setText(filterNames[i]);
        vh.selectionIndicator.setVisibility(selected ? View.VISIBLE : View.GONE);
        vh.label.setBackgroundColor(
                selected ? 0 : context.getColor(R.color.filter_unselected_item));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return createFilterViewHolder(parent, i);
    }

    public FilterViewHolder createFilterViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(
                R.layout.filter_item, parent, false);
        return new FilterViewHolder(v);
    }

    /**
     * A LayoutManager can belong to only one RecyclerView at a time, so any previous view is
     * detached first. Detaching also removes the decoration, so it is never added twice.
     */
    void attachToRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null)
            detachFromRecyclerView();

        this.recyclerView = recyclerView;

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(this);
        recyclerView.addItemDecoration(decoration);
    }

    void detachFromRecyclerView() {
        if (this.recyclerView != null) {
            this.recyclerView.setLayoutManager(null);
            this.recyclerView.removeItemDecoration(decoration);
            this.recyclerView.setAdapter(null);
            this.recyclerView = null;
        }
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Get selected filter name
     *
     * @return filter name string
     */
    String getSelectedName() {
        return filterNames[selectedIndex];
    }

    /**
     * filterIndex must lie within the item count. Both notifications go out before the scroll so
     * the old highlight is cleared and the new one drawn.
     */
    void setSelectedIndex(int filterIndex) {
        notifyItemChanged(selectedIndex); // Redraw old selection
        selectedIndex = filterIndex;
        notifyItemChanged(selectedIndex); // Draw new selection

        // Bring filterIndex into view
        scrollNearSelected();
    }


    class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View selectionIndicator;
        private ImageView thumbnail;
        private TextView label;

        FilterViewHolder(View view) {
            super(view);
            selectionIndicator = view.findViewById(R.id.selection);
            thumbnail = (ImageView) view.findViewById(R.id.iv);
            label = (TextView) view.findViewById(R.id.tv);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() is RecyclerView.NO_POSITION (-1) while the item is being
            // removed or pending a data change; the listener receives that value as is.
            listener.onFilterSelected(getAdapterPosition());
        }
    }

    /**
     * Horizontal layout manager with a custom smooth scroll speed.
     */
    private static class SmoothLinearLayoutManager extends LinearLayoutManager {

        SmoothLinearLayoutManager(Context context) {
            super(context, HORIZONTAL, false);
        }

        @Override
        public void smoothScrollToPosition(final RecyclerView recyclerView, RecyclerView.State state, final int position) {
            LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    return SmoothLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // Milliseconds per pixel: 100 divided by densityDpi makes one inch of travel
                    // take 100 ms. At 480 dpi each pixel takes about 0.21 ms.
                    return 100f / displayMetrics.densityDpi;
                }
            };
            linearSmoothScroller.setTargetPosition(position);
            startSmoothScroll(linearSmoothScroller);
        }
    }

    private static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        SpacingDecoration(Context context) {
            spacing = context.getResources().getDimensionPixelOffset(R.dimen.filter_item_spacing);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only items after the first get left spacing, so gaps fall between items; a view with
            // no adapter position (-1) gets none.
            int pos = parent.getChildAdapterPosition(view);
            if (pos > 0) {
                // Skip spacing for first item.
                outRect.left = spacing;
            }
        }
    }
}
