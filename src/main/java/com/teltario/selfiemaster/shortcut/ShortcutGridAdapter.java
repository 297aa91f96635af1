/*
 * A grid adapter that shows one shortcut per cell as a circular icon with a label, and passes cell
 * clicks to the shortcut listener. Icons larger than a size derived from the circle dimension are
 * scaled down when bound, and the scaled drawable is written back into the item. Each row's
 * ViewHolder records its current position, so the single click handler on the adapter can map a
 * tapped row to its item.
 */
package com.teltario.selfiemaster.shortcut;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.DrawableScaler;
import com.teltario.selfiemaster.view.MainPageController;

import java.util.List;

public class ShortcutGridAdapter extends BaseAdapter implements View.OnClickListener {

	private List<ShortcutItem> items;
	private int iconSize;
	private MainPageController.ShortcutClickListener listener;

	public ShortcutGridAdapter(Context context, List<ShortcutItem> items,
	                           MainPageController.ShortcutClickListener listener) {
		this.items = items;
		this.listener = listener;
		computeIconSize(context);
	}

	/**
	 * Shrinks a drawable to fit within iconSize while keeping its aspect ratio. Drawables that
	 * already fit are returned unchanged, including those reporting no intrinsic size (-1).
	 */
	private Drawable resizeIconIfNeeded(Context appContext, Drawable src) {
		if (src == null) {
			Log.w("SelfieMaster", "resizeIconIfNeeded, drawable src is null!");
			return null;
		}
		Drawable dst = src;
		int originWidth = src.getIntrinsicWidth();
		int originHeight = src.getIntrinsicHeight();
		if (originWidth > iconSize || originHeight > iconSize) {
			int targetWidth;
			int targetHeight;
			if (originWidth > originHeight) {
				targetWidth = iconSize;
				// Integer math truncates. With iconSize 65 and a 200x100 icon, the target is 65
				// wide and 65*100/200 = 32 high.
				targetHeight = targetWidth * originHeight / originWidth;
			} else {
				targetHeight = iconSize;
				targetWidth = targetHeight * originWidth / originHeight;
			}
			dst = DrawableScaler.scale(appContext, src, targetWidth, targetHeight);
		}
		return dst;
	}

	private void computeIconSize(Context context) {
		Resources res = context.getResources();
		int outerCircleRadius = (int) res.getDimension(R.dimen.live_shortcut_item_circle_size);
		final float innerCircleScale = 0.65f;
		// The icon fills 65% of the dimension; for example, a 100 px value gives iconSize 65.
		iconSize = (int) (outerCircleRadius * innerCircleScale);
	}

	private void bindLabel(ViewHolder holder, int position) {
		if (holder == null) {
			return;
		}
		ShortcutItem item = items.get(position);
		String label = item.getInfo().label;
		holder.label.setText(label);
	}

	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		}
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			row = inflater.inflate(R.layout.live_shortcut_grid_item, null);
			holder = new ViewHolder();
			holder.label = (TextView) row.findViewById(R.id.live_shortcut_item_text);
			holder.icon = (ImageView) row.findViewById(R.id.live_shortcut_item_circle_image);
			row.setOnClickListener(this);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		// Updated on every bind because recycled rows move between positions, and onClick reads
		// it.
		holder.position = position;

		Context context = row.getContext();
		ShortcutItem item = items.get(position);
		Drawable icon = resizeIconIfNeeded(context, item.icon);
		holder.icon.setImageDrawable(icon);
		// Storing the resized drawable back lets later binds find it already within iconSize and
		// skip scaling.
		item.icon = icon;

		bindLabel(holder, position);
		return row;
	}

	@Override
	public void onClick(View view) {
		// Views carrying no holder tag are ignored.
		if (view == null || view.getTag() == null) {
			return;
		}

		if (listener != null) {
			ViewHolder holder = (ViewHolder) view.getTag();
			ShortcutItem item = items.get(holder.position);
			listener.onShortcutClicked(item);
		}
	}

	private static class ViewHolder {
		public int position;
		public ImageView icon;
		public TextView label;
	}

}
