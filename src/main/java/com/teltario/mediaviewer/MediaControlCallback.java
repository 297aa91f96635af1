package com.teltario.mediaviewer;

import android.support.v4.app.Fragment;

import com.teltario.mediaviewer.a.PhotoPagerAdapter;
import com.teltario.mediaviewer.d.MediaCursorWrapper;
import com.teltario.mediaviewer.b.BasePhotoFragment;

/**
 * Operations a host offers to fragments such as BasePhotoFragment: list loading, a fragment stack,
 * selection listeners, a timer, video and GIF playback and pager access.
 */
public interface MediaControlCallback {
	public interface MediaSelectionListener {
		void onItemSelected(MediaCursorWrapper item);
	}
	
	public interface TimerListener {
		void onTimeout();
	}
	
	void setMediaListAnimated(BasePhotoFragment fragment, boolean animate);
	void setFragment(BasePhotoFragment fragment);
	void setFilePathAndReload(String f, boolean animate);
	void playVideo(String path);

	boolean pushFragment(Fragment fragment);
	boolean popFragment(Fragment fragment);

    void cancelTimer(int index);
	
	void addSelectionListener(MediaSelectionListener listener);
	void removeSelectionListener(MediaSelectionListener listener);
	
	void scheduleTimer(int index, TimerListener listener);

    void playGif(String uri);

    int getCurrentIndex();

    void refresh();

    PhotoPagerAdapter getAdapter();
}
