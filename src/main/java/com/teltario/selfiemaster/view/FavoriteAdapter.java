/*
 * RecyclerView adapter that shows one icon per ShortcutItem. Each row view carries its holder as a
 * tag, and the holder records the position it was last bound to, so the adapter's single click
 * handler can find the item and pass it to the listener.
 */
package com.teltario.selfiemaster.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.shortcut.ShortcutItem;

import java.util.List;

public class FavoriteAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private Context context;
    private List<ShortcutItem> items;
    private MainPageController.ShortcutClickListener listener;

    public FavoriteAdapter(Context context, List<ShortcutItem> items,
                           MainPageController.ShortcutClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FavoriteViewHolder) holder, position);
    }

    public void bindHolder(FavoriteViewHolder holder, int position) {
        // The recorded position is what onClick later uses to look up the item.
        holder.position = position;
        ((ImageView) holder.iconView.findViewById(R.id.live_favorite_circle_image_icon))
                .setImageDrawable(items.get(position).icon);
    }

    public FavoriteViewHolder createHolder(ViewGroup parent, int viewType) {
        // Passing false with the parent gives the row the parent's layout params without attaching
        // it, which RecyclerView needs.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.live_favorite_circle_image, parent, false);
        // All rows share one listener, this adapter, and the tag tells them apart.
        view.setOnClickListener(this);
        FavoriteViewHolder holder = new FavoriteViewHolder(view);
        view.setTag(holder);
        return holder;
    }

    @Override
    public void onClick(View v) {
        // Clicks on views without a holder tag, or with no listener, are ignored.
        if (v != null && v.getTag() != null && listener != null) {
            FavoriteViewHolder holder = (FavoriteViewHolder) v.getTag();
            // The item is read from the list at click time, using the position from the last bind.
            ShortcutItem item = items.get(holder.position);
            listener.onShortcutClicked(item);
        }
    }

    public static class FavoriteViewHolder extends RecyclerView.ViewHolder {

        public View iconView;
        public int position;

        public FavoriteViewHolder(View itemView) {
            super(itemView);
            iconView = itemView;
        }

    }

}
