/*
 * Builds the list of launchable apps shown as shortcuts, limited to packages the filter accepts.
 * setListener starts the filter's asynchronous load. When the filter reports back through
 * onLoaded, reloadApps queries launcher activities, keeps one entry per package with its icon,
 * stores the list and notifies the listener. getApps returns null until the first load, and
 * release clears everything.
 */
package com.teltario.selfiemaster.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.teltario.selfiemaster.FacebookAppFilter;
import com.teltario.selfiemaster.beautylive.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LauncherAppLoader implements FacebookAppFilter.LoadListener {

	public interface LoadListener {
		void onAppsLoaded();
	}

	private Activity activity;
	private FacebookAppFilter appSource;
	private LoadListener listener;
	private List<ShortcutItem> apps;

	/**
	 * Returns null only for a null intent. Otherwise each resolved activity is kept if its package
	 * passes the filter, and an exception during the check skips that entry instead of aborting
	 * the loop.
	 */
	private List<ResolveInfo> queryLauncherActivities(Intent intentLaunchQuery) {
		if (intentLaunchQuery == null) {
			return null;
		}

		List<ResolveInfo> resList;
		List<ResolveInfo> fbFilteredResList = new ArrayList<>();
		resList = activity.getPackageManager().queryIntentActivities(intentLaunchQuery, PackageManager.GET_RESOLVED_FILTER);
		// Keep only the packages accepted by the app filter.
		for (int k = 0; k < resList.size(); k++) {
			ResolveInfo ri = resList.get(k);
			try {
				if (isVisiblePackage(ri.activityInfo.packageName)) {
					fbFilteredResList.add(ri);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		resList = fbFilteredResList;
		return resList;
	}

	private boolean isVisiblePackage(String pkgName) {
		return appSource.containsPackage(pkgName);
	}

	private void createAppSource() {
		appSource = new FacebookAppFilter(activity);
	}

	public LauncherAppLoader(Activity activity) {
		this.activity = activity;
		createAppSource();
	}

	/**
	 * Returns early once released or before a listener is set. Synchronized with release, so a
	 * load and a teardown never interleave.
	 */
	private synchronized void reloadApps() {
		if (appSource == null || listener == null) {
			return;
		}

		Intent mainIntent = new Intent().setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resList = queryLauncherActivities(mainIntent);
		List<ShortcutItem> items = new ArrayList<>();
		if (resList != null) {
			PackageManager pm = activity.getPackageManager();
			Set<String> pkgSet = new HashSet<>(resList.size());
			for (ResolveInfo ri : resList) {
				ShortcutItem.ShortcutInfo info = new ShortcutItem.ShortcutInfo();
				info.label = AppUtils.getAppLabel(activity, ri.activityInfo);
				info.packageName = ri.activityInfo.packageName;
				info.activityName = ri.activityInfo.name;
				// Keeps only the first launcher activity of each package; for example, two
				// activities from one package yield one item.
				if (pkgSet.contains(info.packageName)) {
					continue;
				}
				pkgSet.add(info.packageName);
				Drawable icon = null;
				try {
					icon = pm.getApplicationIcon(info.packageName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					// A package whose icon cannot be found is dropped. It stays in pkgSet, so
					// later activities of that package are skipped too.
					continue;
				}
				ShortcutItem item = new ShortcutItem(info, icon);
				items.add(item);
			}
		}
		apps = items;
		listener.onAppsLoaded();
	}

	@Override
	public void onLoaded() {
		reloadApps();
	}

	/**
	 * Setting the listener is what starts loading. Results arrive later through onLoaded, which
	 * needs a non-null listener to proceed.
	 */
	public void setListener(LoadListener listener) {
		this.listener = listener;
		if (appSource != null) {
			appSource.loadAsync(this);
		}
	}

	public List<ShortcutItem> getApps() {
		return apps;
	}

	/**
	 * After this, reloadApps returns early and getApps gives null.
	 */
	public synchronized void release() {
		if (appSource != null) {
			appSource.clear();
			appSource = null;
		}
		activity = null;
		listener = null;
		apps = null;
	}
}
