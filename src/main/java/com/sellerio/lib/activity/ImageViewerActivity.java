/*
 * Shows one image attachment full screen, with pinch zoom, a tap that hides or shows the action
 * bar, a retry button on failure and a menu action that saves the image. A headless fragment
 * tagged "loader" does the loading and holds the bitmap and load state. setupContent reuses that
 * fragment when the fragment manager still holds it and otherwise creates it from the "image"
 * intent extra. onContentShown attaches the listener and then either shows the bitmap the fragment
 * already has or starts a load, and onContentHidden detaches the listener. Saving reads the
 * attachment from the intent again and queues it on the shared download cache once the storage
 * permission is granted.
 */
package com.sellerio.lib.activity;

import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.image.ImageFragment;
import com.sellerio.lib.activity.image.ImageFragment.ImageListener;
import com.sellerio.lib.activity.image.ImageFragment.LoadState;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.RequestCodes;
import com.sellerio.lib.message2.MediaAttachment;
import com.sellerio.lib.util.MenuItemBuilder;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.ViewUtils;

public class ImageViewerActivity extends AuthenticatedActivity {
    private ImageView imageView;
    private ProgressBar progressBar;
    private View errorPanel;

    private ActionBar actionBar;
    private MenuItem saveMenuItem;
    /**
     * Adds zoom and tap handling to imageView. It has to be told through update() whenever the
     * drawable changes.
     */
    private uk.co.senab.photoview.PhotoViewAttacher zoomer;

    /**
     * Owns the load request, the state and the loaded bitmap, so this activity keeps no image
     * state of its own.
     */
    private ImageFragment loaderFragment;

    @Override
    protected int getToolbarLayoutId() {
        return R.layout.sf__overlay_action_bar;
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);
        setContentView(R.layout.sf__image_viewer_activity);

        actionBar = getActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // On first launch the bundle is null and the bar is shown. After recreation it keeps
        // whatever the last tap left it as, which saveState stored under "show-action-bar".
        boolean showActionBar = savedInstanceState == null ||
                savedInstanceState.getBoolean("show-action-bar");
        if (!showActionBar)
            actionBar.hide();

        imageView = (ImageView) findViewById(R.id.image);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        errorPanel = findViewById(R.id.error_panel);
        Button tryAgain = (Button)errorPanel.findViewById(R.id.try_again_button);
        tryAgain.setOnClickListener(tryAgainListener);

        // The tap listener is attached here, so a tap toggles the action bar only, and that
        // visibility is what saveState records.
        zoomer = new uk.co.senab.photoview.PhotoViewAttacher(imageView);
        zoomer.setOnViewTapListener(viewTapListener);

        // the loader fragment is reused if it is still attached
        FragmentManager fm = getFragmentManager();
        loaderFragment = (ImageFragment)fm.findFragmentByTag("loader");

        // A fresh fragment is built only when none is found by tag. A missing "image" extra fails
        // the precondition check here.
        if (loaderFragment == null) {
            MediaAttachment image = getIntent().getParcelableExtra("image");
            Preconditions.checkNotNull(image);

            loaderFragment = new ImageFragment();
            // The request is set before the fragment is added, so onContentShown can call load()
            // on it straight away.
            loaderFragment.setRequest(image);

            fm.beginTransaction()
                    .add(loaderFragment, "loader")
                    .commit();
        }
    }

    @Override
    protected void onContentShown() {
        super.onContentShown();
        // The listener is set here and cleared in onContentHidden, so fragment callbacks reach
        // this activity only between those two calls.
        loaderFragment.setListener(imageListener);

        // A bitmap already held by the fragment is shown at once without a reload. Only the IDLE
        // state starts a load. LOADING and FAILED are left to the listener callbacks and the retry
        // button.
        Bitmap bitmap = loaderFragment.getBitmap();
        if (bitmap != null)
            imageListener.onLoaded(bitmap);
        else if (loaderFragment.getState() == LoadState.IDLE) {
            loaderFragment.load();
        }
    }

    @Override
    protected void onContentHidden()
    {
        // Cleared before the superclass runs, so a load that finishes while hidden does not touch
        // these views.
        loaderFragment.setListener(null);
        super.onContentHidden();
    }

    @Override
    protected void saveState(Bundle outState) {
        // Read back in setupContent to restore the bar after recreation.
        outState.putBoolean("show-action-bar", actionBar.isShowing());
        super.saveState(outState);
    }

    @Override
    protected boolean populateOptionsMenu(Menu menu) {
        saveMenuItem = new MenuItemBuilder(menu)
                .withId(R.id.sf__menu_action_save)
                .withTitle(R.string.sf__chat_message_menu_save_to_gallery)
                .showAsAction()
                .build();
        // The menu may be built before or after the image arrives. If it comes first, the item
        // stays hidden until imageListener.onLoaded makes it visible. If it comes later, the
        // drawable check here shows it.
        boolean hasImage = imageView.getDrawable() != null;
        saveMenuItem.setVisible(hasImage);

        return super.populateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean processed = true;

        if (id == android.R.id.home) {
            finish();
        }
        else if (id == R.id.sf__menu_action_save)
        {
            saveImage();
        } else {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    // saves the image to the gallery, asking for the storage permission first if needed
    private void saveImage()
    {
        // Without the permission the request is only started. onRequestPermissionsResult calls
        // saveImage again once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0)
        {
            ActivityCompat.requestPermissions(
                    this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    RequestCodes.STORAGE_PERMISSION);
        }
        else {
            try {
                // The attachment is read again from the launch intent rather than taken from the
                // fragment. Its url, name, type and key go to the download cache.
                MediaAttachment image = getIntent().getParcelableExtra("image");
                String fileName = image.getDisplayName();
                String contentType = image.getMimeType();
                String encrytionKey = image.encryptionKey;
                CoreManager.getInstance().getDownloadCache().enqueueDownload(image.url, fileName, contentType, encrytionKey);
            } catch (Exception ex) {
                ex.printStackTrace();
                ActivityNavigator.showError(ImageViewerActivity.this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        if (requestCode == RequestCodes.STORAGE_PERMISSION) {
            // Only the first grant result is checked, and a denial does nothing further.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    private final ImageListener imageListener = new ImageListener() {
        @Override
        public void onLoaded(final Bitmap bitmap) {
            progressBar.setVisibility(View.GONE);
            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            imageView.setImageDrawable(drawable);
            // Recomputes the zoom state for the new drawable. Without it the attacher keeps the
            // old image's bounds.
            zoomer.update();

            // allow users to save the image
            if (saveMenuItem != null)
                saveMenuItem.setVisible(true);

            // Reports to the caller that the image was shown.
            setResult(RESULT_OK);
        }

        @Override
        public void onStateChanged(LoadState oldState, LoadState newState) {
            // The progress bar is visible only in LOADING and the error panel only in FAILED.
            // Every other state hides both.
            boolean showProgress = newState == LoadState.LOADING;
            ViewUtils.setVisible(progressBar, showProgress);

            boolean showError = newState == LoadState.FAILED;
            ViewUtils.setVisible(errorPanel, showError);
        }

        @Override
        public void onFailed() {
        }
    };

    private final uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener viewTapListener = new uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener() {
        @Override
        public void onViewTap(View view, float x, float y) {
            if (actionBar.isShowing())
                actionBar.hide();
            else
                actionBar.show();
        }
    };

    private final View.OnClickListener tryAgainListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reloads the same request held by the fragment. The state callbacks then swap the
            // error panel for the progress bar.
            loaderFragment.load();
        }
    };

}
