/*
 * Drives the movie preview screen on Android. It loads the picked photos into the application's
 * shared media list, loads themes on a background thread, and plays the chosen theme over the
 * photos through a player view and control panel. It can also export the result to a video on
 * request. Photo decoding (LoadProgressListener) and theme loading (loadThread, then handler
 * message 1001) each run the same completion check, and whichever ends last lets the player reach
 * state 2. PreviewEventHandler reacts to such states: state 1 performs the first switchTheme,
 * which resizes the player to the theme's ratio, builds the frame order and starts playback.
 * saveMovie runs the export on saveThread; SaveCallback posts results to the UI thread, and
 * resumeFromSave ends any export.
 */
package com.teltario.microfilm.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.arcsoft.ArcSoftSdk;
import com.teltario.microfilm.export.MovieExporter;
import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.layout.MediaItem;
import com.teltario.microfilm.layout.MicroMovieOrder;
import com.teltario.microfilm.media.AssetLoader;
import com.teltario.microfilm.media.BitmapCache;
import com.teltario.microfilm.media.MusicManager;
import com.teltario.microfilm.media.ResourceLoader;
import com.teltario.microfilm.media.ResultCallback;
import com.teltario.microfilm.media.ScreenUtils;
import com.teltario.microfilm.media.SlideManager;
import com.teltario.microfilm.optimize.ThemeOptimizer;
import com.teltario.microfilm.content.ProjectConfig;
import com.teltario.microfilm.project.FilmPlayer;
import com.teltario.microfilm.project.FilmPreviewPlayer;
import com.teltario.microfilm.content.SlideData;
import com.teltario.microfilm.roi.ImageEditorInfo;
import com.teltario.microfilm.media.ScriptManager;
import com.teltario.microfilm.mixtheme.MixTheme;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.SelfieMasterActivity;
import com.teltario.selfiemaster.beautylive.DialogHelper;
import com.teltario.selfiemaster.beautylive.DeviceInfo;
import com.teltario.selfiemaster.beautylive.PermissionUtils;
import com.teltario.selfie.ui.SlidingActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

/**
 * Lifecycle overrides call the base class first, except onResume, which checks the owning task
 * before super.onResume.
 */
public class MicroMovieActivity extends SlidingActivity {
    /**
     * Set and read through setMediaPath and getMediaPath; startPlayback passes it to
     * isThemeLocked, and a locked entry skips the missing-music checks.
     */
    private static String mediaPath;
    // The analytics label of the movie being saved, for the share screen.
    private static String eventLabel = "";
    /**
     * Static so the static getExportProgress can read it without an instance; startSave creates
     * it, and onSaveDone, resumeFromSave and onDestroy dismiss and null it when it is showing.
     */
    private static ProgressDialog createProgressDialog;
    /**
     * Kept static so repeated showProcessError calls reuse one builder and one dialog; onCreate
     * and onDestroy reset both, so a new instance never shows a dialog built on an earlier
     * activity.
     */
    private static AlertDialog.Builder errorDialogBuilder;
    private static AlertDialog errorDialog;
    /**
     * Non-null from startSave until onSaveDone or resumeFromSave clears it; isSaveThreadRunning
     * and isEncoding report only that reference, not whether the thread is alive.
     */
    private static Thread saveThread;
    private static final String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Searched by isThemeLocked in list order; the first entry with a matching themeKey decides.
     */
    private static ArrayList<ThemeFlag> themeFlags = new ArrayList<>();
    /**
     * Static, so it outlives the instance that set it; checkSaveInProgress compares it with the
     * per-instance saveStarted to detect an export that another instance started.
     */
    private static boolean isSaveInProgress = false;
    /**
     * Cleared by startSave and set again by onSaveDone.
     */
    private static boolean isSaveAllowed = true;
    /**
     * Adapter selection of the last finished export. saveMovie skips a new export while the
     * selection equals it, and startShareActivity attaches savedUri only then; onSaveDone sets it,
     * while onCreate and resumeFromSave reset it to 0.
     */
    private static long savedThemeId = 0L;
    /**
     * previewWidth follows previewHeight in updateLayoutSize, with integer division: for the
     * height 480, ratio 0 gives 480 / 9 * 16 = 53 * 16 = 848, ratio 1 gives 640 and ratio 2 gives
     * 480.
     */
    public static int previewWidth = 854;
    public static int previewHeight = 480;
    /**
     * Values 0, 1 and 2 make updateLayoutSize fit the player to 16:9, 4:3 and a square; only
     * updateLayoutSize changes it, and it empties the bitmap cache when it does.
     */
    public static int screenRatio = 0;
    /**
     * Set by updateLayoutSize on a ratio change to 960, 720 or 540 for ratios 0, 1 and 2.
     */
    public static int maxDimension = 960;
    public static int smallSide = 540;
    private static boolean isRecreating = false;
    private Activity activity;
    /**
     * Copy of the slideshow path order restored from a bundle; onSaveInstanceState writes it in
     * place of normalOrderPaths whenever it is set.
     */
    private ArrayList<String> savedOrderPaths;
    private ProgressDialog loadingDialog;
    private PreviewControlPanel controlPanel;
    /**
     * From the MiniMovieMode extra, default 1001, and returned by getThemeMode; 1001 and 1002
     * equal filmMode and slideShowMode and choose the text or setting button, the repository type
     * and the saved keys.
     */
    private int miniMovieMode;
    /**
     * Size last used by updateLayoutSize; a later layout of the same nonzero size is ignored once
     * isLayoutDone is set.
     */
    private int lastWidth;
    private int lastHeight;
    /**
     * Written in onCreate; deleted in onDestroy only by the instance whose task id the application
     * still holds.
     */
    private File checkFile;
    /**
     * Photo paths restored from a bundle or project draft. loadMedia uses them ahead of the
     * SELECTED_PATHS extra, and buildSaveState saves them unchanged until loading completes.
     */
    private ArrayList<String> filePaths;
    /**
     * roiX and roiY pair with filePaths by index; loadMedia gives the i-th MediaItem roiX[i] and
     * roiY[i].
     */
    private float[] roiX;
    private float[] roiY;
    /**
     * 0 reads the project id from MyWorkID, and the first switch then saves a temporary draft; 1,
     * the default, reads RecommendID.
     */
    private int fromWhere;
    private PopupWindow popupWindow;
    private View backButton;
    private View saveButton;
    private View homeButton;
    private View backToPickerButton;
    private View blockView;
    private View blockLayout;
    private View progressBar;
    private TextView titleView;
    private ImageButton controlButton;
    private ImageButton shuffleButton;
    private ImageButton settingButton;
    private ImageButton textButton;
    private ImageButton orderButton;
    private ImageButton musicButton;
    private ImageButton advanceButton;
    /**
     * Its getSourceId is the selected theme id, read by switchTheme, saveMovie, buildSaveState and
     * the share screen logic.
     */
    private MicroMovieAdapter adapter;
    private GridView themeGrid;
    private HorizontalScrollView themeScroll;
    private SharedPreferences previewPrefs;
    private SharedPreferences shufflePrefs;
    private AlertDialog noticeDialog;
    private AlertDialog infoDialog;
    /**
     * Uri of the last exported video; startShareActivity sends it only while the selection equals
     * savedThemeId.
     */
    private Uri savedUri;
    /**
     * Created in onCreate only when a project id was found; restoreData and switchTheme read the
     * draft through it.
     */
    private ProjectConfig draftStore;
    /**
     * Built on the UI thread in onCreate, so messages sent from loadThread are handled there.
     */
    private Handler loadingHandler;
    /**
     * onActivityResult and onSaveInstanceState join it first, so the repository and restored state
     * are complete before they use them.
     */
    private Thread loadThread;
    /**
     * Only ever cleared, by handler message 1002.
     */
    private Thread refreshThread;
    private MovieExporter movieExporter;
    private ImageView shuffleBadge;
    /**
     * Theme being previewed, replaced by switchTheme from the adapter selection; startPlayback,
     * updateShuffleButton and startMusicEdit return early while it is null.
     */
    public FilmPlayer currentTheme;
    String workName;
    public ScriptManager themeRepository;
    public AssetLoader assetLoader;
    public ResourceLoader resourceLoader;
    /**
     * Music settings per theme id: path, pattern, start and end (kept through getDuration and
     * getLoopCount) and whether the user chose the track; paths ending in .mfim are opened from
     * the app assets, others from the file system.
     */
    public MusicManager musicStore;
    /**
     * Forced to false in slideshow mode; saved under DefaultSort and read back from a bundle or
     * draft.
     */
    public boolean defaultSort;
    /**
     * Per-theme frame orders, ROI centres, order type (getCount and setCount) and editor info, all
     * keyed by theme id.
     */
    public MicroMovieOrder orderStore;
    public Bitmap appIcon;
    public MixTheme mixTheme;
    public ThemeOptimizer autoMatcher;
    SaveCallback saveCallback;
    private final int maxCacheBytes;
    /**
     * List last fetched from the application by refreshMedia, which also hands it to the player
     * view.
     */
    private ArrayList<MediaItem> mediaItems;
    /**
     * Every MediaItem queued by loadMedia; cleared once all have reported, and released by
     * onDestroy if any remain for the owning task.
     */
    private ArrayList<MediaItem> loadingItems;
    /**
     * Frame order for the current theme from setMovieOrder; null until the first switch, and
     * handed to MovieExporter by startSave.
     */
    private ArrayList<ElementLayout> movieOrder;
    private ProgressDialog progressDialog;
    /**
     * The play button and preview tap choose from isPlaying and isPaused: start when not playing,
     * pause when playing and not paused, resume otherwise.
     */
    private boolean isPaused;
    private PreviewEventHandler eventHandler;
    private boolean windowFocused;
    /**
     * Set once storage permission is granted; the next focus gain then recreates the activity.
     */
    private boolean needRecreate;
    /**
     * A listed theme gets the mix order applied on its next switch even if it has editor info, and
     * is removed from the list at that moment.
     */
    private ArrayList<Long> excludedThemeIds;
    /**
     * Photo paths in their picked order. setMovieOrder rebuilds the slideshow order from it for
     * order type 0, and photos that fail to load are removed from it.
     */
    public ArrayList<String> normalOrderPaths;
    /**
     * Set when handleConfigChange hits IllegalStateException; onPostResume then retries the
     * change.
     */
    private boolean configChangeFailed;
    /**
     * draftSha1 is returned when the first switch saves drafttemp; draftVideoUris maps such hashes
     * to the video_uri extra, and buildSaveState looks one up under currentDraftSha1.
     */
    String draftSha1;
    String currentDraftSha1;
    private HashMap<String, String> draftVideoUris;
    /**
     * After the first share, startShareActivity tags later launches ReEditAndSave instead of Save.
     */
    private boolean isAlreadyShared;
    private final BroadcastReceiver mediaReceiver;
    /**
     * Held by the receiver's delayed task while it stops playback and shows the music dialog.
     */
    private Object playbackLock;
    public MicroMoviePlayerView previewView;
    /**
     * -1 until a theme is chosen, in which case message 1001 sizes the player for the item at
     * MicroThemeAdapter.getTypeId(); switchTheme resets the theme when the selection differs from
     * it.
     */
    private long selectedThemeId;
    /**
     * Slideshow speed; 2.0, 1.0 and 0.0 give the Slow, Normal and Fast label suffixes, and other
     * values give none.
     */
    private float slideSpeed;
    private boolean isInstagram;
    /**
     * Holds one of the Edit-* literals; the edit buttons compare it with ==, which matches only
     * because every assignment uses a string literal and Java interns literals.
     */
    private String editMode;
    private boolean isPlaying;
    /**
     * Set by the first updateLayoutSize that finds the layout; the listener is attached there only
     * when goDirect is 0.
     */
    private boolean layoutListenerAdded;
    /**
     * isInstantCreated comes from the IsInstant extra and createdByInstant from a loaded draft;
     * isCreatedByInstant reports either.
     */
    private boolean isInstantCreated;
    private boolean createdByInstant;
    /**
     * Makes onResume call loadMedia once per instance.
     */
    private boolean isMediaLoadStarted;
    /**
     * Per instance: true while this instance's export runs; a recreated instance reads it back
     * from IsSaving.
     */
    private boolean saveStarted;
    private boolean isActive;
    /**
     * State 0 shows the loading overlay only while this is true; state 1 clears it.
     */
    private boolean isFirstLoad;
    /**
     * Set first in onDestroy, so a late message 1001 does nothing.
     */
    private boolean destroyed;
    /**
     * Set by message 1001 once loadThread has loaded themes and restored data.
     */
    private boolean isDataLoaded;
    /**
     * Set when every queued photo has reported; it gates onResume playback, config-change resume,
     * isPreviewBusy and which paths buildSaveState saves.
     */
    private boolean isLoadComplete;
    private boolean isLoadingNotified;
    /**
     * Cleared by handleConfigChange. Until it is set, updateLayoutSize resizes on any call and
     * each loaded photo retries it.
     */
    private boolean isLayoutDone;
    private boolean isRestoredTheme;
    /**
     * State 1 performs the initial theme switch only once.
     */
    private boolean isFirstSwitch;
    /**
     * A theme switch is waiting: set when switchTheme changes the ratio or runs while paused, and
     * consumed by state 2 or onResume, which call switchTheme again.
     */
    private boolean pendingRefresh;
    /**
     * True between onPause and onResume; blocks automatic play and defers switchTheme.
     */
    private boolean isActivityPaused;
    /**
     * Set when handleConfigChange pauses running playback, so state 2 calls resume instead of
     * play(-1).
     */
    private boolean resumePending;
    /**
     * Set by handleConfigChange and cleared by state 2 once the new surface is ready; onResume
     * skips playback while it is set.
     */
    public boolean isConfigChanging;
    /**
     * Serialises updateLayoutSize between the layout listener, focus changes, switchTheme and the
     * photo load callbacks.
     */
    private Object layoutLock;
    private boolean lastWindowFocus;
    /**
     * -1 until onResume records the hash of the application's media list.
     */
    private int mediaHashCode;
    private boolean isSaveRequested;
    /**
     * Set by saveMovie and onSaveDone, cleared by back navigation and resumeFromSave, and kept
     * across recreation under IsSaved.
     */
    private boolean isSaved;
    /**
     * While a lost-file or lost-music dialog waits, onPause skips its pause and config changes
     * skip the automatic resume.
     */
    private boolean isShowingLostDialog;
    /**
     * fromProject comes from the FromProject extra or bundle; projectLoading is set once
     * restoreData reads the draft, so a recreated instance reads the draft again until state 1
     * clears both.
     */
    private boolean fromProject;
    private boolean projectLoading;
    /**
     * Set by restoreData when a theme listed in the saved mix no longer exists or the mix lists
     * are missing; the mix is then rebuilt by initMixTheme.
     */
    private boolean hasLostThemes;
    /**
     * -1 means no draft; onCreate clears both project flags in that case.
     */
    private int projectId;
    /**
     * Equal to the literals 1001 and 1002 that the code compares with getThemeMode.
     */
    private final int filmMode;
    private final int slideShowMode;
    private boolean isReloading;
    private boolean isRestored;
    private LoadProgressListener loadProgressListener;
    /**
     * photoCount counts items queued by loadMedia and loadedCount those that have reported, failed
     * ones included; loading is done when they are equal.
     */
    private int photoCount;
    private int loadedCount;
    public boolean isZooming;
    public boolean isVideoSaveMode;
    /**
     * While true, switchTheme skips reading the project draft again.
     */
    private boolean isInActivityBlocked;
    private String selectedThemeName;
    /**
     * From the go-direct extra, replaced by key_go_direct from a bundle; only 0 lets
     * updateLayoutSize attach the layout listener.
     */
    private int goDirect;
    private int resumeFlag;
    private final int pageStep;
    private boolean isLaunchedInActivity;
    /**
     * Themes combined by mixTheme, filled from a draft, a bundle or ThemeOptimizer.pickThemes.
     */
    ArrayList<FilmPlayer> mixThemes;
    View.OnLayoutChangeListener layoutChangeListener;
    /**
     * Non-null while the stop-another-export dialog exists; checkSaveInProgress opens one only
     * when it is null, and startPlayback pauses at once while it shows.
     */
    AlertDialog stopSaveDialog;
    private AbsListView.OnScrollListener scrollListener;
    /**
     * Set when Retry is pressed on the process error dialog; showProcessError then shows nothing
     * more.
     */
    private boolean errorHandled;

