/*
 * Shared base for the picker's adapters: it keeps the context and the list of PhotoItems, and the
 * row count is that list's size.
 */
package com.teltario.photopicker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

public abstract class PickerBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context context;
    protected ArrayList<PhotoItem> items = new ArrayList<>();

    public PickerBaseAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A non-null list is kept by reference, so later changes to it by either side are shared; null
     * clears the current list instead. No change is notified here.
     */
    public void setItems(ArrayList<PhotoItem> items) {
        // do not allow null values
        if (items == null) {
            this.items.clear();
        } else {
            this.items = items;
        }
    }
}
