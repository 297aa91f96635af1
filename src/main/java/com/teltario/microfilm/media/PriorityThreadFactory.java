/*
 * Creates named threads that set their own Android process priority when they start. Names take
 * the form prefix-N, with N counting up from 0 per factory through an atomic counter, so
 * concurrent calls never share a number.
 */
package com.teltario.microfilm.media;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory implements ThreadFactory {
    private final int priority;
    private final String namePrefix;
    private final AtomicInteger threadCounter = new AtomicInteger();

    public PriorityThreadFactory(String namePrefix, int priority) {
        this.namePrefix = namePrefix;
        this.priority = priority;
    }

    @Override
    public Thread newThread(final Runnable r) {
        return new Thread(r, namePrefix + "-" + threadCounter.getAndIncrement()) {
            @Override
            public void run() {
                // Set inside run so the priority applies to the new thread itself, not to the
                // thread that called newThread.
                Process.setThreadPriority(priority);
                super.run();
            }
        };
    }
}
