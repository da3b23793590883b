/*
 * Shows one wallpaper picture full screen with its photographer, source link, download count,
 * license badges and like state, and lets the user like it, browse its tags, download it, set it
 * as wallpaper, share it or mail a screenshot report. The view is inflated in onCreateView, its
 * widgets are looked up in onViewCreated, the database helper and click handlers are set up in
 * onActivityCreated, and onResume fills in the data and loads the image, so each step relies on
 * fields the earlier ones set. Download, set-as-wallpaper and share all run through the inner
 * DownloadFileFromURL task, which saves the full-size file under external storage and then acts on
 * it in onPostExecute. When storage permission is missing, the chosen action is stored in
 * selectedAction and replayed once the permission result arrives.
 */
package info.pelrenor.hdwallpaper.imageviewer;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.anton46.collectionitempicker.CollectionPicker;
import com.anton46.collectionitempicker.Item;
import com.anton46.collectionitempicker.OnItemClickListener;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.HitBuilders;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.activities.MainViewActivity;
import info.pelrenor.hdwallpaper.activities.TagActivity;
import info.pelrenor.hdwallpaper.constants.Constants;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.db.DBHelper;
import info.pelrenor.hdwallpaper.models.v2.Picture;
import info.pelrenor.hdwallpaper.ui.SquareImageViewByHeight;
import info.pelrenor.hdwallpaper.ui.TouchImageView;
import info.pelrenor.hdwallpaper.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xyz.hanks.library.bang.SmallBangView;

/**
 * Page fragment for a single Picture. The picture and its position come from the package-private
 * constructor; the public no-argument constructor, which the framework uses when it re-creates a
 * fragment, leaves imageModel null, and setData handles that by leaving the screen.
 */
public class FullImageViewFragment extends Fragment {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * the two must agree or a granted permission never replays the pending action.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 1;
    public static final String OBJECT = "object";
    private final Matrix mMatrix = new Matrix();
    /**
     * Content URI of the saved file handed to the "Set As" chooser in showScrollableDialog.
     */
    Uri setWallpaperuri;
    private String TAG = "FullImageViewFragmentLog";
    private RectF mDisplayRect = new RectF();
    private Button btnReload;
    private TouchImageView imageView;
    private AppCompatImageView ivLike;
    private AppCompatImageView ivBack;
    private AppCompatImageView ivHash;
    private AppCompatImageView ivShare;
    private AppCompatImageView ivDownload;
    private AppCompatImageView ivSetAsWallpaper;
    private AppCompatImageView ivReport;
    private LinearLayout llProgress;
    private FrameLayout flControlles;
    private float mScaleFactor;
    private static final int DURATION = 30000;
    private static final int RightToLeft = 1;
    private static final int LeftToRight = 2;
    private int mDirection = RightToLeft;
    private boolean isAnimate = true;
    private Picture imageModel;
    private TextView tvDownloads;
    private TextView tvAuthor;
    private LinearLayout llCopyRights;
    private TextView tvLicence;
    private TextView tvSource;
    /**
     * Created in onActivityCreated; setData and the like button read and write the like state
     * through it, so neither may run before that callback.
     */
    private DBHelper dbHelper;
    private TextView tvImageInfo;
    /**
     * Full-screen download dialog opened by showProgressDialog before a download starts;
     * onProgressUpdate looks up its progress bar and onPostExecute dismisses it.
     */
    private Dialog cpDialog;
    /**
     * Action waiting on the storage permission: 1 is download, 2 is set as wallpaper, 3 is share.
     * Zero means none, and downloadImagebyAction then does nothing.
     */
    private int selectedAction = 0;
    private LinearLayout llLink;
    /**
     * Heart view whose selected flag mirrors whether the picture is stored as liked in dbHelper.
     */
    private SmallBangView smallBangLikeView;
    private int position = 0;

    public FullImageViewFragment() {
    }

