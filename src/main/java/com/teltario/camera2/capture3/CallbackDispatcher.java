/*
 * Fans out recorder events to seven groups of listeners. Each group is a list, keyed in a map by
 * its listener interface. Every public dispatch method compares the calling thread's id with the
 * id of the handler's looper thread. On that thread it calls the matching fire method at once;
 * from any other thread it posts a forward method that runs the same fire method later on the
 * handler thread. Each fire method takes an array snapshot of its list through listenersOf and
 * calls the listeners in registration order. Events carrying a FrameInfo give listeners a
 * FrameInfoRetainer and close the frame themselves, and releaseAll empties everything so later
 * events go nowhere.
 */
package com.teltario.camera2.capture3;

import android.os.Handler;
import android.util.Size;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capture.frame.FrameInfoRetainer;
import com.teltario.camera2.capture4.MeteringRequest;

import java.io.File;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

// Calls made on the handler's thread notify listeners directly; calls from other threads are posted to the handler.
public class CallbackDispatcher {
    /**
     * Id of the handler's looper thread, set in the constructor and reset to -1 by releaseAll.
     * Java thread ids are positive, so after the reset no caller matches and every dispatch falls
     * through to the handler check.
     */
    private long mThreadID = -1;
    /**
     * Passed as the recorder argument to the value, lifecycle and recording callbacks. It is read
     * when the fire method runs, not when the event is dispatched.
     */
    private VideoRecorderBase mOwner;
    /**
     * Each list is locked on its own monitor for add, remove, clear and snapshot. LinkedList keeps
     * insertion order, which is the order in which the fire methods call listeners.
     */
    private List<VideoRecorderBase.ValueListener> mValueListeners = new LinkedList<>();
    private List<VideoRecorderBase.LifecycleListener> mLifecycleListeners = new LinkedList<>();
    private List<VideoRecorderBase.ExtSessionListener> mExtSessionListeners = new LinkedList<>();
    private List<VideoRecorderBase.SessionListener> mSessionListeners = new LinkedList<>();
    private List<VideoRecorderBase.CaptureListener> mCaptureListeners = new LinkedList<>();
    private List<VideoRecorderBase.RecordingListener> mRecordingListeners = new LinkedList<>();
    private List<VideoRecorderBase.StateListener> mStateListeners = new LinkedList<>();
    /**
     * Lets listenersOf find a list from a Class object. The constructor fills it with all seven
     * lists and releaseAll empties it, and its own monitor guards lookups against that clear.
     */
    private HashMap<Class<?>, List<? extends Object>> mListenerMap = new HashMap<>();
    /**
     * Receives events raised off the looper thread; it is null after releaseAll.
     */
    private Handler mHandler;

    /**
     * The handler must be non-null because its looper thread is read at once. The map keys must be
     * the exact interface classes that the fire methods later pass to listenersOf, or those events
     * reach no one.
     */
    public CallbackDispatcher(VideoRecorderBase owner, Handler handler) {
        mOwner = owner;
        mHandler = handler;
        mThreadID = mHandler.getLooper().getThread().getId();
        mListenerMap.put(VideoRecorderBase.ValueListener.class, mValueListeners);
        mListenerMap.put(VideoRecorderBase.LifecycleListener.class, mLifecycleListeners);
        mListenerMap.put(VideoRecorderBase.ExtSessionListener.class, mExtSessionListeners);
        mListenerMap.put(VideoRecorderBase.SessionListener.class, mSessionListeners);
        mListenerMap.put(VideoRecorderBase.CaptureListener.class, mCaptureListeners);
        mListenerMap.put(VideoRecorderBase.RecordingListener.class, mRecordingListeners);
        mListenerMap.put(VideoRecorderBase.StateListener.class, mStateListeners);
    }

    /**
     * On the looper thread the listeners run before this returns. From any other thread the call
     * returns at once, and the listeners run when the handler reaches the message, after anything
     * posted earlier. With no handler the event is dropped. Every dispatch method uses this same
     * three-way branch.
     */
    public void dispatchValueSet(int captureId) {
        if (Thread.currentThread().getId() == mThreadID) {
            fireValueSet(captureId);
        } else if (mHandler != null) {
            mHandler.post(() -> forwardValueSet(captureId));
        }
    }

