/*
 * Base for services that run filter chains on a dedicated HandlerThread. startWorker creates the
 * thread and its handler and posts a start message. enqueue posts a chain, and on the worker the
 * handler calls runChain, which runs each filter in index order on the chain's stored frame and
 * then passes that frame to the next chain.
 */
package com.teltario.camera2.postprocess.chain;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.util2.AppLog;

public abstract class FilterChainService {

    protected HandlerThread thread;
    protected Handler handler;

    // Message what: 0 = run a chain, 1 = worker thread started
    protected class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    runChain((FilterChain) message.obj);
                    break;
                case 1:
                    FilterChainService.this.onWorkerStarted();
                    break;
                default:
                    super.handleMessage(message);
                    break;
            }
        }
    }

    protected abstract void onWorkerStarted();

    protected FilterChainService() {
    }

    /**
     * Must run before enqueue, because enqueue posts to the handler created here; getLooper waits
     * until the new thread's looper exists.
     */
    protected void startWorker() {
        this.thread = new HandlerThread(toString());
        this.thread.start();
        this.handler = new MessageHandler(this.thread.getLooper());
        Message.obtain(this.handler, 1).sendToTarget();
    }

    public boolean enqueue(FilterChain chain) {
        Message.obtain(this.handler, 0, chain).sendToTarget();
        return true;
    }

    /**
     * The same frame object goes to every filter and then to the next chain, so filters act on it
     * in place; the next chain's process decides what happens after that.
     */
    protected boolean runChain(FilterChain chain) {
        int numFilter = chain.getFilterCount();
        FrameInfo frame = chain.getFrame();

        for (int i = 0; i < numFilter; i++) {
            chain.getFilter(i).process(frame);
        }

        FilterChain nextChain = chain.getNextChain();

        if (nextChain != null) {
            nextChain.setFrame(frame);
            nextChain.process(frame);
        } else {
            AppLog.logInfo("PostProcess", "[FilterChainService] all requestProcess done");
        }
        return true;
    }
}
