/*
 * Builds and remembers, per script id, which media item fills each frame of a film player, and
 * where each image is centered and cropped. buildOrder picks a track id for every frame in one of
 * several ways: it reuses a stored order, shuffles, deals items in list order, or spreads them by
 * selection count. It then fills empty slots at random while keeping repeats apart, and turns each
 * frame into an ElementLayout sized by any stored crop. storeOrder saves those layouts as
 * per-frame track ids and centers and, for the current theme, rebuilds the ImageEditorInfo that
 * maps edit slots to frames in playback order. The smart flag and the reset requests each last for
 * one buildOrder call.
 */
package com.teltario.microfilm.layout;

import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.project.FilmPlayer;
import com.teltario.microfilm.project.FilmPreviewPlayer;
import com.teltario.microfilm.roi.ImageEditorInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Random;

public class MicroMovieOrder {
    private static String logTag = "MicroMovieOrder";

    // Orders stored per script id
    private LongSparseArray<Boolean> smartFlags = new LongSparseArray<Boolean>();
    /**
     * Per script id, the track id stored for each frame by storeOrder or given to restoreOrder.
     * buildOrder discards it when its length differs from the player's frame count, and when it
     * reuses an entry it reads it as a position in the media list.
     */
    private LongSparseArray<int[]> orderIndexes = new LongSparseArray<int[]>();
    /**
     * ratioX and ratioY hold per-frame centers saved alongside orderIndexes; buildOrder reads them
     * back for frames whose stored order is kept.
     */
    private LongSparseArray<float[]> ratioX = new LongSparseArray<float[]>();
    private LongSparseArray<float[]> ratioY = new LongSparseArray<float[]>();

    /**
     * Per script id editor info; only setSelectedId and release remove entries, while clear and
     * remove leave them in place.
     */
    private LongSparseArray<ImageEditorInfo> editorInfos = new LongSparseArray<ImageEditorInfo>();

    /**
     * Label of the media chosen for each frame, keyed by frame index, recorded while no stored
     * paths exist. storeOrder reads it to build the editor info's image paths in playback order,
     * and nothing here clears it.
     */
    private SparseArray<String> mediaIds = new SparseArray<String>();

    /**
     * Last layouts passed to storeOrder per script id; hasOrder and getOrders read them.
     */
    private LongSparseArray<ArrayList<ElementLayout>> orders = new LongSparseArray<ArrayList<ElementLayout>>();
    /**
     * Per-id count set through setCount; the local counts array inside buildOrder shadows this
     * name and is unrelated.
     */
    private LongSparseArray<Integer> counts = new LongSparseArray<Integer>();
    /**
     * Supplies the sort flag, theme mode, current theme, texture cache, preview view and
     * application object used below.
     */
    private MicroMovieActivity activity;

    // Forces a reset of the normal order on the next build
    public boolean resetNormal;

    /**
     * Public queue of script ids whose next buildOrder rebuilds the editor info as a reset; that
     * build takes the id out again.
     */
    public ArrayList<Long> resetScriptIds = new ArrayList<Long>();
    private final int limit = 3;

    /**
     * clear() runs on freshly created maps here, so it only makes the initial state explicit.
     */
    public MicroMovieOrder(MicroMovieActivity activity) {
        this.activity = activity;
        
        clear();
    }

    /**
     * Returns the live map, not a copy, so changes made by callers are seen by buildOrder and
     * storeOrder.
     */
    public LongSparseArray<ImageEditorInfo> getEditorInfos() {
        return editorInfos;
    }

