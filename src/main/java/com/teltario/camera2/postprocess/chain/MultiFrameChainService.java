/*
 * A singleton worker that runs multi-frame chains on its own HandlerThread, one at a time in the
 * order they were posted. On the worker, processMultiFrameChain runs the chain's first filter over
 * the whole frame array and forwards the single output frame to the next chain. When the filter
 * yields no frame, the frames pass on only to another multi-frame chain, and any other next chain
 * raises an error.
 */
package com.teltario.camera2.postprocess.chain;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.util2.AppLog;

public class MultiFrameChainService extends FilterChainService {

    private static MultiFrameChainService instance;

    protected class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    processMultiFrameChain((MultiFrameFilterChain) message.obj);
                    break;
                case 1:
                    MultiFrameChainService.this.onWorkerStarted();
                    break;
                default:
                    super.handleMessage(message);
                    break;
            }
        }
    }

    /**
     * The first call creates the instance and starts its worker, so submitChain can post right
     * away.
     */
    public static MultiFrameChainService getInstance() {
        if (instance == null) {
            instance = new MultiFrameChainService();
            instance.startWorker();
        }
        return instance;
    }

    @Override
    protected void startWorker() {
        this.thread = new HandlerThread(toString());
        this.thread.start();
        this.handler = new MessageHandler(this.thread.getLooper());
    }

    public boolean submitChain(MultiFrameFilterChain multiFrameChain) {
        Message.obtain(this.handler, 0, multiFrameChain).sendToTarget();
        return true;
    }

    private boolean processMultiFrameChain(MultiFrameFilterChain chain) {
        FrameInfo output = null;
        FrameInfo[] frames = chain.getFrames();

        // Only the filter at index 0 runs, and it must be a BatchFilter or the cast fails; with no
        // filters, output stays null.
        if (chain.getFilterCount() > 0) {
            BatchFilter filter = (BatchFilter) chain.getFilter(0);
            filter.processFrames(frames);
            output = filter.getOutputFrame();
        }

        FilterChain nextChain = chain.getNextChain();

        if (nextChain != null) {
            if (output != null) {
                nextChain.setFrame(output);
                nextChain.process(output);
            } else if (nextChain instanceof MultiFrameFilterChain) {
                MultiFrameFilterChain nextMultiFrameChain = (MultiFrameFilterChain) nextChain;
                nextMultiFrameChain.setFrames(frames);
                nextMultiFrameChain.submitFrames(frames);
            } else {
                AppLog.logError("PostProcess", "Output is null and next chain is not multiFrame filter chan. That flow is wrong!");
                throw new UnsupportedOperationException();
            }
        } else {
            AppLog.logInfo("PostProcess", "All requestProcess done.");
        }
        return true;
    }

    @Override
    protected void onWorkerStarted() {
        AppLog.logInfo("PostProcess", "[MultiFrameFilterChanService] InitLib MultiFrameFilterChanService success.");
    }

}
