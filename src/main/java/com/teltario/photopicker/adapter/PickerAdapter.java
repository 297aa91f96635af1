/*
 * Drives a grid of photos and videos in which the user picks items in order, up to a limit. Each
 * bind resets the cell, shows the item's one-based place in the selection and a video badge, and
 * starts a background thumbnail task. Each task checks the holder's current position against the
 * position it was started for, so a recycled cell never gets a stale image, and records in
 * brokenPaths whether the thumbnail failed; onClick refuses items marked broken. Clicks toggle
 * membership in selectedItems and report the index in that list to the listener, and a long click
 * opens PhotoViewActivity for the item.
 */
package com.teltario.photopicker.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.teltario.photopicker.PhotoViewActivity;
import com.teltario.photopicker.ThumbnailLoader;
import com.teltario.photopicker.view.PickerItemView;
import com.teltario.selfiemaster.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PickerAdapter extends PickerBaseAdapter implements View.OnClickListener, View
        .OnLongClickListener {

    /**
     * Read only in onBindViewHolder to flag cells in the first column; the constructor and
     * setColumns keep it at least 1, so the modulo there never divides by zero.
     */
    private int columns;
    /**
     * With the default of 1 only a single item can be picked; a value of 0 or less blocks every
     * new selection, because size < maxSelect never holds.
     */
    private int maxSelect = 1;
    /**
     * Ordered by when each item was picked; position i here is shown as number i + 1 on the cell.
     * Entries are the same objects as in items and are matched by reference.
     */
    private ArrayList<PhotoItem> selectedItems = new ArrayList<>();
    private OnSelectionChangeListener listener;
    /**
     * Keyed by thumbnail URI: true once a load returned no bitmap, false once one succeeded, and
     * absent until a load for that URI has finished on a still-bound cell.
     */
    private HashMap<String, Boolean> brokenPaths = new HashMap<>();
    /**
     * Tasks started and not yet shown; its size decides which executor a new task runs on.
     */
    private ArrayList<AsyncTask> loadingTasks = new ArrayList<>();

    public PickerAdapter(Context context) {
        super(context);
        columns = 1;
    }

    public void setColumns(int columns) {
        if (columns < 1) {
            columns = 1;
        }
        this.columns = columns;
    }

    public void setMaxSelect(int maxSelect) {
        this.maxSelect = maxSelect;
    }

    public void setSelectionListener(OnSelectionChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Rebinds only the rows whose item is currently selected, so their number badges redraw; rows
     * that lost their selection are not touched.
     */
    public void refreshSelection() {
        int count = items.size();
        for (int index = 0; index < count; index++) {
            if (selectedItems.contains(items.get(index))) {
                notifyItemChanged(index);
            }
        }
    }

    /**
     * Refreshes the row that shows the given item.
     */
    public void refreshItem(PhotoItem item) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            if (items.get(i) == item) {
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Paths come out in selection order, matching the numbers shown on the cells.
     */
    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (PhotoItem photo : selectedItems) {
            paths.add(photo.getPath());
        }
        return paths;
    }

    /**
     * Matches each path against the current items without regard to case and takes the first
     * match, so setItems must come first; unknown paths are skipped, a path listed twice adds its
     * item twice, and a null list leaves the selection empty. No row is notified here.
     */
    public void setSelectedPaths(ArrayList<String> list) {
        selectedItems.clear();

        if (list == null) {
            return;
        }
        int count = items.size();
        for (String path : list) {
            for (int i = 0; i < count; i++) {
                if (items.get(i).getPath().equalsIgnoreCase(path)) {
                    selectedItems.add(items.get(i));
                    break;
                }
            }
        }
    }

    /**
     * Returns the adapter's own list, so changes made by the caller change the selection too.
     */
    public ArrayList<PhotoItem> getSelectedItems() {
        return selectedItems;
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Finds the first selected row before clearing, since afterwards no row is known to show a
     * number; with 10 items and the first selected at 4, rows 4 to 9 are rebound. If nothing is
     * selected, firstIndex stays 0 and every row is rebound.
     */
    public void resetSelection() {
        int count = items.size();
        if (count == 0) {
            return;
        }

        // find first selected item
        int firstIndex = 0;
        for (int index = 0; index < count; index++) {
            if (selectedItems.contains(items.get(index))) {
                firstIndex = index;
                break;
            }
        }
        selectedItems.clear();
        notifyItemRangeChanged(firstIndex, count - firstIndex);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(R.layout
                .ppk_item_view_picker_adapter, null);
        return new PickerViewHolder(root);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoItem item = items.get(position);
        PickerViewHolder viewHolder = (PickerViewHolder) holder;
        // Stored so the thumbnail tasks can tell whether this holder has since been bound to
        // another row.
        viewHolder.position = position;
        viewHolder.thumbnail.setImageBitmap(null);
        // With 3 columns, positions 0, 3 and 6 are flagged as left-side items.
        viewHolder.thumbnail.setLeftSideItem(position % columns == 0);
        viewHolder.root.setTag(position);
        viewHolder.root.setOnClickListener(this);
        viewHolder.root.setOnLongClickListener(this);

        if (selectedItems.contains(item)) {
            // find index number
            int index = -1;
            int count = selectedItems.size();
            for (int i = 0; i < count; i++) {
                if (selectedItems.get(i) == item) {
                    index = i;
                    break;
                }
            }
            // One-based, so the second item picked shows 2; -1 is passed for unselected items.
            viewHolder.thumbnail.setDisplayNum(index + 1);
        } else {
            viewHolder.thumbnail.setDisplayNum(-1);
        }

        int visibility = (item.getType() == PhotoItem.MediaType.VIDEO) ? View.VISIBLE : View
                .GONE;
        viewHolder.videoIcon.setVisibility(visibility);

        // set progressBar visible
        viewHolder.progressBar.setVisibility(View.VISIBLE);

        // load thumbnail
        loadThumbnail(viewHolder, item, position);
    }

    /**
     * Videos get VideoThumbnailTask and everything else gets the photo task; the task is recorded
     * in loadingTasks before it starts.
     */
    private void loadThumbnail(PickerViewHolder holder, PhotoItem item, int position) {
        AsyncTask task;
        if (item.getType() == PhotoItem.MediaType.VIDEO) {
            task = new VideoThumbnailTask(holder, item, position);
        } else {
            task = new ThumbnailTask(holder, item, position);
        }
        synchronized (this) {
            loadingTasks.add(task);
        }

        // Once more than 100 tasks are pending, new ones go through execute(), which runs them one
        // after another on AsyncTask's serial executor instead of the shared thread pool.
        if (loadingTasks.size() > 100) {
            task.execute(new Void[0]);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the position stored by onBindViewHolder for this row.
        int position = (int) v.getTag();
        PhotoItem item = items.get(position);

        // in case of broken path, ignore event
        if (brokenPaths.get(item.getThumbnailUri()) != null && brokenPaths.get(item
                .getThumbnailUri())) {
            Toast.makeText(context, R.string.file_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        // find index of selected item
        int index = -1;
        int count = selectedItems.size();
        for (int i = 0; i < count; i++) {
            if (selectedItems.get(i) == item) {
                index = i;
                break;
            }
        }

        // Removing shifts every later selected item down one place, so each of them is rebound to
        // show its new number; deselecting the 2nd of 4 makes the old 3rd and 4th show 2 and 3.
        if (index >= 0) {
            selectedItems.remove(index);
            // notify listener
            if (listener != null) {
                listener.onItemDeselected(index);
            }
            // force refresh UI for deselection
            notifyItemChanged(position);
            // update all items followed
            for (int i = index; i < selectedItems.size(); i++) {
                refreshItem(selectedItems.get(i));
            }
        } else {
            // A new item goes to the end of the selection, and the listener gets its index there.
            if (selectedItems.size() < maxSelect) {
                selectedItems.add(item);
                if (listener != null) {
                    listener.onItemSelected(selectedItems.size() - 1);
                }
                notifyItemChanged(position);
            } else {
                // The string resource takes maxSelect as its format argument.
                String msg = String.format(context.getString(R.string
                        .select_at_most_photos), maxSelect);
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Opens the viewer with the item's path under the "PHOTO_PATH" extra; returning true
        // consumes the long press.
        int position = (int) v.getTag();
        PhotoItem item = items.get(position);
        Intent intent = new Intent(context, PhotoViewActivity.class);
        intent.putExtra("PHOTO_PATH", item.getPath());
        context.startActivity(intent);
        return true;
    }

    public interface OnSelectionChangeListener {
        void onItemSelected(int index);

        void onItemDeselected(int index);
    }

    /**
     * Decodes on a worker thread through doInBackground, then applies the result on the main
     * thread through onPostExecute; subclasses change only decodeThumbnail.
     */
    private class ThumbnailTask extends AsyncTask {
        // strong reference
        protected PickerViewHolder holder;
        protected PhotoItem item;
        protected int position;

        ThumbnailTask(PickerViewHolder holder, PhotoItem item, int position) {
            this.holder = holder;
            this.item = item;
            this.position = position;
            // reset ImageView bitmap
            holder.thumbnail.setImageBitmap(null);
        }

        /**
         * Returns null without decoding when the holder has been rebound to another position since
         * the task was made.
         */
        protected Bitmap decodeThumbnail(Void... params) {
            // do not load bitmap if the holder is rebounded
            if (holder.position != position) {
                return null;
            }
            return ThumbnailLoader.loadPhotoThumbnail(context, item.getThumbnailUri(), item
                    .getExifOrientation());
        }

        /**
         * Views and brokenPaths change only if the holder still shows this task's position, but
         * the task leaves loadingTasks either way, so the pending count keeps falling.
         */
        protected void showThumbnail(Bitmap bitmap) {
            // check if holder is rebounded
            if (holder.position == position) {
                // reset to the desired bitmap to use
                if (bitmap == null) {
                    // A null bitmap here means the loader failed, so the broken icon is shown and
                    // the URI is marked broken, which makes onClick refuse the item.
                    holder.thumbnail.setImageResource(R.drawable.asus_gallery_photoicon_broken);
                    brokenPaths.put(item.getThumbnailUri(), true);
                } else {
                    holder.thumbnail.setImageBitmap(bitmap);
                    brokenPaths.put(item.getThumbnailUri(), false);
                }
                // clear the loading icon
                holder.progressBar.setVisibility(View.INVISIBLE);
            }
            synchronized (this) {
                loadingTasks.remove(this);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeThumbnail((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showThumbnail((Bitmap) result);
        }
    }

    /**
     * Loads a video frame instead of a photo thumbnail and passes no orientation; result handling
     * and the rebinding check follow ThumbnailTask.
     */
    private class VideoThumbnailTask extends ThumbnailTask {

        VideoThumbnailTask(PickerViewHolder holder, PhotoItem item, int position) {
            super(holder, item, position);
        }

        @Override
        protected Bitmap decodeThumbnail(Void... params) {
            // do not load bitmap if the holder is rebounded
            if (holder.position != position) {
                return null;
            }
            return ThumbnailLoader.loadVideoThumbnail(context, item.getThumbnailUri());
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeThumbnail((Void[]) params);
        }
    }

    /**
     * position is written on each bind and read by the thumbnail tasks; the child views are looked
     * up once here.
     */
    private class PickerViewHolder extends RecyclerView.ViewHolder {
        PickerItemView thumbnail;
        View root;
        View videoIcon;
        View progressBar;
        int position;

        PickerViewHolder(View root) {
            super(root);
            thumbnail = (PickerItemView) root.findViewById(R.id.pivThumbnail);
            this.root = root.findViewById(R.id.rlRoot);
            videoIcon = root.findViewById(R.id.imgVideo);
            progressBar = root.findViewById(R.id.progressBar);
        }


    }

}
