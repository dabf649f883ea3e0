/*
 * Lets the user edit the avatar of the user passed in the "user" extra. They can pick a palette
 * color, rename the text avatar, upload a picked image, or reset to the default. Each edit only
 * replaces the in-memory avatar field and rebinds the header. Nothing is persisted until finish,
 * which runs saveAvatar through the ProgressHelper; the SaveTask result is handled in
 * onEvent(SaveTask), which sets the activity result and then really closes. Image uploads run on
 * the core executor as an UploadTask whose Uri becomes a UriAvatar. The avatar field is kept
 * across recreation through saveState and setupContent.
 */
package com.sellerio.lib.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatButton;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.contacts.ContactHeader;
import com.sellerio.lib.androidex.ProgressHelper;
import com.sellerio.lib.androidex.TaskResult;
import com.sellerio.lib.avatar.Avatar;
import com.sellerio.lib.avatar.AvatarDrawable;
import com.sellerio.lib.avatar.AvatarDrawableFactory;
import com.sellerio.lib.avatar.AvatarImageFactory;
import com.sellerio.lib.avatar.AvatarModel;
import com.sellerio.lib.avatar.AvatarSize;
import com.sellerio.lib.avatar.AvatarSource;
import com.sellerio.lib.avatar.AvatarView;
import com.sellerio.lib.avatar.UriAvatar;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.AppConstants;
import com.sellerio.lib.core.AppEventLogger;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.RequestCodes;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.ui.RadioGroupHolder;
import com.sellerio.lib.util.Dialogs;
import com.sellerio.sdk.utils.ObjectUtils;
import com.sellerio.lib.util.Tasks;
import com.sellerio.lib.util.ValueHolder;
import com.sellerio.lib.util.ViewUtils;

import bolts.Continuation;
import bolts.Task;

import java.util.concurrent.Callable;

import org.apmem.tools.layouts.FlowLayout;

public class AvatarEditorActivity extends AuthenticatedActivity {

    /**
     * Contract of the object placed under the "result" extra when a save succeeds.
     */
    public interface EditorResult extends Parcelable {

        boolean isSuccess();

        Avatar getAvatar();

    }

    /**
     * Subject of the edit, read from the "user" extra; its getAvatar value is the baseline that
     * finish compares the edited avatar against.
     */
    private User user;
    /**
     * Passed unchanged to avatarImageFactory.uploadAvatar for every upload.
     */
    private String uploadPath;
    /**
     * Current edited avatar, either a text AvatarModel or a UriAvatar; null after a reset, in
     * which case the header shows defaultAvatar.
     */
    private Avatar avatar;
    /**
     * Text avatar built from the user's data; it is the display fallback and the base that
     * getTextAvatar edits when the current avatar is not a text model.
     */
    private AvatarModel defaultAvatar;
    private AvatarImageFactory avatarImageFactory;

    private ContactHeader contactHeader;
    private RadioGroupHolder colorPicker;
    private AppCompatButton uploadButton;

    /**
     * Runs the save and upload tasks with a progress dialog; its hasTask checks keep a second save
     * or upload from starting while one is pending.
     */
    private ProgressHelper lifecycleHelper;

    @Override
    protected int getToolbarLayoutId() {
        return R.layout.sf__overlay_action_bar;
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);
        setContentView(R.layout.sf__avatar_editor_activity);

        Intent intent = getIntent();
        user = intent.getParcelableExtra("user");
        uploadPath = intent.getStringExtra("uploadPath");

        avatarImageFactory = CoreManager.getInstance().getAvatarLoader();
        lifecycleHelper = new ProgressHelper(this);
        defaultAvatar = avatarImageFactory.fromTextData(user);

        // A recreated activity restores the in-progress edit instead of falling back to the stored
        // avatar, so unsaved changes survive rotation.
        if (savedInstanceState != null) {
            avatar = savedInstanceState.getParcelable("avatar");
        } else {
            avatar = user.getAvatar();
        }

        getActionBarCompat().setDisplayHomeAsUpEnabled(true);

        View headerContainer = findViewById(R.id.contact_info_header);
        contactHeader = new ContactHeader(headerContainer, this, contactSelectListener);
        contactHeader.setActionMode(null);

        FlowLayout colorView = (FlowLayout) findViewById(R.id.color_palette);
        colorPicker = new RadioGroupHolder(colorView, AppConstants.avatarColors, colorListener);

        Button resetButton = (Button) findViewById(R.id.reset_button);
        resetButton.setOnClickListener(resetClickListener);

        uploadButton = (AppCompatButton) findViewById(R.id.upload_button);
        uploadButton.setOnClickListener(uploadClickListener);

