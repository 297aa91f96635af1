/*
 * Serves slideshow entries for the microfilm screens as a ScriptManager subclass. onLoad reads the
 * content table, builds one entry per downloaded or built-in slideshow plus one per bundled asset
 * theme, and fills the inherited scripts map and order list under the shared lock. Lookups by key
 * or by position then read those structures. The player lookups ignore their arguments and hand
 * back the single preview player made in the constructor, which prepare and onDestroy refresh.
 */
package com.teltario.microfilm.media;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.LongSparseArray;

import com.teltario.microfilm.content.ContentDbHelper;
import com.teltario.microfilm.content.ContentLoader;
import com.teltario.microfilm.project.FilmPlayer;
import com.teltario.microfilm.project.FilmPreviewPlayer;
import com.teltario.microfilm.theme.AssetSlideshow;
import com.teltario.microfilm.theme.SlideshowBuilder;
import com.teltario.microfilm.theme.GracefulTheme;
import com.teltario.microfilm.theme.HappyTheme;
import com.teltario.microfilm.theme.JazzTheme;
import com.teltario.microfilm.theme.LyricTheme;
import com.teltario.microfilm.theme.RomanceTheme;
import com.teltario.microfilm.theme.SlideshowBase;
import com.teltario.microfilm.theme.SlideshowTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SlideManager extends ScriptManager
{
	/**
	 * Log tag for the message about content that could not be loaded.
	 */
	private final String tag = "SlideManager";
	private int index = 0;
	/**
	 * One player shared by every caller, created in the constructor and not replaced here.
	 */
	private FilmPlayer provider;

	public SlideManager(Activity activity)
	{
		super(activity);
		provider = new FilmPreviewPlayer(activity);
	}

	/**
	 * The index is not used: every slide plays through the same preview player.
	 */
	@Override
	public FilmPlayer getItemByIndex(int index)
	{
		synchronized (lock)
		{
			return provider;
		}
	}

	@Override
	public FilmPlayer getItemByIndexAndType(int index, int type)
	{
		synchronized (lock)
		{
			return provider;
		}
	}

	@Override
	public FilmPlayer findItemById(long id)
	{
		synchronized (lock)
		{
			return provider;
		}
	}

	@Override
	public FilmPlayer findItemByIdAndType(long id, int type)
	{
		synchronized (lock)
		{
			return provider;
		}
	}

	/**
	 * Looks up by entry key, which is the value passed to the SlideEntry constructor and not the
	 * database row id; an unknown key gives null.
	 */
	public SlideshowBase getItemById(long id)
	{
		synchronized (lock)
		{
			if (scripts.get(id) != null)
			{
				SlideEntry entry = (SlideEntry) scripts.get(id);
				if (entry != null)
				{
					return entry.getItem();
				}
			}
			return null;
		}
	}

	/**
	 * A downloaded slideshow brings its own music file; built-in ones have none.
	 */
	@Override
	public String getMusicFileName(long id)
	{
		// A null item fails instanceof, so an unknown id also ends in null.
		SlideshowBase item = getItemById(id);
		if (item instanceof SlideshowBuilder)
		{
			return ((SlideshowBuilder) item).getMusicPath();
		}
		return null;
	}

	/**
	 * Once the photos are in, the preview player rebuilds its frames for their number.
	 */
	@Override
	public void prepare()
	{
		provider.refresh();
	}

	/**
	 * Maps a display position to a key through order, then the key to its entry; a position at or
	 * past order.size(), or a key with no entry, yields null.
	 */
	public SlideshowBase getItemAt(int index)
	{
		synchronized (lock)
		{
			if (index < order.size())
			{
				SlideEntry entry = (SlideEntry) scripts.get(order.get(index).longValue());
				if (entry != null)
				{
					return entry.getItem();
				}
			}
			return null;
		}
	}

	@Override
	public void onLoad()
	{
		// The whole load, database query included, runs while holding lock, so lookups on other
		// threads wait until it finishes.
		synchronized (lock)
		{
			LongSparseArray<SlideEntry> sn = new LongSparseArray<SlideEntry>();
			List<Long> loadOrder = new ArrayList<Long>();
			ContentLoader cl = new ContentLoader(activity);
			ContentDbHelper db = new ContentDbHelper(activity);
			SQLiteDatabase rdb = db.getWritableDatabase();
			// Only type 13 rows. Within them the lowest showindex comes first, then the newest
			// adddate, then the highest id, and the stable sort below keeps this order among equal
			// priorities.
			Cursor cursor = rdb.rawQuery("SELECT * FROM contentbox WHERE type = '13' ORDER BY showindex ASC, adddate DESC, id DESC", null);
			while (cursor.moveToNext())
			{
				long id = cursor.getLong(cursor.getColumnIndex("id"));
				long key;
				// True whenever the column holds anything other than 1; such rows are loaded
				// through ContentLoader when it is ready.
				boolean ispreload = cursor.getInt(cursor.getColumnIndex("ispreload")) != 1;
				// If the loader is not ready, the row falls through to the fixed-id checks, so in
				// that case only those five ids are kept.
				if (ispreload && cl.isReady())
				{
					SlideshowBuilder item = cl.loadContent(id);
					if (item == null)
					{
						// A row whose content cannot be loaded is skipped and never reaches
						// loadOrder.
						Log.e(tag, "mID" + id + " has been remove, we should delete it!!");
						continue;
					}
					else
					{
						// Entries are keyed by the slideshow id that getDuration returns.
						SlideEntry entry = new SlideEntry(item.getDuration());
						entry.setItem(item);
						entry.flagged = true;
						entry.contentId = id;
						entry.newIcon = cursor.getInt(cursor.getColumnIndex("newicon")) > 0;
						entry.sortIndex = cursor.getInt(cursor.getColumnIndex("showindex"));
						entry.updatedAt = cursor.getLong(cursor.getColumnIndex("adddate"));
						entry.title = item.getMusicPath();
						// sn.put replaces an earlier entry with the same key, while loadOrder
						// would still list that key twice.
						sn.put(entry.key, entry);
						key = entry.key;
					}
				}
				else if (id == 615110001)
				{
					SlideshowBase item = new RomanceTheme(activity);
					SlideEntry entry = new SlideEntry(item.getDuration());
					entry.setItem(item);
					entry.sortIndex = cursor.getInt(cursor
							.getColumnIndex("showindex"));
					sn.put(entry.key, entry);
					key = entry.key;
				}
				else if (id == 615110002)
				{
					SlideshowBase item = new LyricTheme(activity);
					SlideEntry entry = new SlideEntry(item.getDuration());
					entry.setItem(item);
					entry.sortIndex = cursor.getInt(cursor
							.getColumnIndex("showindex"));
					sn.put(entry.key, entry);
					key = entry.key;
				}
				else if (id == 615110003)
				{
					SlideshowBase item = new JazzTheme(activity);
					SlideEntry entry = new SlideEntry(item.getDuration());
					entry.setItem(item);
					entry.sortIndex = cursor.getInt(cursor
							.getColumnIndex("showindex"));
					sn.put(entry.key, entry);
					key = entry.key;
				}
				else if (id == 615110004)
				{
					SlideshowBase item = new HappyTheme(activity);
					SlideEntry entry = new SlideEntry(item.getDuration());
					entry.setItem(item);
					entry.sortIndex = cursor.getInt(cursor
							.getColumnIndex("showindex"));
					sn.put(entry.key, entry);
					key = entry.key;
				}
				else if (id == 615110005)
				{
					SlideshowBase item = new GracefulTheme(activity);
					SlideEntry entry = new SlideEntry(item.getDuration());
					entry.setItem(item);
					entry.sortIndex = cursor.getInt(cursor
							.getColumnIndex("showindex"));
					sn.put(entry.key, entry);
					key = entry.key;
				}
				else
				{
					continue;
				}
				loadOrder.add(key);
			}
			cursor.close();
			rdb.close();
			db.close();
			// priority
			Collections.sort(loadOrder, new Comparator<Long>() {
				final int[] priorities = { 615110005, 615110001, 615110004, 615110002, 615110003 };
				public int comparePriority(Long left, Long right) {
					int a = 0; int b = 0;
					for(int i = 0; i < priorities.length; i++) {
						// left and right are unboxed here, so values are compared, not references.
						if(left == priorities[i]) a = i;
						if(right == priorities[i]) b = i;
					}
					if (a > b) return 1; else if (a < b) return -1; else return 0;
				}
				@Override
				public int compare(Long left, Long right) {
					return comparePriority(left, right);
				}
			});

			// Added after the sort, so asset themes always follow the database entries, in
			// SlideshowTheme declaration order. Their sortIndex of -1 sets them apart from
			// database rows, which carry their showindex.
			for (int i = 0; i < SlideshowTheme.values().length; i++)
			{
				SlideshowBase item = new AssetSlideshow(activity, SlideshowTheme.values()[i]);
				SlideEntry entry = new SlideEntry(item.getDuration());
				entry.setItem(item);
				entry.sortIndex = -1;
				sn.put(entry.key, entry);
				loadOrder.add(entry.key);
			}

			// Copies into the inherited map through a raw cast; a key already in scripts is
			// overwritten.
			for (int i = 0; i < sn.size(); i++)
			{
				((LongSparseArray) scripts).put(sn.keyAt(i), sn.valueAt(i));
			}
			// Appended after whatever order already holds.
			order.addAll(loadOrder);
			paused = true;
			dirty = true;
		}
	}

	@Override
	public long getIdAt(int index)
	{
		// The index is not used; the id always comes from the preview player.
		return provider.getId();
	}

	@Override
	public void onDestroy()
	{
		synchronized (lock)
		{
			provider.refresh();
		}
	}

	/**
	 * Pairs a slideshow with the key and bookkeeping fields it inherits from ScriptEntry.
	 */
	public class SlideEntry extends ScriptEntry
	{
		private SlideshowBase item;

		public SlideEntry(long key)
		{
			super(key);
		}

		public void setItem(SlideshowBase item)
		{
			this.item = item;
		}

		public SlideshowBase getItem()
		{
			return item;
		}
	}

	@Override
	public int getProgress(long id)
	{
		// Gives the same value for every id.
		return index;
	}
}