    /**
     * Used when the pager builds a page; the model supplies every URL, label and id this fragment
     * shows or sends.
     */
    FullImageViewFragment(Picture imageModel, int position) {
        this.imageModel = imageModel;
        this.position = position;
    }

    private void animate() {
        updateDisplayRect();
        if (mDirection == RightToLeft) {
            this.animate(mDisplayRect.left, mDisplayRect.left - (mDisplayRect.right - imageView.getWidth()));
        } else {
            this.animate(mDisplayRect.left, 0);
        }
    }

    private void animate(float startOffset, float endOffset) {
        ValueAnimator animator = ValueAnimator.ofFloat(startOffset, endOffset);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (isAnimate) {
                    mMatrix.reset();
                    mMatrix.postScale(mScaleFactor, mScaleFactor);
                    mMatrix.postTranslate(value, 0);
                    imageView.setImageMatrix(mMatrix);
                }
            }
        });
        animator.setDuration(DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mDirection == RightToLeft) {
                    mDirection = LeftToRight;
                } else {
                    mDirection = RightToLeft;
                }
                animate();
            }
        });
        animator.start();
    }

    /**
     * Wires every button on the screen. The widgets must already be looked up by
     * getWidgetRefernaces, which is why this runs from onActivityCreated and not earlier.
     */
    private void bindEventHandler() {
        smallBangLikeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("i-button")
                        .setAction("like")
                        .build());
                // A selected heart means the picture is already stored as liked, so a click
                // removes it from the database and restores the normal icon at once.
                if (smallBangLikeView.isSelected()) {
                    smallBangLikeView.setSelected(false);
                    dbHelper.unlikeImage(imageModel.getId());
                    ivLike.setImageResource(R.drawable.ic_like_normal);
                } else {
                    // Liking stores the whole model serialized as JSON together with its id, so
                    // the liked entry can be shown later without reloading it from the server.
                    ObjectMapper objectMapper = new ObjectMapper();
                    objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

                    try {
                        // If serialization fails the stack trace is printed and the heart is still
                        // marked selected, even though nothing was written to the database.
                        dbHelper.likeImage(imageModel.getId(), objectMapper.writeValueAsString(imageModel));
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                    smallBangLikeView.setSelected(true);
                    // The pressed icon is set only after the burst animation ends, so the
                    // animation plays over the old icon first.
                    smallBangLikeView.likeAnimation(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            ivLike.setImageResource(R.drawable.ic_like_pressed);
                        }
                    });
                }
            }
        });
        ivSetAsWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The downloaded file is written to external storage, so each of the three storage
                // actions checks the permission first; without it the action number is stored and
                // the system prompt is shown.
                if (isStoragePermissionGranted()) {
                    AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("i-button")
                            .setAction("setwallpaper")
                            .build());
                    // Arguments are the full-size URL and "true", which DownloadFileFromURL reads
                    // as the set-as-wallpaper flag; with only two arguments the share flag stays
                    // false.
                    new DownloadFileFromURL().execute(Constants.IMAGE_MAIN_PATH + "application/upload/picture/" + imageModel.getImagePath(), "true");
                } else {
                    selectedAction = 2;
                    requestStroagePermission();
                }
            }
        });
        ivDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStoragePermissionGranted()) {
                    AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("i-button")
                            .setAction("download")
                            .build());
                    // "false" as the second argument makes the task only save the file and show a
                    // completion toast.
                    new DownloadFileFromURL().execute(Constants.IMAGE_MAIN_PATH + "application/upload/picture/" + imageModel.getImagePath(), "false");
                } else {
                    selectedAction = 1;
                    requestStroagePermission();
                }
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole hosting activity, not just this page.
                getActivity().finish();
            }
        });
        ivHash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("i-button")
                        .setAction("tag")
                        .setLabel("open")
                        .build());
                showTagsDialog();

            }
        });
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStoragePermissionGranted()) {
                    AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("i-button")
                            .setAction("share")
                            .build());
                    // Share passes "true" plus a third argument; the task treats any third
                    // argument as share, and its share branch is nested inside the
                    // set-as-wallpaper branch, so the "true" is required for sharing to happen.
                    new DownloadFileFromURL().execute(Constants.IMAGE_MAIN_PATH + "application/upload/picture/" +
                            imageModel.getImagePath(), "true", "share");
                } else {
                    selectedAction = 3;
                    requestStroagePermission();
                }
            }
        });
        ivReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("i-button")
                        .setAction("report")
                        .build());
                // A report is a screenshot of the current window sent by mail, see takeScreenshot.
                takeScreenshot();
            }
        });
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the image load after a failure; the button hides itself, and setImage's
                // error callback shows it again if the retry also fails.
                setImage();
                v.setVisibility(View.GONE);
            }
        });
        llLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only text that begins with "http" is opened, so an empty or plain-text source
                // never starts a browser intent. The tracker event below is sent on every click,
                // opened or not.
                if (tvSource.getText().toString().trim().length() > 0 &&
                        tvSource.getText().toString().startsWith("http")) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tvSource.getText().toString().trim()));
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        // Raised when no installed app can handle ACTION_VIEW for the link.
                        Toast.makeText(FullImageViewWithPager.getInstance(), "No application can handle this request. Please install a web browser", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("i-link")
                        .setAction("source")
                        .build());

            }
        });
    }

    /**
     * Replays the action chosen before the permission prompt, with the same arguments and tracker
     * events as the matching click handler.
     */
    private void downloadImagebyAction() {
        switch (selectedAction) {
            case 1:
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("i-button")
                        .setAction("download")
                        .build());
                new DownloadFileFromURL().execute(Constants.IMAGE_MAIN_PATH + "application/upload/picture/" + imageModel.getImagePath(), "false");

                break;
            case 2:
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("i-button")
                        .setAction("setwallpaper")
                        .build());
                new DownloadFileFromURL().execute(Constants.IMAGE_MAIN_PATH + "application/upload/picture/" + imageModel.getImagePath(), "true");

                break;
            case 3:
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("i-button")
                        .setAction("share")
                        .build());
                new DownloadFileFromURL().execute(Constants.IMAGE_MAIN_PATH + "application/upload/picture/" +
                        imageModel.getImagePath(), "true", "share");
                break;
        }
    }

    /**
     * Looks up every widget in the inflated layout; called from onViewCreated, and every other
     * method assumes these fields are set.
     */
    private void getWidgetRefernaces(View v) {
        imageView = (TouchImageView) v.findViewById(R.id.image);
        ivBack = (AppCompatImageView) v.findViewById(R.id.ivBack);
        ivHash = (AppCompatImageView) v.findViewById(R.id.ivHash);
        ivLike = (AppCompatImageView) v.findViewById(R.id.ivLike);
        ivShare = (AppCompatImageView) v.findViewById(R.id.ivShare);
        ivReport = (AppCompatImageView) v.findViewById(R.id.ivReport);
        ivSetAsWallpaper = (AppCompatImageView) v.findViewById(R.id.ivSetAsWallpaper);
        ivDownload = (AppCompatImageView) v.findViewById(R.id.ivDownload);
        tvAuthor = (TextView) v.findViewById(R.id.tvAuthor);
        tvLicence = (TextView) v.findViewById(R.id.tvLicence);
        tvDownloads = (TextView) v.findViewById(R.id.tvDownloads);
        tvSource = (TextView) v.findViewById(R.id.tvSource);
        tvImageInfo = (TextView) v.findViewById(R.id.tvImageInfo);
        llCopyRights = (LinearLayout) v.findViewById(R.id.llCopyRights);
        llProgress = (LinearLayout) v.findViewById(R.id.llProgress);
        llLink = (LinearLayout) v.findViewById(R.id.llLink);
        flControlles = (FrameLayout) v.findViewById(R.id.flController);
        btnReload = (Button) v.findViewById(R.id.btnReload);
        btnReload.setTypeface(AppController.bariolBold);
        smallBangLikeView = (SmallBangView) v.findViewById(R.id.like_heart);
    }

    /**
     * The result comes back to this fragment's onRequestPermissionsResult because the fragment,
     * not the activity, makes the request.
     */
    private void requestStroagePermission() {
        this.requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_WRITE_STORAGE
        );
    }

    /**
     * Fills the text fields, like state and license badges from imageModel. Runs on each onResume,
     * so a like changed elsewhere shows up when the page returns.
     */
    private void setData() {

        // A null model happens when the fragment was re-created through the no-argument
        // constructor; the screen then closes and the main activity is opened instead.
        if (imageModel == null) {
            getActivity().finish();
            getActivity().startActivity(new Intent(getActivity(), MainViewActivity.class));
            return;
        }
        tvAuthor.setText(imageModel.getPhotographerName());
        tvSource.setText(imageModel.getPhotoSourceLink());
        // Any stored entry for this id means the picture is liked; null means not liked.
        String imageData = dbHelper.getImageData(imageModel.getId());
        if (imageData == null) {
            ivLike.setImageResource(R.drawable.ic_like_normal);
            smallBangLikeView.setSelected(false);
        } else {
            ivLike.setImageResource(R.drawable.ic_like_pressed);
            smallBangLikeView.setSelected(true);
        }
        tvDownloads.setText(imageModel.getTotalDownloads());
        String[] split = imageModel.getCopyrightTitle().split("\\|");
        tvLicence.setText(split[0]);
        // Cleared first so repeated calls from onResume do not pile up duplicate badges.
        llCopyRights.removeAllViews();
        if (split.length > 1) {
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // Margins of 5 pixels on each side, shared by every badge view.
            linearLayoutParams.setMargins(5, 0, 5, 0);
            for (int count = 1; count < split.length; count++) {
                SquareImageViewByHeight imageView = new SquareImageViewByHeight(getActivity());
                // Codes are matched without regard to case; a code not in this list still adds a
                // badge view, just with no image set.
                if (split[count].equalsIgnoreCase("by")) {
                    imageView.setImageResource(R.drawable.by);
                } else if (split[count].equalsIgnoreCase("nc")) {
                    imageView.setImageResource(R.drawable.nc);
                } else if (split[count].equalsIgnoreCase("nd")) {
                    imageView.setImageResource(R.drawable.nd);
                } else if (split[count].equalsIgnoreCase("sa")) {
                    imageView.setImageResource(R.drawable.sa);
                } else if (split[count].equalsIgnoreCase("cc0")) {
                    imageView.setImageResource(R.drawable.zero);
                } else if (split[count].equalsIgnoreCase("rr")) {
                    imageView.setImageResource(R.drawable.rr);
                }
                llCopyRights.addView(imageView, linearLayoutParams);
            }
        }
    }

    /**
     * Loads the picture into the zoomable view with Picasso. The "load_hd" preference, false by
     * default, chooses the full-size image over the 720 thumbnail, and the info label is shown
     * only for the thumbnail case.
     */
    private void setImage() {
        if (imageModel == null) {
            return;
        }
        // Shows a plain background while the new image loads, so a previous picture is not left on
        // screen.
        imageView.setImageResource(R.drawable.black_rounded_bg);

        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("load_hd", false)) {
            tvImageInfo.setVisibility(View.GONE);

        } else {
            tvImageInfo.setVisibility(View.VISIBLE);
        }
        // Tapping the picture toggles the control overlay between visible and gone.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flControlles.getVisibility() == View.VISIBLE)
                    flControlles.setVisibility(View.GONE);
                else
                    flControlles.setVisibility(View.VISIBLE);
            }
        });
        showProgress();
        // For example with "load_hd" off and an image path of "a.jpg", the URL ends in
        // "application/upload/picture/thumb_720/a.jpg"; with it on, the "thumb_720/" part is left
        // out.
        String url = Constants.IMAGE_MAIN_PATH +
                (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("load_hd", false) ?
                        "application/upload/picture/" :
                        "application/upload/picture/thumb_720/") +
                imageModel.getImagePath();
        Picasso.with(FullImageViewWithPager.getInstance())
                .load(url)
                .into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        btnReload.setVisibility(View.GONE);
                        hideProgress();
                        // Resets the zoom so the freshly loaded picture starts at its normal
                        // scale.
                        imageView.setZoom(1f);
                    }

                    @Override
                    public void onError() {
                        hideProgress();
                        btnReload.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * The translucent status flag is set only on API 21 and above.
     */
    private void setTranprentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Shares the saved file as image/jpeg through a chooser, with the app name as subject and a
     * fixed promotional text.
     */
    private void shareWallpaper(File file) {

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, "Hello! Download app from Play Store for many other amazing HD Wallpapers. " +
                "visit: http://get-app.example/wallpapers");
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
        startActivity(Intent.createChooser(share, "Share Wallpaper"));
    }

    /**
     * Opens the non-cancelable full-screen download dialog with its progress at 0 and two
     * thumbnails of the picture, a 360 one in the circle and a 720 one as background. Any
     * exception is printed, leaving cpDialog possibly unset or not shown.
     */
    private void showProgressDialog() {
        try {
            cpDialog = new Dialog(FullImageViewWithPager.getInstance(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            cpDialog.setContentView(R.layout.dialog_download);
            CircleImageView imageView = (CircleImageView) cpDialog.findViewById(R.id.profile_image);
            CircularProgressBar cpProgress = (CircularProgressBar) cpDialog.findViewById(R.id.cpProgress);
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            cpDialog.setCancelable(false);
            cpDialog.show();
            cpProgress.setProgress(0);
            Picasso.with(FullImageViewWithPager.getInstance())
                    .load(Constants.IMAGE_MAIN_PATH +
                            "application/upload/picture/thumb_360/" + imageModel.getImagePath())
                    .into(imageView);
            TextView textView = (TextView) cpDialog.findViewById(R.id.tvDownload);
            textView.setTypeface(AppController.bariolBold);
            ImageView ivBg = (ImageView) cpDialog.findViewById(R.id.ivBg);
            Picasso.with(FullImageViewWithPager.getInstance())
                    .load(Constants.IMAGE_MAIN_PATH +
                            "application/upload/picture/thumb_720/" + imageModel.getImagePath())
                    .into(ivBg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers the saved file to any app that accepts ACTION_ATTACH_DATA under a "Set As" chooser;
     * the result returns with request code 86, which onActivityResult matches.
     */
    private void showScrollableDialog(String filename) {
        try {
            // The file path is turned into a content URI through Utils; if that or starting the
            // chooser throws, the catch block sets the wallpaper directly instead.
            this.setWallpaperuri = Utils.getImageContentUri(FullImageViewWithPager.getInstance(), new File(filename));

            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(setWallpaperuri, "image/*");
            intent.putExtra("jpg", "image/*");
            startActivityForResult(Intent.createChooser(intent, "Set As"), 86);
        } catch (Exception e) {
            // Fallback path: WallpaperManager reads the saved file as the new wallpaper, and the
            // success toast is shown right away since there is no result callback here.
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(FullImageViewWithPager.getInstance());
            try (FileInputStream stream = new FileInputStream(new File(filename))) {
                wallpaperManager.setStream(stream);
                Toast.makeText(FullImageViewWithPager.getInstance(), "Wallpaper successfully changed.", Toast.LENGTH_SHORT).show();
            } catch (IOException ioe) {
                // eat exception here
            }
        }
    }

    /**
     * Shows the picture's tags in a picker dialog; tapping a tag opens TagActivity for it.
     */
    private void showTagsDialog() {
        final Dialog dialog = new Dialog(FullImageViewWithPager.getInstance(), R.style.Base_Theme_AppCompat_Dialog_Alert);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_tag);
        CollectionPicker picker = (CollectionPicker) dialog.findViewById(R.id.picker);

        // Each tag becomes an item with its id and its text trimmed and upper-cased; a picture
        // with no tags gives an empty picker.
        List<Item> items = new ArrayList<>();
        for (int count = 0; count < imageModel.getTags().size(); count++) {
            items.add(new Item(imageModel.getTags().get(count).getId(), imageModel.getTags().get(count).getTag().toUpperCase().trim()));
        }
        picker.setItems(items);
        picker.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onClick(Item item, int position) {
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Tag")
                        .setAction("open")
                        .setLabel(item.text)
                        .build());
                // TagActivity receives the tag's text as "tag_name" and its id as "tag_id".
                Intent intent = new Intent(getActivity(), TagActivity.class);
                intent.putExtra("tag_name", item.text);
                intent.putExtra("tag_id", item.id);
                startActivity(intent);
            }
        });
        // The dialog is shown only while the activity exists and is not finishing.
        try {
            if (getActivity() != null && !getActivity().isFinishing())
                dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Captures the current window as a JPEG in a reports folder under external storage and opens a
     * mail chooser with it attached, so a user can report the picture.
     */
    private void takeScreenshot() {

        // Timestamp used as the file name, for example "2024-01-31_13-05-09.jpg" style; two
        // reports in the same second share one file.
        CharSequence sdf = android.text.format.DateFormat.format("yyyy-MM-dd_HH-mm-ss", new Date());

        try {
            // The folder is "<external storage>/<app name>/reports/", created with its parents
            // when missing.
            File mFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + FullImageViewWithPager.getInstance().getString(R.string.app_name) + "/reports/");
            if (!mFolder.exists()) {
                mFolder.mkdirs();
            }


            // An empty ".nomedia" file keeps the media scanner from adding these screenshots to
            // the gallery.
            File noMedia = new File(mFolder, ".nomedia");
            if (!noMedia.exists()) {
                noMedia.createNewFile();
            }

            String mPath = mFolder.getAbsolutePath() + "/" + sdf + ".jpg";
            View v1 = getActivity().getWindow().getDecorView().getRootView();
            // The drawing cache holds a bitmap of the whole decor view; it is copied with
            // createBitmap before the cache is turned off, since turning it off may release that
            // bitmap.
            v1.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);
            File imageFile = new File(mPath);

            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();
            // The email address, subject with the app name and version, body and attachment are
            // placed in the intent, and the chooser lets the user pick a mail app.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/image");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    "Report " + FullImageViewWithPager.getInstance().getString(R.string.app_name) + " version: " + AppController.VERSION);
            intent.putExtra(Intent.EXTRA_TEXT, "Enter content");

            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imageFile.getAbsolutePath()));
            startActivity(Intent.createChooser(intent, "Report Image using mail..."));

        } catch (Throwable e) {
            // Several error may come out with file handling or OOM
            e.printStackTrace();
        }
    }

    private void updateDisplayRect() {
        mDisplayRect.set(0, 0, imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight());
        mMatrix.mapRect(mDisplayRect);
    }

    /**
     * Tells the server that the picture was downloaded by posting its id to
     * "picture_detail/download". The response body is ignored; errors are only printed.
     */
    private void updateDownload(final int pictureId) {
        // Volley sends the request on its own queue, so this can be called from the download
        // task's background thread.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Constants.MAIN_PATH + "picture_detail/download", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {

            // Every request carries a "Hashkey" header computed by Utils.getKeyHash.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Hashkey", Utils.getKeyHash(FullImageViewWithPager.getInstance()));
                return params;
            }

            // Form parameter "ID" with the picture id as text.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("ID", String.valueOf(pictureId));
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Exceptions are caught here so a dialog that was never created or already detached does not
     * crash onPostExecute.
     */
    public void dismissProgressDialog() {
        try {
            cpDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null check covers calls made before getWidgetRefernaces has run.
     */
    void hideProgress() {
        if (llProgress != null)
            llProgress.setVisibility(View.GONE);
    }

    /**
     * On API 23 and above the write-storage permission is checked at runtime; any result other
     * than granted returns false.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Runs after onViewCreated, so the widgets exist when bindEventHandler attaches listeners;
     * dbHelper is also created here, before onResume needs it.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTranprentStatusBar();
        dbHelper = new DBHelper(FullImageViewWithPager.getInstance());
        bindEventHandler();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setNavigationBarColor(Color.BLACK);
        }
    }

    /**
     * Request code 86 is the one used by the "Set As" chooser in showScrollableDialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result shows the success toast.
        if (requestCode == 86 && resultCode == Activity.RESULT_OK) {
            Toast.makeText(FullImageViewWithPager.getInstance(), "Wallpaper successfully changed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from the container are not applied to
        // the root view.
        return inflater.inflate(R.layout.activity_full_imageview, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Handles the answer to requestStroagePermission. A grant replays the stored action; a denial
     * or an empty result array shows a dialog explaining why the permission is needed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadImagebyAction();
                } else {
                    // Ok just closes, Retry asks again, and Settings opens this app's details page
                    // so the user can grant the permission there.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("To download wallpapers permission is required to write in external storage.");
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.setNegativeButton(
                            "Retry",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    requestStroagePermission();
                                }
                            });
                    builder.setNeutralButton(
                            "Settings",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent();
                                    intent.setAction(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", FullImageViewWithPager.getInstance().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;

        }
    }

    /**
     * Each resume sends a screen view with the name "Image~FullImageViewFragment", then refreshes
     * the data and reloads the image.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppController.getInstance().getDefaultTracker().setScreenName("Image~" + getClass().getSimpleName());
        AppController.getInstance().getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
        setData();
        setImage();
    }

    /**
     * Only looks up widgets here; handlers are bound later in onActivityCreated.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getWidgetRefernaces(view);
    }

    /**
     * Null check covers calls made before the widgets are looked up.
     */
    void showProgress() {
        if (llProgress != null)
            llProgress.setVisibility(View.VISIBLE);
    }



    /**
     * Downloads the full-size picture to external storage with progress shown in the download
     * dialog, then saves, sets or shares it. Arguments: [0] the URL, [1] "true" or "false" for
     * set-as-wallpaper, and an optional [2] whose presence alone means share.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {


        /**
         * Parsed from argument [1]; Boolean.parseBoolean gives false for anything but "true" in
         * any case.
         */
        boolean isSetWallpaper = false;
        /**
         * Full path of the saved file, set in doInBackground and read in onPostExecute.
         */
        String file_name = "";
        /**
         * Set only when the download throws; a file that already exists counts as success without
         * any network access.
         */
        boolean isDownloadFailed = false;

        /**
         * Runs off the main thread, so it only touches fields of this task and the network and
         * file system; all UI work waits for onPostExecute.
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            // The file name is the last URL segment, for example ".../picture/abc.jpg" gives
            // "abc.jpg".
            String imagePath = f_url[0].substring(f_url[0].lastIndexOf('/') + 1, f_url[0].length());


            // mkdirs on the ".tmp" folder also creates the parent "<app name>" folder, which the
            // output file below is written into.
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                    FullImageViewWithPager.getInstance().getString(R.string.app_name) + "/.tmp");
            if (!f.exists()) {
                f.mkdirs();
            }

            if (f_url.length > 2) {
                isShare = true;
            } else {
                isShare = false;
            }

            // For the example above the file is "<external storage>/<app name>/hd_abc.jpg".
            file_name = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                    FullImageViewWithPager.getInstance().getString(R.string.app_name) + "/hd_" + imagePath;
            File file = new File(file_name);
            isSetWallpaper = Boolean.parseBoolean(f_url[1]);
            // An existing file is reused, so repeated downloads of the same picture skip the
            // network and also skip the server download count.
            if (!file.exists()) {
                try {
                    URL url = new URL(f_url[0]);
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    // getting file length
                    int lenghtOfFile = connection.getContentLength();

                    // input stream to read file - with 8k buffer
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);

                    // Output stream to write file
                    OutputStream output = new FileOutputStream(file_name);

                    // Reads in 1024-byte chunks and writes each one out as it arrives.
                    byte data[] = new byte[1024];

                    long total = 0;

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called; without a length there is none
                        if (lenghtOfFile > 0) {
                            // For example 512000 of 1024000 bytes gives 50; total is a long, so
                            // total*100 does not overflow for files larger than about 21 MB.
                            publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        }

                        // writing data to file
                        output.write(data, 0, count);
                    }
                    // Reported only after the whole body has been read; a download that fails
                    // midway lands in the catch block and is not counted.
                    updateDownload(Integer.parseInt(imageModel.getId()));

                    // flushing output
                    output.flush();

                    // closing streams
                    output.close();
                    input.close();

                } catch (Exception e) {
                    // The partial file is deleted; otherwise the exists check would later treat it
                    // as a finished download.
                    file.delete();
                    isDownloadFailed = true;
                    e.printStackTrace();
                    AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("ERROR")
                            .setAction("Download-Image")
                            .setLabel(e.getMessage())
                            .build());
                }
            }
            return null;
        }


        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // The bar is looked up on each update and given the percent parsed back from the
            // published text.
            CircularProgressBar cpProgress = (CircularProgressBar) cpDialog.findViewById(R.id.cpProgress);
            cpProgress.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // The dialog is closed first in every case, success or failure.
            dismissProgressDialog();
            if (!isDownloadFailed) {
                // Asks the media scanner to index the saved file so it appears in the gallery.
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file_name)));
                FullImageViewWithPager.getInstance().sendBroadcast(scanIntent);
                // Share requests also set the wallpaper flag, so the share check sits inside this
                // branch; a plain set-as-wallpaper request has no third argument and reaches
                // showScrollableDialog.
                if (isSetWallpaper) {
                    if (isShare) {
                        File file = new File(file_name);
                        shareWallpaper(file);
                        AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("ImageDownoad")
                                .setAction("Download")
                                .setLabel("Completed + Share")
                                .build());
                    } else {
                        showScrollableDialog(file_name);
                        AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("ImageDownoad")
                                .setAction("Download")
                                .setLabel("Completed + Set as Wallpaper")
                                .build());
                    }
                } else {
                    Utils.showToast(FullImageViewWithPager.getInstance(), "Download Completed.");
                    AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("ImageDownoad")
                            .setAction("Download")
                            .setLabel("Completed")
                            .build());
                    // Counts down successful plain downloads in the "imageDownloadCount"
                    // preference, starting from AppController's downloadCount. For example with
                    // downloadCount 3 the stored values go 2, 1, then 0 shows an interstitial ad
                    // and resets to 3.
                    int count = PreferenceManager.
                            getDefaultSharedPreferences(FullImageViewWithPager.getInstance()).
                            getInt("imageDownloadCount", AppController.getInstance().downloadCount)
                            - 1;
                    if (count == 0) {
                        FullImageViewWithPager.getInstance().showInterstitalAd();
                        count = AppController.getInstance().downloadCount;
                    }
                    PreferenceManager.
                            getDefaultSharedPreferences(FullImageViewWithPager.getInstance())
                            .edit().putInt("imageDownloadCount", count).apply();
                }
            } else {
                // Shown only when the download threw; the tracker also logs the failure.
                Utils.showToast(FullImageViewWithPager.getInstance(), "Download Failed.");
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ImageDownoad")
                        .setAction("Download")
                        .setLabel("Failed")
                        .build());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created on the main thread before doInBackground starts, so cpDialog
            // exists by the time progress is published.
            showProgressDialog();
        }

        /**
         * Set in doInBackground from the argument count and read in onPostExecute.
         */
        boolean isShare = false;
    }

}
