/*
 * Shows the chosen items as round thumbnails that the user can delete one at a time. Each bind
 * tags the cell with the item's id, shows a progress bar and has Glide load the thumbnail,
 * center-cropped and turned into a circular drawable; the bar is hidden whether the load succeeds
 * or fails. A delete click finds the item by that id, removes it from the list, updates the rows
 * and then reports the removed item to removeListener.
 */
package com.teltario.photopicker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.teltario.photopicker.view.SelectedItemView;
import com.teltario.selfiemaster.R;

public class SelectedAdapter extends PickerBaseAdapter implements SelectedItemView
        .OnDeleteClickListener {

    /**
     * Told after a row has been deleted; may stay null.
     */
    private OnItemRemovedListener removeListener;

    public SelectedAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context)
                .inflate(R.layout.ppk_item_view_selected_adapter, null);
        // Each cell wraps its content in width and fills the list's height.
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return new SelectedViewHolder(root);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PhotoItem item = items.get(position);
        final SelectedViewHolder selectedHolder = (SelectedViewHolder) holder;
        selectedHolder.thumbnail.setImageDrawable(null);
        // The id stored here is what onDeleteClick matches against to find the item again.
        selectedHolder.thumbnail.setMyTag(item.getId());
        selectedHolder.thumbnail.setOnDeleteClickListener(this);
        selectedHolder.progressBar.setVisibility(View.VISIBLE);


        // Both callbacks only hide the progress bar and return false, so Glide still delivers the
        // bitmap to the target below and keeps its normal failure handling.
        Glide.with(context).load(item.getThumbnailUri()).asBitmap().listener(new RequestListener<String,
                Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap>
                    target, boolean isFromMemoryCache, boolean isFirstResource) {
                selectedHolder.progressBar.setVisibility(View.INVISIBLE);
                return false;
            }

            @Override
            public boolean onException(Exception e, String model, Target<Bitmap>
                    target, boolean isFirstResource) {
                selectedHolder.progressBar.setVisibility(View.INVISIBLE);
                return false;
            }

        }).centerCrop().into(
                new BitmapImageViewTarget(selectedHolder.thumbnail) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Glide has turned the bitmap by the file's EXIF orientation when it decoded it.
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        // centerCrop has already cut the bitmap to fill the view, so the circular
                        // drawable is cut from that cropped image.
                        drawable.setCircular(true);
                        selectedHolder.thumbnail.setImageDrawable(drawable);

                    }
                });

    }

    public void setRemoveListener(OnItemRemovedListener listener) {
        removeListener = listener;
    }

    @Override
    public void onDeleteClick(SelectedItemView item) {
        // Reads back the id set in onBindViewHolder; when two items share an id, only the first is
        // removed.
        int id = (int) item.getMyTag();
        int count = items.size();
        for (int index = 0; index < count; index++) {
            PhotoItem temp = items.get(index);
            if (id == temp.getId()) {
                // This may be the same list given to setItems, so the caller's list loses the item
                // as well.
                items.remove(index);
                notifyItemRemoved(index);
                // Rows after the removed one are rebound at their new positions; with 5 items,
                // removing index 1 leaves 4 and notifies rows 1 to 3.
                notifyItemRangeChanged(index, getItemCount() - index);
                if (removeListener != null) {
                    // notify listener
                    removeListener.onItemRemoved(temp);
                }
                break;
            }
        }
    }

    public interface OnItemRemovedListener {
        void onItemRemoved(PhotoItem item);
    }

    private class SelectedViewHolder extends RecyclerView.ViewHolder {

        SelectedItemView thumbnail;
        View progressBar;

        SelectedViewHolder(View root) {
            super(root);
            thumbnail = (SelectedItemView) root.findViewById(R.id.selectedItemView);
            progressBar = root.findViewById(R.id.progressBar);
        }
    }
}
