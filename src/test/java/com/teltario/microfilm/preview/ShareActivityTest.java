/*
 * Checks that the share screen lists the apps that accept a video send intent in a set order, and
 * that tapping one sends the media URI to it. The package manager's shadow is first given three
 * send targets built by sendTarget. The activity is then started with a content URI and a video
 * share mode, and the main looper is drained so the list fills. Finally the list is measured and
 * laid out by hand, so its rows exist as children before their labels are read and the first row
 * is clicked.
 */
package com.teltario.microfilm.preview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.teltario.selfiemaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * Builds a minimal resolve entry for one package. The activity name is the package plus a
     * fixed suffix, so the component asserted later follows from the package name. The label is
     * set as a non-localized label, so reading it needs no resources.
     */
    private static ResolveInfo sendTarget(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ShareActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        return info;
    }

    /**
     * Reads the label of the row view at a child index, not an adapter position. It only works
     * after measure and layout, and only while every row is on screen as a child.
     */
    private static String label(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.shareTextView)).getText().toString();
    }

    @Test
    public void sendsTheFileToTheTappedApp() {
        // The resolve entries are keyed by this intent, so its action and MIME type must match
        // what the activity queries for the targets to be found.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("video/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(send, sendTarget("com.whatsapp", "WhatsApp"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(send, sendTarget("org.example.notes", "Notes"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(send, sendTarget("com.google.android.youtube", "YouTube"));

        Uri video = Uri.parse("content://media/external/video/media/12");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
        intent.setData(video);
        intent.putExtra("SHARE_MODE", ShareTargetAdapter.ShareMode.VIDEO_MODE);
        intent.putExtra("CAMERA_MODE", false);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // Drains the work posted to the main looper during setup, such as filling the adapter,
        // before the item count is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // listed video apps first, the later listed one ahead, then the others
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rcvShare);
        assertEquals(3, list.getAdapter().getItemCount());
        // An exact 480 by 400 size gives the list room to lay out all three rows as children;
        // without measure and layout, getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 400);
        assertEquals("YouTube", label(list, 0));
        assertEquals("WhatsApp", label(list, 1));
        assertEquals("Notes", label(list, 2));
        // Child 0 is the third registered target, which the order assertions above put first.
        list.getChildAt(0).performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(new ComponentName("com.google.android.youtube", "com.google.android.youtube.ShareActivity"), sent.getComponent());
        // The shared URI travels as EXTRA_STREAM and must equal the URI given to the activity as
        // its data.
        assertEquals(video, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
