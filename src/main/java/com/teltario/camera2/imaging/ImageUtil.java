/*
 * Sizes and copies the pixel data of acquired camera images into byte arrays. frameSize and
 * copyFrame unwrap an AcquiredImage and delegate to planesSize and copyPlanes. JPEG and RAW_SENSOR
 * use the buffer of plane 0 as it is. YUV_420_888 is sized from the row stride of plane 0 and
 * copied as a Y block followed by chroma. Other formats give 0 or null.
 */
package com.teltario.camera2.imaging;

import android.graphics.ImageFormat;
import android.media.Image;

import com.teltario.camera2.capture2.ImageReaderHolder;

import java.nio.ByteBuffer;

public class ImageUtil {
    public static int frameSize(ImageReaderHolder.AcquiredImage acquiredImage) {
        // A null image gives 0.
        if (null != acquiredImage) {
            return planesSize(acquiredImage.getPlanes(), acquiredImage.getFormat(), acquiredImage.getWidth(), acquiredImage.getHeight());
        }

        return 0;
    }

    public static int planesSize(Image.Plane[] planes, int format, int width, int height) {
        int size = 0;

        if (planes != null && planes.length > 0) {
            if (format == ImageFormat.YUV_420_888) {
                // Rounds the height down to even, then multiplies by the row stride and 12 bits
                // per pixel over 8. A stride of 1920 and a height of 1081 give 1920*1080*1.5 =
                // 3,110,400 bytes.
                height = (height / 2) * 2;
                size = planes[0].getRowStride() * height * ImageFormat.getBitsPerPixel(format) / 8;
            }
            else if (format == ImageFormat.JPEG || format == ImageFormat.RAW_SENSOR) {
                size = planes[0].getBuffer().capacity();
            }
        }

        return size;
    }

    public static byte[] copyFrame(ImageReaderHolder.AcquiredImage acquiredImage, byte[] dst) {
        if (null != acquiredImage) {
            return copyPlanes(acquiredImage.getPlanes(), acquiredImage.getFormat(), acquiredImage.getWidth(), acquiredImage.getHeight(), dst);
        }

        return null;
    }

    public static byte[] copyPlanes(Image.Plane[] planes, int format, int width, int height, byte[] dst) {
        width = (width / 2) * 2;
        height = (height / 2) * 2;

        if (format == ImageFormat.JPEG || format == ImageFormat.RAW_SENSOR) {
            ByteBuffer buf = planes[0].getBuffer();

            // A supplied dst must be no longer than the buffer's remaining bytes, because get(dst)
            // fills all of it.
            if (dst == null) {
                dst = new byte[buf.capacity()];
            }

            buf.get(dst);
        }
        else if (format ==  ImageFormat.YUV_420_888) {
            // The gap between the row stride and the even width, or 0 when they match. A stride of
            // 2048 and a width of 1920 give 128 zero bytes appended after a plane. When a plane's
            // capacity is stride*(h-1)+width, this fills it out to whole rows.
            int rightPadding = (planes[0].getRowStride() == width ? width : planes[0].getRowStride()) - width;
            ByteBuffer padding = ByteBuffer.wrap(new byte[rightPadding]);
            int offset = 0;

            if (dst == null)
                dst = new byte[planes[0].getRowStride() * height * ImageFormat.getBitsPerPixel(format) / 8 ];

            // Y

            ByteBuffer buf = planes[0].getBuffer();
            // Copies capacity bytes from the buffer's current position, so the buffer must be
            // unread and dst must have room from offset onward.
            buf.get(dst, offset, buf.capacity());
            offset += buf.capacity();
            padding.get(dst, offset, rightPadding);
            offset += rightPadding;

            // Interleaved chroma from the V plane

            buf = planes[2].getBuffer();
            buf.get(dst, offset, buf.capacity());
            offset += buf.capacity();
            // The first copy moved padding to its end. Without the rewind, the second get would
            // throw BufferUnderflowException whenever rightPadding is non-zero.
            padding.rewind();
            padding.get(dst, offset, rightPadding);
            offset += rightPadding;

            // Trailing byte from the U plane

            buf = planes[1].getBuffer();
            buf.get(dst, offset, 1);
        }
        else {
            dst = null;
        }

        return dst;
    }
}
