/*
 * Shows one page of the media viewer. onCreate unpacks the item's extras from the fragment
 * arguments and fills the shared screen-size statics once. onCreateView binds the views and starts
 * loading, and the host activity then drives the page through timer and selection callbacks. Still
 * images load in two stages: Glide decodes a screen-sized preview into the ImageView, and its
 * listener hands that bitmap to the SubsamplingScaleImageView for zooming. Videos and GIFs only
 * get a thumbnail built on a background thread. Subclasses supply the zoom rate, the load-error
 * handling and the content display.
 */
package com.teltario.mediaviewer.b;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.teltario.mediaviewer.MediaControlCallback;
import com.teltario.mediaviewer.a.PhotoPagerAdapter;
import com.teltario.mediaviewer.d.MediaCursorWrapper;
import com.teltario.mediaviewer.e.DisplayMode;
import com.teltario.photopicker.ThumbnailLoader;
import com.teltario.selfiemaster.R;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;

public abstract class BasePhotoFragment extends Fragment implements View.OnClickListener,
        MediaControlCallback.MediaSelectionListener, MediaControlCallback.TimerListener,
        SubsamplingScaleImageView.OnImageEventListener {
    protected static final String TAG = "a";
    /**
     * These three values are static, so every page shares them. The first onCreate that finds any
     * of them null sets all three, and the load paths unbox them, so they must be set before any
     * load runs.
     */
    public static Integer sMaxSize;
    public static Integer sScreenHeight;
    public static Integer sScreenWidth;
    protected PhotoPagerAdapter mAdapter;
    protected Bitmap mBitmap;
    protected String mContentType;
    /**
     * When true, the next large-image load runs even for an unchanged URI, then clears the flag
     * without recording the URI.
     */
    private boolean mForceReload = false;
    protected MediaControlCallback mHost;
    protected int mImageHeight;
    protected int mImageWidth;
    /**
     * Listener for every Glide preview load. In Glide's contract, returning true means the
     * listener has placed the result itself. Returning false lets Glide put the resource, or the
     * error drawable, into the ImageView.
     */
    protected RequestListener mImageLoadListener = new RequestListener<File, Bitmap>() {
        @Override
        public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
            Log.d("MediaViewer", "OnResourceReady: entry");
            if (resource != null) {
                // Small images are enlarged before display. On an out-of-memory error or any other
                // failure, it falls back to letting the subsampling view decode the file, and
                // returns false so Glide shows the unscaled bitmap.
                if (BasePhotoFragment.this.mIsSmallImage) {
                    float scale = computeSmallImageScale(resource.getWidth(), resource.getHeight());
                    try {
                        resource = Bitmap.createScaledBitmap(resource, (int) (((float) resource.getWidth()) * scale), (int) (((float) resource.getHeight()) * scale), false);
                    } catch (OutOfMemoryError ex) {
                        Log.d("MediaViewer", "OnResourceReady: createScaledBitmap error: " + ex.getMessage());
                        BasePhotoFragment.this.loadSubsampledImage();
                        return false;
                    } catch (Exception ex2) {
                        Log.d("MediaViewer", "OnResourceReady: createScaledBitmap exception: " + ex2.getMessage());
                        BasePhotoFragment.this.loadSubsampledImage();
                        return false;
                    }
                }
                // Glide applies the EXIF orientation when it decodes the file.
            }
            // With no host (the view has been destroyed), it returns false and lets Glide set the
            // bitmap itself.
            if (BasePhotoFragment.this.mHost == null) {
                return false;
            }
            BasePhotoFragment.this.mHost.setMediaListAnimated(BasePhotoFragment.this, true);
            // A recycled bitmap cannot be drawn, so the subsampling view is pointed at the file
            // instead.
            if (!resource.isRecycled()) {
                BasePhotoFragment.this.mPreviewImage.setImageBitmap(resource);
                // Only still images keep the decoded bitmap and pass it on for zooming. The
                // subsampling view stays hidden for videos and GIFs.
                if (!(BasePhotoFragment.this.isVideo() || BasePhotoFragment.this.isGif())) {
                    BasePhotoFragment.this.mBitmap = resource;
                    BasePhotoFragment.this.loadSubsampledImage();
                }
            } else {
                Log.d("MediaViewer", "onResourceReady() but resource is Recycled, File= " + model.getName());
                BasePhotoFragment.this.loadSubsampledImage();
            }
            // Reports the file path to the host, marked as loaded successfully.
            if (BasePhotoFragment.this.mHost != null) {
                BasePhotoFragment.this.mHost.setFilePathAndReload(model.getAbsolutePath(), true);
            }
            return true;
        }

        @Override
        public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
            Log.e("MediaViewer", BasePhotoFragment.TAG + ": Glide: onException, file =  " + model.getAbsolutePath());
            Log.e("MediaViewer", BasePhotoFragment.TAG + ": Glide: onException, exception =  " + e);
            if (BasePhotoFragment.this.mHost != null) {
                BasePhotoFragment.this.mHost.setFilePathAndReload(model.getAbsolutePath(), false);
            }
            // The subclass's answer decides whether Glide applies the error drawable set in
            // loadGlideImage. A false result lets Glide apply it.
            return BasePhotoFragment.this.handleLoadError();
        }

        // The ratio is the larger of image-to-screen width and image-to-screen height. At or below
        // two thirds, the scale is screen width / 1000 × 3. Below 1, it is screen width / 1000 ×
        // 1.5. Otherwise it stays 1. Example on a 1080×1920 screen: 540×960 gives ratio 0.5, scale
        // 3.24, about 1749×3110; 900×1600 gives ratio 0.83, scale 1.62.
        private float computeSmallImageScale(int width, int height) {
            float scale = 1.0f;
            float ratio = Math.max(((float) width) / ((float) BasePhotoFragment.sScreenWidth.intValue()), ((float) height) / ((float) BasePhotoFragment.sScreenHeight.intValue()));
            if (ratio <= 0.6666667f) {
                scale = (((float) BasePhotoFragment.sScreenWidth.intValue()) / 1000.0f) * 3.0f;
            } else if (ratio > 0.6666667f && ratio < 1.0f) {
                scale = (((float) BasePhotoFragment.sScreenWidth.intValue()) / 1000.0f) * 1.5f;
            }
            Log.d("MediaViewer", "getScaleForSmallImage: iWidth=" + width + ", iHeight=" + height + ", scale=" + scale);
            return scale;
        }
    };
    protected Intent mIntent;
    protected boolean mIsCurrent;
    protected boolean mIsSmallImage;
    /**
     * Holds the URI of the last large-image load, so repeated loads of the same URI skip Glide.
     */
    private String mLastLoadedUri = "";
    protected float mMaxScale;
    protected String mOrientation;
    protected String mPhotoPath = "";
    protected String mPhotoPathCopy = "";
    protected String mDateModified = "";
    protected ImageView mPreviewImage;
    protected ImageButton mPlayButton;
    protected boolean mPlaying;
    protected int mPosition;
    protected boolean mReady;
    protected SubsamplingScaleImageView mSubsamplingView;
    protected boolean mShowSpinner;
    protected String mUri;

    protected abstract boolean handleLoadError();

    protected abstract float getFitToOriginRate();

    protected abstract void showContent();

    @Override
    public void onReady() {
    }

    @Override
    public void onPreviewLoadError(Exception e) {
    }

    @Override
    public void onImageLoaded() {
    }

    @Override
    public void onImageLoadError(Exception e) {
    }

    @Override
    public void onTileLoadError(Exception e) {
    }

    /**
     * The host's popFragment decides whether this page is the current one. Without a host, the
     * page is never current.
     */
    private void refreshCurrent() {
        boolean current;
        if (this.mHost == null) {
            current = false;
        } else {
            current = this.mHost.popFragment(this);
        }
        setCurrent(current);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity must implement MediaControlCallback, or the cast throws. When there is no
        // activity yet, nothing is bound and no load starts.
        View photoView = inflater.inflate(R.layout.mediaviewer_fragment_view, container, false);
        Log.i("MediaViewer", TAG + ": onCreateView(), mPosition: " + this.mPosition);
        this.mHost = (MediaControlCallback) getActivity();
        if (this.mHost == null) {
            Log.e("MediaViewer", TAG + ": Activity must be a derived class of PhotoViewActivity");
        } else {
            bindViews(photoView);
            loadGlideImage();
            // Only the page at the host's current index shows its content now. Other pages wait
            // for onTimeout.
            if (this.mHost.getCurrentIndex() == this.mPosition) {
                showContent();
            }
            updatePlayButton();
        }
        return photoView;
    }

    protected void bindViews(View photoView) {
        this.mPreviewImage = (ImageView) photoView.findViewById(R.id.mediaviewer_frg_preview_image);
        this.mPreviewImage.setOnClickListener(this);
        this.mSubsamplingView = (SubsamplingScaleImageView) photoView.findViewById(R.id.mediaviewer_frg_subsampling_photo_view);
        this.mSubsamplingView.setOnImageEventListener(this);
        this.mSubsamplingView.setOnClickListener(this);
        // Maximum zoom is the requested scale times the fit-to-origin rate. getFitToOriginRate
        // re-reads the file bounds, so mPhotoPath must already be set from onCreate.
        this.mSubsamplingView.setMaxScale(this.mMaxScale * getFitToOriginRate());
        this.mSubsamplingView.setDoubleTapZoomScale(getFitToOriginRate());
        this.mSubsamplingView.setMaxTileSize(512);
        // -1 is the library's setting for taking the rotation from the file's EXIF data.
        this.mSubsamplingView.setOrientation(-1);
        // The tag stores path plus modification date. loadSubsampledImage and isLoadedFor compare
        // it to avoid setting the same image twice.
        this.mSubsamplingView.setTag(this.mPhotoPath + this.mDateModified);
        this.mPlayButton = (ImageButton) photoView.findViewById(R.id.mediaviewer_frg_play_btn);
        this.mPlayButton.setOnClickListener(this);
        refreshCurrent();
        this.mPlaying = false;
    }

    @Override
    public void onItemSelected(MediaCursorWrapper cursor) {
        Log.w("MediaViewer", TAG + ": onCursorChanged() mPosition = " + this.mPosition);
        this.mAdapter = this.mHost.getAdapter();
        if (this.mAdapter == null) {
            Log.e("MediaViewer", TAG + ": onCursorChanged() mAdapter = null");
        } else if (cursor.moveToPosition(this.mPosition)) {
            boolean samePath;
            String newUri = cursor.getUri();
            String newPhotoPath = cursor.getContentData();
            String newContentType = cursor.getContentType();
            cursor.getThumbnailId();
            String newDateModified = cursor.getDateModified();
            Log.w("MediaViewer", TAG + ": onCursorChanged() mPosition = " + this.mPosition + " , newUri = " + newUri);
            // compareTo returning 0 means the strings are equal. A null on either side counts as a
            // changed path.
            if (newPhotoPath != null && this.mPhotoPath != null && newPhotoPath.compareTo(this.mPhotoPath) == 0) {
                samePath = true;
            } else {
                samePath = false;
            }
            if (this.mDateModified.equals(newDateModified) && samePath) {
                return;
            }
            // Clearing mReady and mBitmap makes isLoadedFor false and stops loadSubsampledImage
            // from reusing the previous file's bitmap.
            this.mReady = false;
            this.mBitmap = null;
            this.mUri = newUri;
            this.mPhotoPath = newPhotoPath;
            this.mDateModified = newDateModified;
            this.mContentType = newContentType;
            // Zoom limits are recomputed because the new file can have different dimensions.
            this.mSubsamplingView.setMaxScale(this.mMaxScale * getFitToOriginRate());
            this.mSubsamplingView.setDoubleTapZoomScale(getFitToOriginRate());
            loadGlideImage();
            updatePlayButton();
        }
    }

    protected void updatePlayButton() {
        if (this.mPlayButton != null && this.mUri != null) {
            boolean video = isVideo();
            // Only videos show the play button.
            this.mPlayButton.setVisibility(video ? View.VISIBLE : View.GONE);
        }
    }

    protected void loadGlideImage() {
        Log.v("MediaViewer", TAG + ": loadGlideImage(), position=" + this.mPosition);
        // Must run first, because mIsSmallImage and the image size choose the branch below.
        checkFileInformation();
        Log.v("MediaViewer", TAG + ": loadGlideImage(), mIsSmallImage=" + this.mIsSmallImage + ", mImageWidth=" + this.mImageWidth + ", mImageHeight=" + this.mImageHeight);
        // Videos and GIFs hide the subsampling view. A thumbnail is built on the thread pool, and
        // onPostExecute applies it on the UI thread.
        if (isVideo() || isGif()) {
            this.mSubsamplingView.setVisibility(View.GONE);
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... arg0) {
                    return ThumbnailLoader.loadThumbnail(BasePhotoFragment.this.getContext(), BasePhotoFragment.this.mPhotoPath);
                }

                @Override
                protected void onPostExecute(Bitmap thumbBitmap) {
                    // A missing thumbnail shows the broken-image icon and reports the path to the
                    // host as a failed load.
                    if (thumbBitmap == null) {
                        BasePhotoFragment.this.mPreviewImage.setImageResource(R.drawable.asus_gallery_photoicon_broken2);
                        // The host can be gone by the time the background work finishes, if the
                        // view was destroyed meanwhile.
                        if (BasePhotoFragment.this.mHost == null) {
                            return;
                        }
                        BasePhotoFragment.this.mHost.setFilePathAndReload(BasePhotoFragment.this.mPhotoPath, false);
                        return;
                    }
                    BasePhotoFragment.this.mPreviewImage.setImageBitmap(thumbBitmap);
                    if (BasePhotoFragment.this.mHost == null) {
                        return;
                    }
                    BasePhotoFragment.this.mHost.setFilePathAndReload(BasePhotoFragment.this.mPhotoPath, true);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            BitmapRequestBuilder<File, Bitmap> photoRequest;
            this.mSubsamplingView.setVisibility(View.VISIBLE);
            // Small images are requested on every call, with no size override, and are centred
            // without upscaling. The listener enlarges them afterwards.
            if (this.mIsSmallImage) {
                this.mPreviewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The signature carries the file's last-modified time, so a rewritten file gets a
                // new key and the RESULT disk cache serves no stale decode.
                photoRequest = Glide.with(this).load(new File(this.mPhotoPath)).asBitmap().format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.RESULT).signature(new MediaStoreSignature("", new File(this.mPhotoPath).lastModified(), 0)).listener(this.mImageLoadListener);
            } else if (!this.mLastLoadedUri.equals(this.mUri) || this.mForceReload) {
                if (this.mForceReload) {
                    this.mForceReload = false;
                } else {
                    this.mLastLoadedUri = this.mUri;
                }
                this.mPreviewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                photoRequest = Glide.with(this).load(new File(this.mPhotoPath)).asBitmap().format(DecodeFormat.PREFER_ARGB_8888).fitCenter().diskCacheStrategy(DiskCacheStrategy.RESULT).signature(new MediaStoreSignature("", new File(this.mPhotoPath).lastModified(), 0)).listener(this.mImageLoadListener).override(Math.max(sScreenWidth.intValue(), sScreenHeight.intValue()), Math.max(sScreenWidth.intValue(), sScreenHeight.intValue()));
            } else {
                return;
            }
            // The broken-photo drawable is what Glide shows when the listener's onException
            // returns false.
            photoRequest.error(R.drawable.asus_gallery_photoicon_broken).into(this.mPreviewImage);
        }
    }

    /**
     * Decodes only the image bounds, with no pixel allocation. An image is small only when both
     * sides are below the screen's. For example, on a 1080×1920 screen, 800×600 is small but
     * 1200×600 is large. A file that cannot be decoded reports non-positive sizes and is treated
     * as small.
     */
    protected void checkFileInformation() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(this.mPhotoPath).getAbsolutePath(), options);
        this.mImageHeight = options.outHeight;
        this.mImageWidth = options.outWidth;
        boolean large = this.mImageWidth >= sScreenWidth.intValue() || this.mImageHeight >= sScreenHeight.intValue();
        this.mIsSmallImage = !large;
        if (this.mImageHeight <= 0 || this.mImageWidth <= 0) {
            this.mIsSmallImage = true;
        }
        Log.v("MediaViewer", TAG + ": checkFileInformation(), mIsSmallImage=" + this.mIsSmallImage + ", mImageWidth=" + this.mImageWidth + ", mImageHeight=" + this.mImageHeight);
    }

    /**
     * The key is path plus date, and nothing is done if that key is already loaded. The decoded
     * preview bitmap is preferred; otherwise the view decodes the file path itself.
     */
    protected void loadSubsampledImage() {
        String panoramaImagePathAndDate = this.mPhotoPath + this.mDateModified;
        if (!isLoadedFor(panoramaImagePathAndDate)) {
            if (this.mBitmap != null) {
                this.mSubsamplingView.setTag(panoramaImagePathAndDate);
                this.mSubsamplingView.setImage(ImageSource.bitmap(this.mBitmap));
                return;
            }
            this.mSubsamplingView.setTag(panoramaImagePathAndDate);
            this.mSubsamplingView.setImage(ImageSource.uri(this.mPhotoPath));
        }
    }

    /**
     * True only when mReady is set, the view has an image and its key equals the given
     * path. With no view it is always false.
     */
    public boolean isLoadedFor(String path) {
        boolean hasImage;
        boolean theSamePath;
        boolean loaded = true;
        if (this.mSubsamplingView != null) {
            hasImage = this.mSubsamplingView.hasImage();
            theSamePath = path.equals(this.mSubsamplingView.getTag());
        } else {
            theSamePath = true;
            hasImage = false;
        }
        if (!this.mReady || !hasImage || !theSamePath) {
            loaded = false;
        }
        return loaded;
    }

    @Override
    public void onTimeout() {
        showContent();
        if (this.mHost.pushFragment(this)) {
            this.mHost.addSelectionListener(this);
        }
    }

    protected boolean isVideo() {
        // The type check ignores case, so "video/mp4" and "VIDEO/MP4" both count as video.
        return this.mContentType != null && this.mContentType.toLowerCase().startsWith("video");
    }

    protected boolean isGif() {
        return this.mContentType != null && this.mContentType.equalsIgnoreCase("image/gif");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshCurrent();
    }

    public void setCurrent(boolean current) {
        this.mIsCurrent = current;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("MediaViewer", TAG + ": onCreate ");
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }
        this.mIntent = bundle.getParcelable("arg-intent");
        this.mPosition = bundle.getInt("arg-position");
        this.mShowSpinner = bundle.getBoolean("arg-show-spinner");
        this.mMaxScale = bundle.getFloat("arg-max-scale-value");
        Log.e("MediaViewer", TAG + ": onCreate mPosition=" + this.mPosition);
        // The saved intent is used only when state was saved, the arguments held no intent, and
        // the saved bundle exists.
        if (!(savedInstanceState == null || this.mIntent != null || savedInstanceState.getBundle("com.android.mail.photo.fragments.PhotoViewFragment.INTENT") == null)) {
            this.mIntent = new Intent().putExtras(savedInstanceState.getBundle("com.android.mail.photo.fragments.PhotoViewFragment.INTENT"));
        }
        if (this.mIntent != null) {
            this.mUri = this.mIntent.getStringExtra("photo_uri");
            this.mPhotoPath = this.mIntent.getStringExtra("photo_path");
            this.mContentType = this.mIntent.getStringExtra("content_type");
            this.mOrientation = this.mIntent.getStringExtra("orientation");
            this.mDateModified = this.mIntent.getStringExtra("date_modified");
        }
        // An EXTRA_SMALL view size caps sMaxSize at 80% of the shorter screen side; otherwise it
        // is the longer side. For example, 1080×1920 gives 864 or 1920.
        if (sMaxSize == null || sScreenWidth == null || sScreenHeight == null) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            DisplayMode.SizeLevel imageSize = DisplayMode.viewSize;
            Log.e("MediaViewer", TAG + ": onCreate imageSize=" + imageSize);
            windowManager.getDefaultDisplay().getMetrics(dm);
            sScreenHeight = Integer.valueOf(dm.heightPixels);
            sScreenWidth = Integer.valueOf(dm.widthPixels);
            switch (imageSize) {
                case EXTRA_SMALL:
                    sMaxSize = Integer.valueOf((Math.min(dm.heightPixels, dm.widthPixels) * 800) / 1000);
                    break;
                default:
                    sMaxSize = Integer.valueOf(Math.max(dm.heightPixels, dm.widthPixels));
                    break;
            }
        }
        Log.e("MediaViewer", TAG + ": onCreate sScreenWidth=" + sScreenWidth + ", sScreenHeight=" + sScreenHeight);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.mIntent != null) {
            // Saved under the same key that onCreate restores from.
            outState.putParcelable("com.android.mail.photo.fragments.PhotoViewFragment.INTENT", this.mIntent.getExtras());
        }
    }

    @Override
    public void onResume() {
        Log.e("MediaViewer", TAG + ": onResume mPosition= " + this.mPosition);
        super.onResume();
        this.mHost.scheduleTimer(this.mPosition, this);
        this.mHost.addSelectionListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mHost.removeSelectionListener(this);
        this.mHost.cancelTimer(this.mPosition);
    }

    @Override
    public void onPreviewReleased() {
    }

    @Override
    public void onDestroyView() {
        Log.e("MediaViewer", TAG + ": onDestroyView mPosition= " + this.mPosition);
        if (this.mSubsamplingView != null) {
            this.mSubsamplingView.recycle();
            this.mSubsamplingView = null;
        }
        if (this.mBitmap != null) {
            this.mBitmap = null;
        }
        Glide.clear(this.mPreviewImage);
        this.mHost = null;
        this.mAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Play button: a video hands its path to the host, and anything else asks the host to
        // play the URI as a GIF. Any other click asks the host to refresh.
        if (this.mHost != null) {
            if (v.equals(this.mPlayButton)) {
                if (isVideo()) {
                    this.mHost.playVideo(this.mPhotoPath);
                } else {
                    this.mHost.playGif(this.mUri);
                }
            } else {
                this.mHost.refresh();
            }
        }
    }

    @Override
    public void onDetach() {
        Log.e("MediaViewer", TAG + ": onDetach mPosition= " + this.mPosition);
        super.onDetach();
    }
}