    /**
     * Once this is called, the frame belongs to the dispatcher. It is closed after delivery on the
     * looper thread, after delivery of the posted message, or right here when no handler remains.
     */
    public void dispatchExtProgress(int mediaType, int orientation, FrameInfo frameInfo) {
        // The handler is read once, so the null check and the post use the same reference even if
        // releaseAll runs on another thread in between.
        Handler handler = mHandler;
        if (Thread.currentThread().getId() == mThreadID) {
            fireExtProgress(mediaType, orientation, frameInfo);
        } else if (handler != null) {
            handler.post(() -> forwardExtProgress(mediaType, orientation, frameInfo));
        } else if (frameInfo != null) {
            frameInfo.close();
        }
    }

    /**
     * Appended under the list's lock, so a snapshot being taken sees the listener either fully
     * added or not at all. Duplicates are kept, so a listener added twice is called twice per
     * event.
     */
    public void addSessionListener(VideoRecorderBase.SessionListener listener) {
        synchronized (mSessionListeners) {
            mSessionListeners.add(listener);
        }
    }

    public void addValueListener(VideoRecorderBase.ValueListener listener) {
        synchronized (mValueListeners) {
            mValueListeners.add(listener);
        }
    }

    public void addCaptureListener(VideoRecorderBase.CaptureListener listener) {
        synchronized (mCaptureListeners) {
            mCaptureListeners.add(listener);
        }
    }

    public void addLifecycleListener(VideoRecorderBase.LifecycleListener listener) {
        synchronized (mLifecycleListeners) {
            mLifecycleListeners.add(listener);
        }
    }

    public void addExtSessionListener(VideoRecorderBase.ExtSessionListener listener) {
        synchronized (mExtSessionListeners) {
            mExtSessionListeners.add(listener);
        }
    }

    public void addStateListener(VideoRecorderBase.StateListener listener) {
        synchronized (mStateListeners) {
            mStateListeners.add(listener);
        }
    }

    public void addRecordingListener(VideoRecorderBase.RecordingListener listener) {
        synchronized (mRecordingListeners) {
            mRecordingListeners.add(listener);
        }
    }

    /**
     * The same request instance is given to every StateListener, and it is captured by reference
     * when posted.
     */
    public void dispatchStateEntered(MeteringRequest request) {
        if (Thread.currentThread().getId() == mThreadID) {
            fireStateEntered(request);
        } else if (mHandler != null) {
            mHandler.post(() -> forwardStateEntered(request));
        }
    }

    /**
     * The file and size references are captured by the lambda at dispatch time. A queued event
     * therefore carries the values passed here, not whatever the recorder holds when the message
     * runs.
     */
    public void dispatchRecordingSaved(File outputFile, Size videoSize) {
        if (Thread.currentThread().getId() == mThreadID) {
            fireRecordingSaved(outputFile, videoSize);
        } else if (mHandler != null) {
            mHandler.post(() -> forwardRecordingSaved(outputFile, videoSize));
        }
    }

    /**
     * Follows the same frame-ownership rule as dispatchExtProgress: the frame is closed after
     * delivery, or immediately when no handler remains.
     */
    public void dispatchCaptureResult(FrameInfo frameInfo) {
        Handler handler = mHandler;
        if (Thread.currentThread().getId() == mThreadID) {
            fireCaptureResult(frameInfo);
        } else if (handler != null) {
            handler.post(() -> forwardCaptureResult(frameInfo));
        } else if (frameInfo != null) {
            frameInfo.close();
        }
    }

    /**
     * Each list is cleared under its own lock, then the map is cleared. A concurrent listenersOf
     * therefore gets either a snapshot taken before the clear or an empty array. Messages already
     * posted to the handler still run later; they find no listeners, though the frame events still
     * close their frames.
     */
    public void releaseAll() {
        synchronized (mValueListeners) {
            mValueListeners.clear();
        }
        synchronized (mLifecycleListeners) {
            mLifecycleListeners.clear();
        }

        synchronized (mExtSessionListeners) {
            mExtSessionListeners.clear();
        }
        synchronized (mSessionListeners) {
            mSessionListeners.clear();
        }

        synchronized (mCaptureListeners) {
            mCaptureListeners.clear();
        }
        synchronized (mRecordingListeners) {
            mRecordingListeners.clear();
        }
        synchronized (mStateListeners) {
            mStateListeners.clear();
        }
        // Once the map is empty, listenersOf finds no list for any class, even if a list is filled
        // again by a later add call.
        synchronized (mListenerMap) {
            mListenerMap.clear();
        }
        // With the owner, handler and thread id cleared, every later dispatch drops its event, or
        // closes its frame, instead of delivering it.
        mOwner = null;
        mHandler = null;
        mThreadID = -1;
    }