        // Both calls read avatar and defaultAvatar, so they must come after those fields are set
        // above.
        showName();
        bindHeader();
    }

    @Override
    protected void onContentShown() {
        super.onContentShown();
        // Paired with end() in onContentHidden. begin runs after the superclass step and end
        // runs before it, so the helper is attached only inside that span.
        lifecycleHelper.begin(this);
    }

    @Override
    protected void onContentHidden() {
        lifecycleHelper.end(this);
        super.onContentHidden();
    }

    @Override
    protected void saveState(Bundle outState) {
        super.saveState(outState);
        // May store null after a reset; setupContent restores the same value.
        outState.putParcelable("avatar", avatar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean result;

        switch (item.getItemId()) {
            // The Up arrow goes through finish, so a changed avatar is saved before the screen
            // closes.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void finish() {
        // If the edit differs from the stored avatar, a non-cancelable save starts and the real
        // close waits for onEvent(SaveTask); otherwise the activity closes at once. A second
        // finish during the save starts nothing new because of the hasTask check.
        Avatar originalAvatar = user.getAvatar();

        if (!ObjectUtils.equals(avatar, originalAvatar)) {
            if (!lifecycleHelper.hasTask(SaveTask.class)) {
                Task<Void> task = saveAvatar();

                lifecycleHelper.prepare(task, new SaveTask())
                    .setMessage(R.string.sf__Saving)
                    .setCancelable(false)
                    .execute();
            }
        } else {
            super.finish();
        }
    }

    @Override
    protected void setAccount(ThemeColorizer colorizer) {
        super.setAccount(colorizer);
        int primaryColor = colorizer.getPrimaryColor();
        setStatusBarColor(primaryColor);
        int primaryShade = colorizer.getPrimaryShade();
        ViewUtils.tintButton(uploadButton, primaryColor, primaryShade);
    }

    /**
     * Sets RESULT_OK with the new avatar only on success and shows an error message on failure.
     * Either way it calls super.finish directly, bypassing the change check in finish, so the
     * screen closes even when saving failed.
     */
    @Subscribe
    public void onEvent(SaveTask event) {
        if (event.isSucceeded()) {
            Intent data = new Intent();
            data.putExtra("result", new ParcelableEditorResult(true, avatar));
            setResult(RESULT_OK, data);
        } else if (event.hasError()) {
            ActivityNavigator.showError(this, R.string.sf__avatar_editor_update_failed);
            event.printError();
        }

        super.finish();
    }

    /**
     * Picks the save path by comparing the edited user's jid with the session jid. Each
     * continuation logs an analytics event and returns the original task, so its success or error
     * still reaches SaveTask.
     */
    private Task<Void> saveAvatar() {
        final CoreManager core = CoreManager.getInstance();

        String localJid = core.requireSession().getJid();

        // Captures the avatar as it was when the save started, for use inside the continuation.
        final Avatar original = avatar;

        // Own profile goes through the profile sync, a contact's avatar through the contact store.
        if (user.jid.equals(localJid)) {
            ValueHolder<Avatar> syncAvatar = new ValueHolder<>(avatar);
            Task<Void> updateTask = core.getPresenceTracker().updateProfile(null, syncAvatar);

            return updateTask.continueWithTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) throws Exception {
                    AppEventLogger logger = core.getEventLogger();
                    if (original instanceof AvatarModel) {
                        logger.logOwnAvatarTextSet();
                    } else if (avatar instanceof UriAvatar) {
                        logger.logOwnAvatarPhotoSet();
                    }
                    return task;
                }
            });
        } else {
            return core.getContactManager().updateContactAvatar(user.jid, user.name, avatar)
                .continueWithTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        AppEventLogger logger = core.getEventLogger();
                        if (avatar instanceof AvatarModel) {
                            logger.logRemoteAvatarTextUpdated();
                        } else if (avatar instanceof UriAvatar) {
                            logger.logRemotePhotoUpdated();
                        }
                        return task;
                    }
                });
        }
    }

    private Avatar getShownAvatar() {
        return avatar != null
            ? avatar
            : defaultAvatar;
    }

    private AvatarModel getTextAvatar() {
        // Name and color edits start from the current text avatar, or from defaultAvatar when the
        // current one is a photo or null. Example: with a UriAvatar shown, choosing palette index
        // 3 makes avatar defaultAvatar.withColor(3), replacing the photo.
        if (avatar instanceof AvatarModel) {
            return (AvatarModel) avatar;
        } else {
            return defaultAvatar;
        }
    }

    private void showName() {
        AvatarModel model = getTextAvatar();
        contactHeader.setName(model.name);
    }

    /**
     * Called after every edit. The avatar source reads the fields live, so rebinding picks up the
     * new value. The palette shows the model's color or no selection for a photo, and the name is
     * editable only for text avatars.
     */
    private void bindHeader() {
        contactHeader.bind(new ContactHeader.ContactHeaderBinder() {
            @Override
            public AvatarSource getAvatarSource() {
                return avatarProvider;
            }

            @Override
            public void bindAvatar(AvatarView view) {
                AvatarDrawableFactory factory = CoreManager.getInstance().getAvatarDrawableFactory();
                AvatarDrawable old = view.getContent();
                // Hands the previous drawable back to the factory before a new one is created for
                // the same view.
                if (old != null) {
                    factory.recycle(old);
                }
                view.setContent(factory.create(avatarProvider, AvatarSize.LARGE));
            }
        });

        Avatar content = getShownAvatar();

        if (content instanceof AvatarModel) {
            AvatarModel model = (AvatarModel) content;
            colorPicker.selectById(model.color);
        } else {
            colorPicker.clearSelection();
        }

        contactHeader.setNameEnabled(content instanceof AvatarModel);
    }

    private void pickImage() {
        Intent request = new Intent(Intent.ACTION_GET_CONTENT);
        request.setType("image/*");

        CoreManager core = CoreManager.getInstance();
        core.getActivityTracker().allowExternalActivity();

        startActivityForResult(request, RequestCodes.PICK_IMAGE);
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);

        // Only a successful pick with a non-null Uri starts an upload; a cancelled pick leaves the
        // avatar unchanged.
        if (requestCode == RequestCodes.PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) {
                    uploadAvatar(uri);
                }
            }
        }
    }

    private void uploadAvatar(Uri uri) {
        // A pick while an upload is pending is ignored; unlike the save, the upload dialog can be
        // cancelled.
        if (!lifecycleHelper.hasTask(UploadTask.class)) {
            Task<Uri> task = createUploadTask(uri);

            lifecycleHelper.prepare(task, new UploadTask())
                .setMessage(R.string.sf__my_account_upload_avatar_progress)
                .setCancelable(true)
                .execute();
        }
    }

    @Subscribe
    public void onEvent(UploadTask result) {
        // The avatar becomes the Uri returned by the upload, not the picked one, and is only
        // persisted later by finish. bindHeader clears the palette selection because a UriAvatar
        // is not a text model.
        if (result.isSucceeded()) {
            Uri uri = result.requireResult();

            avatar = new UriAvatar(uri);
            bindHeader();
        } else if (result.hasError()) {
            result.printError();

            ActivityNavigator.showError(this);
        }
    }

    private Task<Uri> createUploadTask(final Uri uri) {
        // uploadAvatar runs inside the callable submitted with the core executor; its returned Uri
        // is the task result.
        return Tasks.runCallableOnMain(CoreManager.getInstance().getExecutor(),
            new Callable<Uri>() {
                @Override
                public Uri call() throws Exception {
                    return avatarImageFactory.uploadAvatar(uri, uploadPath);
                }
            });
    }

    private final ContactHeader.ContactSelectListener contactSelectListener =
        new ContactHeader.ContactSelectListener() {
            @Override
            public void onNameChanged(String name) {
                // Renaming turns a photo or reset avatar back into a text avatar based on
                // defaultAvatar.
                avatar = getTextAvatar().withName(name);
                bindHeader();
            }
        };

    private final RadioGroupHolder.OnSelectionListener colorListener =
        new RadioGroupHolder.OnSelectionListener() {
            @Override
            public void onSelected(int index) {
                // The palette index becomes the model color, which bindHeader then reselects
                // with selectById.
                avatar = getTextAvatar().withColor(index);
                bindHeader();
            }
        };

    private final View.OnClickListener resetClickListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset happens only after the user confirms. A null avatar makes the header
                // and name fall back to defaultAvatar, and finish saves that null if the stored
                // avatar was not null.
                Dialogs.DecisionDialogListener listener = new Dialogs.DecisionDialogListener() {
                    @Override
                    public void onAccepted() {
                        avatar = null;
                        showName();
                        bindHeader();
                    }
                };

                Dialogs.showDecisionDialog(AvatarEditorActivity.this,
                    R.string.sf__avatar_editor_reset_confirm,
                    listener);
            }
        };

    private final View.OnClickListener uploadClickListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        };

    /**
     * Reads the activity's fields on every call rather than copying them, so the header always
     * reflects the latest edit.
     */
    private final AvatarSource avatarProvider = new AvatarSource() {

        @Override
        public Avatar getImage() {
            return avatar;
        }

        @Override
        public AvatarModel getFallbackText() {
            return defaultAvatar;
        }

        @Override
        public Boolean getOnline() {
            return null;
        }
    };

    /**
     * Writes success as 1 or 0 and then the avatar; the Parcel constructor reads them in the same
     * order.
     */
    private static class ParcelableEditorResult implements EditorResult {

        public static final Parcelable.Creator<EditorResult> CREATOR = new Parcelable.Creator<EditorResult>() {
            @Override
            public EditorResult createFromParcel(Parcel in) {
                return new ParcelableEditorResult(in);
            }

            @Override
            public EditorResult[] newArray(int size) {
                return new ParcelableEditorResult[size];
            }
        };

        private final boolean success;
        private final Avatar avatar;

        public ParcelableEditorResult(boolean success, Avatar avatar) {
            this.success = success;
            this.avatar = avatar;
        }

        @Override
        public boolean isSuccess() {
            return success;
        }

        @Override
        public Avatar getAvatar() {
            return avatar;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(success ? 1 : 0);
            dest.writeParcelable(avatar, flags);
        }

        private ParcelableEditorResult(Parcel in) {
            success = in.readInt() > 0;
            avatar = in.readParcelable(Avatar.class.getClassLoader());
        }
    }

    /**
     * Marker result types. Each class is both the key for hasTask and the event type routed to the
     * matching onEvent.
     */
    private static class SaveTask extends TaskResult<Void> {
    }

    private static class UploadTask extends TaskResult<Uri> {

    }

}
