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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Starts the app under Robolectric, the host here, as a user would: the launcher, or an activity named with an
 * action and extras; then taps views given by id name one after another. After each step it writes a PNG of the
 * screen and prints the texts that show. See README.md for the properties it reads.
 */
public class AppStart {
    public static final String PACKAGE = "com.teltario.selfiemaster";

    private final File out;
    private final long waitMs;
    private Activity current;
    private int step;

    public AppStart(Properties p) {
        out = new File(p.getProperty("start.out", "target/start"));
        waitMs = Long.parseLong(p.getProperty("start.wait", "1000"));
    }

    /** Runs the properties' start: host, launch, then the taps. */
    public void run(Properties p) throws IOException {
        prepareHost(p.getProperty("start.model"), !"false".equals(p.getProperty("start.grant", "true")));
        if (p.getProperty("start.manufacturer") != null) ShadowBuild.setManufacturer(p.getProperty("start.manufacturer"));
        for (String prop : p.getProperty("start.props", "").split(";")) {
            int eq = prop.indexOf('=');
            if (eq > 0) ShadowSystemProperties.override(prop.substring(0, eq).trim(), prop.substring(eq + 1));
        }
        launch(intentFrom(p.getProperty("start.activity"), p.getProperty("start.action"),
                p.getProperty("start.data"), p.getProperty("start.extras")));
        String taps = p.getProperty("start.taps", "");
        for (String id : taps.split(",")) {
            if (!id.trim().isEmpty()) tap(id.trim());
        }
    }

    /** The host: the media store stand-in, a front and a back camera, the device model, granted permissions. */
    public static void prepareHost(String model, boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreStubProvider.class, MediaStore.AUTHORITY);
        if (model != null) {
            ShadowBuild.setModel(model);
            ShadowBuild.setDevice(model);
        }
        addCameras(app);
        if (grant) {
            try {
                PackageInfo info = app.getPackageManager().getPackageInfo(PACKAGE, PackageManager.GET_PERMISSIONS);
                if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Camera 0 faces back, camera 1 faces front, for both camera APIs. */
    public static void addCameras(Context context) {
        ShadowCameraManager manager = Shadow.extract(context.getSystemService(CameraManager.class));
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
            manager.addCamera(String.valueOf(id), c);
        }
    }

    /** Extras: KEY:TYPE=VALUE separated by ';', TYPE s (string), i (int), b (boolean), sl (string list, '|'). */
    public static Intent intentFrom(String activity, String action, String data, String extras) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent;
        if (activity == null || activity.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        } else {
            String cls = activity.startsWith(".") ? PACKAGE + activity : activity;
            intent = new Intent().setComponent(new ComponentName(PACKAGE, cls));
        }
        if (action != null && !action.isEmpty()) intent.setAction(action);
        if (data != null && !data.isEmpty()) intent.setData(Uri.parse(data));
        if (extras != null) {
            for (String e : extras.split(";")) {
                if (e.trim().isEmpty()) continue;
                int colon = e.indexOf(':');
                int eq = e.indexOf('=', colon);
                String key = e.substring(0, colon).trim();
                String type = e.substring(colon + 1, eq).trim();
                String value = e.substring(eq + 1);
                switch (type) {
                    case "i": intent.putExtra(key, Integer.parseInt(value)); break;
                    case "b": intent.putExtra(key, Boolean.parseBoolean(value)); break;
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
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            current = controller.get();
            // an activity that finishes in onCreate (a redirect) is never resumed, as on a device
            if (!current.isFinishing()) controller.start().postCreate(null).resume().visible();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no activity " + intent.getComponent(), e);
        }
        System.out.println("[start] activity " + current.getClass().getName() + " action=" + intent.getAction());
        settle();
        return current;
    }

    /** Taps the view with this id name in the current screen. */
    public void tap(String idName) throws IOException {
        int id = current.getResources().getIdentifier(idName, "id", PACKAGE);
        View v = id == 0 ? null : current.getWindow().getDecorView().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view with id " + idName + " on " + current.getClass().getName());
        System.out.println("[start] tap " + idName);
        v.performClick();
        settle();
    }

    public Activity current() {
        return current;
    }

    /** Lets queued work run, follows an activity the app started, then writes the screen and prints its texts. */
    private void settle() throws IOException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMs));
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            ComponentName cn = next.getComponent() != null ? next.getComponent()
                    : next.resolveActivity(current.getPackageManager());
            System.out.println("[start] started " + next);
            if (cn != null && cn.getPackageName().equals(PACKAGE)) {
                next.setComponent(cn);
                launch(next);
                return;
            }
        }
        screenshot();
    }

    public File screenshot() throws IOException {
        out.mkdirs();
        View decor = current.getWindow().getDecorView();
        int w = Math.max(1, decor.getWidth());
        int h = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(out, String.format("step%02d-%s.png", step++, current.getClass().getSimpleName()));
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("[start] screen " + file.getPath());
        for (String text : texts(decor, new ArrayList<>())) {
            System.out.println("[start] text: " + text);
        }
        return file;
    }

    public static List<String> texts(View v, List<String> into) {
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
