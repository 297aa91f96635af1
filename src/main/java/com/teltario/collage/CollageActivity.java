/*
 * Hosts the collage editor: it loads layout templates that match the number of photos passed in,
 * fills the collage view with those photos, and lets the user switch templates and aspect ratios.
 * Saving and sharing go through the collage view: the rendered image's URI is kept in savedUri and
 * handed to ShareActivity. While the view reports an edit in progress, the toolbar and template
 * list are disabled and back presses are ignored. The collage, template selection, aspect index
 * and shared flag survive recreation as JSON strings and primitives in the instance-state bundle.
 */
package com.teltario.collage;

import android.Manifest;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.teltario.collage.editor.BaseCollageView;
import com.teltario.collage.template.TemplateAdapter;
import com.teltario.collage.view.CollageView;
import com.teltario.microfilm.preview.ShareActivity;
import com.teltario.microfilm.preview.ShareTargetAdapter;
import com.teltario.selfie.ui.SlidingActivity;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.AnalyticsUtils;
import com.teltario.selfiemaster.beautylive.DeviceInfo;
import com.teltario.selfiemaster.beautylive.PermissionUtils;
import com.teltario.selfiemaster.beautylive.ScreenUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The collage activity, which can let user editing a collage.
 */
public class CollageActivity extends SlidingActivity {

    private static final String LOG_TAG = CollageActivity.class.getSimpleName();

    /**
     * The same list is requested in onCreate and passed back to PermissionUtils in both permission
     * result callbacks.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState; each pair of calls must
     * use the same key.
     */
    private final String KEY_COLLAGE_VIEW = "COLLAGE_VIEW";
    private final String KEY_TEMPLATE_ADAPTER = "TEMPLATE_ADAPTER";
    private final String KEY_ASPECT_INDEX = "ASPECT_INDEX";

    /**
     * Restored so that a save after recreation still reports "ReEditAndSave" rather than "Save" in
     * analytics.
     */
    private final String KEY_ALREADY_SHARED = "ALREADY_SHARED";

    private View backButton;
    private View saveButton;
    private CollageView collageView;
    private TemplateAdapter templateAdapter;
    private View aspectPopup;
    private ImageView aspectRatioButton;
    private RecyclerView templateList;
    private ProgressBar progressBar;
    private View blocker;

    /**
     * The position of each id is the aspect index: it selects both the icon in aspectIcons and the
     * entry in CollageView.AspectRatio.values(), so this order must match the enum's declaration
     * order.
     */
    private int[] aspectIds = {
            R.id.imgAspect11,
            R.id.imgAspect43,
            R.id.imgAspect34,
            R.id.imgAspect169,
            R.id.imgAspect916
    };
    private ImageView[] aspectIcons;
    private int highlightColor;

    /**
     * Captured once in readIntentAndOrientation; setListeners uses it to lay the template list out
     * vertically in landscape and horizontally otherwise.
     */
    private int orientation;

    private ArrayList<String> selectedPaths = new ArrayList<>();

    /**
     * Holds the URI from the last save; saveCollage resets it to null first, so a failed save
     * leaves null here.
     */
    private Uri savedUri = null;

    private int aspectIndex = 0;

    private boolean alreadyShared = false;

    /**
     * Mirrors the edit state reported by the collage view; onBackPressed ignores the back key
     * while it is true.
     */
    private boolean touching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionUtils.requestPermissions(this, PERMISSIONS);
        setContentView(R.layout.clg_activity_collage);

        // Order matters: orientation must be read before setListeners builds the layout manager,
        // the views must be bound before listeners are set, and templateAdapter is created in
        // setListeners before loadTemplate fills it.
        readIntentAndOrientation();
        bindViews();
        setListeners();
        applyNotchPadding();

