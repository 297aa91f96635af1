/*
 * Runs the micro movie screen the way the photo picker starts it, with four generated PNGs. The
 * tests check theme selection, the playback order built from the photos, pause and resume with the
 * timeline texts, reshuffling of the main photo, landscape tile titles, and saving an MP4 that
 * opens the share screen. start prepares the photos and waits for the default theme to play with
 * Create video enabled. playTheme builds on start by tapping a tile and waiting until the chosen
 * theme plays with a stored order. The application object holds the picked paths and the media
 * items that buildOrder is given, and WaveSound.setUp runs before each test.
 */
package com.teltario.microfilm.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.media.TimeFormatter;
import com.teltario.microfilm.project.FilmPlayer;
import com.teltario.microfilm.project.FilmPreviewPlayer;
import com.teltario.selfiemaster.R;
import com.teltario.start.WaveSound;
import com.teltario.stubs.MediaStoreStubProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MicroMovieActivityTest {
    /**
     * Number of generated photos; valid track ids run from 0 to PHOTOS minus 1.
     */
    private static final int PHOTOS = 4;

    /**
     * Polls up to 3000 rounds of 10 ms, idling the main looper each time. It returns quietly on
     * timeout, so callers assert the condition themselves afterwards.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 3000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void setUp() {
        // the host's media player and extractor read the theme music
        WaveSound.setUp();
    }

    /**
     * Starts the movie screen as the photo picker does; loading ends with the default theme playing and Create
     * video enabled.
     */
    private MicroMovieActivity start() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < PHOTOS; i++) {
            File file = new File(dir, "photo" + i + ".png");
            // Widths of 400, 500, 600 and 700 at height 300 give each photo a different shape.
            ImageIO.write(new BufferedImage(400 + 100 * i, 300, BufferedImage.TYPE_INT_RGB), "png", file);
            paths.add(file.getPath());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MicroMovieActivity.class);
        intent.putExtra("MiniMovieMode", 1002);
        intent.putStringArrayListExtra("SELECTED_PATHS", paths);
        MicroMovieActivity activity = Robolectric.buildActivity(MicroMovieActivity.class, intent).setup().get();
        View save = activity.findViewById(R.id.txtSave);
        idleUntil(() -> activity.isPlayingNow() && save.isEnabled());
        assertTrue(activity.isPlayingNow());
        assertTrue(save.isEnabled());
        // The picked paths reach the application object, so all four photos are registered there.
        assertEquals(PHOTOS, ((MicroFilmImpl) activity.getApplication()).getFilePaths().size());
        return activity;
    }

    /**
     * Taps the theme tile at the given position, whose title shows, and waits until that theme plays.
     */
    private MicroMovieActivity playTheme(int position) throws Exception {
        MicroMovieActivity activity = start();
        GridView themes = (GridView) activity.findViewById(R.id.asus_micromovie_theme_gridview);
        assertEquals(10, themes.getAdapter().getCount());
        // A null convert view makes the adapter build a fresh tile, whose title must not be empty.
        View item = themes.getAdapter().getView(position, null, themes);
        assertNotEquals("", ((TextView) item.findViewById(R.id.micromovie_theme_name)).getText().toString());
        // The id read before the tap lets the wait tell the new theme apart from the default one
        // still playing.
        long before = ((FilmPreviewPlayer) activity.currentTheme).getCurrentId();
        item.findViewById(R.id.micromovie_theme).performClick();
        // The wait also needs a stored order for the new theme, because the tests read that order
        // right after.
        idleUntil(() -> activity.isPlayingNow() && ((FilmPreviewPlayer) activity.currentTheme).getCurrentId() != before
                && activity.orderStore.getOrders(activity.currentTheme.getId()) != null);
        return activity;
    }

    @Test
    public void makesMovieFromPickedPhotos() throws Exception {
        MicroMovieActivity activity = playTheme(7);

        // the tapped asset theme plays the order built from the photos, every photo in it
        assertTrue(activity.isPlayingNow());
        // Tile 7 plays id 615110015L, the same value the catalogue test finds at index 7.
        assertEquals(615110015L, ((FilmPreviewPlayer) activity.currentTheme).getCurrentId());
        ArrayList<ElementLayout> order = activity.orderStore.getOrders(activity.currentTheme.getId());
        // The order holds one element per unit of the theme's width, and its track ids must cover
        // all four photos.
        assertEquals(activity.currentTheme.getWidth(), order.size());
        Set<Integer> shown = new HashSet<>();
        for (ElementLayout element : order) {
            shown.add(element.trackId);
        }
        assertTrue(shown.containsAll(Arrays.asList(0, 1, 2, 3)));
        // each photo is shown through a crop window inside the picture
        assertTrue(order.get(0).width > 0 && order.get(0).width <= 1);
        assertTrue(order.get(0).height > 0 && order.get(0).height <= 1);

        // the control button pauses and resumes
        View control = activity.findViewById(R.id.micromovie_control_btn);
        // The first tap pauses playback.
        control.performClick();
        assertTrue(activity.previewView.isPaused());
        // the time line and the time texts follow the playback
        SeekBar timeline = (SeekBar) activity.findViewById(R.id.micromovie_seekbar);
        assertTrue(timeline.getMax() > 0);
        // The total label shows the seek bar maximum and the elapsed label shows its progress,
        // both passed through formatTime.
        assertEquals(TimeFormatter.formatTime(timeline.getMax()),
                ((TextView) activity.findViewById(R.id.micromovie_eclipsetime_total)).getText().toString());
        assertEquals(TimeFormatter.formatTime(timeline.getProgress()),
                ((TextView) activity.findViewById(R.id.micromovie_eclipsetime)).getText().toString());
        // after a pause the time goes on from where it stopped
        long paused = timeline.getProgress();
        // 500 ms of real time pass while paused. After resuming, the timer must read less than 400
        // ms past the paused position, so time did not run on during the pause.
        Thread.sleep(500);
        control.performClick();
        assertTrue(!activity.previewView.isPaused());
        assertTrue(activity.previewView.getTimer().now() < paused + 400);
    }

    @Test
    public void showsThemeTitlesInLandscape() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        MicroMovieActivity activity = start();
        GridView themes = (GridView) activity.findViewById(R.id.asus_micromovie_theme_gridview);
        View item = themes.getAdapter().getView(7, null, themes);
        assertNotEquals("", ((TextView) item.findViewById(R.id.micromovie_theme_name)).getText().toString());
    }

    @Test
    public void keepsTheOrderAndShufflesTheMainPhotoOnRequest() throws Exception {
        MicroMovieActivity activity = playTheme(6);
        MicroFilmImpl app = (MicroFilmImpl) activity.getApplication();
        FilmPlayer theme = activity.currentTheme;
        ArrayList<ElementLayout> stored = activity.orderStore.getOrders(theme.getId());
        int main = 0;
        // Picks the first index whose frame is not visible and that has an effect; shuffling must
        // change the photo at that index.
        while (theme.isFrameVisible(main) || !theme.hasEffect(main)) {
            main++;
        }

        // A rebuild without shuffle must match the stored track ids slot by slot. A shuffled
        // rebuild keeps the same size and uses only valid photo ids.
        ArrayList<ElementLayout> again = activity.orderStore.buildOrder(app.getMediaItems(), theme, false);
        ArrayList<ElementLayout> shuffled = activity.orderStore.buildOrder(app.getMediaItems(), theme, true);
        assertEquals(stored.size(), again.size());
        assertEquals(stored.size(), shuffled.size());
        for (int i = 0; i < stored.size(); i++) {
            assertEquals(stored.get(i).trackId, again.get(i).trackId);
            assertTrue(shuffled.get(i).trackId >= 0 && shuffled.get(i).trackId < PHOTOS);
        }
        assertNotEquals(stored.get(main).trackId, shuffled.get(main).trackId);
    }

    @Test
    public void savesMovieAndOpensShareScreen() throws Exception {
        // The saved movie is inserted into MediaStoreStubProvider, and the query below reads it
        // back from there.
        Robolectric.setupContentProvider(MediaStoreStubProvider.class, MediaStore.AUTHORITY);
        MicroMovieActivity activity = start();
        // Create video stands beside the title, not over it
        View save = activity.findViewById(R.id.txtSave);
        // Create video must begin at or after the title's right edge, so the two do not overlap.
        assertTrue(save.getLeft() >= activity.findViewById(R.id.txtTitle).getRight());

        save.performClick();
        // The share screen opens right after the click in video mode, but the saved URI appears in
        // PreviewState only later, so the test polls for it.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(ShareTargetAdapter.ShareMode.VIDEO_MODE, share.getSerializableExtra("SHARE_MODE"));

        idleUntil(() -> PreviewState.getInstance().getUri() != null);
        Uri saved = PreviewState.getInstance().getUri();
        assertNotNull(saved);
        assertEquals(MediaStore.AUTHORITY, saved.getAuthority());
        try (android.database.Cursor cursor = activity.getContentResolver().query(saved,
                new String[] {MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // the muxer was handed the video's samples: the movie opens with a frame of its size (the host's encoder
            // deflates frames)
            Inflater inflater = new Inflater();
            inflater.setInput(Files.readAllBytes(new File(cursor.getString(0)).toPath()));
            // The buffer is maxDimension by smallSide by 4 bytes. Inflation must fill it exactly,
            // showing the file begins with a whole frame of that size.
            byte[] frame = new byte[MicroMovieActivity.maxDimension * MicroMovieActivity.smallSide * 4];
            assertEquals(frame.length, inflater.inflate(frame));
            assertEquals("video/mp4", cursor.getString(1));
        }
    }
}
