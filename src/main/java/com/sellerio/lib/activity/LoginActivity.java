/*
 * Runs the sign-in screen, or forwards at once to the next screen when the account store reports a
 * login. The login button validates both fields and then chains three steps on bolts tasks: a Play
 * Services check dialog, a battery optimization whitelist dialog, and the session sign-in run
 * under a progress dialog. The outcome comes back as a LoginResult to the @Subscribe handler,
 * which opens the redirect or favorites screen or shows an error. Credentials can arrive through
 * the LOGIN and PASSWORD extras or from the registration screen's result, and both paths fill the
 * form and press login through the same listener.
 */
package com.sellerio.lib.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.registration.RegistrationInfo;
import com.sellerio.lib.androidex.ProgressHelper;
import com.sellerio.lib.androidex.TaskResult;
import com.sellerio.lib.core.AccountStore;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.FormErrors;
import com.sellerio.lib.core.RequestCodes;
import com.sellerio.lib.core.SessionManager;
import com.sellerio.lib.FeatureFlags;
import com.sellerio.lib.ui.ValidatedEditText;
import com.sellerio.lib.util.Dialogs;
import com.sellerio.lib.util.EmailUtils;
import com.sellerio.lib.rest.api.exception.NetworkException;

public class LoginActivity extends UpdateAwareActivity {
    private SessionManager session;
    private ProgressHelper busRegistrar;

    private ValidatedEditText loginField;
    private ValidatedEditText passwordField;
    private SwitchCompat savePasswordSwitch;

    // this is needed to automatically login users who created account using this screen
    private Button loginButton;

    /**
     * Reads the same flag that setupLoginForm uses to enable the up button.
     */
    protected boolean usesHomeButton() {
        return FeatureFlags.showLoginHomeButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccountStore accountStore = CoreManager.getInstance().getAccountStore();
        // A logged-in user never sees the form. openNextScreen starts the next activity and
        // finishes this one.
        if (accountStore.isLoggedIn()) {
            openNextScreen();
            finish();
        }
        else {
            accountStore.prepareLogin();
            setupLoginForm();
        }
    }

    private void setupLoginForm() {
        setContentView(R.layout.sf__login_activity);

        if (FeatureFlags.showLoginHomeButton) {
            ActionBar actionBar = getActionBarCompat();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        busRegistrar = new ProgressHelper(this);
        session = CoreManager.getInstance().getSessionManager();

        EditText nameEditor = (EditText) findViewById(R.id.login_field);
        loginField = new ValidatedEditText(nameEditor);
        // The login field needs both a non-blank value and the name check, with the name check
        // made non-strict. The password needs only a non-blank value.
        loginField.addValidator(FormErrors.createBlankFieldError());
        loginField.addValidator(FormErrors.createIncorrectNameError().setStrict(false));

        EditText passwordEditor = (EditText) findViewById(R.id.password_field);
        passwordField = new ValidatedEditText(passwordEditor);
        passwordField.addValidator(FormErrors.createBlankFieldError());

        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(loginClickListener);

        savePasswordSwitch = (SwitchCompat) findViewById(R.id.save_password_switch);

        Button registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(registerClickListener);

        Intent intent = getIntent();
        // The password extra is read only when a login extra is present. A password on its own is
        // ignored.
        String login = intent.getStringExtra("LOGIN");
        String password = null;
        if (login != null) {
            password = intent.getStringExtra("PASSWORD");
            loginField.setText(login);
            passwordField.setText(password);
            passwordField.requestFocus();
        }

        // The switch is turned on and login is fired only when both values are non-empty. For
        // example, LOGIN "ann" with PASSWORD "" prefills the field but leaves the switch off and
        // waits for the user.
        boolean displaySaveSwitch = !TextUtils.isEmpty(login) && !TextUtils.isEmpty(password);
        savePasswordSwitch.setChecked(displaySaveSwitch);

        if (displaySaveSwitch)
            loginClickListener.onClick(loginButton);
    }

    @Override
    protected void onStart() {
        super.onStart();
        busRegistrar.begin(this);
    }

    @Override
    protected void onStop() {
        busRegistrar.end(this);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }

        return processed;
    }