        loadTemplate();
    }

    /**
     * Runs after onCreate, so the template loaded there is replaced by the saved collage and
     * adapter state. All steps share one try block: if any JSON parse fails, the error is only
     * logged and the later steps, such as restoring alreadyShared, are skipped.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            collageView.fromJson(new JSONObject(savedInstanceState.getString(KEY_COLLAGE_VIEW)));
            templateAdapter.restoreState(
                    new JSONObject(savedInstanceState.getString(KEY_TEMPLATE_ADAPTER)));
            aspectIndex = savedInstanceState.getInt(KEY_ASPECT_INDEX, 0);
            // Every icon is cleared before the restored one is tinted, so exactly one aspect icon
            // ends up highlighted.
            for (int i = 0; i < aspectIcons.length; i++) {
                aspectIcons[i].setColorFilter(null);
            }
            aspectIcons[aspectIndex].setColorFilter(highlightColor);
            aspectRatioButton
                    .setImageResource(CollageView.AspectRatio.values()[aspectIndex].getIconRes());

            alreadyShared = savedInstanceState.getBoolean(KEY_ALREADY_SHARED);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The collage and adapter are stored as JSON text, because a Bundle holds strings but not
        // JSONObject values.
        outState.putString(KEY_COLLAGE_VIEW, collageView.toJson().toString());
        outState.putString(KEY_TEMPLATE_ADAPTER, templateAdapter.saveState().toString());
        outState.putInt(KEY_ASPECT_INDEX, aspectIndex);
        outState.putBoolean(KEY_ALREADY_SHARED, alreadyShared);
    }

    private void readIntentAndOrientation() {
        orientation = getResources().getConfiguration().orientation;

        Intent intent = getIntent();
        if (intent != null) {
            // The photo paths come from the SELECTED_PATHS extra; their count later chooses the
            // template file.
            selectedPaths = intent.getStringArrayListExtra("SELECTED_PATHS");
        }
    }

    private void bindViews() {
        backButton = findViewById(R.id.imgIconBack);
        saveButton = findViewById(R.id.txtSave);
        collageView = findViewById(R.id.collageView);
        aspectPopup = findViewById(R.id.popupAspectRatio);
        aspectRatioButton = findViewById(R.id.imgAspectRatio);
        templateList = findViewById(R.id.rcvTemplate);
        progressBar = findViewById(R.id.progressBar);
        blocker = findViewById(R.id.blocker);

        float itemSize = getResources().getDimension(R.dimen.clg_template_item_size);
        float itemFrameSize = getResources().getDimension(R.dimen.clg_template_item_frame_size);
        float itemDivider = getResources().getDimension(R.dimen.clg_template_divider);

        // This lines the first item's frame centre up with the start padding. For example, with a
        // frame of 60, a start padding of 10 and an item of 80, the result is 30 + 10 - 40 = 0.
        int paddingStart = (int) ((itemFrameSize / 2 +
                getResources().getDimension(R.dimen.clg_template_padding_start) -
                itemSize / 2));
        int paddingEnd = (int) (getResources().getDimension(R.dimen.clg_template_padding_end));
        // The negative offset pulls neighbouring items together so that they are spaced by frame
        // plus divider rather than by the full item size. For example, item 80, frame 60 and
        // divider 4 give -(80-60-4)/2 = -8 per side, so each item takes 80 - 16 = 64 = 60 + 4.
        final int offset = -(int) ((itemSize - itemFrameSize - itemDivider) / 2);
        templateList.setPaddingRelative(paddingStart, 0, paddingEnd, 0);
        templateList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(
                    Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(offset, 0, offset, 0);
            }
        });
        templateList.setItemAnimator(null);
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When consumeRedrawFlag() returns true, the collage is rendered and saved, then
                // shared from the save callback; otherwise ShareActivity is opened at once with
                // the current savedUri.
                if (collageView.consumeRedrawFlag()) {
                    saveCollage();
                } else {
                    shareCollage();
                }
            }
        });
        collageView.setTouchingListener(new BaseCollageView.OnEditStateListener() {
            @Override
            public void onEditStateChanged(boolean editing) {
                // Controls are disabled for as long as an edit is in progress and re-enabled when
                // it ends; the aspect popup is hidden on both changes.
                backButton.setEnabled(!editing);
                saveButton.setEnabled(!editing);
                aspectPopup.setVisibility(View.INVISIBLE);
                aspectRatioButton.setEnabled(!editing);
                templateAdapter.setEnabled(!editing);
                touching = editing;
            }
        });
        aspectRatioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the popup: isShown() is true only when it and its ancestors are visible.
                aspectPopup
                        .setVisibility(aspectPopup.isShown() ? View.INVISIBLE : View.VISIBLE);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        } else {
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }
        // The adapter is created here rather than in bindViews, and both the edit-state listener
        // and loadTemplate rely on it existing by the time they run.
        templateAdapter = new TemplateAdapter();
        templateAdapter.setListener(new TemplateAdapter.OnTemplateSelectedListener() {
            @Override
            public void onTemplateSelected(JSONObject jsonObject) {
                collageView.loadTemplate(jsonObject);
            }
        });
        templateList.setLayoutManager(layoutManager);
        templateList.setAdapter(templateAdapter);

        highlightColor = getResources().getColor(R.color.clg_aspect_highlight);
        aspectIcons = new ImageView[aspectIds.length];
        for (int i = 0, len = aspectIcons.length; i < len; i++) {
            aspectIcons[i] = findViewById(aspectIds[i]);
            aspectIcons[i].setOnClickListener(aspectClickListener);
        }
        // aspectIndex is still 0 at this point, so the first icon starts highlighted;
        // onRestoreInstanceState may move the highlight later.
        aspectIcons[aspectIndex].setColorFilter(highlightColor);

        // The blocker consumes clicks so that the views beneath it don't receive them.
        blocker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // intentionally empty
            }
        });
    }

    /**
     * Hides the popup and moves the highlight to the tapped icon. An id that matches no case keeps
     * the current index, and picking the current ratio returns after re-highlighting it without
     * touching the collage view.
     */
    private View.OnClickListener aspectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            aspectPopup.setVisibility(View.INVISIBLE);
            int newIndex = aspectIndex;
            for (int i = 0; i < aspectIcons.length; i++) {
                aspectIcons[i].setColorFilter(null);
            }
            switch (v.getId()) {
                case R.id.imgAspect11:
                    newIndex = 0;
                    break;
                case R.id.imgAspect43:
                    newIndex = 1;
                    break;
                case R.id.imgAspect34:
                    newIndex = 2;
                    break;
                case R.id.imgAspect169:
                    newIndex = 3;
                    break;
                case R.id.imgAspect916:
                    newIndex = 4;
                    break;
            }
            aspectIcons[newIndex].setColorFilter(highlightColor);
            if (aspectIndex == newIndex) {
                return;
            }
            aspectIndex = newIndex;
            CollageView.AspectRatio aspectRatio = CollageView.AspectRatio.values()[aspectIndex];
            collageView.setAspectRatio(aspectRatio);
            aspectRatioButton.setImageResource(aspectRatio.getIconRes());
        }
    };

    private void applyNotchPadding() {
        // The top spacer is set to the status-bar height only on devices with a notch; otherwise
        // it keeps the height given by the layout.
        if (DeviceInfo.hasNotch(this)) {
            View topView = findViewById(R.id.view_notch_feature);
            ViewGroup.LayoutParams topLayoutParams = topView.getLayoutParams();
            int padding = ScreenUtils.getStatusBarHeight(this);
            topLayoutParams.height = padding;
            topView.setLayoutParams(topLayoutParams);
        }
    }

    private void loadTemplate() {
        showLoading();

        AssetManager assets = getAssets();
        // Locale.ROOT keeps the digits ASCII, so three selected photos open
        // "collage/collage_3.txt".
        String fileName =
                String.format(Locale.ROOT, "collage/collage_%d.txt", selectedPaths.size());
        try (InputStream is = assets.open(fileName)) {
            // readAll reads 5 KB chunks until read returns zero or less, growing the array each
            // time, so the whole asset is held in memory before being parsed as a JSON array.
            byte[] content = MediaSaver.readAll(is);
            JSONArray templates = new JSONArray(new String(content));
            templateAdapter.setTemplates(templates);
            // The first template in the array is the initial layout. The loading overlay is hidden
            // only when the view reports that the photos have loaded.
            collageView.setupCollage(templates.getJSONObject(0), selectedPaths,
                    new CollageView.OnPhotosLoadedListener() {
                        @Override
                        public void onPhotosLoaded() {
                            hideLoading();
                        }
                    });
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    private void saveCollage() {
        savedUri = null;
        showLoading();

        // The callback receives null when the save fails, and then only a toast is shown. A
        // non-null URI is logged to analytics with the aspect label and template id joined by an
        // underscore, then shared. Both branches hide the loading overlay.
        collageView.saveCollage(new CollageView.OnImageSavedListener() {
            @Override
            public void onImageSaved(Uri uri) {
                savedUri = uri;
                if (savedUri == null) {
                    Toast.makeText(CollageActivity.this, getString(R.string.clg_saving_fail),
                            Toast.LENGTH_SHORT).show();
                } else {
                    AnalyticsUtils.sendEvent(
                            "Collage", alreadyShared ? "ReEditAndSave" : "Save",
                            collageView.getAspectRatio().getLabel() + "_" +
                                    collageView.getTemplateId());
                    shareCollage();
                }
                hideLoading();
            }
        });
    }

    private void showLoading() {
        // The blocker is shown together with the progress bar so that its empty click handler
        // swallows taps on the views beneath while work is in progress.
        progressBar.setVisibility(View.VISIBLE);
        blocker.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.INVISIBLE);
        blocker.setVisibility(View.INVISIBLE);
    }

    private void shareCollage() {
        // Marked before starting ShareActivity, so any later successful save is logged as
        // "ReEditAndSave".
        alreadyShared = true;
        Intent intent = new Intent(this, ShareActivity.class);
        intent.setData(savedUri);
        intent.putExtra("CAMERA_MODE", false);
        intent.putExtra("SHARE_MODE", ShareTargetAdapter.ShareMode.PHOTO_MODE);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PermissionUtils.onSettingsResult(this, requestCode, PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.handlePermissionResult(this, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a save is running or an edit is in progress, so the activity is
        // not closed mid-operation.
        if (collageView.isSaving() || touching) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before bindViews has assigned the view.
        if (collageView != null) {
            collageView.release();
        }
    }
}
