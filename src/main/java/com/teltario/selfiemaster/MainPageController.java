/*
 * Sets up the selfie activity's main page and routes taps on feature tiles to their activities.
 * The constructor runs in a fixed order: it shifts the background image, applies the top inset,
 * builds the two-font title, and registers itself as click listener on each feature view present.
 * onClick maps the view id to a SelfieFeature. buildIntent then creates the intent with
 * mode-specific action or extras, and launchFeature starts it and sends an analytics event.
 * refreshBackground rotates through five portrait photos using a static index shared by every
 * instance.
 */
package com.teltario.selfiemaster;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.collage.CollageActivity;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.selfiemaster.beautylive.AnalyticsUtils;
import com.teltario.selfiemaster.beautylive.AppUtils;
import com.teltario.selfiemaster.beautylive.DeviceInfo;
import com.teltario.selfiemaster.beautylive.FontCache;
import com.teltario.selfiemaster.beautylive.ScreenUtils;
import com.teltario.selfiemaster.zenimoji.ZenimojiChecker;

public class MainPageController implements View.OnClickListener {
    private SelfieMasterActivity activity;

    /**
     * The first drawable also serves as the size reference when adjustBackgroundMargin computes
     * the overflow.
     */
    private static int[] photoIds = {
            R.drawable.asus_selfiemaster_mainpage_photo_1_port,
            R.drawable.asus_selfiemaster_mainpage_photo_2_port,
            R.drawable.asus_selfiemaster_mainpage_photo_3_port,
            R.drawable.asus_selfiemaster_mainpage_photo_4_port,
            R.drawable.asus_selfiemaster_mainpage_photo_5_port};

    /**
     * The count must equal the number of title pieces in resources, or setupTitle throws during
     * construction.
     */
    private static FontCache.FontFamily[] fontStyles = new FontCache.FontFamily[]{
            FontCache.FontFamily.SANS_SERIF_MEDIUM,
            FontCache.FontFamily.SANS_SERIF_LIGHT
    };

    /**
     * Holds the index of the next photo to show. It is static, so the rotation continues across
     * new controllers.
     */
    private static int photoIndex = 0;

    MainPageController(SelfieMasterActivity activity) {
        this.activity = activity;
        adjustBackgroundMargin(activity);
        applyTopInset(activity);
        setup();
        Log.i("SelfieMaster", "SelfieManager created");
    }

    private void setBackgroundRes(int resId) {
        setBackgroundDrawable(activity.getResources().getDrawable(resId, null));
    }

    /**
     * Example: on a 1080x1920 screen with a 720x1400 drawable, the scale is 1.5 and bgHeight is
     * 2100. The overflow is then 180, so topMargin drops by 180. Full-screen-ratio screens are
     * left untouched.
     */
    private void adjustBackgroundMargin(Activity activity) {
        if (ScreenUtils.isFullScreenRatio(activity)) {
            return;
        }
        Size screenSize = ScreenUtils.getRealScreenSize(activity);
        Drawable d = activity.getResources().getDrawable(photoIds[0], null);

        int bgHeight = d.getIntrinsicHeight();
        // The image is treated as scaled to the screen width, so its height scales by the same
        // factor.
        if (screenSize.getWidth() != d.getIntrinsicWidth()) {
            float scale = (float) screenSize.getWidth() / (float) d.getIntrinsicWidth();
            bgHeight = (int) (d.getIntrinsicHeight() * scale);
        }

        int diff = bgHeight - screenSize.getHeight();
        if (diff > 0) {
            View bgEffect = activity.findViewById(R.id.selfie_master_main_page_bg_effect);
            // Only RelativeLayout parameters are adjusted; any other layout type keeps its margin.
            if (bgEffect.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bgEffect.getLayoutParams();
                layoutParams.topMargin -= diff;
                bgEffect.setLayoutParams(layoutParams);
            }
        }
    }

    private void startIntent(Intent intent) {
        AppUtils.launchIntent(activity, intent);
    }

    private void setBackgroundDrawable(Drawable drawable) {
        ImageView bgEffect = (ImageView) activity.findViewById(R.id.selfie_master_main_page_bg_effect);
        bgEffect.setImageDrawable(drawable);
    }

    /**
     * A null intent, which comes only from an uninstalled ZENIMOJI, means nothing is started and
     * no event is logged.
     */
    private void launchFeature(SelfieFeature selfieFeature) {
        Intent intent = buildIntent(selfieFeature);
        if (intent == null) {
            return;
        }
        startIntent(intent);
        logLaunch(selfieFeature);
    }

