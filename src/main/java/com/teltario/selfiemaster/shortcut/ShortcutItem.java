/*
 * Pairs an app's launch details (label, package and activity name) with its icon. The icon field
 * is public and is replaced by a scaled copy when the grid binds it.
 */
package com.teltario.selfiemaster.shortcut;

import android.graphics.drawable.Drawable;

public class ShortcutItem {

	public static class ShortcutInfo {
		public String label;
		public String packageName;
		public String activityName;
	}

	private ShortcutInfo info;
	public Drawable icon;

	public ShortcutItem(ShortcutInfo info, Drawable icon) {
		this.info = info;
		this.icon = icon;
	}

	public ShortcutInfo getInfo() {
		return info;
	}
}