    /**
     * Takes no arguments, and the listeners receive only the owner.
     */
    public void dispatchValueChanged() {
        if (Thread.currentThread().getId() == mThreadID) {
            fireValueChanged();
        } else if (mHandler != null) {
            mHandler.post(() -> forwardValueChanged());
        }
    }

    public void dispatchSessionProgress(int progress, int size, FrameInfo frameInfo) {
        Handler handler = mHandler;
        if (Thread.currentThread().getId() == mThreadID) {
            fireSessionProgress(progress, size, frameInfo);
        } else if (handler != null) {
            handler.post(() -> forwardSessionProgress(progress, size, frameInfo));
        } else if (frameInfo != null) {
            frameInfo.close();
        }
    }

    public void dispatchStateExited(MeteringRequest request) {
        if (Thread.currentThread().getId() == mThreadID) {
            fireStateExited(request);
        } else if (mHandler != null) {
            mHandler.post(() -> forwardStateExited(request));
        }
    }

    public void dispatchRecordingStopped(File outputFile, Size videoSize) {
        if (Thread.currentThread().getId() == mThreadID) {
            fireRecordingStopped(outputFile, videoSize);
        } else if (mHandler != null) {
            mHandler.post(() -> forwardRecordingStopped(outputFile, videoSize));
        }
    }

    /**
     * LinkedList.remove drops only the first entry equal to the argument, so a listener added
     * twice stays registered once. A removal during a dispatch does not stop the current event,
     * because fire methods iterate a snapshot.
     */
    public void removeCaptureListener(VideoRecorderBase.CaptureListener captureListener) {
        synchronized (mCaptureListeners) {
            mCaptureListeners.remove(captureListener);
        }
    }

    public void dispatchValueReset() {
        if (Thread.currentThread().getId() == mThreadID) {
            fireValueReset();
        } else if (mHandler != null) {
            mHandler.post(() -> forwardValueReset());
        }
    }

    public void dispatchStateChanged(MeteringRequest request) {
        if (Thread.currentThread().getId() == mThreadID) {
            fireStateChanged(request);
        } else if (mHandler != null) {
            mHandler.post(() -> forwardStateChanged(request));
        }
    }

    public void dispatchLifecycleCreated() {
        if (Thread.currentThread().getId() == mThreadID) {
            fireLifecycleCreated();
        } else if (mHandler != null) {
            mHandler.post(() -> forwardLifecycleCreated());
        }
    }

    /**
     * The listeners are told through fireLifecycleDestroyed, the only fire method that is public.
     */
    public void dispatchLifecycleDestroyed() {
        if (Thread.currentThread().getId() == mThreadID) {
            fireLifecycleDestroyed();
        } else if (mHandler != null) {
            mHandler.post(() -> forwardLifecycleDestroyed());
        }
    }

    /**
     * Being public, this can be called directly; it then runs on the caller's thread without the
     * looper-thread check.
     */
    public void fireLifecycleDestroyed() {
        for (VideoRecorderBase.LifecycleListener lifecycleListener : listenersOf(VideoRecorderBase.LifecycleListener.class)) {
            lifecycleListener.onLifecycleDestroyed(mOwner);
        }
    }

    public void dispatchExtStarted() {
        if (Thread.currentThread().getId() == mThreadID) {
            fireExtStarted();
        } else if (mHandler != null) {
            mHandler.post(() -> forwardExtStarted());
        }
    }

    public void dispatchExtStopped() {
        if (Thread.currentThread().getId() == mThreadID) {
            fireExtStopped();
        } else if (mHandler != null) {
            mHandler.post(() -> forwardExtStopped());
        }
    }

