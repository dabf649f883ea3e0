/*
 * Shows a small chooser of attachment sources and turns a tap into an intent for the caller to
 * launch. The constructor builds one intent each for photo capture, video capture, image picking
 * and picking any file. onCreateView lists only the sources that apply, and each list item carries
 * an id from 1 to 4 that onItemClick maps back to one of those intents. For a photo, a temp file
 * is created and shared with the camera apps as a content Uri. The caller gets the intent plus an
 * AttachmentUris and later passes them to resolveResult, which revokes the grant and picks the
 * result Uri.
 */
package com.sellerio.lib.activity.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sellerio.lib.LibConfig;
import com.sellerio.lib.R;
import com.sellerio.lib.androidex.ChooserAdapter;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.lib.util.DensityUtils;
import com.sellerio.lib.util.ListViews;
import com.sellerio.sdk.utils.Preconditions;

import java.io.File;

public class AttachmentPickerDialog extends DialogFragment {

    /**
     * The fragment manager does not keep this field when it recreates the dialog, so it must be
     * set again on the instance getOrCreate returns. While it is null, a tap only dismisses the
     * dialog.
     */
    private AttachmentPickerListener pickListener;

    /**
     * The ids 1 to 4 are the ones passed to ChooserBuilder.addItem in onCreateView, and both
     * places must stay in step; any other id throws. dismiss() runs before anything else, so the
     * dialog closes even when no listener is set or the photo file cannot be created.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            dismiss();

            if (pickListener != null) {
                if (id == 1) {
                    CoreManager core = CoreManager.getInstance();
                    // A new temp file is made for each tap. When the cache returns null, a storage
                    // error is shown and the listener is never called.
                    File photoFile = core.getCache().createTempFile("photo", ".jpg");

                    if (photoFile != null) {
                        // The content Uri goes to the camera app as EXTRA_OUTPUT. The plain file
                        // Uri goes back to the caller, which reads the written photo from it.
                        Uri contentUri = core.getFileUriProvider().getUriForFile(photoFile);
                        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                        // Read and write access is granted to every app that can handle the
                        // capture intent, because the camera app writes straight into the content
                        // Uri.
                        grantToIntentApps(view.getContext(), photoIntent, contentUri);

                        Uri fileUri = Uri.fromFile(photoFile);
                        AttachmentUris attachmentUris = new AttachmentUris(contentUri, fileUri);
                        pickListener.onAttachmentPicked(photoIntent, attachmentUris);
                    } else {
                        ActivityNavigator.showStorageError(view.getContext());
                    }
                } else if (id == 2) {
                    pickListener.onAttachmentPicked(videoIntent, null);
                } else if (id == 3) {
                    pickListener.onAttachmentPicked(imageIntent, null);
                } else if (id == 4) {
                    pickListener.onAttachmentPicked(anyFileIntent, null);
                } else {
                    throw new RuntimeException("unknown item id");
                }
            }
        }
    };

    /**
     * Each intent is built once per dialog and reused on every tap. putExtra on the photo intent
     * replaces the EXTRA_OUTPUT left by the previous tap.
     */
    private final Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    private final Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    private final Intent imageIntent;
    private final Intent anyFileIntent;

    public AttachmentPickerDialog() {
        photoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        photoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Below API 19 the generic ACTION_GET_CONTENT is used. From API 19 on,
        // ACTION_OPEN_DOCUMENT opens the system document picker. Both intents ask only for
        // openable content.
        String action = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                ? Intent.ACTION_GET_CONTENT
                : Intent.ACTION_OPEN_DOCUMENT;

        imageIntent = new Intent(action);
        imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
        imageIntent.setType("image/*");

        anyFileIntent = new Intent(action);
        anyFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        anyFileIntent.setType("*/*");
    }

