/*
 * Steps through a script's element layouts on a worker thread. The thread shows elements whose
 * targetId is 1 and sleeps each element's frameIndex ms, less the time already spent since the
 * last tick. The controller holds at most one thread; setItems must run before the other methods,
 * which use it without a null check. Pause and resume meet on a shared lock through wait and
 * notify. An interrupt cuts a sleep short and stores the time left, and a seek moves the index and
 * then sleeps a pending delay. When the run ends without terminate, the host is marked finished
 * and set to state 4.
 */
package com.teltario.microfilm.preview;

import android.util.Log;

import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.project.PlaybackTimer;

import java.util.ArrayList;

public class PlaybackController {
    private PlaybackThread thread = null;
    private static String tag = "PlayControl";
    private MicroMoviePlayerView host;

    private static class PlaybackThread extends Thread {
        /**
         * Read by run and written by seekTo; both writes happen under lock.
         */
        public volatile int index = 0;
        private PlaybackTimer timer;
        private MicroMoviePlayerView host;
        /**
         * 0 until the first sleep, so the first element sleeps its full frameIndex.
         */
        private long lastTickTime = 0;
        private boolean needsInit = true;
        private volatile boolean terminated = false;
        private volatile boolean seeking = false;
        /**
         * Sleep time left after an interrupt; while it is above 0, run does not move to the next
         * element.
         */
        private volatile int remainingMillis = 0;
        private long sleepStart = 0;
        /**
         * Slept once after a seek, then reset to 0.
         */
        private int pendingDelay = 0;
        private Object lock = new Object();
        private ArrayList<ElementLayout> items;

        public PlaybackThread(ArrayList<ElementLayout> elementLayouts, MicroMoviePlayerView host) {
            this.host = host;
            this.items = elementLayouts;
            timer = host.getTimer();
        }

        // Sleeps; when interrupted, remembers how much of the sleep is left.
        private void sleepFor(int ms) {
            // A negative ms makes sleep throw IllegalArgumentException, which is ignored, so an
            // element that ran late moves on at once. For example, an interrupt 200 ms into a 500
            // ms sleep stores 300.
            try {
                this.sleepStart = System.currentTimeMillis();
                Thread.sleep(ms);
                if (this.remainingMillis > 0) {
                    this.remainingMillis = 0;
                }
            } catch (InterruptedException e) {
                this.remainingMillis = Math.max(0, ms - (int) (System.currentTimeMillis() - this.sleepStart));
            } catch (IllegalArgumentException e2) {
            }
        }

        /**
         * The notify releases a paused wait so the loop can see the flag and exit.
         */
        public void terminate() {
            Log.e(tag, "terminate");
            this.terminated = true;
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
        }

        public void setPendingDelay(int delay) {
            this.pendingDelay = delay;
        }

        public void wakeUp() {
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
        }

        /**
         * The timer resumes from position, and index jumps to the script element at that time.
         * Clearing remainingMillis drops any sleep that was cut short.
         */
        public void seekTo(int position) {
            this.timer.resumeFrom((long) position);
            synchronized (this.lock) {
                this.index = this.host.getScript().indexOfTime((long) position);
                this.seeking = true;
                this.remainingMillis = 0;
            }
        }