    public void dispatchExtError() {
        if (Thread.currentThread().getId() == mThreadID) {
            fireExtError();
        } else if (mHandler != null) {
            mHandler.post(() -> forwardExtError());
        }
    }

    public void dispatchSessionStarted() {
        if (Thread.currentThread().getId() == mThreadID) {
            fireSessionStarted();
        } else if (mHandler != null) {
            mHandler.post(() -> forwardSessionStarted());
        }
    }

    public void dispatchSessionStopped() {
        if (Thread.currentThread().getId() == mThreadID) {
            fireSessionStopped();
        } else if (mHandler != null) {
            mHandler.post(() -> forwardSessionStopped());
        }
    }

    public void dispatchRecordingPrepared() {
        if (Thread.currentThread().getId() == mThreadID) {
            fireRecordingPrepared();
        } else if (mHandler != null) {
            mHandler.post(() -> forwardRecordingPrepared());
        }
    }

    public void dispatchRecordingStarted() {
        if (Thread.currentThread().getId() == mThreadID) {
            fireRecordingStarted();
        } else if (mHandler != null) {
            mHandler.post(() -> forwardRecordingStarted());
        }
    }

    public void dispatchRecordingPaused() {
        if (Thread.currentThread().getId() == mThreadID) {
            fireRecordingPaused();
        } else if (mHandler != null) {
            mHandler.post(() -> forwardRecordingPaused());
        }
    }

    public void dispatchRecordingResumed() {
        if (Thread.currentThread().getId() == mThreadID) {
            fireRecordingResumed();
        } else if (mHandler != null) {
            mHandler.post(() -> forwardRecordingResumed());
        }
    }

    public void dispatchRecordingReleased() {
        if (Thread.currentThread().getId() == mThreadID) {
            fireRecordingReleased();
        } else if (mHandler != null) {
            mHandler.post(() -> forwardRecordingReleased());
        }
    }

    /**
     * The ExifData object is passed through untouched; nothing here closes or copies it.
     */
    public void dispatchCaptureCompleted(FrameInfo.ExifData picTaken) {
        if (Thread.currentThread().getId() == mThreadID) {
            fireCaptureCompleted(picTaken);
        } else if (mHandler != null) {
            mHandler.post(() -> forwardCaptureCompleted(picTaken));
        }
    }

    private void fireRecordingPaused() {
        for (VideoRecorderBase.RecordingListener listener : listenersOf(VideoRecorderBase.RecordingListener.class)) {
            listener.onRecordingPaused(mOwner);
        }
    }

    private void fireRecordingResumed() {
        for (VideoRecorderBase.RecordingListener listener : listenersOf(VideoRecorderBase.RecordingListener.class)) {
            listener.onRecordingResumed(mOwner);
        }
    }

    private void fireRecordingReleased() {
        for (VideoRecorderBase.RecordingListener listener : listenersOf(VideoRecorderBase.RecordingListener.class)) {
            listener.onRecordingReleased(mOwner);
        }
    }

    /**
     * Each forward method only calls its fire method. The posted lambdas call these, so delivery
     * happens on the handler thread.
     */
    private void forwardRecordingReleased() {
        fireRecordingReleased();
    }

    private void forwardRecordingResumed() {
        fireRecordingResumed();
    }

    private void forwardRecordingPaused() {
        fireRecordingPaused();
    }

    private void forwardRecordingStarted() {
        fireRecordingStarted();
    }

    private void forwardRecordingPrepared() {
        fireRecordingPrepared();
    }

    private void forwardSessionStopped() {
        fireSessionStopped();
    }

    private void forwardSessionStarted() {
        fireSessionStarted();
    }

    private void forwardExtError() {
        fireExtError();
    }

    private void forwardExtStopped() {
        fireExtStopped();
    }

    private void forwardExtStarted() {
        fireExtStarted();
    }

    private void forwardLifecycleDestroyed() {
        fireLifecycleDestroyed();
    }

    private void forwardLifecycleCreated() {
        fireLifecycleCreated();
    }

    private void forwardValueReset() {
        fireValueReset();
    }

    private void forwardValueChanged() {
        fireValueChanged();
    }