    public static AttachmentPickerDialog getOrCreate(Activity activity, String tag) {
        AttachmentPickerDialog dialog = (AttachmentPickerDialog) activity.getFragmentManager().findFragmentByTag(tag);
        return dialog == null ? new AttachmentPickerDialog() : dialog;
    }

    public void setListener(AttachmentPickerListener listener) {
        this.pickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sf__choose_attachment_dialog, container, false);
        Context context = rootView.getContext();

        PackageManager packageManager = context.getPackageManager();
        ChooserAdapter.ChooserBuilder builder = new ChooserAdapter.ChooserBuilder(context);

        // The camera and video items appear only when some activity resolves their intent. The
        // gallery item always appears, and the any-file item only when
        // LibConfig.otherAttachmentsEnabled is set.
        if (photoIntent.resolveActivity(packageManager) != null) {
            builder.addItem(1, R.drawable.sf__ic_camera_alt_grey600_24dp, R.string.sf__attachment_source_take_photo);
        }
        if (videoIntent.resolveActivity(packageManager) != null) {
            builder.addItem(2, R.drawable.sf__ic_theaters_grey600_24dp, R.string.sf__attachment_source_record_video);
        }
        builder.addItem(3, R.drawable.sf__ic_image_grey600_24dp, R.string.sf__attachment_source_gallery);
        if (LibConfig.otherAttachmentsEnabled) {
            builder.addItem(4, R.drawable.sf__ic_insert_drive_file_grey600_24dp, R.string.sf__attachment_source_other);
        }
        ChooserAdapter adapter = builder.build();

        ListView listView = (ListView) rootView.findViewById(R.id.list);
        listView.setOnItemClickListener(itemClickListener);

        // Shrink the list to the widest item, but never beyond the layout width.
        int iconPadding = (int) DensityUtils.dpToPx(8.0F);
        int lastWidth = listView.getLayoutParams().width;
        int calculatedWidth = ListViews.measureMaxItemWidth(context, adapter) + iconPadding;

        listView.getLayoutParams().width = Math.min(calculatedWidth, lastWidth);
        // The adapter is set after the width is changed, so the list is first laid out at the
        // reduced width.
        listView.setAdapter(adapter);

        return rootView;
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window is changed before the dialog's content view is set, which requestFeature
        // needs. The dialog has no dim and no title and sits at the bottom-left corner.
        // Gravity.LEFT stays on the left even in right-to-left layouts.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = Preconditions.checkNotNull(dialog.getWindow());

        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.getAttributes().gravity = Gravity.LEFT | Gravity.BOTTOM;

        return dialog;
    }

    /**
     * Grants are made per package, on top of the flags already set on the intent, and they last
     * until revokeGrant removes them.
     */
    private static void grantToIntentApps(Context context, Intent anyIntent, Uri uri) {
        for (String packageName : AndroidCompat.listActivityPackages(context, anyIntent)) {
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    private static void revokeGrant(Context context, Uri uri) {
        // This removes read and write access to the Uri from every package it was granted to.
        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    // Prefers the file written by the camera; otherwise the data returned by the picker.
    public static Uri resolveResult(Context context, Intent resultIntent, AttachmentUris attachmentUris) {
        // The grant on the photo's content Uri is revoked first, so camera apps lose access once
        // the result has arrived. The method returns null when there are no AttachmentUris, the
        // intent is null, and the intent carries no data.
        if (attachmentUris != null && attachmentUris.contentUri != null) {
            revokeGrant(context, attachmentUris.contentUri);
        }
        if (attachmentUris != null && attachmentUris.fileUri != null) {
            return attachmentUris.fileUri;
        } else if (resultIntent != null) {
            Uri resultUri = resultIntent.getData();
            if (resultUri != null) {
                return resultUri;
            }
        }
        return null;
    }

    public interface AttachmentPickerListener {
        /**
         * attachmentUris is non-null only for the photo item; the other sources pass null.
         */
        void onAttachmentPicked(Intent intent, AttachmentUris attachmentUris);
    }
}
