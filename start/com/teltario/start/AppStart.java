/*
 * Drives the app inside Robolectric from a Properties set. run prepares the host (media store and
 * white-list stubs, two cameras for both camera APIs, recording profiles, free space, a
 * solid-colour camera picture, permissions), applies model and system property overrides, copies
 * media, launches an activity and taps views by id name. Every launch and tap ends in settle,
 * which idles the main looper in 50 ms slices while creating preview surfaces. If the app starts
 * an activity in its own package, settle launches it in turn; otherwise it writes a numbered
 * screenshot and prints the texts that show. The fields current, surfaces and step are shared by
 * these calls, and launch must come before tap or screenshot.
 */
package com.teltario.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import com.teltario.stubs.BeautyLiveDbStubProvider;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.stubs.MediaStoreStubProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Starts the app under Robolectric, the host here, as a user would: the launcher, or an activity named with an
 * action and extras; then taps views given by id name one after another. After each step it writes a PNG of the
 * screen and prints the texts that show. See README.md for the properties it reads.
 */
public class AppStart {
    /**
     * The package used to build components, to resolve id names and to decide which started
     * activities settle follows.
     */
    public static final String PACKAGE = "com.teltario.selfiemaster";

    private final File out;
    /**
     * Bounds how long settle waits for a started activity, in 50 ms slices; the default 1000 gives
     * at most 20 slices.
     */
    private final long waitMs;
    /**
     * Null until the first launch; tap, settle and screenshot all read it.
     */
    private Activity current;
    /**
     * Identity set of views whose surfaces were already created, so each SurfaceView or
     * TextureView gets its creation callback once even though settle walks the tree in every
     * slice; views of earlier screens stay in it.
     */
    private final Set<View> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Numbers the screenshots across all screens, so the files sort in the order they were taken.
     */
    private int step;

    public AppStart(Properties p) {
        out = new File(p.getProperty("start.out", "target/start"));
        waitMs = Long.parseLong(p.getProperty("start.wait", "1000"));
    }

    /** Runs the properties' start: host, launch, then the taps. */
    public void run(Properties p) throws IOException {
        System.setProperty("robolectric.bindRealServices", "true");
        // Permissions are granted unless start.grant is exactly "false"; any other value, or none,
        // grants them.
        prepareHost(p.getProperty("start.model"), !"false".equals(p.getProperty("start.grant", "true")));
        if (p.getProperty("start.manufacturer") != null) ShadowBuild.setManufacturer(p.getProperty("start.manufacturer"));
        // start.props is a ';' list of key=value; entries with no '=' or with '=' first are
        // skipped, and the key is trimmed but the value is not. For "a.b=1;c" only a.b is
        // overridden, to "1".
        for (String prop : p.getProperty("start.props", "").split(";")) {
            int eq = prop.indexOf('=');
            if (eq > 0) ShadowSystemProperties.override(prop.substring(0, eq).trim(), prop.substring(eq + 1));
        }
        if (p.getProperty("start.media") != null) copyMedia(new File(p.getProperty("start.media")));
        launch(intentFrom(p.getProperty("start.activity"), p.getProperty("start.action"),
                p.getProperty("start.data"), p.getProperty("start.extras")));
        String taps = p.getProperty("start.taps", "");
        for (String id : taps.split(",")) {
            // Blank entries, from an empty start.taps or a trailing comma, are skipped; each tap
            // settles before the next one runs.
            if (!id.trim().isEmpty()) tap(id.trim());
        }
    }