    /**
     * The frame stays open while the message is queued, until fireSessionProgress closes it on the
     * handler thread.
     */
    private void forwardSessionProgress(int progress, int size, FrameInfo frameInfo) {
        fireSessionProgress(progress, size, frameInfo);
    }

    private void forwardExtProgress(int mediaType, int orientation, FrameInfo frameInfo) {
        fireExtProgress(mediaType, orientation, frameInfo);
    }

    private void forwardValueSet(int captureId) {
        fireValueSet(captureId);
    }

    private void forwardCaptureCompleted(FrameInfo.ExifData exifData) {
        fireCaptureCompleted(exifData);
    }

    private void forwardCaptureResult(FrameInfo frameInfo) {
        fireCaptureResult(frameInfo);
    }

    private void forwardStateChanged(MeteringRequest request) {
        fireStateChanged(request);
    }

    private void forwardStateExited(MeteringRequest request) {
        fireStateExited(request);
    }

    private void forwardStateEntered(MeteringRequest request) {
        fireStateEntered(request);
    }

    private void forwardRecordingSaved(File outputFile, Size videoSize) {
        fireRecordingSaved(outputFile, videoSize);
    }

    private void forwardRecordingStopped(File outputFile, Size videoSize) {
        fireRecordingStopped(outputFile, videoSize);
    }

    /**
     * Returns a copy of the list registered for klass, typed as T[] through Array.newInstance so
     * that for-each loops get the interface type directly. Because the copy is taken under the
     * list's lock, callbacks may add or remove listeners mid-loop without disturbing it. For
     * example, two registered CaptureListeners give an array of length 2. A class missing from the
     * map, which means every class after releaseAll, gives a length-0 array.
     */
    private <T> T[] listenersOf(Class<T> klass) {
        List listeners;

        // The map lock is released before the list lock is taken, so the two monitors are never
        // held together here.
        synchronized (mListenerMap) {
            listeners = mListenerMap.get(klass);
        }

        if (listeners != null) {
            synchronized (listeners) {
                // toArray fills the given array when it is large enough. Here the array is sized
                // exactly, and the list cannot change while its lock is held.
                return (T[]) listeners.toArray((T[]) Array.newInstance(klass, listeners.size()));
            }
        }

        return (T[]) Array.newInstance(klass, 0);
    }

    private void fireValueSet(int captureId) {
        for (VideoRecorderBase.ValueListener listener : listenersOf(VideoRecorderBase.ValueListener.class)) {
            listener.onValueSet(mOwner, captureId);
        }
    }

    private void fireCaptureCompleted(FrameInfo.ExifData exifData) {
        for (VideoRecorderBase.CaptureListener listener : listenersOf(VideoRecorderBase.CaptureListener.class)) {
            listener.onCaptureCompleted(exifData);
        }
    }

    /**
     * All listeners share one wrapper built from the frame. The frame is closed after the last
     * listener returns, including when no listener is registered. A null frame is still wrapped
     * and passed on; only the close is skipped.
     */
    private void fireCaptureResult(FrameInfo frameInfo) {
        FrameInfoRetainer frameInfoRetainer = new FrameInfoRetainer(frameInfo);
        for (VideoRecorderBase.CaptureListener listener : listenersOf(VideoRecorderBase.CaptureListener.class)) {
            listener.onCaptureResult(frameInfoRetainer);
        }
        if (frameInfo != null) frameInfo.close();
    }

    /**
     * mediaType and orientation pass through unchanged to each onExtProgress call. The frame is
     * handled as in fireCaptureResult.
     */
    private void fireExtProgress(int mediaType, int orientation, FrameInfo frameInfo) {
        FrameInfoRetainer frameInfoRetainer = new FrameInfoRetainer(frameInfo);
        for (VideoRecorderBase.ExtSessionListener listener : listenersOf(VideoRecorderBase.ExtSessionListener.class)) {
            listener.onExtProgress(mediaType, orientation, frameInfoRetainer);
        }
        if (frameInfo != null) frameInfo.close();
    }

    /**
     * File and size are forwarded without null checks; any checking happens in the caller.
     */
    private void fireRecordingSaved(File outputFile, Size videoSize) {
        for (VideoRecorderBase.RecordingListener listener : listenersOf(VideoRecorderBase.RecordingListener.class)) {
            listener.onRecordingSaved(mOwner, outputFile, videoSize);
        }
    }

