/*
 * Tests the update of the live-app white list from two configuration containers written as
 * property files into a temporary folder. One container gives the target content version; the
 * other gives, per version, a count and lists of packages and activities to add or delete. The
 * first test goes through the scheduled job service and checks the schedule, the versions applied
 * and the rescheduling. The second calls the updater directly and checks that a version whose
 * lists are shorter than its count is not applied, while the versions before it are. The system
 * property must point at the folder before any container is read.
 */
package com.teltario.selfiemaster.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;


import com.teltario.selfiemaster.beautylive.BeautyLiveDb;
import com.teltario.stubs.BeautyLiveDbStubProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BeautyLiveUpdateDbJobServiceTest {

    // The Tag Manager stand-in reads container <id> from <tagmanager.dir>/<id>.properties.
    @Rule
    public TemporaryFolder containers = new TemporaryFolder();

    @Before
    public void setUp() {
        // Each test gets a new TemporaryFolder, so the property is set per test and cleared in
        // tearDown so no later test reads a deleted folder.
        System.setProperty("tagmanager.dir", containers.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("tagmanager.dir");
    }

    private void writeContainer(String id, String text) throws IOException {
        // newFile fails if the file already exists, so each container id can be written only once
        // per test.
        try (FileWriter out = new FileWriter(containers.newFile(id + ".properties"))) {
            out.write(text);
        }
    }

    @Test
    public void scheduledJobAppliesEachGtmVersionToTheWhiteList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(BeautyLiveDbStubProvider.class, BeautyLiveDbStubProvider.AUTHORITY);
        // Content version 31: version 30 adds one live app, version 31 removes one default app.
        writeContainer("GTM-NP3QX7C", "content_update_version=31\n");
        writeContainer("GTM-KD5PH5N", "add_count_v30=1\nadd_pkgs_v30=tv.example.live\n"
                + "add_acts_v30=tv.example.live.BroadcastActivity\n"
                + "del_count_v31=1\ndel_pkgs_v31=com.vk.stream\ndel_acts_v31=com.vk.stream.MainActivity\n");

        DbUpdateScheduler.scheduleDbUpdate(app, 0);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The scheduler registers the job under id 1001; it must require charging and name the job
        // service class.
        JobInfo job = scheduler.getPendingJob(1001);
        assertTrue(job.isRequireCharging());
        assertEquals(BeautyLiveUpdateDbJobService.class.getName(), job.getService().getClassName());

        BeautyLiveUpdateDbJobService service =
                Robolectric.buildService(BeautyLiveUpdateDbJobService.class).create().get();
        // onStartJob is called with null parameters and returns true, so the work goes on
        // elsewhere; the loop waits up to 500 × 20 ms, about ten seconds, for the job to report it
        // finished.
        assertTrue(service.onStartJob(null));
        for (int i = 0; i < 500 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(20);
        }

        assertTrue(shadowOf(service).getIsJobFinished());
        // Versions 30 and 31 are both applied: the added activity is present, the deleted package
        // is gone, and a default package named in neither list stays, so a delete removes its own
        // entry only.
        assertEquals(31, BeautyLiveDb.getDbContentVersion(app));
        assertTrue(BeautyLiveDb.isBeautyLiveActivity(app, "tv.example.live", "tv.example.live.BroadcastActivity"));
        assertFalse(BeautyLiveDb.isBeautyLivePackage(app, "com.vk.stream"));
        assertTrue(BeautyLiveDb.isBeautyLivePackage(app, "com.instagram.android"));
        // The next update is scheduled 15 minutes later.
        assertEquals(15 * 60 * 1000, scheduler.getPendingJob(1001).getMinLatencyMillis());
    }

    @Test
    public void versionWithListsShorterThanItsCountIsNotAppliedButTheOnesBeforeAre() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(BeautyLiveDbStubProvider.class, BeautyLiveDbStubProvider.AUTHORITY);
        writeContainer("GTM-NP3QX7C", "content_update_version=31\n");
        // Version 31 has a count of 2 but lists only one package and one activity, so it must be
        // rejected.
        writeContainer("GTM-KD5PH5N", "add_count_v30=1\nadd_pkgs_v30=tv.example.live\n"
                + "add_acts_v30=tv.example.live.BroadcastActivity\n"
                + "add_count_v31=2\nadd_pkgs_v31=tv.other.live\nadd_acts_v31=tv.other.live.MainActivity\n");
        // Both callbacks count down, so the await shows only that the update ended; the version
        // and package asserts tell success from failure.
        final CountDownLatch done = new CountDownLatch(1);
        BeautyLiveDbUpdater updater = new BeautyLiveDbUpdater(app);
        updater.setListener(new BeautyLiveDbUpdater.UpdateListener() {
            public void onUpdateDone() { done.countDown(); }
            public void onUpdateFail() { done.countDown(); }
        });

        updater.startUpdate();

        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The content version stays at 30: version 30 is kept, and the package of the rejected
        // version 31 is not added.
        assertEquals(30, BeautyLiveDb.getDbContentVersion(app));
        assertTrue(BeautyLiveDb.isBeautyLivePackage(app, "tv.example.live"));
        assertFalse(BeautyLiveDb.isBeautyLivePackage(app, "tv.other.live"));
    }
}
