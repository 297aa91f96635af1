/*
 * Shows the apps that accept ACTION_SEND for the current share mode's MIME type in a four-column
 * grid and sends the provider's URI to the one tapped. Targets are ordered by per-mode share
 * counts kept in SharedPreferences, then by a package priority list, then by label. While
 * collapsed, at most eight cells show and cell 7 is an expand button whose click reveals the rest
 * and scrolls down gradually. Each share raises the target's count and re-sorts the list; on
 * Android N and later, targets of the twin-app user are started for that user through reflection
 * with a file URI.
 */
package com.teltario.microfilm.preview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.UserHandle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.microfilm.media.RegionUtils;
import com.teltario.photopicker.MediaLoader;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.AnalyticsUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareTargetAdapter extends RecyclerView.Adapter {
    private static final String TAG = "h";
    private Context context;
    private Uri shareUri;
    private List<ResolveInfo> resolveInfos;
    private PackageManager packageManager;
    private boolean showAll;
    private Handler handler;
    private RecyclerView recyclerView;
    private ShareUriProvider uriProvider;
    private ShareMode mode = ShareMode.PHOTO_MODE;
    private ShareLayoutManager layoutManager;
    private boolean skipTracking;
    /**
     * Package priority lists for comparePackagePriority: videoPackages applies in VIDEO_MODE and
     * photoPackages in PHOTO_MODE, while cloudPackages applies in either RegionUtils region
     * whatever the mode.
     */
    private final ArrayList<String> videoPackages = new ArrayList<>(Arrays.asList(
            "com.google.android.apps.plus",
            "com.facebook.orca",
            "com.instagram.android",
            "jp.naver.line.android",
            "com.whatsapp",
            "com.facebook.katana",
            "com.google.android.youtube"
    ));


    private final ArrayList<String> photoPackages = new ArrayList<>(Arrays.asList(
            "com.teltario.gallery",
            "com.google.android.apps.plus",
            "com.google.android.talk",
            "com.google.android.gm",
            "com.google.android.apps.docs",
            "com.facebook.orca",
            "jp.naver.line.android",
            "com.whatsapp",
            "com.instagram.android",
            "com.facebook.katana",
            "com.teltario.zencircle"
            
    ));

    private final ArrayList<String> cloudPackages = new ArrayList<>(Arrays.asList(
            "com.baidu.netdisk",
            "com.tencent.mobileqq",
            "com.tencent.mm"
    ));

    /**
     * Returns indexOf(second) - indexOf(first), so among equally used targets a package later in
     * the list sorts first, and any listed package sorts before an unlisted one, whose index is
     * -1. For example, a first package at index 6 and a second at index 0 give -6, putting the
     * first ahead; two unlisted packages give 0 and fall through to label order.
     */
    private int comparePackagePriority(String packageName1, String packageName2) {
        ArrayList<String> packageList;
        if(RegionUtils.isBaiduRegion() || RegionUtils.isTencentRegion()){
            packageList = cloudPackages;
        } else if(mode == ShareMode.VIDEO_MODE){
            packageList = videoPackages;
        } else {
            packageList = photoPackages;
        }
        return packageList.indexOf(packageName2) - packageList.indexOf(packageName1);
    }

    @Override
    public int getItemCount() {
        // While collapsed the grid stops at 8 cells, the last being the expand placeholder; for
        // example, 12 targets show 8 cells until expanded, then 12.
        return showAll ? resolveInfos.size() : Math.min(resolveInfos.size(), 8);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent,viewType);
    }

    /**
     * Shared expand icon drawn once: 64 by 64 transparent pixels with three gray dots of radius 4
     * at x 16, 32 and 48 on the middle row.
     */
    private static Bitmap placeholderBitmap;

    static {
        placeholderBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(placeholderBitmap);
        canvas.drawColor(Color.TRANSPARENT);

        Paint circlePaint = new Paint();
        circlePaint.setColor(Color.GRAY);
        circlePaint.setAntiAlias(true);

        int radius = 4;
        int centerY = 64 / 2;
        int firstCenterX = 16;
        int spacing = 16;
        for (int i = 0; i < 3; i++) {
            int cx = firstCenterX + i * spacing;
            canvas.drawCircle(cx, centerY, radius, circlePaint);
        }
    }

    /**
     * Expands the grid, then scrolls it 3 pixels every 10 ms for 35 steps, about 105 pixels over
     * roughly 350 ms, so the new rows come into view; step is reset on each click, so a repeated
     * tap runs the full scroll again.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        private final int maxSteps = 35;
        private final int stepDelay = 10;
        private int step = 0;
        private final int scrollAmount = 3;
        private Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollBy(0, scrollAmount);
                step++;
                if (step < maxSteps) {
                    handler.postDelayed(this, stepDelay);
                }
            }
        };

        @Override
        public void onClick(View v) {
            showAll = true;
            // Turned on here because the layout manager blocks vertical scrolling while collapsed.
            layoutManager.setScrollEnabled(true);
            // The expand button becomes a target, and the rest are inserted after it.
            notifyItemChanged(7);
            notifyItemRangeInserted(8, getItemCount() - 8);
            if (recyclerView!=null){
                step = 0;
                handler.post(scrollRunnable);
            }
        }

    };

    public void setShareUri(Uri uri) {
        shareUri = uri;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ShareViewHolder) holder, position);
    }

    /**
     * A null mode is ignored; otherwise the targets are queried again for the new MIME type and
     * re-sorted with that mode's counts, skipTracking holds for later shares, and the collapsed or
     * expanded state is kept.
     */
    public void setShareMode(ShareMode sharemode, boolean skipTracking) {
        if (sharemode == null) {
            return;
        }
        mode = sharemode;
        this.skipTracking = skipTracking;
        resolveInfos = sortByUsage(queryShareTargets());
        notifyDataSetChanged();
    }

    public interface ShareUriProvider {
        Uri getShareUri();
    }

    /**
     * Builds and sorts the target list before attaching; with 8 or fewer targets the grid starts
     * expanded, so no placeholder replaces a real target. It installs its own layout manager and
     * sets itself as the RecyclerView's adapter, so the caller doesn't have to.
     */
    public ShareTargetAdapter(Context context, RecyclerView recyclerView, ShareUriProvider uriProvider) {
        this.showAll = false;
        this.context = context;
        handler = new Handler();
        this.recyclerView = recyclerView;
        this.uriProvider = uriProvider;
        packageManager = this.context.getPackageManager();
        resolveInfos = sortByUsage(queryShareTargets());
        if (resolveInfos.size() <= 8) {
            showAll = true;
        }
        layoutManager = new ShareLayoutManager(context);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this);
    }

    /**
     * Orders targets by share count, highest first, using the key package name + activity name +
     * uid that recordShareUsage also writes. For example, counts 5 and 2 give 2 - 5 = -3, putting
     * the first ahead; equal counts go to package priority, then to case-insensitive label. A new
     * list is returned and the input is not reordered.
     */
    private List<ResolveInfo> sortByUsage(List<ResolveInfo> resolveInfos) {
        List<ResolveInfo> sortedInfos = new ArrayList<>();
        Map<ResolveInfo, Integer> usageMap = new HashMap<>();
        SharedPreferences preferences = context.getSharedPreferences(mode.getPrefKey(), 0);
        for (ResolveInfo info : resolveInfos) {
            String key = info.activityInfo.packageName + info.activityInfo.name + info.activityInfo.applicationInfo.uid;
            int usage = preferences.getInt(key, 0);
            usageMap.put(info, usage);
        }
        List<Map.Entry<ResolveInfo, Integer>> entryList = new ArrayList<>(usageMap.entrySet());
        PackageManager pm = context.getPackageManager();
        Collections.sort(entryList, new Comparator<Map.Entry<ResolveInfo, Integer>>() {
            @Override
            public int compare(Map.Entry<ResolveInfo, Integer> e1, Map.Entry<ResolveInfo, Integer> e2) {
                int result = e2.getValue() - e1.getValue();
                if (result == 0) {
                    String name1 = e1.getKey().loadLabel(pm).toString();
                    String name2 = e2.getKey().loadLabel(pm).toString();
                    return comparePackagePriority(e1.getKey().activityInfo.packageName,e2.getKey().activityInfo.packageName) != 0 ?
                            comparePackagePriority(e1.getKey().activityInfo.packageName,e2.getKey().activityInfo.packageName) :
                            name1.compareToIgnoreCase(name2);
                }
                return result;
            }
        });
        for (Map.Entry<ResolveInfo, Integer> entry : entryList) {
            sortedInfos.add(entry.getKey());
        }
        return sortedInfos;
    }

    /**
     * Rejects a position outside the list, such as -1 from an unattached holder, or a null URI,
     * logging both values. Otherwise it sends ACTION_SEND with read permission to the exact target
     * activity, counts the use and, unless skipTracking is set, reports the package as an
     * analytics event.
     */
    private void shareToTarget(int position, Uri shareUri) {
        if (position < 0 || position >= resolveInfos.size() || shareUri == null) {
            Log.w(TAG, "share content position: " + position);
            Log.w(TAG, "share content uri is " + shareUri);
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType(mode.getMimeType());

        ResolveInfo target = resolveInfos.get(position);

        if (target != null) {
            intent.setComponent(new ComponentName(
                    target.activityInfo.packageName, target.activityInfo.name));
            String key = target.activityInfo.packageName + target.activityInfo.name + target.activityInfo.applicationInfo.uid;
            recordShareUsage(key);
            if (!skipTracking) {
                String category = mode == ShareMode.PHOTO_MODE ? "Collage" : "MiniMovie";
                AnalyticsUtils.sendEvent(category, "ShareApp", target.activityInfo.packageName, null);
            }
        }

        // A twin-app target gets a file URI built from the media path MediaLoader resolves, or
        // from the shared URI's text when that is null, and is started as the target's user; every
        // other target gets the shared URI and a normal start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && target != null) {
            UserHandle targetUser = UserHandle.getUserHandleForUid(target.activityInfo.applicationInfo.uid);
            if (isTwinAppTarget(target)) {
                Uri mediaUri = MediaLoader.resolveMediaUri(context, shareUri, mode.isPhotoMode());
                intent.putExtra(Intent.EXTRA_STREAM,
                        Uri.fromFile(new File(mediaUri != null ? mediaUri.toString() : shareUri.toString())));
                startActivityAsUser(intent, targetUser);
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                context.startActivity(intent);
            }
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, shareUri);
            context.startActivity(intent);
        }

        // Re-sorted after the count update so the target just used can move up; apply updates the
        // in-memory preferences at once, so the new count is already read here.
        resolveInfos = sortByUsage(resolveInfos);
        notifyDataSetChanged();
    }

    /**
     * Calls ContextWrapper.startActivityAsUser by reflection on the application context; any
     * failure is only logged, so the share then opens nothing.
     */
    private void startActivityAsUser(Intent intent, UserHandle userHandle) {
        try {
            Log.d(TAG, userHandle.toString());
            Method method = Class.forName("android.content.ContextWrapper").getMethod("startActivityAsUser", new Class[]{Intent.class, UserHandle.class});
            method.invoke(context.getApplicationContext(), new Object[]{intent, userHandle});
        } catch (InvocationTargetException e) {
            Log.e(TAG, "TargetException: " + e.getTargetException());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Adds one to the stored count in the current mode's preferences file, under the same key
     * sortByUsage reads.
     */
    private void recordShareUsage(String key) {
        SharedPreferences preferences = context.getSharedPreferences(mode.getPrefKey(), 0);
        int count = preferences.getInt(key, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, count + 1);
        editor.apply();
    }

    /**
     * True only on Android N or later when the user id of the target's uid, obtained by reflection
     * on UserHandle.getUserId, equals getTwinAppUserId; any reflection error gives false.
     */
    private boolean isTwinAppTarget(ResolveInfo info) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
        try {
            UserHandle targetUser = UserHandle.getUserHandleForUid(info.activityInfo.applicationInfo.uid);
            Method getUserIdMethod = Class.forName("android.os.UserHandle").getMethod("getUserId", Integer.TYPE);
            int userId = (int) getUserIdMethod.invoke(targetUser, info.activityInfo.applicationInfo.uid);
            Log.v(TAG, "isTwinAppUser -> uid: " + userId + " - " + info);
            return userId == getTwinAppUserId();
        } catch (Exception e) {
            Log.e(TAG, "isTwinAppUser: " + e);
            return false;
        }
    }

    /**
     * Every activity the package manager finds for ACTION_SEND with the mode's MIME type,
     * unsorted.
     */
    private List<ResolveInfo> queryShareTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.setType(mode.getMimeType());
        return packageManager.queryIntentActivities(intent, 0);
    }

    /**
     * Reads the twin-app user id through UserManager's getTwinAppsId by reflection, returning -1
     * if the method is missing or fails.
     */
    private int getTwinAppUserId() {
        try {
            Method method = Class.forName("android.os.UserManager").getMethod("getTwinAppsId");
            return (int) method.invoke(context.getSystemService(Context.USER_SERVICE));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return -1;
        }
    }

    /**
     * Binds a real target at every position except 7 while collapsed, where the placeholder and
     * the expand listener go instead; resetClickListener is needed because a recycled holder may
     * still carry the expand listener.
     */
    public void bindItem(ShareViewHolder holder, int position) {
        if (showAll || position != 7) {
            holder.imageView.setImageDrawable(resolveInfos.get(position).loadIcon(packageManager));
            holder.labelView.setText(resolveInfos.get(position).loadLabel(packageManager));
            holder.resetClickListener();
            return;
        }
        holder.imageView.setImageBitmap(placeholderBitmap);
        holder.labelView.setText("");
        holder.setClickListener(itemClickListener);
    }

    public ShareViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mov_share_item, parent, false);
        return new ShareViewHolder(view);
    }

    /**
     * Returns to the top with scrolling off and, when there are more than 8 targets, collapses
     * again before rebinding every cell; with 8 or fewer targets the grid stays expanded.
     */
    public void refreshTargets() {
        layoutManager.scrollToPositionWithOffset(0, 0);
        layoutManager.setScrollEnabled(false);
        if (resolveInfos.size() > 8) {
            showAll = false;
        }
        notifyDataSetChanged();
    }

    /**
     * Each mode pairs the MIME type used both to query targets and on the sent intent with the
     * name of the preferences file holding its counts, so photo and video usage are counted apart.
     */
    public enum ShareMode {
        PHOTO_MODE("image/*", "shared_pref_item_weight_photo"),
        VIDEO_MODE("video/*", "shared_pref_item_weight_video");
        private String mimeType;
        private String prefKey;

        ShareMode(String mimeType, String prefKey) {
            this.mimeType = mimeType;
            this.prefKey = prefKey;
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getPrefKey() {
            return prefKey;
        }

        public boolean isPhotoMode() {
            return this == PHOTO_MODE;
        }
    }

    /**
     * Each cell's share listener reads the URI from the provider at click time, so the latest
     * content is sent, and uses the holder's current adapter position.
     */
    class ShareViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView labelView;
        private View rootView;
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uriProvider != null) {
                    int position = getAdapterPosition();
                    shareUri = uriProvider.getShareUri();
                    shareToTarget(position, shareUri);
                }
            }
        };

        ShareViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            imageView = (ImageView) rootView.findViewById(R.id.shareImageView);
            labelView = (TextView) rootView.findViewById(R.id.shareTextView);
            rootView.setOnClickListener(clickListener);
            // Once the RecyclerView has been measured, each cell takes half its height, so two
            // rows of four hold the 8 collapsed cells; for example, 400 pixels gives 200-pixel
            // cells. Before measurement the inflated height is kept.
            int recyclerViewHeight = recyclerView.getMeasuredHeight();
            if (recyclerViewHeight > 0) {
                ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
                layoutParams.height = recyclerViewHeight / 2;
                rootView.setLayoutParams(layoutParams);
            }
        }

        void setClickListener(View.OnClickListener listener) {
            rootView.setOnClickListener(listener);
        }

        void resetClickListener() {
            rootView.setOnClickListener(clickListener);
        }
    }

    // Grid whose scrolling stays off until all share targets are listed.
    private class ShareLayoutManager extends GridLayoutManager {
        /**
         * False until the expand click; refreshTargets turns it off again.
         */
        private boolean scrollEnabled;

        ShareLayoutManager(Context context) {
            super(context, 4);
            this.scrollEnabled = false;
            setOrientation(VERTICAL);
        }

        void setScrollEnabled(boolean enabled) {
            this.scrollEnabled = enabled;
        }

        @Override
        public boolean canScrollVertically() {
            // Vertical scrolling is allowed only when enabled and when the grid itself can scroll.
            return scrollEnabled && super.canScrollVertically();
        }
    }
}
