/*
 * Runs one database update per job start and waits for the updater's callback. On success or
 * failure it schedules the next job 15 minutes later and reports this job as finished without
 * asking for a retry. Returning true from onStartJob keeps the job alive until jobFinished is
 * called.
 */
package com.teltario.selfiemaster.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.util.Log;

public class BeautyLiveUpdateDbJobService extends JobService {
    private static final String TAG = "UpdateDbJobService";
    private BeautyLiveDbUpdater.UpdateListener listener;
    private BeautyLiveDbUpdater updater;
    private Context context;

    private void finishJob(JobParameters params) {
        // schedule next update db job after 15 minutes
        DbUpdateScheduler.scheduleDbUpdate(context, 15*60*1000);
        jobFinished(params, false);
    }
    
    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "onStartJob:: BeautyLive update db service");
        // The application context is passed to the updater because the updater's work outlives
        // this callback.
        context = getApplicationContext();
        updater = new BeautyLiveDbUpdater(context);
        listener = new BeautyLiveDbUpdater.UpdateListener() {
            @Override
            public void onUpdateDone() {
                Log.d(TAG, "onUpdateDone:: BeautyLive update db jobFinished");
                finishJob(params);
            }

            @Override
            public void onUpdateFail() {
                Log.d(TAG, "onUpdateFail:: BeautyLive update db jobFinished");
                finishJob(params);
            }
        };
        updater.setListener(listener);
        updater.startUpdate();
        //The JobService needs to return true since it's performing work on another thread
        return true;
    }
    
    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "onStopJob:: BeautyLive update db service.");
        // Returning false tells the scheduler not to retry this run when the system stops it; the
        // next run comes only from a completed job.
        return false;
    }
}
