/*
 * Keeps a capped list of heap ByteBuffers that callers borrow and return, and reuses a free buffer
 * before allocating a new one. acquireBuffer marks a buffer in use under the lock.
 * PooledBuffer.recycle only clears that mark, so the buffer stays pooled, while release removes it
 * from the list, subtracts its capacity from the byte total and detaches it. clear frees every
 * idle buffer, empties the list and closes the pool, so later acquireBuffer calls return null.
 */
package com.teltario.camera2.buffer;

import com.teltario.camera2.util2.AppLog;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BufferPool {
    private final Object lock = new Object();
    private List<PooledBuffer> buffers;
    /**
     * A value of -1 for maxBufferCount or maxTotalBytes turns that limit off.
     */
    private int maxBufferCount;
    private int maxTotalBytes;
    /**
     * Sum of the capacities of buffers in the list; it grows on allocation and shrinks on release,
     * always under lock.
     */
    private int allocatedBytes;
    private boolean closed;

    public BufferPool(int maxBufferCount, int maxTotalBytes) {
        buffers = new CopyOnWriteArrayList<>();
        this.maxBufferCount = maxBufferCount;
        this.maxTotalBytes = maxTotalBytes;
    }

    /**
     * Only clears the in-use flag: the buffer stays in the list and its bytes stay counted, so the
     * next acquireBuffer can hand it out again.
     */
    private void markFree(PooledBuffer buffer) {
        if (buffer == null) {
            return;
        }
        buffer.setInUse(false);
    }

    private void releaseBuffer(PooledBuffer buffer) {
        if (buffer == null) {
            return;
        }
        if (!isOwnedByPool(buffer)) {
            return;
        }
        synchronized (lock) {
            if (buffers.contains(buffer)) {
                // Capacity is read before detach below, because detach nulls the ByteBuffer and
                // getCapacity would then return 0.
                allocatedBytes -= buffer.getCapacity();
                buffers.remove(buffer);
            }
            // Runs even if the holder was already gone from the list, so it ends up pointing at no
            // pool and no ByteBuffer.
            buffer.detach();
        }
    }

    private boolean isOwnedByPool(PooledBuffer buffer) {
        if (!(buffer instanceof PooledBuffer)) {
            AppLog.logError(TAG,"This holder was not produced by an ByteBufferPool");
            return false;
        }
        if (buffer.getPool() != this) {
            AppLog.logError(TAG, "This holder was not produced by this ByteBufferPool");
            return false;
        }
        return true;
    }

    /**
     * Returns a holder with a null pool, or null if allocate rejects a negative capacity or memory
     * runs out; recycle and release on it only detach it.
     */
    public static PooledBuffer acquireUnpooledByteBuffer(int capacity) {
        PooledBuffer buffer = null;
        try {
            buffer = new PooledBuffer(null, ByteBuffer.allocate(capacity));
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            AppLog.logDebug(TAG, "acquireUnpooledByteBuffer: fail", e);
        }
        if (buffer != null) {
            buffer.setInUse(true);
        }
        return buffer;
    }

    public PooledBuffer acquireBuffer(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("Invalid capacity " + capacity);
        }
        PooledBuffer holder = null;
        synchronized (lock) {
            if (closed) {
                AppLog.logDebug(TAG, "acquireBuffer: already closed");
                return null;
            }
            // First fit in list order, not best fit: with free buffers of 100 and 300 bytes, a
            // request for 200 gets the 300-byte one, whose capacity stays 300.
            for (PooledBuffer b : buffers) {
                if (b == null || b.isInUse()) {
                    continue;
                }
                if (b.getCapacity() >= capacity) {
                    holder = b;
                    break;
                }
            }
            // A new buffer is made only when no free one is large enough. The byte total may be
            // reached: with maxTotalBytes 1000 and 600 allocated, a request for 400 is granted.
            if (holder == null &&
                    (maxBufferCount == -1 || buffers.size() < maxBufferCount) &&
                    ((maxTotalBytes == -1) ||
                            (allocatedBytes + capacity <= maxTotalBytes))) {
                // A failed allocation is logged and leaves holder null, so the caller gets null
                // and neither the list nor the byte total changes.
                try {
                    holder =
                            new PooledBuffer(this, ByteBuffer.allocate(capacity));
                    allocatedBytes += capacity;
                    buffers.add(holder);
                } catch (IllegalArgumentException | OutOfMemoryError e) {
                    AppLog.logDebug(TAG, "acquireBuffer: fail", e);
                }
            }
            if (holder != null) {
                holder.setInUse(true);
            }
        }
        return holder;
    }

    public void clear() {
        synchronized (lock) {
            for (PooledBuffer b : buffers) {
                // Buffers still in use are only dropped from the list; their holders keep this
                // pool as owner, so a later recycle just clears their flag.
                if (!b.isInUse()) {
                    b.release();
                }
            }
            buffers.clear();
            allocatedBytes = 0;
            closed = true;
        }
    }

    private static final String TAG = "ByteBufferPool";

    public static class PooledBuffer {
        private BufferPool pool;
        private ByteBuffer buffer;
        private boolean inUse;

        public PooledBuffer(BufferPool pool, ByteBuffer buffer) {
            if (buffer == null) {
                throw new IllegalArgumentException("Null buffer");
            }
            this.pool = pool;
            this.buffer = buffer;
        }

        private void setInUse(boolean inUse) {
            this.inUse = inUse;
        }

        public void recycle() {
            if (pool != null) {
                pool.markFree(this);
            } else {
                release();
            }
        }

        public void release() {
            if (pool != null) {
                pool.releaseBuffer(this);
            } else {
                detach();
            }
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        /**
         * Returns the live backing array of the ByteBuffer, or null once the holder is detached.
         */
        public byte[] getBytes() {
            if (buffer != null && buffer.hasArray()) {
                return buffer.array();
            }
            return null;
        }

        public BufferPool getPool() {
            return pool;
        }

        public int getCapacity() {
            return buffer != null ? buffer.capacity() : 0;
        }

        public boolean isInUse() {
            return inUse;
        }

        protected void detach() {
            pool = null;
            buffer = null;
        }
    }
}
