/*
 * Moves a file off the UI thread while a progress bar is shown: onPreExecute shows it,
 * doInBackground renames the file or else copies it and deletes the source, and onPostExecute
 * hides it. After a successful move the media scanner indexes the destination. When the scan
 * completes, a new thread builds a video thumbnail and the optional callback receives the scanned
 * path and URI.
 */
package com.teltario.mediaviewer.e;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.teltario.photopicker.ThumbnailLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class MoveFileTask extends AsyncTask<String, Void, Void> {

	public static final String TAG = "d";
	
	private Context context;
	private String sourcePath;
	private String destPath;
	private ProgressBar progressBar;
	private MoveCallback callback;
	
	public MoveFileTask(Context context, ProgressBar progressBar, String sourcePath, String destPath, MoveCallback callback) {
		super();
		this.context = context;
		this.progressBar = progressBar;
		this.sourcePath = sourcePath;
		this.destPath = destPath;
		this.callback = callback;
	}
	
	/**
	 * Calls transferFrom in a loop because one call may copy fewer bytes than asked; a count of
	 * zero or less ends the loop. Exceptions are logged and not rethrown. Success needs a positive
	 * count equal to the source size, so an empty source file always counts as a failure.
	 */
	private boolean copyFile(File sourcefile, File file) {
		FileChannel fromChannel = null;
		FileChannel toChannel = null;
		long byteCopied = 0;
		long size = 0;
		try {
			fromChannel = new FileInputStream(sourcefile).getChannel();
			toChannel = new FileOutputStream(file).getChannel();
			size = fromChannel.size();
			while (byteCopied < size) {
				long n = toChannel.transferFrom(
						fromChannel, byteCopied, size - byteCopied);
				if (n <= 0) break;
				byteCopied += n;
			}
		} catch (Exception e) {
			Log.d(TAG, "copy video file exception: " + e.getMessage());
		} finally {
			try {
				fromChannel.close();
				toChannel.close();
				if (byteCopied <= 0) {
					Log.d(TAG, "copy video fail: " + sourcePath + ", " + destPath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return (byteCopied > 0 && byteCopied == size);
	}
	
	@Override
	protected Void doInBackground(String... params) {
		File destFile = new File(destPath);
		// Missing parent directories are created first, because both the rename and the
		// FileOutputStream need the destination directory to exist.
		if (!destFile.getParentFile().exists()) {
			destFile.getParentFile().mkdirs();
		}
		
		File sourceFile = new File(sourcePath);
		boolean ok = sourceFile.renameTo(destFile);
		
		// fall back to copying when a plain rename is not possible
		if (!ok) {
			Log.d(TAG, "renameTo fail");
			ok = copyFile(sourceFile, destFile);
			// The source is deleted only after a complete copy; after a failed copy it stays in
			// place.
			if (ok) sourceFile.delete();
		}
		
		if (ok) {
			// scanFile returns at once, so onPostExecute can hide the progress bar before
			// onScanCompleted runs.
			MediaScannerConnection.scanFile(context, new String[] {destPath}, null,
			new MediaScannerConnection.OnScanCompletedListener() {
				
				@Override
				public void onScanCompleted(final String path, Uri uri) {
					
					// The thumbnail is built on its own thread, so onFileScanned is called without
					// waiting for it.
					Thread thread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							ThumbnailLoader.loadVideoThumbnail(context, destPath);
						}
					});
					thread.start();
					
					if(callback != null) callback.onFileScanned(path, uri);
				}
			});
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		progressBar.setVisibility(View.GONE);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressBar.setVisibility(View.VISIBLE);
	}
	
	public interface MoveCallback {
		
		public void onFileScanned(String path, Uri uri);
		
	}

}