    /** Copies the folder's pictures and clips into the phone's DCIM/Camera, as a user puts them on the phone. */
    private static void copyMedia(File folder) throws IOException {
        File[] files = folder.listFiles();
        // listFiles returns null when the path is not a folder or can't be read; that is reported
        // as an error instead of copying nothing.
        if (files == null) throw new IllegalArgumentException("no folder " + folder);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        for (File f : files) {
            // The type is guessed from the file name only: a.jpg is copied while notes.txt, names
            // with no known extension and subfolders are skipped.
            String type = URLConnection.guessContentTypeFromName(f.getName());
            if (f.isFile() && type != null && (type.startsWith("image/") || type.startsWith("video/"))) {
                // A file of the same name is overwritten, and the copy keeps the source's
                // attributes, such as its modification time.
                Files.copy(f.toPath(), new File(camera, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
                System.out.println("[start] copied " + f.getName() + " to " + camera);
            }
        }
    }

    /** The host: the media store stand-in, a front and a back camera, the device model, granted permissions. */
    public static void prepareHost(String model, boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreStubProvider.class, MediaStore.AUTHORITY);
        if (model != null) {
            // The one value is used as both model and device name; the manufacturer is set
            // separately by run.
            ShadowBuild.setModel(model);
            ShadowBuild.setDevice(model);
        }
        addCameras(app);
        Robolectric.setupContentProvider(BeautyLiveDbStubProvider.class, BeautyLiveDbStubProvider.AUTHORITY);
        DeviceRenderScript.setUp(app);
        WaveSound.setUp();
        // free space on the storage the photos and clips go to, and the recording profiles of both cameras
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000);
        // Each row is quality, width and height; each of the two cameras gets all three, so 2 × 3
        // = 6 profiles.
        int[][] profiles = {{CamcorderProfile.QUALITY_480P, 720, 480}, {CamcorderProfile.QUALITY_720P, 1280, 720},
                {CamcorderProfile.QUALITY_1080P, 1920, 1080}};
        for (int camera = 0; camera < 2; camera++) {
            for (int[] q : profiles) {
                // Each profile: 10 s, MPEG-4 with H.264 video at 4 Mbit/s and 30 fps at the row's
                // size, AAC audio at 96 kbit/s, 44.1 kHz, one channel.
                ShadowCamcorderProfile.addProfile(camera, q[0], ShadowCamcorderProfile.createProfile(
                        10, q[0], MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 4_000_000, 30,
                        q[1], q[2], MediaRecorder.AudioEncoder.AAC, 96_000, 44_100, 1));
            }
        }
        // what the camera sees
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // A solid colour makes every camera frame and photo a flat 64×48 image instead of an
        // all-transparent bitmap.
        picture.eraseColor(Color.rgb(200, 150, 120));
        CameraDeviceStandIn.picture = picture;
        if (grant) {
            try {
                // Grants exactly what the app's manifest requests; if the package manager does not
                // know the package, the lookup's exception becomes an IllegalStateException.
                PackageInfo info = app.getPackageManager().getPackageInfo(PACKAGE, PackageManager.GET_PERMISSIONS);
                if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Camera 0 faces back, camera 1 faces front, for both camera APIs, with the characteristics, stream sizes and
     * recording profiles a phone reports.
     */
    public static void addCameras(Context context) {
        // The same numbering serves both APIs: the ids "0" and "1" given to the camera2 manager
        // match the legacy ids 0 and 1.
        ShadowCameraManager manager = Shadow.extract(context.getSystemService(CameraManager.class));
        Size[] sizes = {new Size(1920, 1440), new Size(1920, 1080), new Size(1280, 960), new Size(1280, 720),
                new Size(640, 480)};
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics sc = Shadow.extract(c);
            sc.set(CameraCharacteristics.LENS_FACING,
                    id == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            sc.set(CameraCharacteristics.SENSOR_ORIENTATION, info.orientation);
            // Only the back camera reports a flash.
            sc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, id == 0);
            sc.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[]{0, 1});
            sc.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 3, 4});
            sc.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
            sc.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
            sc.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
            sc.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
            StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
            // Each of the five sizes is offered for JPEG, for YUV_420_888 and through the
            // builder's default call, so a stream of any of these kinds can pick any size.
            for (Size size : sizes) {
                streams.addOutputSize(HAL_PIXEL_FORMAT_BLOB, size);
                streams.addOutputSize(ImageFormat.YUV_420_888, size);
                streams.addOutputSize(size);
            }
            sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
            sc.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
            manager.addCamera(String.valueOf(id), c);
        }
    }

    /** The camera HAL's format for JPEG streams; the stream map turns it into ImageFormat.JPEG. */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

    /** Extras: KEY:TYPE=VALUE separated by ';', TYPE s (string), i (int), b (boolean), sl (string list, '|'). */
    public static Intent intentFrom(String activity, String action, String data, String extras) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent;
        // With no activity name the package's launcher intent is used, so the package must have a
        // launcher activity for the setAction and setData calls below.
        if (activity == null || activity.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        } else {
            // A leading dot is short for the package: ".ui.Main" becomes
            // com.teltario.selfiemaster.ui.Main.
            String cls = activity.startsWith(".") ? PACKAGE + activity : activity;
            intent = new Intent().setComponent(new ComponentName(PACKAGE, cls));
        }
        if (action != null && !action.isEmpty()) intent.setAction(action);
        if (data != null && !data.isEmpty()) intent.setData(Uri.parse(data));
        if (extras != null) {
            for (String e : extras.split(";")) {
                if (e.trim().isEmpty()) continue;
                // For "mode:i=2" the key is mode, the type i and the value 2; the value is all
                // text after the first '=' that follows the colon, so it may hold further '=' or
                // ':'. An entry without ':' makes the substring call throw.
                int colon = e.indexOf(':');
                int eq = e.indexOf('=', colon);
                String key = e.substring(0, colon).trim();
                String type = e.substring(colon + 1, eq).trim();
                String value = e.substring(eq + 1);
                // Unknown types, including s, fall through to a string extra.
                switch (type) {
                    case "i": intent.putExtra(key, Integer.parseInt(value)); break;
                    case "b": intent.putExtra(key, Boolean.parseBoolean(value)); break;
                    // The value is split on '|': a|b|c gives a list of three strings.
                    case "sl": intent.putStringArrayListExtra(key, new ArrayList<>(Arrays.asList(value.split("\\|")))); break;
                    default: intent.putExtra(key, value);
                }
            }
        }
        return intent;
    }

    /** Starts the activity the intent names and shows it. */
    public Activity launch(Intent intent) throws IOException {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Only create runs first, so an activity that finishes in onCreate can be seen before
            // the rest of the lifecycle.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            current = controller.get();
            // an activity that finishes in onCreate (a redirect) is never resumed, as on a device
            // the shown activity's window gets focus, as on a device
            if (!current.isFinishing()) controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no activity " + intent.getComponent(), e);
        }
        System.out.println("[start] activity " + current.getClass().getName() + " action=" + intent.getAction());
        // settle may follow a further activity and launch it, so the activity returned can differ
        // from the one built here.
        settle();
        return current;
    }

    /** The window creates the surfaces of the screen's SurfaceViews and TextureViews, once each. */
    private void createSurfaces(View v) {
        // add returns false for a view already seen, so its callbacks are not fired twice; only
        // SurfaceViews and TextureViews enter the set.
        if ((v instanceof SurfaceView || v instanceof TextureView) && !surfaces.add(v)) return;
        if (v instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            // The callback list is copied first, so a callback that adds or removes callbacks
            // while it runs does not disturb the loop.
            for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
        } else if (v instanceof TextureView) {
            TextureView t = (TextureView) v;
            if (t.getSurfaceTextureListener() != null) {
                // A new SurfaceTexture with texture name 0 is passed with the view's current size,
                // which is 0×0 before layout.
                t.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), t.getWidth(), t.getHeight());
            }
        } else if (v instanceof ViewGroup) {
            // Only ViewGroups are walked into; a SurfaceView or TextureView ends the walk on its
            // branch.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) createSurfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    /** Taps the view with this id name in the current screen; "name#n" taps the n-th view with that id (from 1). */
    public void tap(String idName) throws IOException {
        int hash = idName.indexOf('#');
        // '#' picks the n-th match counted from 1: "item#2" takes the second view with id item; a
        // non-number after '#' throws NumberFormatException.
        int n = hash < 0 ? 1 : Integer.parseInt(idName.substring(hash + 1));
        // getIdentifier returns 0 for an unknown name; that, an n below 1 or fewer matches than n
        // all end in the exception below.
        int id = current.getResources().getIdentifier(hash < 0 ? idName : idName.substring(0, hash), "id", PACKAGE);
        List<View> found = withId(current.getWindow().getDecorView(), id, new ArrayList<>());
        View v = id == 0 || n < 1 || found.size() < n ? null : found.get(n - 1);
        if (v == null) throw new IllegalArgumentException("no view with id " + idName + " on " + current.getClass().getName());
        System.out.println("[start] tap " + idName);
        v.performClick();
        settle();
    }

    /** The views with this id, in the order findViewById searches them. */
    private static List<View> withId(View v, int id, List<View> into) {
        // Depth-first with the parent before its children, so the first entry is the view
        // findViewById would return.
        if (v.getId() == id) into.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) withId(((ViewGroup) v).getChildAt(i), id, into);
        }
        return into;
    }

    /**
     * After settle follows a started activity, this is that new activity and no longer the one
     * launch was first called with.
     */
    public Activity current() {
        return current;
    }

    /** Lets queued work run, follows an activity the app started, then writes the screen and prints its texts. */
    private void settle() throws IOException {
        // the main looper and, in real time, the app's camera and saver threads
        Intent next = null;
        // Each slice advances the main looper by 50 ms of clock time and sleeps 50 ms of real time
        // for the app's own threads; with waitMs 1000 that is at most 20 slices, ending early at
        // the first started activity.
        for (long t = 0; t < waitMs && next == null; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Surfaces are created again in every slice because views holding them may be added
            // while the screen settles; the set limits each view to one creation.
            createSurfaces(current.getWindow().getDecorView());
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; the started activities are still checked and
                // the screen is still written.
                break;
            }
            next = shadowOf(current).getNextStartedActivity();
        }
        // Activities started through the application context are recorded on the application, not
        // on the activity, so that queue is checked once after the wait.
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            ComponentName cn = next.getComponent() != null ? next.getComponent()
                    : next.resolveActivity(current.getPackageManager());
            System.out.println("[start] started " + next);
            // Only activities of this app are followed; for any other one the intent is printed
            // and the current screen is written. Following calls launch, which settles again, so a
            // chain of redirects is followed to its end.
            if (cn != null && cn.getPackageName().equals(PACKAGE)) {
                next.setComponent(cn);
                launch(next);
                return;
            }
        }
        screenshot();
    }

    /**
     * Draws the decor view into an ARGB bitmap of the window's size, writes it as a PNG into the
     * out folder, prints the texts that show and returns the file.
     */
    public File screenshot() throws IOException {
        out.mkdirs();
        View decor = current.getWindow().getDecorView();
        // Sizes are raised to at least 1 because createBitmap rejects 0, which a decor view has
        // before layout.
        int w = Math.max(1, decor.getWidth());
        int h = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The third screenshot taken, for CameraActivity, is step02-CameraActivity.png; step
        // counts every screenshot, not per activity.
        File file = new File(out, String.format("step%02d-%s.png", step++, current.getClass().getSimpleName()));
        try (FileOutputStream os = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("[start] screen " + file.getPath());
        for (String text : texts(decor, new ArrayList<>())) {
            System.out.println("[start] text: " + text);
        }
        return file;
    }

    /**
     * Collects the non-empty texts of shown TextViews below v, depth-first with parents before
     * children, into the given list and returns it.
     */
    public static List<String> texts(View v, List<String> into) {
        // isShown also checks every ancestor, so a hidden view and all its descendants are
        // skipped.
        if (!v.isShown()) return into;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) into.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), into);
        }
        return into;
    }
}
