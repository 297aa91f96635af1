/*
 * Base class for commands that capture pictures and report progress to a CaptureListener. The
 * constructor records the thread of the Handler's looper. Each notify method calls the listener
 * directly when it is already on that thread, posts the call to the Handler otherwise, and drops
 * it when there is no Handler. CaptureCallbackAdapter accepts up to targetCount non-empty images,
 * forwards each one, and finishes the sequence at the target. Every terminal event calls
 * cancel(true, null), and Command.cancel runs onFinish only once.
 */
package com.teltario.camera2.capture2;

import android.os.Handler;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.util2.AppLog;

public abstract class CaptureCommand extends Command {
    private Handler handler;
    private CaptureListener commandListener;
    private CaptureParams requestHolder;
    /**
     * The ID of the Handler's looper thread, or -1 with no Handler. Java thread IDs are positive,
     * so with no Handler the direct-call branch never runs and notifications are dropped.
     */
    private long threadId = -1;

    public CaptureCommand(Handler handler, CaptureParams requestHolder) {
        this.handler = handler;
        this.threadId = null != handler
                ? handler.getLooper().getThread().getId() : -1;
        this.requestHolder = requestHolder;
    }

    protected void notifyPictureTaken(int total, int current, FrameInfo frameInfo) {
        // The listener is read once into a local variable, so a concurrent
        // setCommandListener(null) cannot null it between the check and the call or the post.
        final CaptureListener listener = commandListener;
        if (listener != null) {
            long currentThreadId = Thread.currentThread().getId();
            if (currentThreadId == this.threadId) {
                listener.onImageReady(total, current, frameInfo);
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onImageReady(total, current, frameInfo);
                    }
                });
            }
        }
    }

    public void setCommandListener(CaptureListener commandListener) {
        this.commandListener = commandListener;
    }

    public CaptureListener getCommandListener() {
        return this.commandListener;
    }

    protected Handler getHandler() {return this.handler;}

    protected void notifyCaptureSequenceStarted() {
        final CaptureListener listener = commandListener;
        if (listener != null) {
            final long currentThreadId = Thread.currentThread().getId();
            if (currentThreadId == this.threadId) {
                listener.onCaptureStarted2();
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCaptureStarted2();
                    }
                });
            }
        }
    }

    protected void notifyCaptureSequenceCompleted() {
        final CaptureListener listener = commandListener;
        if (listener != null) {
            final long currentThreadId = Thread.currentThread().getId();
            if (currentThreadId == this.threadId) {
                listener.onSequenceFinished();
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSequenceFinished();
                    }
                });
            }
        }
    }

    protected void notifyCaptureSequenceCancelled() {
        final CaptureListener listener = commandListener;
        if (listener != null) {
            final long currentThreadId = Thread.currentThread().getId();
            if (currentThreadId == this.threadId) {
                listener.onAborted();
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAborted();
                    }
                });
            }
        }
    }

    protected void notifyCaptureSequenceFailed() {
        final CaptureListener listener = commandListener;
        if (listener != null) {
            final long currentThreadId = Thread.currentThread().getId();
            if (currentThreadId == this.threadId) {
                listener.onCaptureFailed2();
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCaptureFailed2();
                    }
                });
            }
        }
    }

    /**
     * Listener that filters and counts images before passing events on to this command's own
     * listener. Each terminal event also ends the command.
     */
    protected class CaptureCallbackAdapter implements CaptureListener {
        /**
         * Count of accepted non-empty pictures. It changes only inside synchronized(this) in
         * onImageReady.
         */
        private int pictureCount = 0;
        private final int targetCount;
        public CaptureCallbackAdapter(int targetCount) {
            this.targetCount = targetCount;
        }

        @Override
        public void onCaptureStarted2() {
            AppLog.logDebug("CaptureCommand", "onCaptureSequenceStarted");
            notifyCaptureSequenceStarted();
        }

        @Override
        public void onImageReady(int targetCount, int currentCount, FrameInfo frameInfo) {
            synchronized (this) {
                // Example with targetCount 3: images one and two raise the count to 1 and 2, and
                // image three raises it to 3, is forwarded, and ends the sequence. Any later image
                // is closed, and its cancel call is a no-op because the command is already
                // cancelled.
                if (this.pictureCount < this.targetCount) {
                    // only the last parameter will be used.
                    if(frameInfo == null || frameInfo.getImageBuffer() == null) {
                        AppLog.logDebug("CaptureCommand", "onPictureTaken: drop empty picture and wait next one");
                        if(frameInfo != null)   frameInfo.close();
                        onEmptyPicture();
                        return;
                    }
                    ++this.pictureCount;
                    // When a listener exists, the FrameInfo is handed on to it. Otherwise it is
                    // closed here so it is not left open.
                    if (getCommandListener() != null) {
                        notifyPictureTaken(this.targetCount, this.pictureCount, frameInfo);
                    } else {
                        frameInfo.close();
                    }

                    if (this.pictureCount == this.targetCount) {
                        onSequenceFinished();
                    }
                } else {
                    if(frameInfo != null)   frameInfo.close();
                    cancel(true, null);
                }
            }
        }

        @Override
        public void onResultReady(FrameInfo.ExifData exif) {

        }

        @Override
        public void onSequenceFinished() {
            AppLog.logDebug("CaptureCommand", "onCaptureSequenceCompleted");
            notifyCaptureSequenceCompleted();
            // The listener is notified before cancel. Whichever of finished, aborted or failed
            // arrives first triggers onFinish, and later ones only notify.
            cancel(true, null);
        }

        @Override
        public void onAborted() {
            AppLog.logDebug("CaptureCommand", "onCaptureSequenceCancelled");
            notifyCaptureSequenceCancelled();
            cancel(true, null);
        }

        @Override
        public void onCaptureFailed2() {
            AppLog.logDebug("CaptureCommand", "onCaptureSequenceFailed");
            notifyCaptureSequenceFailed();
            cancel(true, null);
        }

        /**
         * Hook that subclasses can override to react to a dropped empty picture. By default it
         * does nothing.
         */
        protected void onEmptyPicture() {}
    }
}
