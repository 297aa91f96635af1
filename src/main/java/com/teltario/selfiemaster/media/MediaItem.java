/*
 * Holds one query result: a file path and its added date.
 */
package com.teltario.selfiemaster.media;

class MediaItem {
	public String path;
	public long dateAdded;
}