    /**
     * Follows the same wrap, deliver and close order as fireCaptureResult, with the two ints
     * forwarded unchanged.
     */
    private void fireSessionProgress(int progress, int size, FrameInfo frameInfo) {
        FrameInfoRetainer frameInfoRetainer = new FrameInfoRetainer(frameInfo);
        for (VideoRecorderBase.SessionListener listener : listenersOf(VideoRecorderBase.SessionListener.class)) {
            listener.onSessionProgress(progress, size, frameInfoRetainer);
        }
        if (frameInfo != null) frameInfo.close();
    }

    /**
     * The three state fire methods send only the request; StateListener callbacks receive no
     * recorder reference.
     */
    private void fireStateEntered(MeteringRequest request) {
        for (VideoRecorderBase.StateListener listener : listenersOf(VideoRecorderBase.StateListener.class)) {
            listener.onStateEntered(request);
        }
    }

    private void fireStateExited(MeteringRequest request) {
        for (VideoRecorderBase.StateListener listener : listenersOf(VideoRecorderBase.StateListener.class)) {
            listener.onStateExited(request);
        }
    }

    private void fireStateChanged(MeteringRequest request) {
        for (VideoRecorderBase.StateListener listener : listenersOf(VideoRecorderBase.StateListener.class)) {
            listener.onStateChanged(request);
        }
    }

    private void fireRecordingStopped(File outputFile, Size videoSize) {
        for (VideoRecorderBase.RecordingListener listener : listenersOf(VideoRecorderBase.RecordingListener.class)) {
            listener.onRecordingStopped(mOwner, outputFile, videoSize);
        }
    }

    /**
     * mOwner is read at delivery time. A queued event run after releaseAll would read null, but by
     * then the cleared map leaves no listener to receive it.
     */
    private void fireValueChanged() {
        for (VideoRecorderBase.ValueListener listener : listenersOf(VideoRecorderBase.ValueListener.class)) {
            listener.onValueChanged(mOwner);
        }
    }

    private void fireValueReset() {
        for (VideoRecorderBase.ValueListener listener : listenersOf(VideoRecorderBase.ValueListener.class)) {
            listener.onValueReset(mOwner);
        }
    }

    private void fireLifecycleCreated() {
        for (VideoRecorderBase.LifecycleListener listener : listenersOf(VideoRecorderBase.LifecycleListener.class)) {
            listener.onLifecycleCreated(mOwner);
        }
    }

    /**
     * ExtSessionListener and SessionListener callbacks take no recorder argument, so these fire
     * methods never read mOwner.
     */
    private void fireExtStarted() {
        for (VideoRecorderBase.ExtSessionListener listener : listenersOf(VideoRecorderBase.ExtSessionListener.class)) {
            listener.onExtStarted();
        }
    }

    private void fireExtStopped() {
        for (VideoRecorderBase.ExtSessionListener listener : listenersOf(VideoRecorderBase.ExtSessionListener.class)) {
            listener.onExtStopped();
        }
    }

    private void fireExtError() {
        for (VideoRecorderBase.ExtSessionListener listener : listenersOf(VideoRecorderBase.ExtSessionListener.class)) {
            listener.onExtError();
        }
    }

    private void fireSessionStarted() {
        for (VideoRecorderBase.SessionListener listener : listenersOf(VideoRecorderBase.SessionListener.class)) {
            listener.onSessionStarted();
        }
    }

    private void fireSessionStopped() {
        for (VideoRecorderBase.SessionListener listener : listenersOf(VideoRecorderBase.SessionListener.class)) {
            listener.onSessionStopped();
        }
    }

    private void fireRecordingPrepared() {
        for (VideoRecorderBase.RecordingListener listener : listenersOf(VideoRecorderBase.RecordingListener.class)) {
            listener.onRecordingPrepared(mOwner);
        }
    }

    /**
     * Like the other recording fire methods, this passes mOwner as the recorder, so listeners can
     * query the same recorder that raised the event.
     */
    private void fireRecordingStarted() {
        for (VideoRecorderBase.RecordingListener listener : listenersOf(VideoRecorderBase.RecordingListener.class)) {
            listener.onRecordingStarted(mOwner);
        }
    }
}