    private final View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Validation short-circuits, so the password field is checked only after the login
            // field passes.
            if (!loginField.validate() || !passwordField.validate())
                return;

            // Each step runs only when the one before it succeeded. Choosing fix or cancel in
            // either dialog fails that step's task, and the chain stops with no sign-in and no
            // message, so the user has to press login again.
            checkPlayServices((Activity)LoginActivity.this)
                    .onSuccessTask(new bolts.Continuation<Void, bolts.Task<Void>>() {
                        @Override
                        public bolts.Task<Void> then(bolts.Task<Void> task) throws Exception {
                            return ensureWhitelist(task);
                        }

                        public bolts.Task<Void> ensureWhitelist(bolts.Task<Void> task) throws Exception {
                            return checkBatteryWhitelist((Activity)LoginActivity.this);
                        }
                    })
                    .onSuccess(new bolts.Continuation<Void, Void>() {
                        @Override
                        public Void then(bolts.Task<Void> task) throws Exception {
                            return login(task);
                        }

                        public Void login(bolts.Task<Void> task) throws Exception {

                            // The login typed by the user gets a fixed default domain appended by
                            // EmailUtils when it has none.
                            String login = EmailUtils.addDomainIfMissing(
                                loginField.getTrimmedText(), "chat.example");
                            String password = passwordField.getTrimmedText();
                            boolean savePassword = savePasswordSwitch.isChecked();

                            // The switch decides whether the session manager keeps the password.
                            bolts.Task<Void> signIn = session.signIn(login, password, savePassword);

                            // The dialog cannot be cancelled. The LoginResult given here is the
                            // object that onEvent later receives with the sign-in outcome.
                            busRegistrar.prepare(signIn, new LoginResult())
                                        .setCancelable(false)
                                        .setMessage(R.string.sf__login_connecting)
                                        .execute();

                            return null;
                        }
                    });
        }

    };

    private final View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
            // The returned credentials are handled in onActivityResult.
            startActivityForResult(intent, RequestCodes.REGISTRATION);
        }

    };

    private int getErrorMessage(Exception error) {
        // An authentication rejection maps to the wrong-password message, a network failure to the
        // network message, and any other exception to the general error text.
        return
                error instanceof SessionManager.AuthRejectedException
                        ? R.string.sf__login_failed_msg_password
                        : error instanceof NetworkException
                        ? R.string.sf__login_failed_msg_network
                        : R.string.sf__general_error;
    }

    private void openNextScreen() {
        // A redirect is kept only when it resolves to an activity in this app's own package.
        // Otherwise, or when there is none, the favorites screen opens.
        Intent redirect = getIntent().getParcelableExtra("REDIRECT_INTENT");
        if (redirect != null && !isOwnActivity(redirect))
            redirect = null;

        if (redirect == null)
            redirect = new Intent(this, FavoritesActivity.class);
        else
            redirect.setFlags(redirect.getFlags()
                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

        startActivity(redirect);
        finish();
    }

    private boolean isOwnActivity(Intent intent) {
        // resolveActivity returns null when no activity handles the intent, which counts as not
        // ours.
        ComponentName component = intent.resolveActivity(getPackageManager());
        return component != null && getPackageName().equals(component.getPackageName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful registration that returned data fills the form. The switch is turned
        // on and the normal login chain runs, including both dialogs.
        if (requestCode == RequestCodes.REGISTRATION && resultCode == RESULT_OK && data != null) {
            RegistrationInfo result = data.getParcelableExtra("registration_info");
            String login = result.getUsername();

            loginField.setText(login);

            String password = result.getPassword();
            passwordField.setText(password);
            savePasswordSwitch.setChecked(true);

            loginClickListener.onClick(loginButton);
        }
    }

    private static bolts.Task<Void> checkPlayServices(final Activity activity)
    {
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        int status = gApi.isGooglePlayServicesAvailable(activity);
        // With Play Services available, the task completes at once and the chain moves on without
        // any dialog.
        if (status == ConnectionResult.SUCCESS)
        {
            // we're ok
            return bolts.Task.forResult(null);
        }
        else {
            // Completed later by whichever dialog button the user picks.
            final bolts.Task.TaskCompletionSource completer = bolts.Task.create();

            final PendingIntent pendingIntent = gApi.getErrorResolutionPendingIntent(activity, status, 9000);
            // The dialog with a fix button is used only when the service can offer a resolution.
            // Otherwise a plain message with a continue button is shown.
            if (pendingIntent != null)
            {
                Dialogs.showCustomDialog(
                        activity,
                        R.string.sf__login_play_services_not_available,
                        null,
                        null,
                        R.string.sf__fix,
                        R.string.sf__Continue,
                        new Dialogs.DecisionDialogListener() {
                            @Override
                            public void onAccepted() {
                                try {
                                    // Starts the resolution screen that Play Services supplies.
                                    pendingIntent.send();
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                finally {
                                    // Runs in finally, so the login chain stops whether or not the
                                    // resolution started.
                                    completer.setError(new Exception("user will thy to fix play services"));
                                }
                            }

                            @Override
                            public void onDeclined() {
                                // Continue lets login go ahead without Play Services.
                                completer.setResult(null);
                            }

                            @Override
                            public void onCancelled() {
                                completer.setError(new Exception("cancelled"));
                            }
                        });
            }
            else
            {
                Dialogs.showMessage(
                        activity,
                        R.string.sf__login_play_services_not_available,
                        null,
                        R.string.sf__Continue,
                        new Dialogs.DialogListener() {
                            @Override
                            public void onAccepted() {
                                completer.setResult(null);
                            }

                            @Override
                            public void onCancelled() {
                                completer.setError(new Exception("cancelled"));
                            }
                        });
            }
            return completer.getTask();
        }
    }

    private static bolts.Task<Void> checkBatteryWhitelist(final Activity activity)
    {
        final bolts.Task.TaskCompletionSource completer = bolts.Task.create();
        // No dialog is needed in most setups, and the task then completes at once with a null
        // result.
        if (needsBatteryWhitelist(activity))
        {
            Dialogs.showCustomDialog(
                    activity,
                    R.string.sf__login_add_to_whitelist,
                    null,
                    null,
                    R.string.sf__fix,
                    R.string.sf__Continue,
                    new Dialogs.DecisionDialogListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @SuppressLint("BatteryLife")
                        @Override
                        public void onAccepted() {
                            // Opens the system screen that asks to exempt this package from
                            // battery optimization. This action exists from API 23, which
                            // needsBatteryWhitelist also requires.
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);

                            // Stops the chain while the user is in settings. Login starts again
                            // only when the button is pressed.
                            completer.setError(new Exception("wait for whitelist"));
                        }

                        @Override
                        public void onDeclined() {
                            completer.setResult(null);
                        }

                        @Override
                        public void onCancelled() {
                            completer.setError(new Exception("cancelled"));
                        }
                    });
        }
        else {
            completer.setResult(null);
        }

        return completer.getTask();
    }

    private static boolean needsBatteryWhitelist(Activity activity)
    {
        // The whitelist is needed only when three conditions all hold: the API level is 23 or
        // higher, Play Services is unavailable, and the package is not already exempt. For
        // example, on API 22 the result is always false, and with Play Services present it is
        // false on any level.
        boolean needsOptimization = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (needsOptimization) {
            GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
            int status = gApi.isGooglePlayServicesAvailable(activity);

            needsOptimization = status != ConnectionResult.SUCCESS;
            if (needsOptimization) {
                String pack = activity.getPackageName();
                PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

                needsOptimization = !pm.isIgnoringBatteryOptimizations(pack);
            }
        }

        return needsOptimization;
    }

    @Subscribe
    public void onEvent(LoginActivity.LoginResult result) {
        // A successful result opens the next screen. An error shows a message. Any other state does
        // nothing.
        if (result.isSucceeded()) {
            openNextScreen();
        } else if (result.hasError()) {
            // The message text comes from getErrorMessage, under a fixed login-failed title, with
            // no follow-up listener.
            Dialogs.showMessage(this, getString(getErrorMessage(result.requireError())), getString(R.string.sf__login_failed_title), (Dialogs.DialogListener) null);
        }
    }

    /**
     * A distinct subclass, so this handler receives only login outcomes and no other TaskResult.
     */
    private static class LoginResult
            extends TaskResult<Void> {
    }

}
