/*
 * Counts references to a resource. The constructor attaches the resource with a count of one,
 * acquire adds a holder, and each close on the resource removes one; when the count reaches zero,
 * onRelease runs. A resource that was never attached runs onRelease directly on close.
 */
package com.teltario.camera2.capture.frame;

public class Retainer<T extends Retainer.RetainedResource> {
    public static abstract class RetainedResource {
        private Retainer retainer;

        void attach(Retainer retainer) {
            // A resource can belong to only one Retainer; a second attach throws.
            if (this.retainer != null) {
                throw new IllegalStateException("Already attached to a Retainer");
            }
            this.retainer = retainer;
        }

        protected abstract void onRelease();

        public final void close() {
            if (retainer != null) {
                retainer.release();
            } else {
                onRelease();
            }
        }
    }

    private final T target;
    private int refCount = 1;

    public Retainer(T target) {
        this.target = target;
        if (this.target != null) this.target.attach(this);
    }

    private final synchronized void release() {
        // Once the count is zero, further closes do nothing, so onRelease cannot run twice through
        // this path.
        if (refCount > 0) {
            refCount --;
            if (refCount <= 0) {
                if (target != null) target.onRelease();
            }
        }
    }

    public final synchronized T acquire() {
        refCount ++;
        return target;
    }
}