    /**
     * Field defaults are set here; the anonymous receiver and listeners read this instance's
     * fields when they run.
     */
    public MicroMovieActivity() {
        maxCacheBytes = 209715200;
        mediaItems = new ArrayList<>();
        loadingItems = new ArrayList<>();
        movieOrder = null;
        progressDialog = null;
        isPaused = false;
        eventHandler = new PreviewEventHandler();
        windowFocused = false;
        needRecreate = false;
        excludedThemeIds = new ArrayList<>();
        normalOrderPaths = new ArrayList<>();
        configChangeFailed = false;
        draftSha1 = "";
        currentDraftSha1 = "";
        draftVideoUris = new HashMap<>();
        isAlreadyShared = false;
        // Reacts to the storage-loss broadcasts registered in onResume. Only a current theme whose
        // music the user chose and enabled is checked, and never while an export runs.
        mediaReceiver = new BroadcastReceiver() {
            private Runnable retryTask;
            // Built with the activity on the main thread, so the delayed task runs there.
            private Handler retryHandler = new Handler();

            // Each call makes a fresh task: under playbackLock it stops any playback, clears both
            // flags and shows the music-lost dialog, which also resets the theme's music to its
            // default.
            private Runnable createRetryTask() {
                return new Runnable() {
                    @Override
                    public void run() {
                        synchronized (MicroMovieActivity.this.playbackLock) {
                            if (MicroMovieActivity.this.isPlaying || MicroMovieActivity.this.isPaused) {
                                MicroMovieActivity.this.controlPanel.stop();
                                MicroMovieActivity.this.isPaused = false;
                                MicroMovieActivity.this.isPlaying = false;
                            }
                            MicroMovieActivity.this.showMusicLostDialog();
                        }
                    }
                };
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                if (MicroMovieActivity.this.currentTheme != null
                        && MicroMovieActivity.this.musicStore.getTrack(MicroMovieActivity.this.currentTheme.getId()) != null
                        && MicroMovieActivity.this.musicStore.isEnabled(MicroMovieActivity.this.currentTheme.getId())
                        && !MicroMovieActivity.this.isSaving()) {
                    // .mfim paths are opened with getAssets elsewhere in this class, so only
                    // file-system paths are probed here.
                    if (MicroMovieActivity.this.musicStore.getPath(MicroMovieActivity.this.currentTheme.getId()).endsWith(".mfim")) {
                        return;
                    }
                    FileInputStream stream;
                    try {
                        // The stream only tests that the file can be opened; it is closed right
                        // after.
                        stream = new FileInputStream(MicroMovieActivity.this.musicStore.getPath(MicroMovieActivity.this.currentTheme.getId()));
                    } catch (Exception e1) {
                        // The music file is gone (e.g. storage removed); fall back to default music shortly
                        Log.e("MicroMovieActivity", "BroadcastReceiver: " + intent.getAction().toString());
                        // Up to four registered actions can arrive for one removal; dropping the
                        // previous task before posting keeps one dialog, 500 ms after the last
                        // failing broadcast.
                        retryHandler.removeCallbacks(retryTask);
                        retryTask = createRetryTask();
                        retryHandler.postDelayed(retryTask, 500L);
                        return;
                    }
                    try {
                        stream.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };
        playbackLock = new Object();
        previewView = null;
        selectedThemeId = -1L;
        slideSpeed = 1.0F;
        isInstagram = false;
        editMode = "Edit-None";
        isPlaying = false;
        layoutListenerAdded = false;
        isInstantCreated = false;
        createdByInstant = false;
        isMediaLoadStarted = false;
        saveStarted = false;
        isActive = false;
        isFirstLoad = true;
        destroyed = false;
        isDataLoaded = false;
        isLoadComplete = false;
        isLoadingNotified = false;
        isLayoutDone = false;
        isRestoredTheme = false;
        isFirstSwitch = true;
        pendingRefresh = false;
        isActivityPaused = false;
        resumePending = false;
        isConfigChanging = false;
        layoutLock = new Object();
        lastWindowFocus = false;
        // -1 marks that onResume has not recorded a hash yet.
        mediaHashCode = -1;
        isSaveRequested = false;
        isSaved = false;
        isShowingLostDialog = false;
        fromProject = false;
        projectLoading = false;
        hasLostThemes = false;
        projectId = -1;
        filmMode = 1001;
        slideShowMode = 1002;
        isReloading = false;
        isRestored = false;
        loadProgressListener = new LoadProgressListener();
        photoCount = 0;
        loadedCount = 0;
        isZooming = false;
        isVideoSaveMode = false;
        isInActivityBlocked = false;
        selectedThemeName = "";
        goDirect = 0;
        resumeFlag = 1;
        pageStep = 1;
        isLaunchedInActivity = false;
        mixThemes = new ArrayList<>();
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                // Precedence groups this as (nonzero size and changed size) or layout not yet
                // done, so before the first completed layout every change triggers a resize.
                if (view.getWidth() != 0 && view.getHeight() != 0 && (MicroMovieActivity.this.lastWidth != view.getWidth()
                        || MicroMovieActivity.this.lastHeight != view.getHeight()) || !MicroMovieActivity.this.isLayoutDone) {
                    synchronized (MicroMovieActivity.this.layoutLock) {
                        try {
                            // The current ratio is passed, so only the size changes here;
                            // IllegalStateException is logged and ignored.
                            MicroMovieActivity.this.updateLayoutSize(MicroMovieActivity.screenRatio);
                        } catch (IllegalStateException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        };
        stopSaveDialog = null;
        scrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Focus is dropped as soon as the user starts dragging the grid.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    View currentFocus = MicroMovieActivity.this.getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                    }
                }
            }
        };
        errorHandled = false;
    }

    public static long getSavedThemeId() {
        return savedThemeId;
    }

    /**
     * Binds the header controls of the current layout; onCreate and handleConfigChange both call
     * it after inflating, because setContentView replaces these views.
     */
    private void initControlButtons() {
        this.backButton = findViewById(R.id.imgIconBack);
        this.titleView = (TextView) findViewById(R.id.txtTitle);
        this.saveButton = findViewById(R.id.txtSave);
        this.homeButton = findViewById(R.id.imgIconHome);
        this.backToPickerButton = findViewById(R.id.imgIconBackToPicker);

        this.backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MicroMovieActivity.this.onBackPressed();
            }
        });
        // Save stays disabled until dismissProgressDialog runs at the end of loading.
        this.saveButton.setEnabled(false);

        this.saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MicroMovieActivity.this.saveMovie();
            }
        });

        this.homeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MicroMovieActivity.this.activity, SelfieMasterActivity.class);
                // Returning home clears the activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MicroMovieActivity.this.activity.startActivity(intent);
            }
        });
        this.backToPickerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // isSaved is cleared before the activity finishes.
                MicroMovieActivity.this.isSaved = false;
                Intent intent = new Intent();
                intent.putExtra("RESET_SELECTION", true);
                // RESULT_OK with RESET_SELECTION tells the caller to clear its picked photos.
                MicroMovieActivity.this.setResult(RESULT_OK, intent);
                MicroMovieActivity.this.finish();
            }
        });
    }

    /**
     * An export running that this instance did not start belongs to an earlier instance, since
     * isSaveInProgress is static and saveStarted is not; the stop dialog then lets the user end it
     * or leave, and a non-null stopSaveDialog prevents a second copy.
     */
    private void checkSaveInProgress() {
        if (isSaveInProgress && !saveStarted && stopSaveDialog == null) {
            showStopTranscodingDialog();
        }
    }

    /**
     * On notch devices the spacer view gets the status bar height; setContentView calls this after
     * every inflate.
     */
    private void adjustNotchView() {
        if (DeviceInfo.hasNotch(this)) {
            View view = findViewById(R.id.view_notch_feature);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = com.teltario.selfiemaster.beautylive.ScreenUtils.getStatusBarHeight(this);
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Snapshot keyed by small integers, read by onSaveInstanceState and by ProjectConfig.save. 0 is
     * the selected id, 1 the per-theme states, 2 to 4 the paths and ROI, 5 defaultSort, 6 and 7
     * the mix lists, 8 and 9 the slideshow settings, 11 the video uri and 13 the theme name.
     */
    private SparseArray<Object> buildSaveState() {
        SparseArray<Object> state = new SparseArray<>();
        Long selectedId = adapter.getSourceId();
        state.put(0, selectedId);
        if (currentTheme != null) {
            state.put(13, currentTheme.getLabel(true));
        }
        ArrayList<SlideData> themeStates = new ArrayList<>();
        // In slideshow mode only the theme at index 0 is recorded; otherwise every repository
        // index, skipping null entries.
        int count = getThemeMode() == 1002 ? 1 : themeRepository.getCount();
        for (int i = 0; i < count; i++) {
            SlideData themeState = new SlideData();
            FilmPlayer script = themeRepository.getItemByIndex(i);
            if (script != null) {
                long id = script.getId();
                themeState.themeId = id;
                themeState.createDate = script.getStartTime();
                themeState.orderList = orderStore.getIndexes(id);
                themeState.centerX = orderStore.getRatioX(id);
                themeState.centerY = orderStore.getRatioY(id);
                themeState.needReScan = orderStore.isSmart(id);
                // orderType keeps SlideData's default when the store has no count for the theme.
                if (orderStore.getCount(id) != null) {
                    themeState.orderType = orderStore.getCount(id);
                }
                // getDuration and getLoopCount go into the start and end time fields, matching the
                // starttime and endtime extras that startMusicEdit sends.
                themeState.userSelectMusic = musicStore.isEnabled(id);
                themeState.musicFileName = musicStore.getPath(id);
                themeState.pattern = musicStore.getPatternPath(id);
                themeState.musicStartTime = musicStore.getDuration(id);
                themeState.musicEndTime = musicStore.getLoopCount(id);
                themeStates.add(themeState);
            }
        }
        state.put(1, themeStates);
        // After loading, paths and ROI come from the application's lists, which no longer hold
        // failed photos; xs[i] and ys[i] pair with paths[i], so the media list must be at least as
        // long as the path list. Before loading, or with a recreate pending, the values read in
        // onCreate are saved unchanged.
        if (isLoadComplete && !needRecreate) {
            ArrayList<String> paths = new ArrayList<>(((MicroFilmImpl) getApplication()).getFilePaths());
            state.put(2, paths);
            if (paths.size() > 0) {
                float[] xs = new float[paths.size()];
                float[] ys = new float[paths.size()];
                for (int i = 0; i < paths.size(); i++) {
                    xs[i] = ((MediaItem) ((MicroFilmImpl) getApplication()).getMediaItems().get(i)).roiX;
                    ys[i] = ((MediaItem) ((MicroFilmImpl) getApplication()).getMediaItems().get(i)).roiY;
                }
                state.put(3, xs);
                state.put(4, ys);
            }
        } else {
            Log.e("MicroMovieActivity", "getSaveInstanceState... !mIsLoadBitmapDone");
            state.put(2, filePaths);
            state.put(3, roiX);
            state.put(4, roiY);
        }
        state.put(5, defaultSort);
        // Keys 6 and 7 receive new empty lists, so onSaveInstanceState writes a MixThemeIdListSize
        // of 0.
        ArrayList<Long> mixIds = new ArrayList<>();
        ArrayList<Integer> mixBoundaries = new ArrayList<>();
        state.put(6, mixIds);
        state.put(7, mixBoundaries);
        if (getThemeMode() == 1002) {
            state.put(8, slideSpeed);
            state.put(9, isInstagram);
        }
        // An empty or missing uri for currentDraftSha1 leaves key 11 absent.
        String videoUri = draftVideoUris.get(currentDraftSha1);
        if (videoUri != null && !videoUri.isEmpty()) {
            state.put(11, videoUri);
        }
        return state;
    }

    /**
     * Reached on the UI thread through saveMovie; isDestroyed stops a post that arrives after
     * destruction.
     */
    private void startSave() {
        if (!isDestroyed()) {
            isSaveAllowed = false;
            // The exporter takes the current media list, frame order and theme; its frameCount
            // sizes the progress bar below.
            movieExporter = new MovieExporter(this, mediaItems, movieOrder, currentTheme);
            isSaveInProgress = true;
            saveStarted = true;
            SpannableStringBuilder builder = new SpannableStringBuilder();
            SpannableString title = new SpannableString(getResources().getString(R.string.create_video));
            // The span covers the whole title.
            title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mov_asus_textcolor, null)), 0,
                    title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(title);
            createProgressDialog = new ProgressDialog(this, R.style.MicroFilmProgressBarTheme);
            // A horizontal bar, so setMax and the progress reported by the exporter are shown.
            createProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            createProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.mov_progress_circle, null));
            // With music the bar also counts the track length in seconds plus 100: 300 frames and
            // a 30000 ms track give 300 + 30 + 100 = 430. A reported duration of 100000000 ms or
            // more is counted as 340.
            if (musicStore.isEnabled(currentTheme.getId())) {
                // A temporary MediaPlayer is prepared only to read the duration and is released
                // below; if preparation throws, the error is logged and getDuration is still read.
                MediaPlayer player = new MediaPlayer();
                try {
                    if (!musicStore.getPath(currentTheme.getId()).toLowerCase().endsWith(".mfim")) {
                        player.setDataSource(musicStore.getPath(currentTheme.getId()));
                    } else {
                        // Asset music is opened through an AssetFileDescriptor, using its offset
                        // and length, and the descriptor is closed right after setDataSource.
                        AssetFileDescriptor descriptor = getAssets().openFd(musicStore.getPath(currentTheme.getId()));
                        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                                descriptor.getLength());
                        descriptor.close();
                    }
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.prepare();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                Log.v("MicroMovieActivity", "player.getDuration(): " + player.getDuration());
                int max;
                if (player.getDuration() >= 100000000) {
                    max = movieExporter.frameCount + 340;
                } else {
                    max = movieExporter.frameCount + player.getDuration() / 1000;
                }
                max += 100;
                createProgressDialog.setMax(max);
                if (player.isPlaying()) {
                    player.stop();
                }
                player.reset();
                player.release();
            } else {
                // Without music the maximum is the frame count, plus 25 below API 20
                // (KITKAT_WATCH).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    createProgressDialog.setMax(movieExporter.frameCount);
                } else {
                    createProgressDialog.setMax(movieExporter.frameCount + 25);
                }
            }
            // A null number format hides the current/max text under the bar.
            createProgressDialog.setProgressNumberFormat(null);
            createProgressDialog.setCanceledOnTouchOutside(false);
            createProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back is always consumed. The cancel dialog opens only on key up,
                    // so one press shows one dialog.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            MicroMovieActivity.this.showCancelSaveDialog();
                        }
                        return true;
                    }
                    return false;
                }
            });
            // Preview playback is paused while the export starts.
            if (isPlaying) {
                controlPanel.pause(true);
            }
            // The dialog is shown, moved to 10 px below the vertical centre of the player layout,
            // then hidden again; the dialog object is still passed to the exporter, and
            // getExportProgress reads its progress.
            createProgressDialog.show();
            View playerLayout = findViewById(R.id.micromovie_preview_player_layout);
            createProgressDialog.getWindow().setGravity(Gravity.TOP);
            WindowManager.LayoutParams attributes = createProgressDialog.getWindow().getAttributes();
            attributes.y = playerLayout.getHeight() / 2 + playerLayout.getTop() + 10;
            createProgressDialog.getWindow().setAttributes(attributes);
            createProgressDialog.hide();
            // The export runs off the UI thread: it marks the theme as playing and starts the
            // exporter with the callback and the dialog.
            saveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MicroMovieActivity.this.currentTheme.setPlaying(true);
                    MicroMovieActivity.this.movieExporter.start(MicroMovieActivity.this.saveCallback,
                            MicroMovieActivity.createProgressDialog);
                }
            });
            // The screen stays on during the export. resumeFromSave and the failure dialog clear
            // it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            saveThread.start();
        }
    }

    /**
     * Starts preview from the beginning of the current theme, stopping a run already in progress.
     * Music the user enabled is checked first: a missing file, or an asset that cannot be opened,
     * shows the music-lost dialog instead of playing; a locked entry for the media path skips the
     * file check and the asset dialog.
     */
    private void startPlayback() {
        if (currentTheme == null) {
            return;
        }
        isPaused = false;
        if (isPlaying) {
            previewView.stopPlayback();
            controlPanel.stop();
        }
        controlPanel.setVisibility(View.VISIBLE);
        controlPanel.setSeekBarEnable(true);
        isPlaying = true;
        if (musicStore.isEnabled(currentTheme.getId())) {
            if (!musicStore.getPath(currentTheme.getId()).endsWith(".mfim") && !isThemeLocked(getMediaPath())) {
                if (!new File(musicStore.getPath(currentTheme.getId())).exists()) {
                    showMusicLostDialog();
                    return;
                }
            } else if (musicStore.getPath(currentTheme.getId()).endsWith(".mfim")) {
                try {
                    getAssets().openFd(musicStore.getPath(currentTheme.getId())).close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    if (!isThemeLocked(getMediaPath())) {
                        showMusicLostDialog();
                    }
                    return;
                }
            }
        }
        controlPanel.start(currentTheme);
        // An open stop-export dialog keeps the new run paused right away.
        if (stopSaveDialog != null && stopSaveDialog.isShowing()) {
            controlPanel.pause(true);
        }
    }

    /**
     * Maps the theme's order type to the button: 1 activated, 2 selected, anything else neither. A
     * missing type is stored as 0 first, so later getCount calls for this theme return 0.
     */
    private void updateShuffleButton() {
        if (currentTheme == null) {
            return;
        }
        Integer orderType = orderStore.getCount(currentTheme.getId());
        int type;
        if (orderType == null) {
            orderStore.setCount(currentTheme.getId(), 0);
            type = 0;
        } else {
            type = orderType;
        }
        switch (type) {
            case 1:
                shuffleButton.setActivated(true);
                break;
            case 2:
                shuffleButton.setActivated(false);
                shuffleButton.setSelected(true);
                return;
            default:
                shuffleButton.setActivated(false);
                break;
        }
        shuffleButton.setSelected(false);
    }

    /**
     * Queues decoding for every photo path and returns; LoadProgressListener does the rest when
     * all have reported. Only when there is nothing to load does it finish here, either by reusing
     * items already in the application or by showing the no-image error.
     */
    private void loadMedia() {
        Intent intent = getIntent();
        ArrayList<String> paths;
        // Paths restored from a bundle or draft take precedence over the SELECTED_PATHS extra.
        if (this.filePaths != null && this.filePaths.size() > 0) {
            paths = this.filePaths;
        } else {
            paths = intent.getStringArrayListExtra("SELECTED_PATHS");
        }
        // normalOrderPaths is seeded only while empty, so a list already filled is kept.
        if (normalOrderPaths.size() == 0) {
            normalOrderPaths.clear();
            normalOrderPaths.addAll(paths);
        }
        if (paths.size() > 0) {
            for (int i = 0; i < paths.size(); i++) {
                // Each MediaItem loads on its own and reports to loadProgressListener; roiX and
                // roiY, when present, must be at least as long as paths.
                MediaItem item = new MediaItem(this, paths.get(i), loadProgressListener);
                if (roiX != null && roiY != null) {
                    item.setRoi(roiX[i], roiY[i]);
                }
                ((MicroFilmImpl) getApplicationContext()).addMediaItem(item);
                loadingItems.add(item);
                photoCount++;
            }
            // Returns once photos are queued; completion comes when loadedCount reaches
            // photoCount.
            if (photoCount != 0) {
                return;
            }
        } else if (((MicroFilmImpl) getApplicationContext()).getMediaItems().size() > 0) {
            refreshMedia();
            previewView.onMediaLoaded();
            isLoadComplete = true;
            return;
        }
        // Nothing to show; the error dialog's OK finishes the activity.
        isFirstLoad = false;
        showNoImageError();
    }

    /**
     * Opened by Back on the export dialog; the exporter is paused while the question shows. Yes
     * abandons the export through resumeFromSave, No resumes the exporter.
     */
    private void showCancelSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.discard);
        builder.setMessage(getString(R.string.cancel_creatte_video) + "\n" + getString(R.string.leave_dialog_content));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MicroMovieActivity.this.resumeFromSave();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (MicroMovieActivity.this.movieExporter != null) {
                    MicroMovieActivity.this.movieExporter.resume();
                }
            }
        });
        if (movieExporter != null) {
            movieExporter.pause();
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        DialogHelper.styleDialog(dialog);
    }

    /**
     * Runs only while the activity is alive; it clears keep-screen-on, and OK tears down the
     * export state through resumeFromSave.
     */
    private void showTranscodingFailDialog() {
        try {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setMessage(getString(R.string.transcoding_fail));
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MicroMovieActivity.this.resumeFromSave();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                DialogHelper.styleDialog(dialog);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Common exit of every export path: cancel, failure, interruption, share result and stop
     * request. The save thread is interrupted and then joined on the calling thread, so this waits
     * until the exporter returns. savedThemeId goes back to 0, so the next save exports again even
     * for the same theme.
     */
    private void resumeFromSave() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (saveThread != null) {
            try {
                saveThread.interrupt();
                saveThread.join();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            saveThread = null;
        }
        isSaveRequested = false;
        isSaveInProgress = false;
        saveStarted = false;
        isSaved = false;
        savedThemeId = 0L;
        showPreviewHeader();
        if (createProgressDialog != null && createProgressDialog.isShowing()) {
            createProgressDialog.dismiss();
            createProgressDialog = null;
        }
        // A theme the export left unfinished or needing reload has its frames filtered again with
        // the player's GL processor and is marked not playing.
        if (!currentTheme.isFinished() || currentTheme.needsReload()) {
            movieOrder = currentTheme.filterFrames(movieOrder, previewView.getProcessGL());
            currentTheme.setPlaying(false);
        }
        // Playback restarts at the panel's pause time unless the user paused it or the activity is
        // paused; state 3 is then reported, which stops the panel, disables seeking and clears
        // isPlaying.
        if (!controlPanel.isPausedByUser() && !isActivityPaused) {
            playFromPosition(controlPanel.getPauseTime());
            eventHandler.onStateChanged(3);
        }
    }

    /**
     * Shown after a project load when fewer photos loaded than were listed. Continue rebuilds the
     * mix if themes were lost, clears all stored orders with resetNormal set, and switches theme;
     * the other two buttons finish the activity.
     */
    private void showFileLostDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.file_lost_dialog_title);
        builder.setMessage(getResources().getString(R.string.file_lost_dialog_some_msg) + "\n\n"
                + getResources().getString(R.string.file_lost_dialog_note_msg) + "\n"
                + getResources().getString(R.string.file_lost_dialog_r1_msg) + "\n"
                + getResources().getString(R.string.file_lost_dialog_r2_msg));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.file_lost_dialog_continue),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MicroMovieActivity.this.isShowingLostDialog = false;
                if (MicroMovieActivity.this.hasLostThemes) {
                    Log.d("MicroMovieActivity", "Initial mix theme because of some themes lost");
                    MicroMovieActivity.this.initMixTheme();
                }
                MicroMovieActivity.this.orderStore.clear();
                MicroMovieActivity.this.orderStore.resetNormal = true;
                MicroMovieActivity.this.switchTheme();
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.startpage_new),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MicroMovieActivity.this.isShowingLostDialog = false;
                MicroMovieActivity.this.finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MicroMovieActivity.this.isShowingLostDialog = false;
                MicroMovieActivity.this.finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        DialogHelper.styleDialog(dialog);
    }

    /**
     * Every project photo is gone; the only button calls the base class's back handling directly,
     * skipping this class's onBackPressed.
     */
    private void showAllFilesLostDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle(R.string.file_lost_dialog_title);
            builder.setMessage(getResources().getString(R.string.file_lost_dialog_all_msg)
                    + "\n\n" + getResources().getString(R.string.file_lost_dialog_note_msg) + "\n"
                    + getResources().getString(R.string.file_lost_dialog_r1_msg) + "\n"
                    + getResources().getString(R.string.file_lost_dialog_r2_msg));
            builder.setCancelable(false);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MicroMovieActivity.this.isShowingLostDialog = false;
                    MicroMovieActivity.super.onBackPressed();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            DialogHelper.styleDialog(dialog);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void showNoImageError() {
        try {
            if (!isDestroyed()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.preview_no_image);
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MicroMovieActivity.this.finish();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                DialogHelper.styleDialog(dialog);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Shown by checkSaveInProgress for an export another instance started. Yes ends it through
     * resumeFromSave and forgets the dialog; No finishes this activity.
     */
    private void showStopTranscodingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.micromovie_cancel_save_title);
        builder.setMessage(R.string.stop_another_transcoding);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MicroMovieActivity.this.resumeFromSave();
                MicroMovieActivity.this.stopSaveDialog = null;
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MicroMovieActivity.this.finish();
            }
        });
        stopSaveDialog = builder.create();
        stopSaveDialog.show();
        DialogHelper.styleDialog(stopSaveDialog);
    }

    /**
     * Pauses playback and starts the mix-theme editor for result with request code 3, passing two
     * empty lists.
     */
    private void startMixThemeActivity() {
        Log.i("MicroMovieActivity", "startMixThemeActivity");
        if (isPlaying) {
            controlPanel.pause(true);
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        ArrayList<Integer> themeIsOldList = new ArrayList<>();
        ArrayList<Integer> themeEditSubtitle = new ArrayList<>();
        bundle.putIntegerArrayList("MIX_THEME_ThemeIsOldList", themeIsOldList);
        bundle.putIntegerArrayList("MIX_THEME_ThemeEditSubtitle", themeEditSubtitle);
        intent.putExtras(bundle);
        intent.setClassName("com.teltario.microfilm", "com.teltario.microfilm.mixtheme.MixThemeActivity");
        startActivityForResult(intent, 3);
    }

    /**
     * Sends the theme's music settings to the music editor with request code 0. filename,
     * starttime and endtime go only when user music is enabled; musicid is -1 for the id
     * 9999999999999L and the theme's frame index otherwise.
     */
    private void startMusicEdit() {
        if (currentTheme == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.EDIT");
        Bundle bundle = new Bundle();
        if (musicStore.isEnabled(currentTheme.getId())) {
            bundle.putString("filename", musicStore.getPath(currentTheme.getId()));
            bundle.putInt("starttime", musicStore.getDuration(currentTheme.getId()));
            bundle.putInt("endtime", musicStore.getLoopCount(currentTheme.getId()));
        }
        bundle.putString("pattern", musicStore.getPatternPath(currentTheme.getId()));
        bundle.putBoolean("isuserselectmusic", musicStore.isEnabled(currentTheme.getId()));
        bundle.putInt("musicid", currentTheme.getId() == 9999999999999L ? -1 : currentTheme.getFrameIndex());
        bundle.putLong("themeid", currentTheme.getId());
        bundle.putInt("totaltime", currentTheme.getDuration());
        bundle.putInt("mode", getThemeMode());
        intent.putExtras(bundle);
        intent.setClassName("com.teltario.microfilm", "com.teltario.microfilm.music.MusicEditActivity");
        startActivityForResult(intent, 0);
    }

    /**
     * Leaves edit mode at once when there is no theme, no panel or no stored order; otherwise it
     * only disables the shuffle control. IndexOutOfBoundsException finishes the activity.
     */
    private void startOrderEdit() {
        try {
            if (currentTheme == null || controlPanel == null || orderStore.getOrders(currentTheme.getId()) == null) {
                resetEditMode();
                return;
            }
            if (shuffleButton != null) {
                setShuffleButtonEnabled(false, true);
            }
        } catch (IndexOutOfBoundsException e1) {
            e1.printStackTrace();
            finish();
        }
    }

    /**
     * With a theme and panel present, edit mode stays Edit-Text; resetEditMode runs only when one
     * of them is missing.
     */
    private void startTextEdit() {
        if (currentTheme != null && controlPanel != null) {
            return;
        }
        resetEditMode();
    }

    /**
     * As with text editing: edit mode stays Edit-Advance while a theme and panel exist, otherwise
     * it is reset.
     */
    private void startAdvanceEdit() {
        if (currentTheme != null && controlPanel != null) {
            return;
        }
        resetEditMode();
    }

    /**
     * Shows the badge when the red-dot preference for the current mode is unset or true and the
     * badge is not already INVISIBLE, otherwise hides it; a mode other than 1001 and 1002 leaves
     * it alone.
     */
    private void updateShuffleBadge(Activity target) {
        ImageView badge = (ImageView) target.findViewById(R.id.new_shuffle_badge);
        if (badge != null) {
            shufflePrefs = getSharedPreferences("preview-shareprefs-shuffle", MODE_PRIVATE);
            if (getThemeMode() == 1001) {
                if (shufflePrefs.getBoolean("preview-shuffle-red-dot", true) && badge.getVisibility() != View.INVISIBLE) {
                    badge.setVisibility(View.VISIBLE);
                    return;
                }
            } else {
                if (getThemeMode() != 1002) {
                    return;
                }
                if (shufflePrefs.getBoolean("preview-shuffle-slideshow-red-dot", true)
                        && badge.getVisibility() != View.INVISIBLE) {
                    badge.setVisibility(View.VISIBLE);
                    return;
                }
            }
            badge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on loadThread after assets, resources, themes and the adapter are loaded. A bundle
     * means the activity was recreated by the system. No bundle and no project means a fresh
     * start. Otherwise the draft is loaded from ProjectConfig.
     */
    private void restoreData(Bundle bundle) {
        Log.w("MicroMovieActivity", "RestoreData: ");
        if (bundle != null && !projectLoading) {
            // Unfinished scripts are refreshed first, visiting indexes from last to first; in
            // slideshow mode only index 0 is visited.
            for (int i = (getThemeMode() == 1002 ? 1 : themeRepository.getCount()) - 1; i >= 0; i--) {
                FilmPlayer script = themeRepository.getItemByIndex(i);
                if (!script.isFinished()) {
                    script.refresh();
                }
            }
            // A saved id the repository no longer knows falls back to the theme at
            // MicroThemeAdapter.getTypeId(); an id equal to the one at the index before it marks
            // the adapter's mix entry as selected.
            long themeId = bundle.getLong("SelectThemeID");
            bundle.getString("SelectThemeName");
            if (getThemeMode() == 1001) {
                if (themeRepository.findItemById(themeId) == null) {
                    themeId = themeRepository.getItemByIndex(MicroThemeAdapter.getTypeId()).getId();
                } else if (themeId == themeRepository.getItemByIndex(MicroThemeAdapter.getTypeId() - 1).getId()) {
                    ((MicroThemeAdapter) adapter).setMixSelected(true);
                }
                Log.i("MicroMovieActivity", "reload mix theme information");
                mixThemes.clear();
                // Mix membership comes from the MIX_THEME_ThemeId_i keys; a MixTheme is built only
                // when none exists and both lists are non-empty, then added to the repository.
                for (int i = 0; i < bundle.getInt("MixThemeIdListSize"); i++) {
                    long mixId = bundle.getLong("MIX_THEME_ThemeId_" + i);
                    mixThemes.add(themeRepository.findItemByIdAndType(mixId, 0));
                }
                ArrayList<Integer> boundaries = bundle.getIntegerArrayList("MIXThemeBoundaryList");
                if (mixTheme == null && boundaries.size() != 0 && mixThemes.size() != 0) {
                    Log.i("MicroMovieActivity", "initialMixTheme");
                    mixTheme = new MixTheme(this);
                    mixTheme.setThreshold(getAverageDuration());
                    mixTheme.setScripts(mixThemes);
                    mixTheme.setSubtitles(null);
                    mixTheme.updateBoundaries(boundaries);
                    mixTheme.refresh();
                    themeRepository.addScript(mixTheme);
                }
            } else if (getThemeMode() == 1002) {
                if (((SlideManager) themeRepository).getItemById(themeId) == null) {
                    themeId = ((SlideManager) themeRepository).getItemAt(MicroThemeAdapter.getTypeId()).getDuration();
                }
                // Slideshow speed defaults to 1.0 and isInstagram to false; the saved order is
                // also copied into savedOrderPaths for the next save.
                slideSpeed = bundle.getFloat("SlideSpeed", 1.0F);
                isInstagram = bundle.getBoolean("IsInstagram", false);
                normalOrderPaths = bundle.getStringArrayList("NormalOrderPath_");
                savedOrderPaths = (ArrayList<String>) normalOrderPaths.clone();
            }
            isSaved = bundle.getBoolean("IsSaved", false);
            savedUri = Uri.parse(bundle.getString("SavedUri", ""));
            isAlreadyShared = bundle.getBoolean("AlreadyShared");
            adapter.setSourceId(themeId);
            selectedThemeId = themeId;
            isRestoredTheme = true;
            // saveStarted carries over an export that was running; state 1 later clears it and
            // passes saveCallback to controlPanel.setDDSSave.
            saveStarted = bundle.getBoolean("IsSaving");
            int themeSize = bundle.getInt("ThemeSize");
            ArrayList<Long> themeIds = new ArrayList<>();
            // Orders are restored for every saved id, even one the repository lacks; music and
            // start time only for themes that exist.
            for (int i = 0; i < themeSize; i++) {
                long id = bundle.getLong("ThemeId_" + i);
                orderStore.restoreOrder(id, bundle.getIntArray("OrderList_" + id), bundle.getFloatArray("CenterX_" + id),
                        bundle.getFloatArray("CenterY_" + id));
                orderStore.setCount(id, bundle.getInt("OrderType_" + id));
                if (orderStore.getIndexes(id) != null) {
                    orderStore.setSmart(id, bundle.getBoolean("NeedReScan_" + id, false));
                }
                themeIds.add(id);
            }
            for (int i = themeIds.size() - 1; i >= 0; i--) {
                FilmPlayer script = themeRepository.findItemById(themeIds.get(i));
                if (script != null) {
                    long id = script.getId();
                    musicStore.setPath(script.getId(), bundle.getString("filename" + id));
                    musicStore.setPatternPath(script.getId(), bundle.getString("pattern" + id));
                    musicStore.setDuration(script.getId(), bundle.getInt("starttime" + id));
                    musicStore.setLoopCount(script.getId(), bundle.getInt("endtime" + id));
                    musicStore.setEnabled(script.getId(), bundle.getBoolean("mIsUserSelectMusic" + id, false));
                    script.seekTo(bundle.getLong("CreateDate_" + id));
                }
            }
            isRestored = true;
            startPlayback();
        } else if (!fromProject && !projectLoading) {
            orderStore.clear();
        } else {
            // projectLoading stays set so a recreated instance reads this draft again rather than
            // the bundle, until state 1 clears it.
            projectLoading = true;
            for (int i = (getThemeMode() == 1002 ? 1 : themeRepository.getCount()) - 1; i >= 0; i--) {
                FilmPlayer script = themeRepository.getItemByIndex(i);
                if (!script.isFinished()) {
                    script.refresh();
                }
            }
            HashMap<String, Object> map = draftStore.loadProject(String.valueOf(projectId));
            if (map == null) {
                return;
            }
            try {
                // A missing CreatedByInstant entry unboxes null; the NullPointerException is
                // caught and the flag becomes false.
                createdByInstant = (Boolean) map.get("CreatedByInstant");
            } catch (NullPointerException e1) {
                e1.printStackTrace();
                createdByInstant = false;
            }
            long themeId = -1L;
            if (map.get("SelectThemeID") != null) {
                themeId = (Long) map.get("SelectThemeID");
            }
            Log.i("MicroMovieActivity", "mScriptSavedID : " + themeId);
            if (map.get("SelectThemeName") != null) {
                String themeName = (String) map.get("SelectThemeName");
            }
            // Ids no longer in the repository are removed from the last index down, so entries not
            // yet visited keep their positions.
            ArrayList<Long> themeIds = (ArrayList<Long>) map.get("ThemeId");
            if (getThemeMode() == 1001) {
                if (themeRepository.findItemById(themeId) == null) {
                    themeId = themeRepository.getItemByIndex(MicroThemeAdapter.getTypeId()).getId();
                }
                if (themeId == themeRepository.getItemByIndex(MicroThemeAdapter.getTypeId() - 1).getId()) {
                    ((MicroThemeAdapter) adapter).setMixSelected(true);
                }
                ArrayList<Long> mixIds = (ArrayList<Long>) map.get("MIXThemeIdList");
                ArrayList<Integer> boundaries = (ArrayList<Integer>) map.get("MIXThemeBoundaryList");
                hasLostThemes = false;
                if (themeIds != null) {
                    for (int i = themeIds.size() - 1; i >= 0; i--) {
                        Log.d("MicroMovieActivity", "Now Checking : " + themeIds.get(i));
                        if (themeRepository.findItemById(themeIds.get(i)) == null) {
                            Log.d("MicroMovieActivity", "Theme " + themeIds.get(i) + " does not exist");
                            if (mixIds != null && mixIds.contains(themeIds.get(i))) {
                                Log.d("MicroMovieActivity", "Mix Theme contains " + themeIds.get(i) + ", need to reset");
                                hasLostThemes = true;
                            }
                            themeIds.remove(i);
                        }
                    }
                }
                // Missing mix lists count as lost themes, so no MixTheme is built from the draft
                // and state 1 calls initMixTheme.
                if (mixIds == null || boundaries == null) {
                    hasLostThemes = true;
                }
                if (!hasLostThemes) {
                    mixThemes.clear();
                    if (mixIds != null) {
                        for (int i = 0; i < mixIds.size(); i++) {
                            long mixId = mixIds.get(i);
                            mixThemes.add(themeRepository.findItemByIdAndType(mixId, 0));
                        }
                    }
                    mixTheme = new MixTheme(this);
                    mixTheme.setThreshold(getAverageDuration());
                    mixTheme.setScripts(mixThemes);
                    mixTheme.setSubtitles(null);
                    mixTheme.updateBoundaries(boundaries);
                    mixTheme.refresh();
                    themeRepository.addScript(mixTheme);
                }
            } else if (getThemeMode() == 1002) {
                if (((SlideManager) themeRepository).getItemById(themeId) == null) {
                    themeId = ((SlideManager) themeRepository).getItemAt(MicroThemeAdapter.getTypeId()).getDuration();
                }
                if (map.get("SlideSpeed") != null) {
                    slideSpeed = (Float) map.get("SlideSpeed");
                }
                if (map.get("IsInstagram") != null) {
                    isInstagram = (Boolean) map.get("IsInstagram");
                }
            }
            adapter.setSourceId(themeId);
            selectedThemeId = themeId;
            isRestoredTheme = true;
            if (themeIds != null) {
                for (int i = 0; i < themeIds.size(); i++) {
                    long id = themeIds.get(i);
                    // While themes are lost, the entry for 9999999999999L is skipped, so its
                    // order, music and editor info are not restored.
                    if (id == 9999999999999L && hasLostThemes) {
                        Log.d("MicroMovieActivity", "Skip loading mix theme information beacuse of lost of themes");
                    } else {
                        orderStore.restoreOrder(id, (int[]) map.get("OrderList_" + id),
                                (float[]) map.get("CenterX_" + id), (float[]) map.get("CenterY_" + id));
                        // Without a saved order type, a film-mode theme that has indexes gets type
                        // 2, which updateShuffleButton shows as selected.
                        if (map.get("OrderType_" + id) != null) {
                            orderStore.setCount(id, ((Integer) map.get("OrderType_" + id)).intValue());
                        } else if (orderStore.getIndexes(id) != null && getThemeMode() == 1001) {
                            orderStore.setCount(id, 2);
                        }
                        if (map.get("NormalOrderPath_" + id) != null) {
                            normalOrderPaths = (ArrayList<String>) map.get("NormalOrderPath_" + id);
                        }
                        if (orderStore.getIndexes(id) != null && map.get("NeedReScan_" + id) != null) {
                            orderStore.setSmart(id, ((Boolean) map.get("NeedReScan_" + id)).booleanValue());
                        }
                        // Music is restored only when the user flag exists; starttime and endtime
                        // must then be present, since they are unboxed.
                        if (map.get("mIsUserSelectMusic" + id) != null) {
                            musicStore.setPath(id, (String) map.get("filename" + id));
                            musicStore.setDuration(id, ((Integer) map.get("starttime" + id)).intValue());
                            musicStore.setLoopCount(id, ((Integer) map.get("endtime" + id)).intValue());
                            musicStore.setEnabled(id, ((Boolean) map.get("mIsUserSelectMusic" + id)).booleanValue());
                        }
                        // CreateDate is read and unboxed without a check, so every kept id needs
                        // that entry and a theme in the repository.
                        themeRepository.findItemById(id).seekTo(((Long) map.get("CreateDate" + id)).longValue());
                        // Editor state is rebuilt from parallel lists stored per theme id; the
                        // mapping's size sets the entry count.
                        SparseIntArray mapping = (SparseIntArray) map.get("OrderMappingElementList_" + id);
                        if (mapping != null) {
                            ImageEditorInfo info = new ImageEditorInfo(mapping.size(), false, mapping, new ArrayList<>());
                            info.imagePaths = (ArrayList) map.get("CollageImagePath_" + id);
                            info.centerX = (ArrayList) map.get("AimRatioX_" + id);
                            info.centerY = (ArrayList) map.get("AimRatioY_" + id);
                            info.flipHorizontal = (ArrayList) map.get("IsFitBtnSelected_" + id);
                            info.cropIndex = (ArrayList) map.get("ColorButtonIndex_" + id);
                            info.intensity = (ArrayList) map.get("BlurProgress_" + id);
                            info.flipVertical = (ArrayList) map.get("IsBlurMode_" + id);
                            info.mirrored = (ArrayList) map.get("IsStateChanged_" + id);
                            info.brightness = (ArrayList) map.get("EffectRatioW_" + id);
                            info.contrast = (ArrayList) map.get("EffectRatioH_" + id);
                            info.saturation = (ArrayList) map.get("RelativeImgCenterPosX_" + id);
                            info.sharpness = (ArrayList) map.get("RelativeImgCenterPosY_" + id);
                            info.scaleX = (ArrayList) map.get("RelativeImgScaleX_" + id);
                            info.scaleY = (ArrayList) map.get("RelativeImgScaleY_" + id);
                            info.rotationAngle = (ArrayList) map.get("RelativeImgRotateAngle_" + id);
                            info.matrixValues = (ArrayList) map.get("RegionMatrixValues_" + id);
                            info.zoomX = (ArrayList) map.get("InitDoneScaleX_" + id);
                            info.zoomY = (ArrayList) map.get("InitDoneScaleY_" + id);
                            info.maskId = (ArrayList) map.get("Color_" + id);
                            orderStore.putEditorInfo(id, info);
                        }
                    }
                }
            }
            isRestored = true;
        }
        // Editor infos written by onSaveInstanceState are restored for any bundle, after either
        // branch above.
        if (bundle != null) {
            long[] editorThemeIds = bundle.getLongArray("editor_info_theme_id");
            for (int i = 0; i < editorThemeIds.length; i++) {
                long id = editorThemeIds[i];
                ImageEditorInfo info = (ImageEditorInfo) bundle.getParcelable("editor_info_" + id);
                orderStore.putEditorInfo(id, info);
            }
        }
        Log.w("MicroMovieActivity", "RestoreData: finish");
    }

    // The shuffle button is always left disabled and hidden; only its alpha reflects the requested state
    private void setShuffleButtonEnabled(boolean enabled, boolean force) {
        if (enabled) {
            this.shuffleButton.setEnabled(true);
            this.shuffleButton.setAlpha(1.0F);
            this.shuffleBadge.setAlpha(1.0F);
        } else {
            this.shuffleButton.setEnabled(false);
            this.shuffleButton.setAlpha(0.50980395F);
            this.shuffleBadge.setAlpha(0.19607843F);
        }
        this.shuffleButton.setEnabled(false);
        this.shuffleButton.setVisibility(View.INVISIBLE);
        this.shuffleBadge.setVisibility(View.INVISIBLE);
    }

    /**
     * Linear search by key: returns the first match's flag, or false when no entry matches.
     */
    public static boolean isThemeLocked(String key) {
        for (ThemeFlag themeFlag : themeFlags) {
            if (themeFlag.themeKey.equals(key)) {
                return themeFlag.locked;
            }
        }
        return false;
    }

    /**
     * Film mode only. Needs at least one loaded photo: ThemeOptimizer picks themes for that photo
     * count, the old mix is released, and a new MixTheme with the average ready-theme duration as
     * threshold is added to the repository with a default music entry before the grid refreshes.
     */
    private void initMixTheme() {
        if (getThemeMode() == 1002) {
            return;
        }
        Log.i("MicroMovieActivity", "initialMixTheme");
        // With no photos no mix is built and only the log records it.
        int itemCount = ((MicroFilmImpl) getApplication()).getMediaItems().size();
        if (itemCount > 0) {
            Log.e("MicroMovieActivity", "mItemCount =" + itemCount);
            this.autoMatcher = new ThemeOptimizer(this.themeRepository, itemCount);
            this.mixThemes.clear();
            this.mixThemes = this.autoMatcher.pickThemes(true);
            if (this.mixTheme != null) {
                this.mixTheme.release();
            }
            this.mixTheme = new MixTheme(this);
            this.mixTheme.setThreshold(getAverageDuration());
            this.mixTheme.setScripts(this.mixThemes);
            this.mixTheme.refresh();
            this.themeRepository.addScript(this.mixTheme);
            // Default music entry for the new mix id: no path or pattern, start 0, end -1, user
            // music off.
            this.musicStore.addTrack(this.mixTheme.getId(), null, null, 0, -1, false, false);
            this.adapter.notifyDataSetChanged();
        } else {
            Log.e("MicroMovieActivity", "mItemCount = 0 , can not do MixTheme auto match algorithm");
        }
    }

    private View.OnClickListener emptyClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };
    }

    /**
     * Spreads the photos over the slots named by the theme's editor info, cycling with i % size.
     * With 3 photos and keys 0 to 4 mapped to slots 4, 3, 2, 1 and 0, those slots get photos 0, 1,
     * 2, 0 and 1. The edited order replaces the stored one and resetNormal is set.
     */
    private void applyMixOrder() {
        if (currentTheme != null) {
            int size = ((MicroFilmImpl) getApplicationContext()).getMediaItems().size();
            if (size != 0) {
                int[] orderList = orderStore.getIndexes(currentTheme.getId());
                float[] centerX = orderStore.getRatioX(currentTheme.getId());
                float[] centerY = orderStore.getRatioY(currentTheme.getId());
                ImageEditorInfo info = orderStore.getEditorInfo(currentTheme.getId());
                if (info != null) {
                    SparseIntArray mapping = info.indexMap;
                    // SparseIntArray.get returns 0 for a key it lacks, so a missing key writes
                    // slot 0.
                    for (int i = 0; i < mapping.size(); i++) {
                        orderList[mapping.get(i)] = i % size;
                    }
                    orderStore.remove(currentTheme.getId());
                    orderStore.restoreOrder(currentTheme.getId(), orderList, centerX, centerY);
                    orderStore.resetNormal = true;
                }
            }
        }
    }

    /**
     * Sizes the player for a ratio (0 for 16:9, 1 for 4:3, 2 for a square) from the space
     * available and centres it in its container. It runs only when the size or ratio changed or no
     * layout has completed, and finally restarts playback if the window just regained focus while
     * paused.
     */
    private void updateLayoutSize(int ratio) {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.asus_micromovie_preview);
        if (layout == null) {
            return;
        }
        // The layout listener is attached once, and only when goDirect is 0.
        if (!this.layoutListenerAdded) {
            this.layoutListenerAdded = true;
            if (this.goDirect == 0) {
                layout.addOnLayoutChangeListener(this.layoutChangeListener);
            }
        }
        // Window mode 0 uses a fixed dimension height and mode 6 the half-screen portrait one,
        // each with width height × 1.7777778, the 16:9 used below (400 gives 711); other modes
        // measure the layout.
        int windowMode = ScreenUtils.getWindowMode(this);
        int width;
        int height;
        if (windowMode != 0) {
            if (windowMode != 6) {
                width = layout.getWidth();
                height = layout.getHeight();
            } else {
                height = (int) getResources().getDimension(R.dimen.multi_widow_preview_height_1_2_portrait);
                width = (int) (height * 1.7777778F);
            }
        } else {
            height = (int) getResources().getDimension(R.dimen.multi_widow_preview_height_3_4);
            width = (int) (height * 1.7777778F);
        }
        // Same precedence as the listener: a real size change, a ratio change or a first layout
        // not yet done.
        if (width != 0 && height != 0 && (lastWidth != width || lastHeight != height) || screenRatio != ratio
                || !isLayoutDone) {
            lastWidth = width;
            lastHeight = height;
            // Portrait: the height grows to the space left under the top margin, order selector
            // and control panel when that is larger.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                float available = findViewById(R.id.asus_micromovie_movie).getHeight()
                        - (getResources().getDimension(R.dimen.micromovie_marginTop)
                        + findViewById(R.id.asus_micromovie_editselector_order).getHeight()
                        + findViewById(R.id.micromovie_control_panel).getHeight());
                if (height < available) {
                    height = (int) available;
                }
            } else {
                // Landscape: the width is capped at a measured player width, and the height loses
                // the control panel and the seek bar padding.
                int playerWidth = findViewById(R.id.micromovie_preview_player_layout).getWidth();
                if (playerWidth > 0 && playerWidth < width) {
                    width = playerWidth;
                }
                height = (int) (height - findViewById(R.id.micromovie_control_panel).getHeight()
                        - getResources().getDimension(R.dimen.micromovie_seekbar_padding_top));
            }
            // Fits to 16:9 first, comparing integer quotients: 1080 × 700 compares 67 with 77, so
            // the height becomes round(1080 / 16 × 9) = 608.
            if (width / 16 <= height / 9) {
                height = Math.round(width / 16.0F * 9.0F);
            } else {
                width = Math.round(height / 9.0F * 16.0F);
            }
            // Then fits to the theme ratio: for ratio 1 and 1080 × 608, 270 > 202, so the width
            // becomes round(608 / 3 × 4) = 811; ratio 2 makes both 608.
            switch (ratio) {
                case 0:
                    if (width / 16 <= height / 9) {
                        height = Math.round(width / 16.0F * 9.0F);
                        break;
                    }
                    width = Math.round(height / 9.0F * 16.0F);
                    break;
                case 1:
                    if (width / 4 <= height / 3) {
                        height = Math.round(width / 4.0F * 3.0F);
                        break;
                    }
                    width = Math.round(height / 3.0F * 4.0F);
                    break;
                case 2:
                    if (width <= height) {
                        height = width;
                        break;
                    }
                    width = height;
                    break;
                default:
                    break;
            }
            RelativeLayout playerView = (RelativeLayout) findViewById(R.id.micromovie_player);
            // A new ratio empties the bitmap cache and updates the static preview sizes before
            // screenRatio itself changes below.
            if (screenRatio != ratio) {
                BitmapCache.recycleAll();
                switch (ratio) {
                    case 0:
                        maxDimension = 960;
                        previewWidth = previewHeight / 9 * 16;
                        break;
                    case 1:
                        maxDimension = 720;
                        previewWidth = previewHeight / 3 * 4;
                        break;
                    case 2:
                        maxDimension = 540;
                        previewWidth = previewHeight;
                        break;
                    default:
                        break;
                }
            }
            RelativeLayout.LayoutParams params;
            // If the player is already in place, only its size and centring change.
            if (playerView.getChildCount() > 0) {
                params = new RelativeLayout.LayoutParams(width, height);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                playerView.getChildAt(0).setLayoutParams(params);
            } else {
                params = new RelativeLayout.LayoutParams(width, height);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                // previewView is added only when it has no parent, since a view can have one
                // parent at a time.
                if (playerView.getChildCount() == 0) {
                    playerView.removeAllViews();
                    if (previewView.getParent() == null) {
                        playerView.addView(previewView, params);
                    }
                } else {
                    playerView.getChildAt(0).setLayoutParams(params);
                }
            }
            // The block view takes the same size and centring, so it covers exactly the player.
            blockView.setLayoutParams(params);
            if (screenRatio != ratio) {
                screenRatio = ratio;
            }
            isLayoutDone = true;
        }
        // lastWindowFocus still holds the previous focus here, because onWindowFocusChanged
        // updates it after this call; a focus gain while paused and not in onPause therefore calls
        // play(-1).
        if (!lastWindowFocus && isPaused && windowFocused && !isActivityPaused) {
            controlPanel.play(-1);
        }
    }

    public static void setMediaPath(String path) {
        mediaPath = path;
    }

    /**
     * Enables or disables the four edit buttons of the current mode, then sets the order, music,
     * advance and setting buttons to GONE regardless of the argument; textButton keeps its
     * visibility.
     */
    private void setEditSelectorsEnabled(boolean enabled) {
        this.orderButton.setEnabled(enabled);
        this.musicButton.setEnabled(enabled);
        this.advanceButton.setEnabled(enabled);
        (getThemeMode() == 1001 ? this.textButton : this.settingButton).setEnabled(enabled);
        this.orderButton.setVisibility(View.GONE);
        this.musicButton.setVisibility(View.GONE);
        this.advanceButton.setVisibility(View.GONE);
        this.settingButton.setVisibility(View.GONE);
    }

    public static String getMediaPath() {
        return mediaPath;
    }

    /**
     * True from startSave until the reference is cleared, whichever instance started the export.
     */
    public static boolean isSaveThreadRunning() {
        return saveThread != null;
    }

    public static boolean isEncoding() {
        return isSaveThreadRunning();
    }

    public static int getEncodingProgress() {
        return getExportProgress();
    }

    public static String getEventLabel() {
        return eventLabel;
    }

    /**
     * Percentage of the dialog's maximum with integer truncation: 215 of 430 gives 50. -1 while no
     * dialog exists.
     */
    public static int getExportProgress() {
        if (createProgressDialog != null) {
            return createProgressDialog.getProgress() * 100 / createProgressDialog.getMax();
        }
        return -1;
    }

    /**
     * The builder is prepared on the calling thread and the dialog is created and shown on the UI
     * thread; once Retry finishes the activity, errorHandled stops any further dialog.
     */
    public void showProcessError() {
        if (errorHandled) {
            return;
        }
        if (errorDialogBuilder == null) {
            errorDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            errorDialogBuilder.setTitle(R.string.error);
            errorDialogBuilder.setMessage(R.string.asus_camerafx_processerror);
            errorDialogBuilder.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MicroMovieActivity.this.errorHandled = true;
                    MicroMovieActivity.this.finish();
                }
            });
            errorDialogBuilder.setCancelable(false);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MicroMovieActivity.this.errorHandled) {
                    return;
                }
                if (MicroMovieActivity.errorDialog == null) {
                    MicroMovieActivity.errorDialog = MicroMovieActivity.errorDialogBuilder.create();
                }
                if (!MicroMovieActivity.errorDialog.isShowing()) {
                    MicroMovieActivity.errorDialog.show();
                    DialogHelper.styleDialog(MicroMovieActivity.errorDialog);
                }
            }
        });
    }

    /**
     * Pausing first makes the panel start again from the given position even while it is running.
     */
    void playFromPosition(int position) {
        this.controlPanel.pause(true);
        this.controlPanel.play(position);
    }

    /**
     * Rebuilds the screen for a new configuration: pauses running playback, inflates the layout
     * for the window mode, reattaches the control panel, binds every control again and restarts
     * layout tracking. State 2 finishes the job once the new surface is ready. The loading dialog
     * appears only when showDialog is true.
     */
    public void handleConfigChange(Configuration newConfig, boolean showDialog) {
        try {
            if (this.popupWindow != null && this.popupWindow.isShowing()) {
                this.popupWindow.dismiss();
            }
            // Running, loaded playback is paused with resumePending set; state 2 resumes it and
            // clears isConfigChanging.
            this.isConfigChanging = true;
            if (!this.isPaused && !this.previewView.isStopped && !this.isShowingLostDialog && this.isLoadComplete
                    && !this.isReloading) {
                this.resumePending = true;
                this.controlPanel.pause(true);
            }
        } catch (IllegalStateException e) {
            this.configChangeFailed = true;
            Log.e("MicroMovieActivity", "Error:\n" + e);
        }
        // The base class sees the new configuration before the layout is inflated again.
        super.onConfigurationChanged(newConfig);
        if (showDialog && (this.loadingDialog == null || !this.loadingDialog.isShowing())) {
            this.loadingDialog = new ProgressDialog(this);
            this.loadingDialog.setMessage(getString(R.string.preparing));
            this.loadingDialog.show();
        }
        // Emptying the old player container detaches previewView, so updateLayoutSize can add it
        // to the new one.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.micromovie_player);
        if (layout != null) {
            layout.removeAllViews();
        }
        this.isLayoutDone = false;
        int mode = ScreenUtils.getWindowMode(this);
        switch (mode) {
            case 1:
            case 6:
                setContentView(R.layout.mov_asus_micromovie_slideshow_main_multiwindow_1_2);
                break;
            case 2:
                setContentView(R.layout.mov_asus_micromovie_slideshow_main_multiwindow_1_4);
                break;
            default:
                setContentView(R.layout.mov_asus_micromovie_slideshow_main);
                break;
        }
        // The same panel moves onto the new layout and each control is looked up and bound again,
        // because setContentView replaced them.
        this.controlPanel.attachLayout((RelativeLayout) findViewById(R.id.micromovie_control_panel));
        this.controlButton = (ImageButton) findViewById(R.id.micromovie_control_btn);
        this.controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MicroMovieActivity.this.isPlaying) {
                    MicroMovieActivity.this.startPlayback();
                } else if (!MicroMovieActivity.this.isPaused) {
                    MicroMovieActivity.this.controlPanel.pause(true);
                } else {
                    MicroMovieActivity.this.controlPanel.resume(true);
                }
            }
        });
        this.shuffleButton = (ImageButton) findViewById(R.id.microMovie_shuffle_button);
        this.shuffleBadge = (ImageView) findViewById(R.id.new_shuffle_badge);
        this.shuffleButton.setOnClickListener(emptyClickListener());
        updateShuffleButton();
        this.orderButton = (ImageButton) findViewById(R.id.asus_micromovie_editselector_order);
        this.orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MicroMovieActivity.this.editMode == "Edit-None") {
                    MicroMovieActivity.this.editMode = "Edit-Order";
                    if (MicroMovieActivity.this.isPlaying) {
                        MicroMovieActivity.this.controlPanel.pause(true);
                    }
                    MicroMovieActivity.this.startOrderEdit();
                }
            }
        });
        this.musicButton = (ImageButton) findViewById(R.id.asus_micromovie_editselector_music);
        this.musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MicroMovieActivity.this.editMode == "Edit-None") {
                    MicroMovieActivity.this.editMode = "Edit-Music";
                    if (MicroMovieActivity.this.isPlaying) {
                        MicroMovieActivity.this.controlPanel.pause(true);
                    }
                    MicroMovieActivity.this.startMusicEdit();
                }
            }
        });
        if (getThemeMode() == 1001) {
            this.textButton = (ImageButton) findViewById(R.id.asus_micromovie_editselector_text);
            this.textButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MicroMovieActivity.this.editMode == "Edit-None") {
                        MicroMovieActivity.this.editMode = "Edit-Text";
                        if (MicroMovieActivity.this.isPlaying) {
                            MicroMovieActivity.this.controlPanel.pause(true);
                        }
                        MicroMovieActivity.this.startTextEdit();
                    }
                }
            });
        } else {
            this.settingButton = (ImageButton) findViewById(R.id.asus_micromovie_editselector_setting);
            this.settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MicroMovieActivity.this.editMode == "Edit-None") {
                        MicroMovieActivity.this.editMode = "Edit-Setting";
                    }
                }
            });
        }
        this.advanceButton = (ImageButton) findViewById(R.id.asus_micromovie_editselector_advance);
        this.advanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MicroMovieActivity.this.editMode == "Edit-None") {
                    MicroMovieActivity.this.editMode = "Edit-Advance";
                    if (MicroMovieActivity.this.isPlaying) {
                        MicroMovieActivity.this.controlPanel.pause(true);
                    }
                    MicroMovieActivity.this.startAdvanceEdit();
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.controlButton.setBackground(getResources().getDrawable(R.drawable.mov_button_ripple_selector));
            this.shuffleButton.setBackground(getResources().getDrawable(R.drawable.mov_button_ripple_selector));
            this.advanceButton.setBackground(getResources().getDrawable(R.drawable.mov_asus_micromovie_edit_bg_ripple));
            this.orderButton.setBackground(getResources().getDrawable(R.drawable.mov_asus_micromovie_edit_bg_ripple));
            this.musicButton.setBackground(getResources().getDrawable(R.drawable.mov_asus_micromovie_edit_bg_ripple));
            if (getThemeMode() == 1001) {
                this.textButton.setBackground(getResources().getDrawable(R.drawable.mov_asus_micromovie_edit_bg_ripple));
            } else {
                this.settingButton.setBackground(getResources().getDrawable(R.drawable.mov_asus_micromovie_edit_bg_ripple));
            }
        }
        this.themeGrid = (GridView) findViewById(R.id.asus_micromovie_theme_gridview);
        this.themeGrid.setAdapter(this.adapter);
        ((BaseAdapter) this.themeGrid.getAdapter()).notifyDataSetChanged();
        this.themeScroll = (HorizontalScrollView) findViewById(R.id.asus_micromovie_theme_horizontalscrollview);
        initControlButtons();
        showPreviewHeader();
        this.themeGrid.setOnScrollListener(this.scrollListener);
        int mMultiWindowMode = ScreenUtils.getWindowMode(this);
        int gridWidth;
        switch (mMultiWindowMode) {
            case 1:
                gridWidth = activity.getResources().getDimensionPixelSize(R.dimen.multi_window_micromovie_theme_select_width);
                break;
            case 6:
                gridWidth = activity.getResources().getDimensionPixelSize(R.dimen.multi_window_micromovie_theme_select_width_portrait);
                break;
            default:
                gridWidth = activity.getResources().getDimensionPixelSize(R.dimen.asus_micromovie_theme_select_width);
                break;
        }
        int mColumnNums = getResources().getInteger(R.integer.micromovie_theme_columns);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Log.e("MicroMovieActivity", "resetActivityView columnNums: " + (mColumnNums < 0 ? dm.widthPixels / gridWidth : mColumnNums));
            // Portrait uses five columns here, with the grid five cells wide.
            this.themeGrid.setNumColumns(5);
            LinearLayout.LayoutParams gridViewLayoutParams = new LinearLayout.LayoutParams(gridWidth * 5, ViewGroup.LayoutParams.MATCH_PARENT);
            this.themeGrid.setLayoutParams(gridViewLayoutParams);
        } else {
            // Landscape always uses one column: a negative column resource gives one cell plus two
            // side margins, otherwise 2.2 cells plus one margin, centred; 100 px cells with a 16
            // px margin give 236 px.
            if (mColumnNums < 0) {
                gridWidth += getResources().getDimensionPixelSize(R.dimen.micromovie_marginside_landscape) * 2;
                LinearLayout.LayoutParams gridViewLayoutParams = new LinearLayout.LayoutParams(gridWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                this.themeGrid.setLayoutParams(gridViewLayoutParams);
            } else {
                gridWidth = (int) ((gridWidth * 2.2f) + getResources().getDimensionPixelSize(R.dimen.micromovie_marginside_landscape));
                LinearLayout.LayoutParams gridViewLayoutParams = new LinearLayout.LayoutParams(gridWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                gridViewLayoutParams.gravity = Gravity.CENTER;
                this.themeGrid.setLayoutParams(gridViewLayoutParams);
            }
            this.themeGrid.setNumColumns(1);
        }
        RelativeLayout previewLayout = (RelativeLayout) findViewById(R.id.asus_micromovie_preview);
        previewLayout.addOnLayoutChangeListener(this.layoutChangeListener);
        // Posted, so it runs after the next layout pass of the preview.
        previewLayout.post(new Runnable() {
            @Override
            public void run() {
                MicroMovieActivity.this.updateShuffleBadgeVisibility();
            }
        });
        // Edit and shuffle controls follow whether a theme is already selected.
        if (this.currentTheme == null) {
            setEditSelectorsEnabled(false);
            setShuffleButtonEnabled(false, true);
        } else {
            setEditSelectorsEnabled(true);
            setShuffleButtonEnabled(true, false);
        }
        // In either mode the badge ends INVISIBLE, whatever the red-dot preference holds.
        this.shufflePrefs = getSharedPreferences("preview-shareprefs-shuffle", MODE_PRIVATE);
        ImageView badge = (ImageView) findViewById(R.id.new_shuffle_badge);
        if (getThemeMode() == 1001) {
            if (this.shufflePrefs.getBoolean("preview-shuffle-red-dot", true)) {
                badge.getVisibility();
            }
            badge.setVisibility(View.INVISIBLE);
        } else if (getThemeMode() == 1002) {
            if (this.shufflePrefs.getBoolean("preview-shuffle-slideshow-red-dot", true)) {
                badge.getVisibility();
            }
            badge.setVisibility(View.INVISIBLE);
        }
        Log.w("MicroMovieActivity", "resetActivityView: finish");
    }

    public boolean isPlaybackPaused() {
        return this.isPaused;
    }

    public void setActive(boolean active) {
        this.isActive = active;
    }

    /**
     * Theme taps wait while an export runs, a theme switch waits for the surface, or the photos
     * are still loading.
     */
    public boolean isPreviewBusy() {
        return isSaveInProgress || pendingRefresh || !isLoadComplete;
    }

    /**
     * While paused, the element clocks hold the time they were paused at.
     */
    public boolean applyTransition() {
        return isPaused;
    }

    public boolean isPlayingNow() {
        return this.isPlaying;
    }

    /**
     * Tapping the preview does what the play button does: start when not playing, otherwise pause
     * or resume.
     */
    public void setPreviewClickable(boolean clickable) {
        if (clickable) {
            this.previewView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MicroMovieActivity.this.isPlaying) {
                        MicroMovieActivity.this.startPlayback();
                    } else if (!MicroMovieActivity.this.isPaused) {
                        MicroMovieActivity.this.controlPanel.pause(true);
                    } else {
                        MicroMovieActivity.this.controlPanel.resume(true);
                    }
                }
            });
        } else {
            this.previewView.setOnClickListener(null);
        }
    }

    public boolean canShowPreview() {
        return this.isActive && !this.isReloading;
    }

    public int getThemeMode() {
        return miniMovieMode;
    }

    /**
     * Builds the current theme's frame order and hands it to the player. The shuffle control is
     * disabled for the whole rebuild.
     */
    public void setMovieOrder(boolean shuffle) {
        Log.e("MicroMovieActivity", "setMovieOrder");
        setShuffleButtonEnabled(false, true);
        // A stored order is reused unless shuffling was asked for.
        if (this.orderStore.hasOrder(this.currentTheme.getId()) && !shuffle) {
            this.movieOrder = this.orderStore.getOrders(this.currentTheme.getId());
        } else {
            // Slideshow shuffling rearranges the photos themselves, then builds an unshuffled
            // frame order over them.
            if (getThemeMode() == 1002 && shuffle) {
                ArrayList<MediaItem> fileList = null;
                // Order type 2 keeps the first photo out of first place: with 5 photos the other 4
                // are shuffled and the first goes back at 1 + nextInt(3), position 1 to 3; with 2
                // photos they swap.
                if (this.orderStore.getCount(this.currentTheme.getId()).equals(2)) {
                    fileList = ((MicroFilmImpl) getApplication()).getMediaItems();
                    if (fileList.size() > 1) {
                        MediaItem first = fileList.get(0);
                        fileList.remove(0);
                        if (fileList.size() > 1) {
                            Collections.shuffle(fileList);
                            fileList.add(new Random(System.currentTimeMillis()).nextInt(fileList.size() - 1) + 1, first);
                        } else {
                            fileList.add(first);
                        }
                    }
                } else if (this.orderStore.getCount(this.currentTheme.getId()).equals(0)) {
                    fileList = new ArrayList<>();
                    ArrayList<MediaItem> originList = ((MicroFilmImpl) getApplication()).getMediaItems();
                    for (int i = 0; i < this.normalOrderPaths.size(); i++) {
                        String path = this.normalOrderPaths.get(i);
                        for (int j = 0; j < originList.size(); j++) {
                            if (originList.get(j).getPath().equals(path)) {
                                fileList.add(originList.remove(j));
                                break;
                            }
                        }
                    }
                }
                ((MicroFilmImpl) getApplication()).setMediaItems(fileList);
                ((MicroFilmImpl) getApplication()).sortMediaItems();
                ((MicroFilmImpl) getApplication()).updateFilePaths();
                // The application list was just replaced, sorted and its path list refreshed; this
                // re-reads it and drops GL textures.
                refreshMedia();
                clearTextureCache();
                // Editor entries follow the photos to their new positions: for each photo whose
                // path has an entry, it is copied to the photo's new index and removed from the
                // old info. A null info or list throws NullPointerException, which is only logged.
                ImageEditorInfo editInfo = this.orderStore.getEditorInfo(this.currentTheme.getId());
                try {
                    ImageEditorInfo reorderedInfo = new ImageEditorInfo(editInfo.count, true,
                            editInfo.indexMap.clone(), (ArrayList) editInfo.imagePaths.clone());
                    // The parity of the current millisecond decides whether photos are visited
                    // front to back or back to front.
                    if (System.currentTimeMillis() % 2L == 0L) {
                        for (int i = 0; i < fileList.size(); i++) {
                            String elementPath = fileList.get(i).getPath();
                            int index = editInfo.imagePaths.indexOf(elementPath);
                            if (index >= 0) {
                                reorderedInfo.copyEntryFrom(i, index, editInfo);
                                editInfo.remove(index);
                            }
                        }
                    } else {
                        for (int i = fileList.size() - 1; i >= 0; i--) {
                            String elementPath = fileList.get(i).getPath();
                            int index = editInfo.imagePaths.indexOf(elementPath);
                            if (index >= 0) {
                                reorderedInfo.copyEntryFrom(i, index, editInfo);
                                editInfo.remove(index);
                            }
                        }
                    }
                    this.orderStore.putEditorInfo(this.currentTheme.getId(), reorderedInfo);
                    editInfo.clear();
                } catch (NullPointerException e) {
                    Log.w("MicroMovieActivity", "setMovieOrder()...null ImageEditorInfo: " + e);
                }
                // The photos have already moved, so the frame order below is built without
                // shuffling.
                shuffle = false;
            }
            // Frames are built for the theme, sorted with the player's GL processor and stored for
            // it.
            ProcessGL processGL = this.previewView.getProcessGL();
            this.movieOrder = this.orderStore.buildOrder(this.mediaItems, this.currentTheme, shuffle);
            this.movieOrder = this.currentTheme.sortFrames(this.movieOrder, processGL);
            this.orderStore.storeOrder(this.currentTheme.getId(), this.movieOrder, false);
        }
        if (this.previewView != null) {
            this.previewView.setFileOrder(this.movieOrder);
        }
        setShuffleButtonEnabled(true, false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Re-reads the application's media list and hands it to the player; called after every change
     * to that list.
     */
    public void refreshMedia() {
        this.mediaItems = ((MicroFilmImpl) getApplicationContext()).getMediaItems();
        this.previewView.setMedia(this.mediaItems);
    }

    public void setPlaybackPaused(boolean paused) {
        this.isPaused = paused;
    }

    public int getPhotoCount() {
        return this.photoCount;
    }

    /**
     * While loading, the shuffle button is hidden, and so is the badge when the red-dot preference
     * for the mode is set.
     */
    public void updateShuffleBadgeVisibility() {
        if (!this.isLoadComplete && this.shuffleButton != null) {
            this.shuffleButton.setVisibility(View.INVISIBLE);
            boolean hasRedDot = false;
            this.shufflePrefs = getSharedPreferences("preview-shareprefs-shuffle", MODE_PRIVATE);
            if (getThemeMode() == 1001) {
                hasRedDot = this.shufflePrefs.getBoolean("preview-shuffle-red-dot", true);
            } else if (getThemeMode() == 1002) {
                hasRedDot = this.shufflePrefs.getBoolean("preview-shuffle-slideshow-red-dot", true);
            }
            if (hasRedDot) {
                this.shuffleBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Makes the adapter's selection current: refreshes it if needed, clears textures, matches the
     * player to its ratio, builds the frame order (applying the mix order when required) and
     * starts playback. A ratio change or a paused activity defers the rest through pendingRefresh.
     * A selection the repository lacks shows a toast.
     */
    public void switchTheme() {
        Log.e("MicroMovieActivity", "switchTheme: enter");
        if (this.themeRepository.findItemById(this.adapter.getSourceId()) != null) {
            this.currentTheme = this.themeRepository.findItemById(this.adapter.getSourceId());
            // A theme not finished or needing reload is refreshed and marked not playing before
            // textures are cleared.
            if (!this.currentTheme.isFinished() || this.currentTheme.needsReload()) {
                this.currentTheme.refresh();
                this.currentTheme.setPlaying(false);
            }
            clearTextureCache();
            if (this.currentTheme == null) {
                return;
            }
            updateShuffleButton();
            // A theme with another ratio stops playback, resizes under layoutLock and waits;
            // pendingRefresh makes state 2 call switchTheme again once the surface changes, when
            // the ratios match.
            if (screenRatio != this.themeRepository.getScreenRatio(this.currentTheme.getId())) {
                if (!this.previewView.isStopped) {
                    this.previewView.stopPlayback();
                    this.controlPanel.stop();
                    this.isPaused = false;
                    this.isPlaying = false;
                }
                synchronized (this.layoutLock) {
                    updateLayoutSize(this.themeRepository.getScreenRatio(this.currentTheme.getId()));
                }
                this.pendingRefresh = true;
                return;
            }
            // A different selection, or a theme with no stored order, is reset.
            if (this.selectedThemeId != this.currentTheme.getId() || !this.orderStore.hasOrder(this.currentTheme.getId())) {
                this.currentTheme.reset();
            }
            this.selectedThemeId = this.currentTheme.getId();
            if (this.mediaItems.size() == 0) {
                return;
            }
            boolean needMixOrder;
            // The mix order is applied when the theme has no editor info or is listed in
            // excludedThemeIds; the order is then built twice, before and after applyMixOrder.
            if (this.orderStore.getEditorInfo(this.currentTheme.getId()) != null
                    && !this.excludedThemeIds.contains(this.currentTheme.getId())) {
                needMixOrder = false;
            } else {
                if (this.excludedThemeIds.contains(this.currentTheme.getId())) {
                    this.excludedThemeIds.remove(Long.valueOf(this.currentTheme.getId()));
                }
                needMixOrder = true;
            }
            setMovieOrder(false);
            if (needMixOrder) {
                applyMixOrder();
                setMovieOrder(false);
            }
            // While the activity is paused, playback waits for onResume through pendingRefresh.
            if (!this.isActivityPaused) {
                // For a draft opened from saved work, the draft is read again for its instant flag
                // and theme name; a missing draft returns before playback.
                if (getIntent().getBooleanExtra("FromProject", false) && this.fromWhere == 0 && this.projectId != -1
                        && !this.isInActivityBlocked) {
                    HashMap<String, Object> data = this.draftStore.loadProject(String.valueOf(this.projectId));
                    if (data == null) {
                        return;
                    }
                    try {
                        this.createdByInstant = (Boolean) data.get("CreatedByInstant");
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                        this.createdByInstant = false;
                    }
                    long scriptId = -1L;
                    if (data.get("SelectThemeID") != null) {
                        scriptId = (Long) data.get("SelectThemeID");
                    }
                    Log.i("MicroMovieActivity", "mScriptSavedID : " + scriptId);
                    if (data.get("SelectThemeName") != null) {
                        this.selectedThemeName = (String) data.get("SelectThemeName");
                    }
                    if (getThemeMode() == 1001) {
                        this.themeRepository.findItemById(scriptId);
                    } else {
                        if (getThemeMode() != 1002) {
                            return;
                        }
                        ((SlideManager) this.themeRepository).getItemById(scriptId);
                    }
                }
                startPlayback();
            } else {
                this.pendingRefresh = true;
            }
            return;
        }
        // The adapter's selection is not in the repository.
        Toast.makeText(this, "This theme is not ready", Toast.LENGTH_SHORT).show();
    }

    public void showPreviewHeader() {
        this.themeScroll.setVisibility(View.VISIBLE);
        this.titleView.setText(getString(R.string.clg_action_bar_preview));
        this.saveButton.setVisibility(View.VISIBLE);
        this.homeButton.setVisibility(View.GONE);
        this.backToPickerButton.setVisibility(View.GONE);
    }

    /**
     * Opens the share screen with request code 101. Trace: a first save of theme 5 finds
     * savedThemeId 0, so fileIsSaved is false and no data is set; after onSaveDone sets
     * savedThemeId to 5, the next launch sends fileIsSaved true with savedUri.
     */
    public void startShareActivity() {
        String goTarget = this.isAlreadyShared ? "ReEditAndSave" : "Save";
        this.isAlreadyShared = true;
        Intent shareActivityIntent = new Intent(this, ShareActivity.class);
        shareActivityIntent.putExtra("CAMERA_MODE", false);
        shareActivityIntent.putExtra("SHARE_MODE", ShareTargetAdapter.ShareMode.VIDEO_MODE);
        shareActivityIntent.putExtra("GA_MOV_ACTION_SAVE", goTarget);
        shareActivityIntent.putExtra("GA_MOV_PHOTO_COUNT", this.photoCount);
        shareActivityIntent.putExtra("saved_theme_id", this.adapter.getSourceId());
        Log.w("MicroMovieActivity", "startShareActivity: mSavedThemeId  " + savedThemeId);
        Log.w("MicroMovieActivity", "startShareActivity: mMicroMovieAdapter.getSelectedID()  " + this.adapter.getSourceId());
        Uri videoUri;
        if (this.adapter.getSourceId() == savedThemeId) {
            shareActivityIntent.putExtra("fileIsSaved", true);
            videoUri = this.savedUri;
        } else {
            shareActivityIntent.putExtra("fileIsSaved", false);
            videoUri = null;
        }
        shareActivityIntent.setData(videoUri);
        this.activity.startActivityForResult(shareActivityIntent, 101);
    }

    /**
     * Shows the overlay layout, block view and progress bar while the activity is alive; any error
     * is logged.
     */
    public void showProgressDialog() {
        Log.e("MicroMovieActivity", "showPrograssDialog");
        try {
            if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
                SpannableStringBuilder loadingText = new SpannableStringBuilder();
                SpannableString colorText = new SpannableString(getResources().getString(R.string.loading));
                colorText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mov_asus_textcolor, null)), 0, colorText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                loadingText.append(colorText);
                this.blockLayout.setVisibility(View.VISIBLE);
                this.blockView.setVisibility(View.VISIBLE);
                this.progressBar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the overlay and enables Save; state 1 calls it at the end of loading, which is when
     * Save first becomes usable.
     */
    public void dismissProgressDialog() {
        Log.e("MicroMovieActivity", "dismissPrograssDialog");
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        this.saveButton.setEnabled(true);
        this.blockLayout.setVisibility(View.GONE);
        this.blockView.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.GONE);
    }

    public boolean isSaving() {
        return isSaveInProgress;
    }

    /**
     * Back to Edit-None; if the shuffle button is disabled, setShuffleButtonEnabled runs again.
     */
    public void resetEditMode() {
        editMode = "Edit-None";
        if (!shuffleButton.isEnabled()) {
            setShuffleButtonEnabled(true, true);
        }
    }

    /**
     * Resets the theme's music to its default, then tells the user. Slideshow mode keys the lookup
     * on the preview player's current id: with no default music it uses the theme path and
     * duration by frame index, otherwise the repository's file. Film mode uses the pattern path
     * when there is no default music, otherwise the repository's file and pattern. OK restarts
     * playback with a toast.
     */
    public void showMusicLostDialog() {
        isShowingLostDialog = true;
        if (getThemeMode() == 1002) {
            if (!themeRepository.hasDefaultMusic(((FilmPreviewPlayer) currentTheme).getCurrentId())) {
                musicStore.addTrack(currentTheme.getId(), MusicManager.getThemePath(currentTheme.getFrameIndex()), null, 0,
                        MusicManager.getThemeDuration(currentTheme.getFrameIndex()), false, true);
            } else {
                musicStore.addTrack(currentTheme.getId(),
                        themeRepository.getMusicFileName(((FilmPreviewPlayer) currentTheme).getCurrentId()), null, 0, -1,
                        false, true);
            }
        } else if (!themeRepository.hasDefaultMusic(currentTheme.getId())) {
            musicStore.addTrack(currentTheme.getId(), null, MusicManager.getPatternPathForTheme(currentTheme.getFrameIndex()), 0, -1,
                    false, false);
        } else {
            musicStore.addTrack(currentTheme.getId(), themeRepository.getMusicFileName(currentTheme.getId()),
                    themeRepository.getMusicPattern(currentTheme.getId()), 0, -1, false, false);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        TextView view = new TextView(this);
        view.setText(getResources().getText(R.string.music_lost_dialog_msg) + "\n\n"
                + getResources().getText(R.string.file_lost_dialog_note_msg) + "\n"
                + getResources().getText(R.string.music_lost_dialog_r1_msg) + "\n"
                + getResources().getText(R.string.music_lost_dialog_r2_msg));
        view.setPadding(30, 30, 30, 30);
        builder.setCancelable(false);
        builder.setMessage(view.getText()).setTitle(getResources().getText(R.string.file_lost_dialog_title));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MicroMovieActivity.this.isShowingLostDialog = false;
                MicroMovieActivity.this.startPlayback();
                Toast.makeText(MicroMovieActivity.this,
                        MicroMovieActivity.this.getResources().getText(R.string.resume_music_as_default), Toast.LENGTH_SHORT).show();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        DialogHelper.styleDialog(dialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w("MicroMovieActivity", "onActivityResult: ");
        // Waits for loadThread so restored state and the repository are complete before acting.
        if (loadThread.isAlive()) {
            try {
                loadThread.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        // Coming back from settings with storage granted schedules a recreate on the next focus
        // gain.
        if (PermissionUtils.onSettingsResult(this, requestCode, storagePermissions)
                && PermissionUtils.hasPermissions(this, storagePermissions)) {
            needRecreate = true;
        }
        // 101 is the share screen: an export still running is ended, playback resumes at its pause
        // time if it had one, and the block view is hidden.
        if (requestCode == 101) {
            if (isSaveInProgress) {
                Log.i("MicroMovieActivity", "onActivityResult: resumeFromSave");
                resumeFromSave();
            }
            Log.w("MicroMovieActivity", "onActivityResult: mControlPanel.getPauseTime() " + controlPanel.getPauseTime());
            if (controlPanel.getPauseTime() > 0) {
                playFromPosition(controlPanel.getPauseTime());
            }
            eventHandler.onStateChanged(3);
            blockView.setVisibility(View.GONE);
        }
        Log.w("MicroMovieActivity", "onActivityResult: end");
    }

    /**
     * Playback pauses and isSaved clears before the base class handles Back.
     */
    @Override
    public void onBackPressed() {
        if (isPlaying) {
            controlPanel.pause(true);
        }
        this.isSaved = false;
        super.onBackPressed();
    }

    /**
     * Sets up shared state, reads the launch extras, starts loadThread and inflates the first
     * layout with all controls; photos start loading later in onResume. Paths, ROI and sort flag
     * come from the bundle when recreated, else from a project draft; a missing draft returns
     * before goDirect is read.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static state from an earlier instance is reset, so saved-theme checks and the error
        // dialog start fresh.
        savedThemeId = 0L;
        errorDialogBuilder = null;
        errorDialog = null;
        PermissionUtils.requestPermissions(this, storagePermissions);
        try {
            // Disk reads and writes are allowed on this thread, on top of the existing policy;
            // failures are logged.
            StrictMode.ThreadPolicy policy = StrictMode.getThreadPolicy();
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(policy).permitDiskWrites().permitDiskReads().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArcSoftSdk.init();
        this.activity = this;
        // The screen stays on during preview too; resumeFromSave and the failure dialog clear the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ScreenUtils.updateWindowMode(this);
        // Media items left in the application from before are cleared before new ones load.
        if (((MicroFilmImpl) getApplication()).getMediaItems().size() > 0) {
            ((MicroFilmImpl) getApplication()).clearMediaItems();
        }
        miniMovieMode = getIntent().getExtras().getInt("MiniMovieMode", 1001);
        if (getThemeMode() == 1002) {
            this.defaultSort = false;
        }
        this.fromWhere = getIntent().getExtras().getInt("FromWhere", 1);
        Log.e("MicroMovieActivity", " From where?: " + this.fromWhere);
        this.isInstantCreated = getIntent().getBooleanExtra("IsInstant", false);
        // The extra is removed after reading, so later getIntent calls in this activity do not see
        // it.
        getIntent().removeExtra("IsInstant");
        Log.d("MicroMovieActivity", "onCreate mIsCreatedByInstantIntent: " + this.isInstantCreated);
        ((MicroFilmImpl) getApplication()).taskId = getTaskId();
        // The task id stored just above lets onResume finish an instance from another task and
        // onDestroy release shared state only for the owner; inActivity is set only for the
        // InActivity extra while isLaunchedInActivity is false.
        if (getIntent().getBooleanExtra("InActivity", false) && !this.isLaunchedInActivity) {
            ((MicroFilmImpl) getApplication()).inActivity = true;
        } else {
            ((MicroFilmImpl) getApplication()).inActivity = false;
        }
        // A marker file in external storage receives the task id; onDestroy deletes it.
        this.checkFile = new File(Environment.getExternalStorageDirectory().toString(), ".MFCheck");
        try {
            Writer writer = new BufferedWriter(new FileWriter(this.checkFile));
            writer.write(getTaskId());
            writer.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Project flags come from the bundle when recreating, else from the FromProject extra.
        if (savedInstanceState != null) {
            this.fromProject = savedInstanceState.getBoolean("FromProject", false);
            this.projectLoading = savedInstanceState.getBoolean("ProjectLoading", false);
        } else {
            this.fromProject = getIntent().getBooleanExtra("FromProject", false);
        }
        this.appIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        if (this.fromProject || this.projectLoading) {
            // Where the project id comes from depends on fromWhere; an id of -1 turns project
            // loading off.
            switch (this.fromWhere) {
                case 0:
                    this.projectId = getIntent().getIntExtra("MyWorkID", -1);
                    this.workName = getIntent().getStringExtra("MyWork_Name");
                    break;
                case 1:
                    this.projectId = getIntent().getIntExtra("RecommendID", -1);
                    Log.d("MicroMovieActivity", "RecommendID: " + this.projectId);
                    break;
                default:
                    break;
            }
            if (this.projectId == -1) {
                this.fromProject = false;
                this.projectLoading = false;
            } else {
                this.draftStore = new ProjectConfig(this, this.isInstantCreated);
            }
        }
        this.loadingHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1001:
                        if (MicroMovieActivity.this.destroyed) {
                            break;
                        }
                        // The ratio comes from the selected theme, or from the item at getTypeId()
                        // when none is selected; the player is resized only if it differs.
                        int ratio = MicroMovieActivity.this.themeRepository.getScreenRatio((MicroMovieActivity.this.selectedThemeId == -1L
                                ? MicroMovieActivity.this.themeRepository.getItemByIndex(MicroThemeAdapter.getTypeId())
                                : MicroMovieActivity.this.themeRepository.findItemById(MicroMovieActivity.this.selectedThemeId)).getId());
                        Log.i("MicroMovieActivity", "mScriptSelectID" + MicroMovieActivity.this.selectedThemeId
                                + " mScreenRatio=" + MicroMovieActivity.screenRatio);
                        if (ratio != MicroMovieActivity.screenRatio) {
                            MicroMovieActivity.this.updateLayoutSize(ratio);
                        }
                        MicroMovieActivity.this.adapter.setStateListener(MicroMovieActivity.this.eventHandler);
                        MicroMovieActivity.this.adapter.notifyDataSetChanged();
                        MicroMovieActivity.this.isDataLoaded = true;
                        // onComplete(null) runs only the completion check: if every photo has
                        // already reported, loading finishes now with the theme data in place.
                        MicroMovieActivity.this.loadProgressListener.onComplete(null);
                        break;
                    case 1002:
                        MicroMovieActivity.this.refreshThread = null;
                        break;
                    default:
                        break;
                }
            }
        };
        this.assetLoader = new AssetLoader(this);
        this.resourceLoader = new ResourceLoader(this);
        this.musicStore = new MusicManager();
        // Only modes other than 1001 build SlideManager and MicroMovieThemeAdapter here.
        if (getThemeMode() != 1001) {
            this.themeRepository = new SlideManager(this);
            this.adapter = new MicroMovieThemeAdapter(this);
        }
        this.orderStore = new MicroMovieOrder(this);
        // Background load order: assets, resources, themes, adapter items, then restoreData;
        // message 1001 follows unless the activity is destroyed.
        this.loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MicroMovieActivity.this.assetLoader.load();
                MicroMovieActivity.this.resourceLoader.load();
                MicroMovieActivity.this.themeRepository.onLoad();
                MicroMovieActivity.this.adapter.refreshItems();
                MicroMovieActivity.this.restoreData(savedInstanceState);
                Message msg = new Message();
                msg.what = 1001;
                if (!MicroMovieActivity.this.isDestroyed()) {
                    MicroMovieActivity.this.loadingHandler.sendMessage(msg);
                }
            }
        });
        this.loadThread.start();
        int windowMode = ScreenUtils.getWindowMode(this);
        switch (windowMode) {
            case 1:
            case 6:
                setContentView(R.layout.mov_asus_micromovie_slideshow_main_multiwindow_1_2);
                break;
            case 2:
                setContentView(R.layout.mov_asus_micromovie_slideshow_main_multiwindow_1_4);
                break;
            default:
                setContentView(R.layout.mov_asus_micromovie_slideshow_main);
                break;
        }
        // The player view and its panel are created once; handleConfigChange moves the same panel
        // onto each new layout.
        this.previewView = new MicroMoviePlayerView(this);
        this.previewView.setUpdateLintener(this.eventHandler);
        setPreviewClickable(true);
        this.controlPanel = new PreviewControlPanel(this, this.previewView, (RelativeLayout) findViewById(R.id.micromovie_control_panel));
        this.previewView.setControlPanel(this.controlPanel);
        this.controlButton = (ImageButton) findViewById(R.id.micromovie_control_btn);
        this.controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MicroMovieActivity.this.isPlaying) {
                    MicroMovieActivity.this.startPlayback();
                } else if (!MicroMovieActivity.this.isPaused) {
                    MicroMovieActivity.this.controlPanel.pause(true);
                } else {
                    MicroMovieActivity.this.controlPanel.resume(true);
                }
            }
        });
        this.shuffleButton = (ImageButton) findViewById(R.id.microMovie_shuffle_button);
        this.shuffleBadge = (ImageView) findViewById(R.id.new_shuffle_badge);
        this.shuffleButton.setOnClickListener(emptyClickListener());
        // Shuffle starts disabled and hidden.
        setShuffleButtonEnabled(false, true);
        this.orderButton = (ImageButton) findViewById(R.id.asus_micromovie_editselector_order);
        this.orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit buttons act only from Edit-None, and the mode string is compared by
                // reference, so it must only ever hold these literals.
                if (MicroMovieActivity.this.editMode == "Edit-None") {
                    MicroMovieActivity.this.editMode = "Edit-Order";
                    if (MicroMovieActivity.this.isPlaying) {
                        MicroMovieActivity.this.controlPanel.pause(true);
                    }
                    MicroMovieActivity.this.startOrderEdit();
                }
            }
        });
        this.musicButton = (ImageButton) findViewById(R.id.asus_micromovie_editselector_music);
        this.musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MicroMovieActivity.this.editMode == "Edit-None") {
                    MicroMovieActivity.this.editMode = "Edit-Music";
                    if (MicroMovieActivity.this.isPlaying) {
                        MicroMovieActivity.this.controlPanel.pause(true);
                    }
                    MicroMovieActivity.this.startMusicEdit();
                }
            }
        });
        if (getThemeMode() == 1001) {
            this.textButton = (ImageButton) findViewById(R.id.asus_micromovie_editselector_text);
            this.textButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MicroMovieActivity.this.editMode == "Edit-None") {
                        MicroMovieActivity.this.editMode = "Edit-Text";
                        if (MicroMovieActivity.this.isPlaying) {
                            MicroMovieActivity.this.controlPanel.pause(true);
                        }
                        MicroMovieActivity.this.startTextEdit();
                    }
                }
            });
        } else {
            this.settingButton = (ImageButton) findViewById(R.id.asus_micromovie_editselector_setting);
            this.settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MicroMovieActivity.this.editMode == "Edit-None") {
                        MicroMovieActivity.this.editMode = "Edit-Setting";
                    }
                }
            });
        }
        this.advanceButton = (ImageButton) findViewById(R.id.asus_micromovie_editselector_advance);
        this.advanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MicroMovieActivity.this.editMode == "Edit-None") {
                    MicroMovieActivity.this.editMode = "Edit-Advance";
                    if (MicroMovieActivity.this.isPlaying) {
                        MicroMovieActivity.this.controlPanel.pause(true);
                    }
                    MicroMovieActivity.this.startAdvanceEdit();
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.controlButton.setBackground(getResources().getDrawable(R.drawable.mov_button_ripple_selector));
            this.shuffleButton.setBackground(getResources().getDrawable(R.drawable.mov_button_ripple_selector));
            this.advanceButton.setBackground(getResources().getDrawable(R.drawable.mov_asus_micromovie_edit_bg_ripple));
            this.orderButton.setBackground(getResources().getDrawable(R.drawable.mov_asus_micromovie_edit_bg_ripple));
            this.musicButton.setBackground(getResources().getDrawable(R.drawable.mov_asus_micromovie_edit_bg_ripple));
            if (getThemeMode() == 1001) {
                this.textButton.setBackground(getResources().getDrawable(R.drawable.mov_asus_micromovie_edit_bg_ripple));
            } else {
                this.settingButton.setBackground(getResources().getDrawable(R.drawable.mov_asus_micromovie_edit_bg_ripple));
            }
        }
        // Edit buttons stay disabled until a theme exists.
        setEditSelectorsEnabled(false);
        this.themeGrid = (GridView) findViewById(R.id.asus_micromovie_theme_gridview);
        this.themeGrid.setAdapter(this.adapter);
        this.themeScroll = (HorizontalScrollView) findViewById(R.id.asus_micromovie_theme_horizontalscrollview);

        initControlButtons();
        showPreviewHeader();

        this.themeGrid.setOnScrollListener(this.scrollListener);
        this.blockLayout = findViewById(R.id.micromovie_viewBlockLayout);
        // A click listener makes the overlay clickable, so it consumes touches meant for the views
        // below it.
        this.blockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        this.blockView = findViewById(R.id.micromovie_viewBlock);
        this.progressBar = findViewById(R.id.creating_progress_bar);
        int mMultiWindowMode = ScreenUtils.getWindowMode(this);
        int gridWidth;
        switch (mMultiWindowMode) {
            case 1:
                gridWidth = activity.getResources().getDimensionPixelSize(R.dimen.multi_window_micromovie_theme_select_width);
                break;
            case 6:
                gridWidth = activity.getResources().getDimensionPixelSize(R.dimen.multi_window_micromovie_theme_select_width_portrait);
                break;
            default:
                gridWidth = activity.getResources().getDimensionPixelSize(R.dimen.asus_micromovie_theme_select_width);
                break;
        }
        int mColumnNums = getResources().getInteger(R.integer.micromovie_theme_columns);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Log.w("MicroMovieActivity", "onCreate  columnNums: " + (mColumnNums < 0 ? dm.widthPixels / gridWidth : mColumnNums));
            // Portrait uses ten columns here, with the grid ten cells wide.
            this.themeGrid.setNumColumns(10);
            LinearLayout.LayoutParams gridViewLayoutParams = new LinearLayout.LayoutParams(gridWidth * 10, ViewGroup.LayoutParams.MATCH_PARENT);
            this.themeGrid.setLayoutParams(gridViewLayoutParams);
        } else {
            if (mColumnNums < 0) {
                gridWidth += getResources().getDimensionPixelSize(R.dimen.micromovie_marginside_landscape) * 2;
                LinearLayout.LayoutParams gridViewLayoutParams = new LinearLayout.LayoutParams(gridWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                this.themeGrid.setLayoutParams(gridViewLayoutParams);
            } else {
                gridWidth = (int) ((gridWidth * 2.2f) + getResources().getDimensionPixelSize(R.dimen.micromovie_marginside_landscape));
                LinearLayout.LayoutParams gridViewLayoutParams = new LinearLayout.LayoutParams(gridWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                gridViewLayoutParams.gravity = Gravity.CENTER;
                this.themeGrid.setLayoutParams(gridViewLayoutParams);
            }
            this.themeGrid.setNumColumns(1);
        }
        this.saveCallback = new SaveCallback();
        // The bundle is used unless a draft is being loaded, in which case the draft supplies the
        // same fields.
        if (savedInstanceState != null && !this.projectLoading) {
            this.filePaths = savedInstanceState.getStringArrayList("FilePath");
            this.defaultSort = savedInstanceState.getBoolean("DefaultSort");
            this.roiX = savedInstanceState.getFloatArray("ROI_X");
            this.roiY = savedInstanceState.getFloatArray("ROI_Y");
        } else if (this.fromProject || this.projectLoading) {
            HashMap<String, Object> map = this.draftStore.loadProject(String.valueOf(this.projectId));
            if (map == null) {
                return;
            }
            try {
                this.createdByInstant = (Boolean) map.get("CreatedByInstant");
            } catch (NullPointerException e2) {
                e2.printStackTrace();
                this.createdByInstant = false;
            }
            this.filePaths = (ArrayList<String>) map.get("FilePath");
            this.defaultSort = (Boolean) map.get("DefaultSort");
            this.roiX = (float[]) map.get("ROI_X");
            this.roiY = (float[]) map.get("ROI_Y");
        }
        this.goDirect = getIntent().getIntExtra("go-direct", 0);
        if (savedInstanceState != null) {
            this.goDirect = savedInstanceState.getInt("key_go_direct", 0);
        }
        Log.w("MicroMovieActivity", "onCreate: finish");
    }

    /**
     * Stops an export this instance started, releases the player, panel, loaders, adapter,
     * dialogs, mix and textures, and releases application-wide media state only for the owning
     * task.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        Log.e("MicroMovieActivity", "onDestroy");
        // The export is stopped only if this instance started it; the static flags are then
        // cleared.
        if (isSaving()) {
            if (createProgressDialog != null && createProgressDialog.isShowing()) {
                createProgressDialog.dismiss();
                createProgressDialog = null;
            }
            if (saveStarted) {
                if (saveThread != null) {
                    saveThread.interrupt();
                }
                isSaveInProgress = false;
                saveStarted = false;
            }
        }
        dismissProgressDialog();
        controlPanel.release();
        previewView.release();
        // Shared application state is released only by the instance whose task owns it.
        if (((MicroFilmImpl) getApplication()).taskId == getTaskId()) {
            if (loadingItems.size() > 0) {
                for (int i = 0; i < loadingItems.size(); i++) {
                    loadingItems.get(i).release();
                }
            }
            ((MicroFilmImpl) getApplicationContext()).clearMediaItems();
            ((MicroFilmImpl) getApplication()).taskId = -1;
            ((MicroFilmImpl) getApplication()).inActivity = false;
            checkFile.delete();
            BitmapCache.recycleAll();
        }
        themeRepository.onDestroy();
        assetLoader.release();
        resourceLoader.release();
        musicStore.clear();
        isActive = false;
        isPaused = false;
        isPlaying = false;
        if (adapter != null) {
            adapter.release();
            adapter.notifyDataSetChanged();
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (noticeDialog != null) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }
        if (infoDialog != null) {
            infoDialog.dismiss();
            infoDialog = null;
        }
        if (mixTheme != null) {
            mixTheme.release();
        }
        mixThemes.clear();
        if (autoMatcher != null) {
            autoMatcher.reset();
        }
        if (((MicroFilmImpl) getApplication()).thumbnailBitmap != null) {
            ((MicroFilmImpl) getApplication()).thumbnailBitmap.recycle();
            ((MicroFilmImpl) getApplication()).thumbnailBitmap = null;
        }
        // Static error dialog objects are dropped, so no later instance shows them.
        errorDialogBuilder = null;
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        clearTextureCache();
    }

    /**
     * Pauses playback, closes popups and dialogs, and unregisters the storage receiver.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isActivityPaused = true;
        Log.e("MicroMovieActivity", "onPause");
        // While a lost dialog is open, playback has already been stopped.
        if (isPlaying && !isShowingLostDialog) {
            controlPanel.pause(true);
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (noticeDialog != null) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }
        if (infoDialog != null) {
            infoDialog.dismiss();
            infoDialog = null;
        }
        // Pairs with registerReceiver in onResume.
        unregisterReceiver(mediaReceiver);
    }

    /**
     * A config change that threw is retried once resumed, on API 24 and above in multi-window
     * mode, with the loading dialog shown.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (configChangeFailed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            handleConfigChange(getResources().getConfiguration(), true);
            configChangeFailed = false;
        }
    }

    /**
     * A grant schedules a recreate on the next focus gain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.handlePermissionResult(this, permissions, grantResults);
        if (PermissionUtils.hasPermissions(this, storagePermissions)) {
            needRecreate = true;
        }
    }

    /**
     * Starts photo loading once, checks for another instance's export, resumes or switches theme
     * when loaded, and registers for storage loss.
     */
    @Override
    protected void onResume() {
        Log.w("MicroMovieActivity", "onResume: start");
        // finish does not return here; the rest of onResume still runs.
        if (((MicroFilmImpl) getApplication()).taskId != getTaskId()) {
            finish();
        }
        super.onResume();
        updateShuffleBadge(this);
        int hashCode = ((MicroFilmImpl) getApplicationContext()).getMediaItems().hashCode();
        if (mediaHashCode == -1) {
            mediaHashCode = hashCode;
        }
        if (!isMediaLoadStarted) {
            isMediaLoadStarted = true;
            loadMedia();
        }
        checkSaveInProgress();
        isActivityPaused = false;
        // After loading, a deferred switch runs first; otherwise playback continues unless the
        // user paused it.
        if (isLoadComplete && !isReloading && !isConfigChanging) {
            if (pendingRefresh) {
                pendingRefresh = false;
                switchTheme();
            } else if (controlPanel != null && currentTheme != null && !controlPanel.isPausedByUser()) {
                controlPanel.play(-1);
            }
        }
        Log.e("MicroMovieActivity", "mScriptSelectID:" + selectedThemeId);
        // Listens for storage loss on file URIs; onPause unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        filter.addAction("android.intent.action.MEDIA_EJECT");
        filter.addAction("android.intent.action.MEDIA_REMOVED");
        filter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
        filter.addDataScheme("file");
        registerReceiver(mediaReceiver, filter);
        previewPrefs = getSharedPreferences("preview-shareprefs", MODE_PRIVATE);
        Log.w("MicroMovieActivity", "onResume: end");
    }

    /**
     * Writes buildSaveState's snapshot under string keys that restoreData and onCreate read back.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Waits for loadThread so the repository and restored state are complete.
        if (loadThread.isAlive()) {
            try {
                loadThread.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        Log.w("MicroMovieActivity", "onSaveInstanceState");
        super.onSaveInstanceState(bundle);
        SparseArray<Object> state = buildSaveState();
        // With no current theme key 13 is absent, so the name is written as null.
        bundle.putLong("SelectThemeID", (Long) state.get(0));
        bundle.putString("SelectThemeName", (String) state.get(13));
        bundle.putBoolean("IsSaving", saveStarted);
        bundle.putBoolean("FromProject", fromProject);
        bundle.putBoolean("ProjectLoading", projectLoading);
        bundle.putBoolean("AlreadyShared", isAlreadyShared);
        bundle.putBoolean("IsSaved", isSaved);
        if (savedUri != null) {
            bundle.putString("SavedUri", savedUri.toString());
        }
        if (getThemeMode() == 1002) {
            bundle.putFloat("SlideSpeed", slideSpeed);
            bundle.putBoolean("IsInstagram", isInstagram);
            // savedOrderPaths, when set, takes precedence over normalOrderPaths.
            bundle.putStringArrayList("NormalOrderPath_", savedOrderPaths != null ? savedOrderPaths : normalOrderPaths);
        }
        ArrayList<SlideData> themeStates = (ArrayList<SlideData>) state.get(1);
        // Per-theme keys join a prefix with the theme id, and ThemeId_i lists the ids in order for
        // restoreData.
        for (int i = 0; i < themeStates.size(); i++) {
            SlideData themeState = themeStates.get(i);
            long id = themeState.themeId;
            bundle.putLong("ThemeId_" + i, id);
            bundle.putIntArray("OrderList_" + id, themeState.orderList);
            bundle.putFloatArray("CenterX_" + id, themeState.centerX);
            bundle.putFloatArray("CenterY_" + id, themeState.centerY);
            bundle.putBoolean("NeedReScan_" + id, themeState.needReScan);
            bundle.putInt("OrderType_" + id, themeState.orderType);
            bundle.putBoolean("mIsUserSelectMusic" + id, themeState.userSelectMusic);
            bundle.putString("filename" + id, themeState.musicFileName);
            bundle.putString("pattern" + id, themeState.pattern);
            bundle.putInt("starttime" + id, themeState.musicStartTime);
            bundle.putInt("endtime" + id, themeState.musicEndTime);
            bundle.putLong("CreateDate_" + id, themeState.createDate);
        }
        bundle.putInt("ThemeSize", themeStates.size());
        ArrayList<String> paths = (ArrayList<String>) state.get(2);
        bundle.putStringArrayList("FilePath", paths);
        // ROI arrays are written only when there are paths.
        if (paths != null && paths.size() > 0) {
            bundle.putFloatArray("ROI_X", (float[]) state.get(3));
            bundle.putFloatArray("ROI_Y", (float[]) state.get(4));
        }
        bundle.putBoolean("DefaultSort", (Boolean) state.get(5));
        ArrayList<Long> mixIds = (ArrayList<Long>) state.get(6);
        bundle.putInt("MixThemeIdListSize", mixIds.size());
        for (int i = 0; i < mixIds.size(); i++) {
            bundle.putLong("MIX_THEME_ThemeId_" + i, mixIds.get(i));
        }
        bundle.putIntegerArrayList("MIXThemeBoundaryList", (ArrayList<Integer>) state.get(7));
        bundle.putInt("key_go_direct", goDirect);
        // Editor infos go in as parcelables under editor_info_<id>, with their ids under
        // editor_info_theme_id.
        long[] editorThemeIds = new long[orderStore.getEditorInfos().size()];
        for (int i = 0; i < editorThemeIds.length; i++) {
            editorThemeIds[i] = orderStore.getEditorInfos().keyAt(i);
            bundle.putParcelable("editor_info_" + editorThemeIds[i], (Parcelable) orderStore.getEditorInfos().valueAt(i));
        }
        bundle.putLongArray("editor_info_theme_id", editorThemeIds);
    }

    @Override
    protected void onStart() {
        Log.w("MicroMovieActivity", "onStart: strat");
        super.onStart();
        Log.w("MicroMovieActivity", "onStart: end");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Records focus, resizes the player under layoutLock and recreates the activity when a
     * permission grant is pending.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.e("MicroMovieActivity", "onWindowFocusChanged, " + hasFocus);
        windowFocused = hasFocus;
        synchronized (layoutLock) {
            updateLayoutSize(screenRatio);
        }
        // Updated after the resize, so updateLayoutSize saw the previous value.
        lastWindowFocus = hasFocus;
        if (hasFocus && needRecreate) {
            Log.e("MicroMovieActivity", " onWindowFocusChanged...mNeedRecreate: " + needRecreate);
            recreate();
        }
    }

    /**
     * Integer mean duration of ready themes: 10000, 12000 and 14000 give 12000. With no ready
     * theme, count stays 0 and the division throws ArithmeticException, so callers need at least
     * one ready theme.
     */
    public int getAverageDuration() {
        int totalDuration = 0;
        int count = 0;
        for (int i = 0; i < themeRepository.getCount(); i++) {
            FilmPlayer script = themeRepository.getItemByIndex(i);
            if (script.isReady()) {
                totalDuration += script.getDuration();
                count++;
            }
        }
        return totalDuration / count;
    }

    public boolean isSeeking() {
        if (controlPanel != null) {
            return controlPanel.isSeeking();
        }
        return false;
    }

    /**
     * Starts an export only when none is running and the selection differs from the last saved
     * theme; in every case it marks the movie saved, restores the header and opens the share
     * screen.
     */
    public void saveMovie() {
        if (!isSaveInProgress && adapter.getSourceId() != savedThemeId) {
            if (currentTheme == null) {
                return;
            }
            // Label: theme label and id, the mix's script count for 9999999999999L, then one
            // suffix from isInstagram or slideSpeed; label Sky, id 5 and speed 1.0 give
            // Sky-5-Normal.
            String label = currentTheme.getLabel(true) + "-" + currentTheme.getId();
            if (currentTheme.getId() == 9999999999999L) {
                label = label + "-" + ((MixTheme) themeRepository.findItemById(mixTheme.getId())).getScripts().size();
            }
            if (isInstagram) {
                label = label + "-Instagram";
            } else if (slideSpeed == 2.0F) {
                label = label + "-Slow";
            } else if (slideSpeed == 1.0F) {
                label = label + "-Normal";
            } else if (slideSpeed == 0.0F) {
                label = label + "-Fast";
            }
            eventLabel = label;
            // startSave is posted so it runs on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MicroMovieActivity.this.startSave();
                }
            });
        }
        // The share screen opens at once; for a new export fileIsSaved is false, since only
        // onSaveDone sets savedThemeId.
        isSaved = true;
        showPreviewHeader();
        startShareActivity();
    }

    public float getSlideSpeed() {
        return slideSpeed;
    }

    /**
     * Every inflate in this class comes through here, so the portrait player height and the notch
     * spacer are applied to each new layout.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            Point point = new Point();
            defaultDisplay.getSize(point);
            View player = findViewById(R.id.micromovie_player);
            int windowMode = ScreenUtils.getWindowMode(this);
            RelativeLayout.LayoutParams params;
            if (windowMode != 0) {
                if (windowMode != 6) {
                    // Window modes other than 0 and 6 give the player the display width at 16:9: a
                    // 1080 px wide display gives 608 px.
                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(point.x / 16.0F * 9.0F));
                } else {
                    int height = (int) getResources().getDimension(R.dimen.multi_widow_preview_height_1_2_portrait);
                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                }
            } else {
                int height = (int) getResources().getDimension(R.dimen.multi_widow_preview_height_3_4);
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            }
            player.setLayoutParams(params);
        }
        adjustNotchView();
    }

    public boolean isInstagramMode() {
        return isInstagram;
    }

    /**
     * Replays only when the control panel reports it needs a refresh.
     */
    public void refreshGLScreen() {
        if (controlPanel.needsRefresh()) {
            controlPanel.play(-1);
            Log.i("MicroMovieActivity", "refreshGLScreen!");
        }
    }

    /**
     * Empties the application's loaded-texture list, recycles each cached bitmap, empties the
     * cache and releases the player's GL textures; called on theme switch, shuffle and destroy.
     */
    public void clearTextureCache() {
        MicroFilmImpl application = (MicroFilmImpl) getApplication();
        application.loadedTextures.clear();
        for (int i = 0; i < application.textureCache.size(); i++) {
            if (application.textureCache.valueAt(i) != null) {
                application.textureCache.valueAt(i).recycle();
            }
        }
        application.textureCache.clear();
        previewView.getProcessGL().releaseTextures();
    }

    public boolean isCreatedByInstant() {
        return createdByInstant || isInstantCreated;
    }

    /**
     * Entry of themeFlags that isThemeLocked matches by themeKey.
     */
    private class ThemeFlag {
        private String themeKey;
        private Boolean locked;
    }

    /**
     * Receives player and adapter states as small integers; state 4, and state 2 with a switch
     * pending, end in switchTheme, the others return early.
     */
    private class PreviewEventHandler implements StateListener {
        private boolean loadingShown = false;

        @Override
        public void onStateChanged(int state) {
            switch (state) {
                case 0:
                    // State 0, only on the first load and only once: shows the overlay unless a
                    // recreate is pending.
                    if (!loadingShown && MicroMovieActivity.this.isFirstLoad) {
                        if (!MicroMovieActivity.this.needRecreate) {
                            MicroMovieActivity.this.showProgressDialog();
                        }
                        MicroMovieActivity.this.isLoadingNotified = true;
                        loadingShown = true;
                        MicroMovieActivity.this.previewPrefs = MicroMovieActivity.this.getSharedPreferences("preview-shareprefs", MODE_PRIVATE);
                    }
                    return;
                case 1:
                    // State 1 acts only after loading was shown, with the activity active and both
                    // photos and themes loaded.
                    if (loadingShown && MicroMovieActivity.this.isActive && MicroMovieActivity.this.isLoadComplete
                            && MicroMovieActivity.this.isDataLoaded) {
                        MicroMovieActivity.this.adapter.notifyDataSetChanged();
                        MicroMovieActivity.this.isFirstLoad = false;
                        // No photo survived: a project reports all files lost, otherwise only the
                        // overlay closes.
                        if (((MicroFilmImpl) MicroMovieActivity.this.getApplication()).getMediaItems().size() == 0) {
                            MicroMovieActivity.this.dismissProgressDialog();
                            loadingShown = false;
                            if (MicroMovieActivity.this.fromProject) {
                                MicroMovieActivity.this.showAllFilesLostDialog();
                                MicroMovieActivity.this.isShowingLostDialog = true;
                            }
                            return;
                        }
                        loadingShown = false;
                        if (MicroMovieActivity.this.isFirstSwitch) {
                            MicroMovieActivity.this.isFirstSwitch = false;
                            if (MicroMovieActivity.this.fromProject) {
                                MicroMovieActivity.this.projectLoading = false;
                                MicroMovieActivity.this.fromProject = false;
                                MicroMovieActivity.this.dismissProgressDialog();
                                // Failed photos are removed as they load, so a count below
                                // photoCount means some project files are missing; 4 queued and 3
                                // loaded shows the file-lost dialog.
                                if (MicroMovieActivity.this.photoCount
                                        != ((MicroFilmImpl) MicroMovieActivity.this.getApplication()).getMediaItems().size()) {
                                    MicroMovieActivity.this.showFileLostDialog();
                                    MicroMovieActivity.this.isShowingLostDialog = true;
                                } else {
                                    if (MicroMovieActivity.this.hasLostThemes) {
                                        Log.d("MicroMovieActivity", "Initial mix theme because of some themes lost");
                                        MicroMovieActivity.this.initMixTheme();
                                    }
                                    MicroMovieActivity.this.switchTheme();
                                }
                            } else if (MicroMovieActivity.this.isRestoredTheme) {
                                // Restored after recreation: builds a mix only if restoreData did
                                // not, switches, and hands an export that was running to
                                // setDDSSave with saveCallback.
                                if (MicroMovieActivity.this.isRestoredTheme) {
                                    if (MicroMovieActivity.this.mixTheme == null) {
                                        MicroMovieActivity.this.initMixTheme();
                                    }
                                    MicroMovieActivity.this.switchTheme();
                                    MicroMovieActivity.this.isRestoredTheme = false;
                                    MicroMovieActivity.this.dismissProgressDialog();
                                    if (MicroMovieActivity.this.saveStarted) {
                                        MicroMovieActivity.isSaveInProgress = false;
                                        MicroMovieActivity.this.saveStarted = false;
                                        MicroMovieActivity.this.controlPanel.setDDSSave(MicroMovieActivity.this.saveCallback);
                                    }
                                } else {
                                    MicroMovieActivity.this.dismissProgressDialog();
                                }
                            } else {
                                // Fresh start: a new mix from ThemeOptimizer, then the first
                                // switch.
                                MicroMovieActivity.this.dismissProgressDialog();
                                MicroMovieActivity.this.initMixTheme();
                                MicroMovieActivity.this.switchTheme();
                            }
                        } else {
                            MicroMovieActivity.this.dismissProgressDialog();
                        }
                        // Opened from saved work: the current state is saved as drafttemp and the
                        // returned hash is mapped to any video_uri extra for buildSaveState.
                        if (MicroMovieActivity.this.fromWhere == 0) {
                            ProjectConfig draftUtils = new ProjectConfig(MicroMovieActivity.this,
                                    MicroMovieActivity.this.isInstantCreated);
                            MicroMovieActivity.this.draftSha1 = draftUtils.saveProject("drafttemp", MicroMovieActivity.this.buildSaveState());
                            Log.i("MicroMovieActivity", "mInDraftSha1: " + MicroMovieActivity.this.draftSha1);
                            String videoUri = MicroMovieActivity.this.getIntent().getStringExtra("video_uri");
                            if (videoUri != null && !videoUri.isEmpty()) {
                                MicroMovieActivity.this.draftVideoUris.put(MicroMovieActivity.this.draftSha1, videoUri);
                            }
                            return;
                        }
                    }
                    return;
                case 2:
                    Log.v("MicroMovieActivity", "FINISH_CHANGESURFACE");
                    // State 2, the surface change finished. With a switch pending, loading done
                    // and no config change, it falls through to switchTheme. During a config
                    // change the loading dialog closes first; then, if loaded, a pending switch
                    // runs, or playback resumes if paused for the change or replays via play(-1).
                    if (!MicroMovieActivity.this.pendingRefresh || !MicroMovieActivity.this.isLoadComplete
                            || MicroMovieActivity.this.isConfigChanging) {
                        if (!MicroMovieActivity.this.isConfigChanging) {
                            return;
                        }
                        MicroMovieActivity.this.isConfigChanging = false;
                        if (MicroMovieActivity.this.loadingDialog != null && MicroMovieActivity.this.loadingDialog.isShowing()) {
                            MicroMovieActivity.this.loadingDialog.dismiss();
                            MicroMovieActivity.this.loadingDialog = null;
                        }
                        if (!MicroMovieActivity.this.isLoadComplete || MicroMovieActivity.this.isReloading) {
                            return;
                        }
                        if (!MicroMovieActivity.this.pendingRefresh) {
                            if (!MicroMovieActivity.this.previewView.isStopped && !MicroMovieActivity.this.isShowingLostDialog) {
                                if (MicroMovieActivity.this.resumePending) {
                                    MicroMovieActivity.this.resumePending = false;
                                    MicroMovieActivity.this.controlPanel.resume(true);
                                    return;
                                }
                                MicroMovieActivity.this.controlPanel.play(-1);
                            }
                            return;
                        }
                    }
                    MicroMovieActivity.this.pendingRefresh = false;
                    break;
                case 3:
                    Log.e("MicroMovieActivity", "FINISH_PLAY");
                    // State 3, playback finished: the panel stops, seeking is disabled and the
                    // play button enabled for a fresh start.
                    MicroMovieActivity.this.controlPanel.stop();
                    MicroMovieActivity.this.controlPanel.setSeekBarEnable(false);
                    MicroMovieActivity.this.controlButton.setEnabled(true);
                    MicroMovieActivity.this.isPlaying = false;
                    return;
                // State 4 falls through to switchTheme.
                case 4:
                    Log.e("MicroMovieActivity", "UPDATE_THEME");
                    break;
                case 5:
                    MicroMovieActivity.this.startMixThemeActivity();
                    return;
                case 6:
                    if (MicroMovieActivity.this.isPlaying) {
                        MicroMovieActivity.this.controlPanel.pause(true);
                    }
                    return;
                case 7:
                    MicroMovieActivity.this.adapter.notifyDataSetChanged();
                    return;
                default:
                    return;
            }
            MicroMovieActivity.this.switchTheme();
        }
    }

    /**
     * Called by MovieExporter; each method posts its work to the UI thread.
     */
    public class SaveCallback {
        public void onEncodeError() {
            MicroMovieActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("MicroMovieActivity", "showEncodeExceptionDialog");
                    String label = MicroMovieActivity.this.currentTheme.getLabel(true) + "-" + MicroMovieActivity.this.currentTheme.getId();
                    if (MicroMovieActivity.this.currentTheme.getId() == 9999999999999L) {
                        label = label + "-" + ((MixTheme) MicroMovieActivity.this.themeRepository
                                .findItemById(MicroMovieActivity.this.mixTheme.getId())).getScripts().size();
                    }
                    if (MicroMovieActivity.this.isInstagram) {
                        label = label + "-Instagram";
                    } else if (MicroMovieActivity.this.slideSpeed == 2.0F) {
                        label = label + "-Slow";
                    } else if (MicroMovieActivity.this.slideSpeed == 1.0F) {
                        label = label + "-Normal";
                    } else if (MicroMovieActivity.this.slideSpeed == 0.0F) {
                        label = label + "-Fast";
                    }
                    MicroMovieActivity.this.showTranscodingFailDialog();
                }
            });
        }

        /**
         * Finishes an export: clears the flags and the thread, records savedThemeId and savedUri
         * so the next saveMovie for this theme skips exporting, publishes the uri to PreviewState,
         * and re-sorts and stores the frame order.
         */
        public void onSaveDone(final Uri uri) {
            MicroMovieActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MicroMovieActivity.isSaveAllowed = true;
                    MicroMovieActivity.isSaveInProgress = false;
                    MicroMovieActivity.saveThread = null;
                    MicroMovieActivity.this.saveStarted = false;
                    if (MicroMovieActivity.createProgressDialog != null && MicroMovieActivity.createProgressDialog.isShowing()) {
                        MicroMovieActivity.createProgressDialog.dismiss();
                        MicroMovieActivity.createProgressDialog = null;
                    }
                    String label = MicroMovieActivity.this.currentTheme.getLabel(true) + "-" + MicroMovieActivity.this.currentTheme.getId();
                    if (MicroMovieActivity.this.currentTheme.getId() == 9999999999999L) {
                        label = label + "-" + ((MixTheme) MicroMovieActivity.this.themeRepository
                                .findItemById(MicroMovieActivity.this.mixTheme.getId())).getScripts().size();
                    }
                    if (MicroMovieActivity.this.isInstagram) {
                        label = label + "-Instagram";
                    } else if (MicroMovieActivity.this.slideSpeed == 2.0F) {
                        label = label + "-Slow";
                    } else if (MicroMovieActivity.this.slideSpeed == 1.0F) {
                        label = label + "-Normal";
                    } else if (MicroMovieActivity.this.slideSpeed == 0.0F) {
                        label = label + "-Fast";
                    }
                    MicroMovieActivity.this.isSaved = true;
                    MicroMovieActivity.savedThemeId = MicroMovieActivity.this.adapter.getSourceId();
                    MicroMovieActivity.this.savedUri = uri;
                    Log.w("MicroMovieActivity", "run: saveDone  uri: " + String.valueOf(MicroMovieActivity.this.savedUri));
                    PreviewState.getInstance().update(MicroMovieActivity.this.savedUri,
                            ShareTargetAdapter.ShareMode.VIDEO_MODE);
                    MicroMovieActivity.this.showPreviewHeader();
                    ProcessGL processGL = MicroMovieActivity.this.previewView.getProcessGL();
                    MicroMovieActivity.this.movieOrder = MicroMovieActivity.this.currentTheme
                            .sortFrames(MicroMovieActivity.this.movieOrder, processGL);
                    MicroMovieActivity.this.orderStore.storeOrder(MicroMovieActivity.this.currentTheme.getId(),
                            MicroMovieActivity.this.movieOrder, false);
                }
            });
        }

        /**
         * Only when the selection differs from the saved theme is preview paused and the export
         * state torn down.
         */
        public void onDDSSave() {
            Log.w("MicroMovieActivity", "onDDSSave: ");
            Log.w("MicroMovieActivity", "onDDSSave: " + MicroMovieActivity.this.adapter.getSourceId());
            Log.w("MicroMovieActivity", "onDDSSave: " + MicroMovieActivity.savedThemeId);
            Log.w("MicroMovieActivity", "onDDSSave: " + MicroMovieActivity.this.isSaved);
            Log.w("MicroMovieActivity", "onDDSSave: " + String.valueOf(MicroMovieActivity.this.savedUri));
            if (MicroMovieActivity.this.adapter.getSourceId() != MicroMovieActivity.savedThemeId) {
                MicroMovieActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MicroMovieActivity.this.controlPanel.pause(true);
                        Log.w("MicroMovieActivity", "onDDSSave: resumeFromSave");
                        MicroMovieActivity.this.resumeFromSave();
                    }
                });
            }
        }

        /**
         * A missing mix lookup gives the -Unknown suffix here instead of throwing; the export
         * state is then torn down.
         */
        public void onInterrupted() {
            MicroMovieActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.w("MicroMovieActivity", "onInterrupted: ");
                    String label = MicroMovieActivity.this.currentTheme.getLabel(true) + "-" + MicroMovieActivity.this.currentTheme.getId();
                    if (MicroMovieActivity.this.currentTheme.getId() == 9999999999999L) {
                        MixTheme mix = (MixTheme) MicroMovieActivity.this.themeRepository
                                .findItemById(MicroMovieActivity.this.mixTheme.getId());
                        if (mix != null) {
                            label = label + "-" + mix.getScripts().size();
                        } else {
                            label = label + "-Unknown";
                        }
                    }
                    if (MicroMovieActivity.this.isInstagram) {
                        label = label + "-Instagram";
                    } else if (MicroMovieActivity.this.slideSpeed == 2.0F) {
                        label = label + "-Slow";
                    } else if (MicroMovieActivity.this.slideSpeed == 1.0F) {
                        label = label + "-Normal";
                    } else if (MicroMovieActivity.this.slideSpeed == 0.0F) {
                        label = label + "-Fast";
                    }
                    Log.w("MicroMovieActivity", "onInterrupted: resumeFromSave");
                    MicroMovieActivity.this.resumeFromSave();
                }
            });
        }
    }

    /**
     * Counts photo decoding results; the same method doubles as the completion check that message
     * 1001 calls with a null item.
     */
    private class LoadProgressListener implements ResultCallback {
        @Override
        public void onComplete(MediaItem item) {
            if (item != null) {
                MicroMovieActivity.this.loadedCount++;
                if (MicroMovieActivity.this.progressDialog != null) {
                    MicroMovieActivity.this.progressDialog.setProgress(MicroMovieActivity.this.loadedCount);
                }
                // Each arriving photo retries the layout until one succeeds.
                synchronized (MicroMovieActivity.this.layoutLock) {
                    if (!MicroMovieActivity.this.isLayoutDone) {
                        MicroMovieActivity.this.updateLayoutSize(MicroMovieActivity.screenRatio);
                    }
                }
                // A photo that failed or has no bitmap is removed from the application list and
                // normalOrderPaths and released; it still counts toward loadedCount.
                if (!item.isLoaded || item.isLoaded && item.getBitmap() == null) {
                    int index = ((MicroFilmImpl) MicroMovieActivity.this.getApplicationContext()).getMediaItems().indexOf(item);
                    if (index >= 0) {
                        ((MicroFilmImpl) MicroMovieActivity.this.getApplicationContext()).removeMediaItem(index);
                        MicroMovieActivity.this.normalOrderPaths.remove(item.getPath());
                    }
                    item.release();
                }
            }
            // Whichever of photos and theme data finishes last reaches state 2: if 3 photos report
            // before loadThread ends, this block runs without notifying, then runs again on
            // message 1001 with isDataLoaded set.
            if (MicroMovieActivity.this.photoCount == MicroMovieActivity.this.loadedCount) {
                Log.e("MicroMovieActivity", "Loading done");
                ((MicroFilmImpl) MicroMovieActivity.this.getApplicationContext()).sortMediaItems();
                ((MicroFilmImpl) MicroMovieActivity.this.getApplicationContext()).updateFilePaths();
                MicroMovieActivity.this.refreshMedia();
                MicroMovieActivity.this.previewView.onMediaLoaded();
                MicroMovieActivity.this.isLoadComplete = true;
                MicroMovieActivity.this.isLoadingNotified = false;
                MicroMovieActivity.this.loadingItems.clear();
                // Slideshow themes are prepared only after the final photo list exists.
                if (MicroMovieActivity.this.getThemeMode() == 1002 && MicroMovieActivity.this.themeRepository instanceof SlideManager) {
                    MicroMovieActivity.this.themeRepository.prepare();
                }
                if (MicroMovieActivity.this.previewView.isSurfaceCreated && !MicroMovieActivity.this.isReloading
                        && MicroMovieActivity.this.isDataLoaded) {
                    MicroMovieActivity.this.previewView.notifyState(2);
                } else if (MicroMovieActivity.this.isReloading && MicroMovieActivity.this.isDataLoaded) {
                    MicroMovieActivity.this.isReloading = false;
                    if (MicroMovieActivity.this.previewView.isSurfaceCreated) {
                        MicroMovieActivity.this.dismissProgressDialog();
                        if (((MicroFilmImpl) MicroMovieActivity.this.getApplication()).getMediaItems().size() == 0) {
                            MicroMovieActivity.this.showNoImageError();
                        } else {
                            MicroMovieActivity.this.switchTheme();
                        }
                    }
                }
            }
        }
    }
}
