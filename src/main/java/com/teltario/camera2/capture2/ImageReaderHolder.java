/*
 * Wraps an ImageReader and counts acquired images, so closing the reader waits until every
 * acquired image is released. Each acquire increments pendingImages and returns an AcquiredImage.
 * Releasing it closes the Image once and decrements the count. close marks the holder as closing
 * and closes the reader right away if nothing is out, or else on the last release. Once closing
 * starts, acquire returns null. Image-available callbacks hand listeners the holder itself, so
 * they acquire through the counted methods.
 */
package com.teltario.camera2.capture2;

import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageReaderHolder {
    public interface ImageAvailableListener {
        void onImageAvailable(final ImageReaderHolder holder);
    }

    /**
     * This is an inner class, not a static one, so release can reach the holder's count and lock.
     */
    public class AcquiredImage {
        private final Image image;
        /**
         * Makes release idempotent, so a second call neither closes the Image again nor decrements
         * the count twice.
         */
        private final AtomicBoolean released;

        public AcquiredImage(final Image image) {
            this.image = image;
            this.released = new AtomicBoolean(false);
        }

        public Rect getCropRect() {
            return this.image.getCropRect();
        }

        public int getFormat() {
            return this.image.getFormat();
        }

        public int getHeight() {
            return this.image.getHeight();
        }

        public Image.Plane[] getPlanes() {
            return this.image.getPlanes();
        }

        public long getTimestamp() {
            return this.image.getTimestamp();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if(!(obj instanceof AcquiredImage)) return false;

            AcquiredImage other = (AcquiredImage) obj;
            // Equality and hashCode delegate to the wrapped Image, so two wrappers of the same
            // Image are equal.
            return this.image.equals(other.image);
        }

        public int getWidth() {
            return this.image.getWidth();
        }

        public void release() {
            if(!this.released.getAndSet(true)) {
                this.image.close();
                onImageReleased();
            }
        }

        @Override
        public int hashCode() {
            return this.image.hashCode();
        }

        @Override
        public String toString() {
            return this.image.toString();
        }
    }

    /**
     * Guards imageReader, closing, closed and pendingImages.
     */
    private final Object lock = new Object();

    private ImageReader imageReader;
    private boolean closing;
    private boolean closed = false;
    private int pendingImages = 0;

    public ImageReaderHolder(final ImageReader imageReader) {
        this.imageReader = imageReader;
    }

    private void dispatchImage(final ImageAvailableListener imageAvailableListener, final ImageReader imageReader) {
        imageAvailableListener.onImageAvailable(this);
    }

    private void onImageReleased() {
        synchronized (this.lock) {
            this.pendingImages--;
            // Example: with two images out, close() only sets closing. The first release drops the
            // count to 1, and the second drops it to 0 and closes the reader.
            if(this.closing && !this.closed && this.pendingImages == 0) {
                this.closed = true;
                this.imageReader.close();
            }
        }
    }

    public Surface getSurface() {
        synchronized (this.lock) {
            return this.imageReader.getSurface();
        }
    }

    public void setImageListener(final ImageAvailableListener imageAvailableListener, final Handler handler) {
        synchronized (this.lock) {
            if(imageAvailableListener != null) {
                // The handler decides which thread runs the callback.
                this.imageReader.setOnImageAvailableListener((final ImageReader imageReader) -> {
                    dispatchImage(imageAvailableListener, imageReader);
                }, handler);
            } else {
                this.imageReader.setOnImageAvailableListener(null, handler);
            }
        }
    }

    public AcquiredImage acquireNextImage() {
        synchronized (this.lock) {
            // No new images are handed out once close has begun, so pendingImages can only fall to
            // zero.
            if(this.closing || this.closed)    return null;
            final Image image = this.imageReader.acquireNextImage();
            if (image != null) {
                this.pendingImages++;
                return new AcquiredImage(image);
            }
        }

        return null;
    }

    public AcquiredImage acquireLatestImage() {
        synchronized (this.lock) {
            if(this.closing || this.closed)    return null;
            final Image image = this.imageReader.acquireLatestImage();
            if (image != null) {
                this.pendingImages++;
                return new AcquiredImage(image);
            }
        }

        return null;
    }

    /**
     * Repeated calls are no-ops. If images are still out, the actual close happens in
     * onImageReleased.
     */
    public void close() {
        synchronized (this.lock) {
            if(this.closed || this.closing)   return;
            this.closing = true;
            if(this.pendingImages == 0) {
                this.closed = true;
                this.imageReader.close();
            }
        }
    }
}
