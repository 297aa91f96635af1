/*
 * Base store of script entries keyed by id, with a separate list giving their display order; the
 * At methods take a position and the others take an id. Reads and writes of both go through one
 * lock object. The lifecycle, music, ratio and item lookups return defaults for subclasses to
 * replace. Entries carry display text, a flag and a new marker that clearNewIcon clears in memory
 * and, for flagged entries, also in the content database.
 */
package com.teltario.microfilm.media;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.util.LongSparseArray;

import com.teltario.microfilm.content.ContentDbHelper;
import com.teltario.microfilm.project.FilmPlayer;

import java.util.ArrayList;

public class ScriptManager {

    private final String tag = "ScriptManager";

    protected boolean     initialized = false;
    protected boolean     enabled     = true;
    protected boolean     paused      = false;
    protected Activity    activity;

    /**
     * Single monitor for scripts and order; every method here that touches either one holds it.
     */
    protected Object      lock        = new Object();

    protected LongSparseArray<ScriptEntry> scripts = new LongSparseArray<>();

    /**
     * Ids in display position order; addScript keeps it in step with scripts by appending only ids
     * not yet stored.
     */
    protected ArrayList<Long> order = new ArrayList<>();

    // Script entry holds all information about this asset in our collection
    public class ScriptEntry {
        public boolean  flagged      = false;
        public String   title;
        public String   description;

        public int      sortIndex    = -1;
        public long     updatedAt    = 0;
        public boolean  newIcon      = false;

        public long     contentId;
        public long     key;
        protected int   state        = 0;
        protected int   progress     = 0;

        public ScriptEntry(long id) {
            key = id;
        }

        public int getProgress() {
            return progress;
        }

        public void clearNewIcon() {
            // Only flagged entries touch the database; for any other entry the marker is cleared
            // in memory only.
            if (flagged == true && newIcon) {
                // Persist the cleared flag in the database
                ContentDbHelper dbhelper = new ContentDbHelper(activity);
                SQLiteDatabase db = dbhelper.getWritableDatabase();

                db.execSQL("UPDATE contentbox SET newicon = 0 WHERE id = '" + contentId + "'");

                db.close();
                dbhelper.close();
            }

            newIcon = false;
        }
    }

    public ScriptManager(final Activity activity) {
        this.activity = activity;
    }

    public String getTitleAt(int index) {
        synchronized (lock) {
            // index is a position in order; an out-of-range index throws from ArrayList.get before
            // the null check is reached.
            if (scripts.get(order.get(index)) != null) {
                return scripts.get(order.get(index)).title;
            }

            return null;
        }
    }

    public String getTitle(long id) {
        synchronized (lock) {
            if (scripts.get(id) != null) {
                return scripts.get(id).title;
            }

            return null;
        }
    }

    public long getIdAt(int index) {
        synchronized (lock) {
            // Unboxes the stored Long and throws IndexOutOfBoundsException for a position outside
            // the order list.
            return order.get(index);
        }
    }

    public void onDestroy() {
        // Default implementation
    }

    public void onLoad() {
        // Default implementation
    }

    public void onUpdate(Object item) {
        // Default implementation
    }

    public int getProgress(long id) {
        synchronized (lock) {
            ScriptEntry entry = scripts.get(id);

            if (entry != null) {
                return entry.getProgress();
            }

            return 0;
        }
    }

    public String getDescriptionAt(int index) {
        synchronized (lock) {
            if (scripts.get(order.get(index)) != null) {
                return scripts.get(order.get(index)).description;
            }

            return null;
        }
    }

    public String getDescription(long id) {
        synchronized (lock) {
            if (scripts.get(id) != null) {
                return scripts.get(id).description;
            }

            return null;
        }
    }

    public boolean isFlaggedAt(int index) {
        synchronized (lock) {
            if (scripts.get(order.get(index)) != null) {
                return scripts.get(order.get(index)).flagged;
            }

            return false;
        }
    }

    public boolean isFlagged(long id) {
        synchronized (lock) {
            if (scripts.get(id) != null) {
                return scripts.get(id).flagged;
            }

            return false;
        }
    }

    public int getCount() {
        synchronized (lock) {
            // Counts stored entries, which equals the order size while entries are added only
            // through addScript.
            return scripts.size();
        }
    }

    public boolean isNewAt(int index) {
        synchronized (lock) {
            if (scripts.get(order.get(index)) != null) {
                return scripts.get(order.get(index)).newIcon;
            }

            return false;
        }
    }

    public void clearNewFlag(int index) {
        synchronized (lock) {
            // The lock is held across clearNewIcon, so for a flagged entry other readers wait on
            // the database write.
            ScriptEntry entry = scripts.get(order.get(index));

            if (entry != null) {
                entry.clearNewIcon();
            }
        }
    }

    public void clearAll() {
        synchronized (lock) {
            scripts.clear();
            order.clear();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    protected boolean dirty = false;

    /**
     * True after a load until update() takes the new items in.
     */
    public boolean isDirty() {
        return dirty;
    }

    public void update() {
        dirty = false;
    }

    public void prepare() {
        // Default implementation
    }

    /**
     * Adds a script built at run time (the mix theme) at the end of the order.
     */
    public void addScript(FilmPlayer script) {
        synchronized (lock) {
            // Appends to order only for a new id, so re-adding an id keeps its position but
            // replaces its entry with a fresh one, dropping its title, flag and progress.
            if (scripts.get(script.getId()) == null) {
                order.add(script.getId());
            }
            scripts.put(script.getId(), new ScriptEntry(script.getId()));
        }
    }

    /**
     * 0 for 16:9, 1 for 4:3 and 2 for 1:1; every built-in script is 16:9.
     */
    public int getScreenRatio(long id) {
        return 0;
    }

    public boolean hasDefaultMusic(long id) {
        // With the default getMusicFileName this is always false; an override that returns a name
        // makes it true.
        return getMusicFileName(id) != null;
    }

    public String getMusicFileName(long id) {
        return null;
    }

    public String getMusicPattern(long id) {
        return null;
    }

    public String getMusicPath(int index) {
        // index is a display position, turned into an id by getIdAt before the id-based lookup.
        return getMusicFileName(getIdAt(index));
    }

    public String getMusicName(int index) {
        // Resolves the position to an id and returns getMusicPattern for it.
        return getMusicPattern(getIdAt(index));
    }

    // Default implementations only
    public FilmPlayer getItemByIndex(int index) { return null;}
    public FilmPlayer getItemByIndexAndType(int index, int type) { return null; }
    public FilmPlayer findItemById(long id) { return null; }
    public FilmPlayer findItemByIdAndType(long id, int type) { return null; }
}