    private Intent buildIntent(SelfieFeature selfieFeature) {
        // The intent targets the feature's own activity class first. ZENIMOJI later replaces this
        // with an external component.
        Intent intent = new Intent(activity, selfieFeature.getActivityClass());
        if (selfieFeature == SelfieFeature.CAMERA) {
            intent.setAction("action_mode_camera");
        } else if (selfieFeature == SelfieFeature.VIDEO) {
            intent.setAction("action_mode_video");
        } else if (selfieFeature == SelfieFeature.MINI_MOVIE) {
            // MINI_MOVIE and COLLAGE return directly with their extras, so these are the only
            // branches that add extras beyond an action.
            intent.putExtra("MiniMovieMode", 1002);
            intent.putExtra("TITLE_RES_ID", R.string.main_page_mini_movie_text);
            intent.putExtra("NEXT_STRING_RES_ID", R.string.ppk_action_bar_next_movie);
            intent.putExtra("NEXT_ACTIVITY_CLASS", MicroMovieActivity.class);
            intent.putExtra("CAMERA_MODE", false);
            // Casts the application to MicroFilmImpl, which fails with ClassCastException if the
            // application is any other type.
            intent.putExtra("MAX_COUNT", ((MicroFilmImpl) activity.getApplication()).maxMovieCount);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            return intent;
        } else if (selfieFeature == SelfieFeature.COLLAGE) {
            intent.putExtra("TITLE_RES_ID", R.string.main_page_collage_text);
            intent.putExtra("NEXT_STRING_RES_ID", R.string.ppk_action_bar_next);
            intent.putExtra("NEXT_ACTIVITY_CLASS", CollageActivity.class);
            intent.putExtra("CAMERA_MODE", false);
            intent.putExtra("DISPLAY_AS_NUMBER", false);
            intent.putExtra("PHOTO_BUFFER", true);
            // The collage intent always caps the count at nine, unlike mini movie, which reads its
            // cap from the application.
            intent.putExtra("MAX_COUNT", 9);
            return intent;
        } else if (selfieFeature == SelfieFeature.ZENIMOJI) {
            if (!ZenimojiChecker.isZenimojiInstalled(activity)) {
                return null;
            }
            intent.setClassName("com.teltario.zenimoji", "com.teltario.zenimoji.main.ZeniMainActivity");
            intent.putExtra("FROM_SELFIEMASTER", true);
        }
        return intent;
    }

    private void applyTopInset(Activity activity) {
        // Devices with a notch hide the system UI and push the title down by the status bar
        // height. Other devices just set the fullscreen window flag.
        if (DeviceInfo.hasNotch(activity)) {
            AppUtils.hideSystemUi(activity);
            int statusBarHeight = ScreenUtils.getStatusBarHeight(activity);
            View titleLayout = activity.findViewById(R.id.selfie_master_main_page_title);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
            // The height is added to the existing margin, so it relies on running once, as the
            // constructor does.
            layoutParams.topMargin += statusBarHeight;
            titleLayout.setLayoutParams(layoutParams);
        } else {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void setup() {
        setupTitle();
        setupClickListeners();
    }

    /**
     * Concatenates the pieces, then gives each piece its font span by offset. For example, pieces
     * "Selfie" and "Master" get spans [0,6) medium and [6,12) light.
     */
    private void setupTitle() {
        String[] titles = activity.getResources().getStringArray(R.array.selfiemaster_mainpage_title_piece_array);
        String title = "";
        for (String s : titles) {
            title = title + s;
        }
        // The mismatch is checked before any span is set, so fontStyles[i] cannot go out of range
        // below.
        if (titles.length != fontStyles.length) {
            throw new IllegalStateException("Title piece length = " + titles.length + ", num of fonts = " + fontStyles.length + "  Mismatch!");
        }
        SpannableString sString = new SpannableString(title);
        int prevLength = 0;
        for (int i = 0; i < titles.length; i++) {
            sString.setSpan(FontCache.getTypefaceSpan(fontStyles[i]), prevLength, prevLength + titles[i].length(), 0);
            prevLength += titles[i].length();
        }
        ((TextView) activity.findViewById(R.id.main_page_title)).setText(sString);
    }

    private void setupClickListeners() {
        // Views absent from the current layout are skipped rather than failing.
        for (int i = 0; i < SelfieFeature.featureItems.length; i++) {
            View view = activity.findViewById(SelfieFeature.featureItems[i].resourceId);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    private void cycleBackground() {
        setBackgroundRes(photoIds[photoIndex]);
        // Wraps around, so after index 4 the next photo shown is index 0.
        photoIndex = (photoIndex + 1) % photoIds.length;
    }

    void refreshBackground() {
        cycleBackground();
    }

    private void logLaunch(SelfieFeature feature) {
        AnalyticsUtils.sendEvent("SelfieMaster", "LaunchFeature", feature.name());
    }

    public void logDispatch() {
        Log.i("SelfieMaster", "SelfieManager dispatch");
    }

    @Override
    public void onClick(View view) {
        launchFeature(SelfieFeature.fromResourceId(view.getId()));
    }
}