        public void run() {
            // The element count is read once, so later changes to the script do not affect this
            // run.
            int elementCount = this.host.getScript().getWidth();
            // The first run prepares the GL process and resets the timer.
            if (this.needsInit) {
                this.host.getProcessGL().prepare(null, -1);
                this.needsInit = false;
                this.timer.reset();
            }
            while (!this.terminated) {
                if (this.remainingMillis == 0 && this.index < elementCount) {
                    if (!this.seeking) {
                        int size = this.items.size();
                        if (size != 0) {
                            ElementLayout elementLayout;
                            synchronized (this.lock) {
                                // The modulo wraps the index when there are fewer items than the
                                // script width.
                                elementLayout = this.items.get(this.index % size);
                                this.index++;
                            }
                            if (elementLayout.targetId == 1) {
                                this.host.showElement(elementLayout, true);
                            }
                            if (!this.seeking && !this.host.isPaused()) {
                                // The sleep is shortened by the time spent since the last tick.
                                // For example, a frameIndex of 40 with 10 ms already gone sleeps
                                // 30.
                                sleepFor(this.lastTickTime == 0 ? elementLayout.frameIndex : elementLayout.frameIndex - (int) (System.currentTimeMillis() - this.lastTickTime));
                                this.lastTickTime = System.currentTimeMillis();
                            }
                        } else {
                            break;
                        }
                    }
                    // After a seek, the thread sleeps the pending delay and then moves index one
                    // past the element the seek chose.
                    if (this.seeking && !this.host.isPaused()) {
                        this.seeking = false;
                        sleepFor(this.pendingDelay);
                        this.lastTickTime = System.currentTimeMillis();
                        this.pendingDelay = 0;
                        synchronized (this.lock) {
                            this.index++;
                        }
                    }
                }
                if (this.host.isPaused()) {
                    boolean waiting = true;
                    do {
                        synchronized (this.lock) {
                            try {
                                // The flags are checked while holding the lock. terminate and
                                // resume need the same lock to notify, so their wakeup cannot
                                // arrive before this wait begins.
                                if (!this.terminated && this.host.isPaused()) {
                                    this.lock.wait();
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                        // A resume can arrive while a cut-short sleep is still owed; that time is
                        // slept first, and the loop repeats while some remains.
                        if (this.remainingMillis > 0 && !this.seeking && !this.terminated) {
                            sleepFor(this.remainingMillis);
                            this.lastTickTime = System.currentTimeMillis();
                        }
                        waiting = false;
                        if (this.remainingMillis != 0 && !this.seeking && !this.terminated) {
                            waiting = true;
                        }
                    } while (waiting);
                } else if (this.remainingMillis > 0 && !this.seeking && !this.terminated) {
                    // An interrupt while not paused: sleeps the rest of the cut-short wait.
                    sleepFor(this.remainingMillis);
                    this.lastTickTime = System.currentTimeMillis();
                }
                if (this.index >= elementCount || this.terminated) {
                    break;
                }
            }
            // A terminated run does not mark the host finished.
            if (!this.terminated) {
                this.host.setFinished(true);
                this.host.setState(4);
            }
            // References are dropped so a finished thread does not keep the view, items or timer
            // alive.
            this.host = null;
            this.items = null;
            this.timer = null;
            try {
                super.finalize();
            } catch (Throwable e2) {
                e2.printStackTrace();
            }
        }
    }

    public void seek(int to) {
        thread.seekTo(to);
    }

    public PlaybackController(MicroMoviePlayerView view) {
        this.host = view;
    }

    /**
     * Only the reference is replaced, and a thread still running is not stopped here, so terminate
     * it first.
     */
    public void setItems(ArrayList<ElementLayout> items) {
        if (thread != null) {
            thread = null;
        }
        thread = new PlaybackThread(items, this.host);
    }

    public boolean isRunning() {
        return thread == null ? false : thread.isAlive();
    }

    public void terminate() {
        thread.terminate();
    }

    public void setDelay(int delay) {
        thread.setPendingDelay(delay);
    }

    /**
     * Cuts the current sleep short; sleepFor stores the time left and run sleeps it later, or
     * after a resume.
     */
    public void interruptThread() {
        thread.interrupt();
    }

    /**
     * Waits at most 1000 ms and returns even if the thread is still alive.
     */
    public void waitForExit() {
        try {
            if (thread.isAlive()) {
                thread.join(1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A thread can start only once, so each new run needs a new setItems.
     */
    public void startThread() {
        thread.start();
    }

    /**
     * The host must already report not paused; otherwise the loop goes back to waiting.
     */
    public void resume() {
        thread.wakeUp();
    }

    /**
     * Only the reference is dropped; a running thread is neither stopped nor joined.
     */
    public void releaseThread() {
        if (thread != null) {
            thread = null;
        }
    }
}
