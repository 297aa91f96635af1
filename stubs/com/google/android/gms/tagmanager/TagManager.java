/*
 * A small working replacement of Google Tag Manager (com.google.android.gms:play-services-tagmanager, not served
 * by Maven Central). Instead of downloading a container, it reads container <id> from the local file
 * <dir>/<id>.properties (key=value lines; the key "container_version" names the version), where <dir> is the
 * system property "tagmanager.dir" or else <files dir>/tagmanager. A test writes that file; the start writes
 * none, so there the app keeps its default values.
 * The result arrives on the looper of the thread that set the result callback, and the container-available call
 * after a refresh() on the looper of the thread that asked for the refresh (the main looper when it has none);
 * a missing or unreadable file gives a failed status.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class TagManager {
    private static TagManager instance;
    private final Context context;

    private TagManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized TagManager getInstance(Context context) {
        // A new application context (as each Robolectric test has) gets a new instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TagManager(context);
        }
        return instance;
    }

    File containerFile(String containerId) {
        String dir = System.getProperty("tagmanager.dir");
        File base = dir != null ? new File(dir) : new File(context.getFilesDir(), "tagmanager");
        return new File(base, containerId + ".properties");
    }

    /** The container's values, or null when its file is missing or unreadable. */
    Properties readContainer(String containerId) {
        File file = containerFile(containerId);
        Properties values = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            values.load(in);
            return values;
        } catch (IOException e) {
            Log.w("TagManager", "cannot read container " + containerId + " from " + file + ": " + e);
            return null;
        }
    }

    private static Handler callerHandler() {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * Loads the container from its file. defaultContainerResourceId is the id of a packaged default container
     * (-1: none); this replacement has no packaged containers.
     */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(final String containerId,
            int defaultContainerResourceId) {
        return new PendingResult<ContainerHolder>() {
            @Override
            public void setResultCallback(final ResultCallback<? super ContainerHolder> callback, long time,
                    TimeUnit units) {
                callerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        LocalContainerHolder holder = new LocalContainerHolder(containerId);
                        holder.load();
                        callback.onResult(holder);
                    }
                });
            }
        };
    }

    private class LocalContainerHolder implements ContainerHolder {
        private final String containerId;
        private volatile Container container;
        private volatile Status status = new Status(Status.INTERNAL_ERROR);
        private volatile ContainerAvailableListener listener;

        LocalContainerHolder(String containerId) {
            this.containerId = containerId;
        }

        /** Reads the file; a failed read keeps the container loaded before. */
        boolean load() {
            Properties values = readContainer(containerId);
            if (values == null) {
                status = new Status(Status.INTERNAL_ERROR);
                return false;
            }
            container = new Container(values);
            status = new Status(Status.SUCCESS);
            return true;
        }

        @Override
        public Container getContainer() {
            return container;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public void refresh() {
            callerHandler().post(new Runnable() {
                @Override
                public void run() {
                    ContainerAvailableListener l = listener;
                    if (load() && l != null) {
                        l.onContainerAvailable(LocalContainerHolder.this,
                                container.getString("container_version"));
                    }
                }
            });
        }

        @Override
        public void setContainerAvailableListener(ContainerAvailableListener listener) {
            this.listener = listener;
        }
    }
}
