/*
 * Submits the database update job for BeautyLiveUpdateDbJobService. The job runs only while the
 * device is charging, no sooner than the given delay, and it is persisted across reboots.
 */
package com.teltario.selfiemaster.job;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

public class DbUpdateScheduler {
	
    public static void scheduleDbUpdate(Context context, int delay_ms){
        ComponentName serviceComponent = new ComponentName(context, BeautyLiveUpdateDbJobService.class);
        // The fixed job id 1001 means each new call replaces any pending job with the same id
        // rather than adding another.
        JobInfo.Builder builder = new JobInfo.Builder(1001, serviceComponent);
        builder.setRequiresCharging(true);
        builder.setMinimumLatency(delay_ms);
        builder.setPersisted(true);
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
        Log.d("Job", "Job, BeautyLive update db when charging, is scheduled!");
    }
}