    /**
     * Returns one ElementLayout per frame, with player.getWidth() used as the frame count. A frame
     * is an effect frame when it is not visible and has an effect, and only those receive chosen
     * media. As side effects it may drop or null the stored order, consume a pending reset,
     * replace the editor info and record labels in mediaIds; on return it clears the smart flag
     * for the script.
     */
    public ArrayList<ElementLayout> buildOrder(ArrayList<MediaItem> list, FilmPlayer player, boolean shuffle) {
        SparseIntArray counts = new SparseIntArray(); // key: trackId value: number of image shows
        SparseIntArray idMap = new SparseIntArray(); // key: position, value: trackId

        ArrayList<ElementLayout> layouts = new ArrayList<ElementLayout>();
        // Track id, or -1, for each effect frame in frame order; the random fill uses it as a
        // sliding neighbourhood to avoid repeats.
        ArrayList<Integer> spaceOrders = new ArrayList<Integer>();
        // keys is the pool of unused items for the shuffle fill. totalKeys is the pool for random
        // gaps, and an item leaves it once it reaches avgCount uses.
        ArrayList<Integer> keys = new ArrayList<Integer>();
        ArrayList<Integer> portraitKeys = new ArrayList<Integer>();
        ArrayList<Integer> horizontalKeys = new ArrayList<Integer>();
        ArrayList<Integer> totalKeys = new ArrayList<Integer>();

        ArrayList<String> ids = new ArrayList<String>();
        // Parallel to orders: 0 marks an effect frame, -1 any other frame.
        ArrayList<Integer> flags = new ArrayList<Integer>();
        ArrayList<Integer> orders = new ArrayList<Integer>();
        // Seeded from the clock, so results differ between calls.
        Random random = new Random(System.currentTimeMillis());

        int trackId = 0;
        int avgCount = 0;
        int effectCount = 0;
        int totalCount = list.size();
        int spacing = 0;

        int width = player.getWidth();
        int height = player.getHeight();
        int padding = player.getPadding();
        long scriptId = player.getId();

        // A stored order made for a different frame count cannot be indexed by frame, so all
        // stored state for the script is dropped.
        if (orderIndexes.get(scriptId) != null) {
            if (orderIndexes.get(scriptId).length != width) {
                remove(scriptId);
            }
        }

        Log.e(logTag, "mScriptId:" + scriptId);

        // The largest stored value decides whether the order is usable. A value at or past the
        // list size makes it unusable, and it is set to null so get returns null. A maximum of -1,
        // meaning no frame had an item or the array is empty, drops the script's state entirely.
        if (orderIndexes.get(scriptId) != null) {
            int index = -1;

            for (int i = 0; i < orderIndexes.get(scriptId).length; i++) {
                if (index < orderIndexes.get(scriptId)[i]) {
                    index = orderIndexes.get(scriptId)[i];
                }
            }

            if (index >= list.size()) {
                orderIndexes.put(scriptId, null);
            } else if (index == -1) {
                remove(scriptId);
            }
        }

        Log.e(logTag, "mMediaInfo.size():" + list.size());

        // Collects every item's track id and position, and splits items by orientation for the
        // shuffle.
        for (int i = 0; i < list.size(); i++) {
            trackId = list.get(i).trackId;
            keys.add(trackId);
            totalKeys.add(trackId);
            counts.put(trackId, 0);
            // Positions are inserted as 0, 1, 2 and so on, so idMap.indexOfValue later yields the
            // list position of a track id, or the first one if ids repeat.
            idMap.put(i, trackId);

            // 11: portrait orientation
            if (list.get(i).orientation == 11) {
                portraitKeys.add(trackId);
            } else {
                horizontalKeys.add(trackId);
            }
        }

        Log.e(logTag, "TotalCount:" + totalKeys.size() + ", mPortraitRatioCount:" + portraitKeys.size() + ", mLandscapeRatioCount:" + horizontalKeys.size());

        // effectCount is the target number of image slots, and avgCount is the number of uses an
        // item may have before it leaves the random pool. Example: width 20, height 4 and padding
        // 2 give 14; with 4 items avgCount is ceil(3.5) = 4.
        effectCount = width - height - padding;
        avgCount = (int) Math.ceil((float) effectCount / (float) totalCount);

        Log.e(logTag, "mAvgCount:" + avgCount + ", mEffectCount:" + effectCount);

        // Normal Shuffle
        if (shuffle) {
            // mainImage is the first effect frame; it is left empty here and filled last so it can
            // be forced to change.
            int mainImage = -1;
            Collections.shuffle(portraitKeys);
            Collections.shuffle(horizontalKeys);

            for (int i = 0; i < width; i++) {
                // Effect frames after the first take an item matching the frame's shape. When the
                // first matrix value is at least the second, the frame takes a landscape item,
                // otherwise a portrait one; when that pool is empty the frame stays -1.
                if (!player.isFrameVisible(i) && player.hasEffect(i)) {
                    flags.add(0);

                    if (mainImage < 0) {
                        orders.add(-1);
                        mainImage = i;
                    } else {
                        float[] matrix = player.getMatrix(i);

                        if (matrix[0] >= matrix[1] && horizontalKeys.size() > 0) {
                            trackId = horizontalKeys.get(0);
                            orders.add(trackId);
                            horizontalKeys.remove(0);
                            // The item also leaves the general pool, so the fill below does not
                            // reuse it.
                            keys.remove(keys.indexOf(trackId));
                        } else if (matrix[0] < matrix[1] && portraitKeys.size() > 0) {
                            trackId = portraitKeys.get(0);
                            orders.add(trackId);
                            portraitKeys.remove(0);
                            keys.remove(keys.indexOf(trackId));
                        } else {
                            orders.add(-1);
                        }
                    }
                } else {
                    flags.add(-1);
                    orders.add(-1);
                }
            }

            // Remaining effect frames, except the main one, get the rest of the items in random
            // order. Frames still at -1 are filled by the random fill in the layout loop.
            Collections.shuffle(keys);

            for (int i = 0; i < orders.size(); i++) {
                if (i != mainImage && !player.isFrameVisible(i) && player.hasEffect(i) && orders.get(i).equals(-1)) {
                    if (keys.size() > 0) {
                        orders.set(i, keys.get(0));
                        keys.remove(0);
                    }
                }
            }

            // With a previous order, the main frame gets a random item other than the one it
            // showed before. If that item already sits on another frame, that frame takes the
            // previous main item instead, so the two swap.
            if (list.size() > 1 && orderIndexes.get(scriptId) != null) {
                ArrayList<Integer> tmpKeys = (ArrayList<Integer>) totalKeys.clone();
                int mainOrder = tmpKeys.indexOf(orderIndexes.get(scriptId)[mainImage]);
                int nexts;

                trackId = tmpKeys.get(mainOrder);
                tmpKeys.remove(mainOrder);
                nexts = tmpKeys.get(random.nextInt(tmpKeys.size()));

                if (orders.contains(nexts)) {
                    orders.set(orders.indexOf(nexts), trackId);
                }

                orders.set(mainImage, nexts);
            }
        } else {
            // Smart order: the stored track ids are copied frame by frame, and only the flags are
            // recomputed.
            if (isSmart(scriptId)) {
                int[] data = orderIndexes.get(scriptId);

                for (int i = 0; i < data.length; i++) {
                    if (!player.isFrameVisible(i) && player.hasEffect(i)) {
                        flags.add(0);
                    } else {
                        flags.add(-1);
                    }

                    orders.add(data[i]);
                }
            } else {
                // Fixed orders normal
                if (!activity.defaultSort) {
                    // Items are dealt to effect frames in list order, wrapping around: 3 items
                    // over 5 effect frames give A, B, C, A, B.
                    for (int i = 0, j = 0; i < width; i++) {
                        if (j >= keys.size()) {
                            j = 0;
                        }

                        if (!player.isFrameVisible(i) && player.hasEffect(i)) {
                            flags.add(0);

                            orders.add(keys.get(j));
                            j++;
                        } else {
                            flags.add(-1);

                            orders.add(-1);
                        }
                    }
                    // Default Order
                } else {
                    // defaultSort is consumed here, so only the first build after it is set sorts
                    // by selection count.
                    activity.defaultSort = false;

                    // Sort by selection count
                    ArrayList<int[]> selections = new ArrayList<int[]>();

                    for (int i = 0; i < list.size(); i++) {
                        selections.add(new int[]{i, list.get(i).selectionCount, list.get(i).trackId});
                    }

                    // Most selected first; when counts are equal, the later list position comes
                    // first.
                    Collections.sort(selections, new Comparator<int[]>() {
                        @Override
                        public int compare(int[] left, int[] right) {
                            int tmp = Integer.valueOf(right[1]).compareTo(Integer.valueOf(left[1]));
                            if (tmp != 0) {
                                return tmp;
                            }
                            return Integer.valueOf(right[0]).compareTo(Integer.valueOf(left[0]));
                        }
                    });

                    // With more slots than items, items go in three groups separated by two runs
                    // of empty slots. Example: with 5 items and effectCount 12, the end groups get
                    // 1 each and the middle 3. (12 - 5) / 2 is integer division, so the first gap
                    // is 3, and the second gap takes the remaining 4.
                    if (effectCount > selections.size()) {
                        int[] allocate = new int[5];

                        // Both divisions are integer divisions, so floor and ceil receive whole
                        // numbers and change nothing.
                        allocate[0] = (int) Math.floor(selections.size() / 3);
                        allocate[4] = allocate[0];
                        allocate[2] = selections.size() - allocate[0] * 2;
                        allocate[1] = (int) Math.ceil((effectCount - selections.size()) / 2);

                        // Whatever the other four buckets leave over becomes the second gap.
                        allocate[3] = effectCount - allocate[0] - allocate[1] - allocate[2] - allocate[4];

                        for (int i = 0; i < width; i++) {
                            if (!player.isFrameVisible(i) && player.hasEffect(i)) {
                                flags.add(0);

                                // Buckets are drained in order 0 to 4; each empty slot is marked
                                // -1 and filled at random later.
                                if (allocate[0] > 0) {
                                    orders.add(selections.get(0)[2]);
                                    selections.remove(0);
                                    allocate[0]--;
                                } else if (allocate[1] > 0) {
                                    orders.add(-1);
                                    allocate[1]--;
                                } else if (allocate[2] > 0) {
                                    orders.add(selections.get(0)[2]);
                                    selections.remove(0);
                                    allocate[2]--;
                                } else if (allocate[3] > 0) {
                                    orders.add(-1);
                                    allocate[3]--;
                                } else if (allocate[4] > 0) {
                                    orders.add(selections.get(0)[2]);
                                    selections.remove(0);
                                    allocate[4]--;
                                }
                            } else {
                                flags.add(-1);

                                orders.add(-1);
                            }
                        }
                    } else {
                        // With no more slots than items, effect frames take items straight from
                        // the sorted list.
                        for (int i = 0; i < width; i++) {
                            if (!player.isFrameVisible(i) && player.hasEffect(i)) {
                                flags.add(0);

                                orders.add(selections.get(0)[2]);
                                selections.remove(0);
                            } else {
                                flags.add(-1);

                                orders.add(-1);
                            }
                        }
                    }
                }
            }
        }

        // spaceOrders lists effect frames only, so its index counts effect frames, not frames.
        for (int i = 0; i < flags.size(); i++) {
            if (flags.get(i).equals(0)) {
                spaceOrders.add(orders.get(i));
            }
        }

        // Counts uses of items already placed; an item that reaches avgCount leaves totalKeys, so
        // random gaps favour less used items.
        for (int i = 0; i < orders.size(); i++) {
            trackId = orders.get(i);

            if (trackId >= 0) {
                if (flags.get(i).equals(0)) {
                    counts.put(trackId, counts.get(trackId) + 1);

                    if (counts.get(trackId) >= avgCount) {
                        int index = totalKeys.indexOf(trackId);

                        if (index > -1) {
                            totalKeys.remove(index);
                        }
                    }
                }
            }
        }

        // spacing is the radius of the no-repeat window. (totalCount - 1) / 2 is integer division,
        // so 4 items give 1 and 5 give 2; six or more items give 3.
        if (totalCount < 6) {
            spacing = (int) Math.ceil((totalCount - 1) / 2);
        } else {
            spacing = 3;
        }

        Log.e(logTag, "mSpacing:" + spacing);

        boolean reset = false;
        ImageEditorInfo oldEditorInfo = null;
        ImageEditorInfo editorInfo = null;

        // A reset, or any shuffle, prepares a fresh editor info from a copy of the stored one, so
        // edits can follow images to their new frames.
        if (shuffle || resetScriptIds.indexOf(scriptId) != -1 || resetNormal) {
            if (resetScriptIds.indexOf(scriptId) != -1) {
                // scriptId is boxed to Long, so List.remove(Object) is chosen and the id is
                // removed by value; each reset request applies once.
                resetScriptIds.remove(scriptId);

                Log.i(logTag, "reset order smart");

                reset = true;
            }

            // resetNormal is shared by all scripts and is consumed by whichever build sees it
            // first.
            if (resetNormal) {
                resetNormal = false;

                Log.i(logTag, "reset order normal");

                reset = true;
            }

            oldEditorInfo = getEditorInfo(scriptId);

            // Work on a copy of the stored editor info
            if (oldEditorInfo != null) {
                oldEditorInfo = oldEditorInfo.copy();
                // The new info is built from the copy's cloned index map and paths; per-slot
                // values are copied in below as labels match.
                editorInfo = new ImageEditorInfo(oldEditorInfo.count, true, (SparseIntArray) oldEditorInfo.indexMap.clone(), (ArrayList<String>) oldEditorInfo.imagePaths.clone());

                activity.clearTextureCache();
            }
        }

        // j walks spaceOrders in step with the effect frames.
        for (int i = 0, j = 0; i < width; i++) {
            ElementLayout layout = new ElementLayout();

            layout.sourceId = i;

            // Visible frames get a fixed size from the activity's constants and no media.
            if (player.isFrameVisible(i)) {
                layout.targetId = 1;
                layout.sourceHeight = MicroMovieActivity.maxDimension;
                layout.sourceWidth = MicroMovieActivity.smallSide;
            } else {
                // Frames without an effect take a random item for its picture and metadata only;
                // no edits or centers apply.
                if (!player.hasEffect(i)) {
                    MediaItem media = list.get(random.nextInt(list.size()));

                    layout.targetId = 1;
                    layout.sourceHeight = media.getImage().getHeight();
                    layout.sourceWidth = media.getImage().getWidth();
                    layout.selectionCount = media.selectionCount;
                    layout.bounds = media.bounds;
                    layout.trackId = media.trackId;
                    layout.timestamp = media.getTimestamp();
                    layout.regions = media.regions;
                } else {
                    MediaItem media;
                    String label;
                    boolean keepOrder = false;
                    boolean donors = false;

                    // A new choice is made when shuffling, in smart mode, without a stored order,
                    // or when this frame's stored entry is -1. Short-circuiting keeps the last
                    // test from indexing a null array. Otherwise the stored entry is used as a
                    // list position and the frame keeps its order.
                    if (shuffle || isSmart(scriptId) ||
                            (!shuffle && orderIndexes.get(scriptId) == null) || orderIndexes.get(scriptId)[i] == -1) {
                        if (orders.get(i) != -1) {
                            media = list.get(idMap.indexOfValue(orders.get(i)));
                        } else {
                            // Random fill: it starts from items not yet used avgCount times and
                            // removes those already placed near this slot.
                            ArrayList<Integer> remains = new ArrayList<Integer>(totalKeys);
                            ArrayList<Integer> newSpace;
                            HashSet<Integer> setOrders;

                            // The window covers spaceOrders positions from initPosition up to
                            // endPosition - 1, clamped to the list. Example: j = 5 with spacing 2
                            // covers positions 3 to 6.
                            int initPosition = j - spacing;
                            int endPosition = j + spacing;

                            if (initPosition < 0) {
                                initPosition = 0;
                            }

                            if (endPosition > spaceOrders.size() - 1) {
                                endPosition = spaceOrders.size() - 1;
                            }

                            newSpace = new ArrayList<Integer>(spaceOrders.subList(initPosition, endPosition));

                            setOrders = new HashSet<Integer>();

                            setOrders.addAll(newSpace);

                            newSpace.clear();
                            newSpace.addAll(setOrders);

                            remains.removeAll(newSpace);

                            // If every candidate is nearby, repeats are allowed and the full pool
                            // is used.
                            if (remains.size() == 0) {
                                remains = new ArrayList<Integer>(totalKeys);
                            }

                            media = list.get(idMap.indexOfValue(remains.get(random.nextInt
                                    (remains.size()))));

                            // Recording the pick keeps orders, counts and totalKeys in step with
                            // what is shown.
                            orders.set(i, media.trackId);

                            trackId = counts.get(media.trackId);
                            counts.put(media.trackId, trackId + 1);

                            if (counts.get(media.trackId) >= avgCount) {
                                int index = totalKeys.indexOf(media.trackId);

                                if (index > -1) {
                                    totalKeys.remove(index);
                                }

                                // Once fewer items remain than the window radius, the window
                                // shrinks, so later windows exclude fewer candidates.
                                if (totalKeys.size() < spacing && spacing > 0) {
                                    spacing--;
                                }
                            }
                        }

                        // Later frames see this pick as a neighbour.
                        spaceOrders.set(j, media.trackId);
                        j++;

                        keepOrder = false;
                    } else {
                        // Kept order: the stored value is read as a list position here.
                        media = list.get(orderIndexes.get(scriptId)[i]);
                        keepOrder = true;
                    }

                    // 1: image
                    if (media.getMediaType() == 1) {
                        int order;
                        boolean locked = false;
                        float centerX = 0.5f;
                        float centerY = 0.5f;

                        layout.targetId = 1;

                        // order is the edit slot mapped to this frame, or -1. storeOrder fills
                        // indexMap with keys 0 to n-1, so the storage index from indexOfValue
                        // equals the slot.
                        ImageEditorInfo currentInfo = getEditorInfo(scriptId);

                        if (currentInfo != null) {
                            order = currentInfo.indexMap.indexOfValue(layout.sourceId);
                        } else {
                            order = -1;
                        }

                        // On shuffle or reset, the edit stored for this image's label in the old
                        // info moves to this frame's slot in the new info.
                        if (shuffle || reset) {
                            if (oldEditorInfo != null) {
                                String fileName = media.getLabel();
                                int newOrder = -1;

                                // The clock's parity picks the scan direction: forward keeps the
                                // last matching path and backward the first, so repeated labels
                                // vary between builds.
                                if (System.currentTimeMillis() % 2 == 0) {
                                    for (int k = 0; k < oldEditorInfo.imagePaths.size(); k++) {
                                        label = oldEditorInfo.imagePaths.get(k);

                                        if (label.equals(fileName)) {
                                            newOrder = k;
                                        }
                                    }
                                } else {
                                    for (int k = oldEditorInfo.imagePaths.size() - 1; k >= 0; k--) {
                                        label = oldEditorInfo.imagePaths.get(k);

                                        if (label.equals(fileName)) {
                                            newOrder = k;
                                        }
                                    }
                                }

                                // On a match, the old entry is copied into this frame's slot and
                                // then reset in the copy; with no match, the slot only records the
                                // new label.
                                if (order >= 0 && order < currentInfo.count) {
                                    if (newOrder >= 0) {
                                        editorInfo.copyEntryFrom(order, newOrder, oldEditorInfo);
                                        oldEditorInfo.reset(newOrder);
                                    } else {
                                        if (editorInfo.imagePaths.size() != 0) {
                                            editorInfo.imagePaths.set(order, fileName);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Without shuffle or reset, the stored info is edited in place: a slot
                            // whose path no longer matches the frame's media gets the new label
                            // and its entry reset.
                            if (currentInfo != null && currentInfo.imagePaths.size() != 0) {
                                label = media.getLabel();

                                if (order >= 0 && order < currentInfo.count && !currentInfo.imagePaths.get(order).equals(label)) {
                                    currentInfo.imagePaths.set(order, label);
                                    currentInfo.reset(order);
                                }
                            } else {
                                // Reached only when there is no info or it has no paths. donors is
                                // then set, so the crop and center step below is skipped, and the
                                // label is saved for storeOrder.
                                if (currentInfo == null || (currentInfo != null && currentInfo.imagePaths.size() == 0)) {
                                    donors = true;
                                }
                                mediaIds.put(layout.sourceId, media.getLabel());
                            }
                        }

                        int imageWidth = media.getImage().getWidth();
                        int imageHeight = media.getImage().getHeight();

                        // The slot's stored brightness and contrast act as a width and height
                        // ratio: the longer side becomes the application's maxSize and the other
                        // is scaled to match. Example: 1 and 3 with maxSize 1000 give 333 by 1000,
                        // trimmed to 332 by 999, since an odd width takes one off both width and
                        // height. A zero in either value keeps the image's own size.
                        if ((shuffle || reset) && editorInfo != null) {
                            if (order >= 0 && order < editorInfo.count) {
                                float ratioW = editorInfo.brightness.get(order);
                                float ratioH = editorInfo.contrast.get(order);

                                if (!(ratioW == 0f || ratioH == 0f)) {
                                    if (ratioW > ratioH) {
                                        imageWidth = ((MicroFilmImpl) activity.getApplication()).maxSize;
                                        imageHeight = (int) (imageWidth * ratioH / ratioW);
                                    } else {
                                        imageHeight = ((MicroFilmImpl) activity.getApplication()).maxSize;
                                        imageWidth = (int) (imageHeight * ratioW / ratioH);
                                    }

                                    if (imageWidth % 2 != 0) {
                                        imageWidth -= 1;
                                        imageHeight -= 1;
                                    }

                                    centerX = editorInfo.centerX.get(order);
                                    centerY = editorInfo.centerY.get(order);
                                    locked = true;
                                }
                            }
                        } else {
                            // Same sizing, but from the stored info, when neither shuffling nor
                            // resetting.
                            if (currentInfo != null) {
                                if (order >= 0 && order < currentInfo.count) {
                                    float ratioW = currentInfo.brightness.get(order);
                                    float ratioH = currentInfo.contrast.get(order);

                                    if (!(ratioW == 0f || ratioH == 0f)) {
                                        if (ratioW > ratioH) {
                                            imageWidth = ((MicroFilmImpl) activity.getApplication()).maxSize;
                                            imageHeight = (int) (imageWidth * ratioH / ratioW);
                                        } else {
                                            imageHeight = ((MicroFilmImpl) activity.getApplication()).maxSize;
                                            imageWidth = (int) (imageHeight * ratioW / ratioH);
                                        }

                                        if (imageWidth % 2 != 0) {
                                            imageWidth -= 1;
                                            imageHeight -= 1;
                                        }

                                        centerX = currentInfo.centerX.get(order);
                                        centerY = currentInfo.centerY.get(order);
                                        locked = true;
                                    }
                                }
                            }
                        }

                        layout.sourceWidth = imageWidth;
                        layout.sourceHeight = imageHeight;
                        layout.selectionCount = media.selectionCount;
                        layout.bounds = media.bounds;
                        layout.trackId = media.trackId;
                        layout.timestamp = media.getTimestamp();
                        layout.regions = media.regions;

                        // Order same
                        if (((!shuffle && orderIndexes.get(scriptId) != null) || (isSmart(scriptId) && orderIndexes.get(scriptId) != null)) && keepOrder) {
                            layout.centerX = ratioX.get(scriptId)[i];
                            layout.centerY = ratioY.get(scriptId)[i];

                            layout.sizeLocked = true;
                        } else if (activity.getThemeMode() == 1002
                                && media.centerX != -1 && media.centerY != -1) {
                            // Theme mode 1002 uses the centers preset on the media
                            layout.positionLocked = media.positionLocked;
                            layout.centerX = media.centerX;
                            layout.centerY = media.centerY;
                        }

                        // A stored crop overrides any center set above and locks position. Without
                        // one, size is unlocked and the media's own center is used unless either
                        // coordinate is -1.
                        if (!donors) {
                            if (locked) {
                                layout.positionLocked = true;
                                layout.centerX = centerX;
                                layout.centerY = centerY;
                            } else {
                                layout.sizeLocked = false;
                                float[] viewPort = media.getCenter();
                                if (viewPort[0] != -1 && viewPort[1] != -1) {
                                    layout.centerX = viewPort[0];
                                    layout.centerY = viewPort[1];
                                }
                            }
                        }

                        if (media.pathInfo != null) {
                            layout.paths = media.pathInfo.getPaths();
                        }
                    }
                }
            }

            layouts.add(layout);
        }

        // The rebuilt info replaces the stored one, and the old copy is cleared.
        if ((shuffle || reset) && editorInfo != null) {
            putEditorInfo(player.getId(), editorInfo);

            if (oldEditorInfo != null) {
                oldEditorInfo.clear();
            }
        }

        Log.e(logTag, "Image Order:" + spaceOrders);

        // Smart mode lasts for one build only.
        setSmart(scriptId, false);

        return layouts;
    }

    public void setCount(long id, int count) {
        counts.put(id, count);
    }

    public void putEditorInfo(long id, ImageEditorInfo imageEditorInfo) {
        editorInfos.put(id, imageEditorInfo);
    }

    /**
     * Saves the layouts with their per-frame track ids and centers; a null or empty list leaves
     * everything unchanged. For the current theme it also rebuilds the editor slot map, and
     * replace forces a new ImageEditorInfo even when one exists.
     */
    public void storeOrder(long id, ArrayList<ElementLayout> layouts, boolean replace) {
        if (layouts != null && layouts.size() > 0) {
            orders.put(id, layouts);

            // orderIndexes takes the layouts' length, so buildOrder discards it if the frame count
            // later differs.
            orderIndexes.put(id, new int[layouts.size()]);
            ratioX.put(id, new float[layouts.size()]);
            ratioY.put(id, new float[layouts.size()]);

            for (int i = 0; i < layouts.size(); i++) {
                orderIndexes.get(id)[i] = layouts.get(i).trackId;
                ratioX.get(id)[i] = layouts.get(i).centerX;
                ratioY.get(id)[i] = layouts.get(i).centerY;
            }

            // Edit slots follow playback order: each effect frame is keyed by its projection
            // duration plus the frame times of all earlier frames. Example: frame times 100, 200,
            // 100 and 300, with effects on frames 1 and 3 and durations 50 and 10, give keys 150
            // and 410, so slot 0 is frame 1 and slot 1 is frame 3.
            if (id == activity.currentTheme.getId()) {
                ArrayList<SortKey> orders = new ArrayList<SortKey>();
                SortKey order;
                int duration = 0;
                int count = 0;

                for (int i = 0; i < activity.currentTheme.getWidth(); i++) {
                    if (!activity.currentTheme.isFrameVisible(i) && activity.currentTheme.hasEffect(i)) {
                        order = new SortKey();

                        order.position = layouts.get(i).projection.getDuration() + duration;
                        order.index = i;

                        orders.add(order);

                        count++;
                    }

                    // Frame time is added after use, so each frame's key counts only earlier
                    // frames.
                    duration += activity.currentTheme.getFrameTime(i);
                }

                Collections.sort(orders, new Comparator<SortKey>() {
                    @Override
                    public int compare(SortKey left, SortKey right) {
                        return Integer.valueOf(left.position).compareTo(right.position);
                    }
                });

                // keys maps slot to frame index; newIds holds the label each frame got in
                // buildOrder, or null where none was recorded.
                SparseIntArray keys = new SparseIntArray();
                ArrayList<String> newIds = new ArrayList<String>();
                ImageEditorInfo editorInfo;

                for (int i = 0; i < orders.size(); i++) {
                    keys.put(i, orders.get(i).index);
                    newIds.add(mediaIds.get(orders.get(i).index));
                }

                // A new info is made when none exists or replace is set, and textures are cleared
                // because the slot mapping changed.
                if (editorInfos.indexOfKey(id) < 0 || replace) {
                    editorInfo = new ImageEditorInfo(count, true, keys, newIds);

                    putEditorInfo(id, editorInfo);

                    activity.clearTextureCache();
                } else {
                    editorInfo = editorInfos.get(id);

                    // For preview players, slots beyond those already stored get their crop and
                    // center applied directly to the existing layouts.
                    if (activity.currentTheme instanceof FilmPreviewPlayer) {
                        int size = editorInfo.indexMap.size();

                        // Apply the stored crops to the entries added beyond the stored ones
                        for (int i = keys.size() - size; i > 0; i--) {
                            // Slots run from the last new one down: with 2 stored and 5 new keys,
                            // index goes 4, 3, 2.
                            int index = size + i - 1;
                            ElementLayout element = layouts.get(keys.get(index));
                            // The media is looked up in the application's media list by the
                            // layout's track id.
                            MediaItem mediaItem = (MediaItem) ((MicroFilmImpl) activity.getApplication()).getMediaList().get(element.trackId);
                            int width = mediaItem.getImage().getWidth();
                            int height = mediaItem.getImage().getHeight();
                            float centerX = 0.5f;
                            float centerY = 0.5f;
                            boolean locked = false;

                            if (index >= 0 && index < editorInfo.count) {
                                float ratioW = editorInfo.brightness.get(index);
                                float ratioH = editorInfo.contrast.get(index);

                                if (!(ratioW == 0f || ratioH == 0f)) {
                                    if (ratioW > ratioH) {
                                        width = ((MicroFilmImpl) activity.getApplication()).maxSize;
                                        height = (int) (width * ratioH / ratioW);
                                    } else {
                                        height = ((MicroFilmImpl) activity.getApplication()).maxSize;
                                        width = (int) (height * ratioW / ratioH);
                                    }

                                    if (width % 2 != 0) {
                                        width -= 1;
                                        height -= 1;
                                    }

                                    centerX = editorInfo.centerX.get(index);
                                    centerY = editorInfo.centerY.get(index);
                                    locked = true;
                                }
                            }

                            element.width = width;
                            element.height = height;

                            if (locked) {
                                element.positionLocked = true;

                                element.centerX = centerX;
                                element.centerY = centerY;
                            } else {
                                element.sizeLocked = false;
                                float[] viewPort = mediaItem.getCenter();
                                if (viewPort[0] != -1 && viewPort[1] != -1) {
                                    element.centerX = viewPort[0];
                                    element.centerY = viewPort[1];
                                }
                            }

                            // Each changed layout is then recomputed with the preview view's GL
                            // processor.
                            element.updateLayout(activity.previewView.getProcessGL());
                        }
                    }

                    // The slot map is replaced in every case; stored paths are kept unless there
                    // were none.
                    editorInfo.indexMap = keys;

                    if (editorInfo.imagePaths.size() == 0) {
                        editorInfo.imagePaths = newIds;
                    }
                }

                // If the map has more slots than entries, entries are added, each seeded with the
                // first path.
                if (editorInfo.count < editorInfo.indexMap.size()) {
                    int remains = editorInfo.indexMap.size() - editorInfo.count;

                    for (int i = 0; i < remains; i++) {
                        editorInfo.add(editorInfo.imagePaths.get(0));
                    }
                }
            }
        }
    }

    /**
     * A newly selected film under this id starts from a fresh order and editor info.
     */
    public void setSelectedId(long id) {
        remove(id);
        editorInfos.remove(id);
    }

    /**
     * Smart mode makes the next buildOrder replay the stored order, and buildOrder clears it
     * again.
     */
    public void setSmart(long scriptId, boolean smart) {
        smartFlags.put(scriptId, smart);
    }

    /**
     * A null order is ignored and existing data kept; the ratio arrays are stored as given, with
     * no length check.
     */
    public void restoreOrder(long id, int[] order, float[] ratioX, float[] ratioY) {
        if (order != null) {
            orderIndexes.put(id, order);

            this.ratioX.put(id, ratioX);
            this.ratioY.put(id, ratioY);
        }
    }

    /**
     * Returns the live stored array, or null.
     */
    public int[] getIndexes(long id) {
        return orderIndexes.get(id);
    }

    /**
     * Clears every editor info and empties the map; clear() leaves editor infos alone.
     */
    public void release() {
        for (int i = 0; i < editorInfos.size(); i++) {
            editorInfos.valueAt(i).clear();
        }

        editorInfos.clear();
    }

    public float[] getRatioX(long id) {
        return ratioX.get(id);
    }

    /**
     * Leaves editorInfos, mediaIds, counts and pending resets untouched.
     */
    public void clear() {
        orderIndexes.clear();
        ratioX.clear();
        ratioY.clear();

        orders.clear();
        smartFlags.clear();
    }

    public float[] getRatioY(long id) {
        return ratioY.get(id);
    }

    /**
     * Null when no count was set for the id.
     */
    public Integer getCount(long id) {
        return counts.get(id);
    }

    public ImageEditorInfo getEditorInfo(long id) {
        return editorInfos.get(id);
    }

    /**
     * True only when layouts were stored and the id is not in smart mode.
     */
    public boolean hasOrder(long id) {
        if (orders.get(id) != null && !isSmart(id)) {
            return true;
        }

        return false;
    }

    public ArrayList<ElementLayout> getOrders(long id) {
        return orders.get(id);
    }

    /**
     * Ids never set read as not smart.
     */
    public boolean isSmart(long id) {
        if (smartFlags.get(id) != null) {
            return smartFlags.get(id);
        }

        return false;
    }

    /**
     * Drops the per-id order data; the editor info and count stay, and setSelectedId also removes
     * the editor info.
     */
    public void remove(long id) {
        orderIndexes.remove(id);
        ratioX.remove(id);
        ratioY.remove(id);

        orders.remove(id);

        smartFlags.remove(id);
    }

    /**
     * Sort key for storeOrder: position is the playback key and index the frame, with -1 marking
     * unset.
     */
    private class SortKey {
        int position;
        int index;

        public SortKey() {
            position = -1;
            index = -1;
        }
    }
}
