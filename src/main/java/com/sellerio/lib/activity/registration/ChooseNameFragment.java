/*
 * First registration step: the user picks a username, either by tapping a server-suggested account
 * number or by typing one that the server accepts. When the view is created, it restores saved
 * suggestions or fetches them through the activity's task fragment, whose results come back as
 * AccountNumbersResult or UsernameCheckResult events handled here. Typing clears the draft
 * username and schedules a server check after a pause; a successful check whose first returned
 * name equals the current text stores that name in the draft, and the draft listener then enables
 * Next. nextRequested remembers a Next press made before the check finished, so the check's result
 * can carry on to the password step. The text listener, draft listener and connectivity receiver
 * are attached in onResume and removed in onPause.
 */
package com.sellerio.lib.activity.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.androidex.TaskFragment;
import com.sellerio.lib.androidex.TaskResult;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.ui.ValidatedEditText;
import com.sellerio.lib.ui.validation.MinLengthValidator;
import com.sellerio.lib.ui.validation.Validator;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.Tasks;
import com.sellerio.lib.util.ViewUtils;
import com.sellerio.lib.rest.api.exception.AlreadyExistsException;
import com.sellerio.lib.rest.api.exception.InvalidParametersException;
import com.sellerio.lib.rest.api.exception.NetworkException;

import bolts.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ChooseNameFragment extends RegistrationStepFragment {
    private ValidatedEditText nameInput;
    private ProgressBar progressBar;
    private AccountNumberChooser accountChooser;
    private View networkErrorView;
    private Button showMoreButton;
    /**
     * Set when Next is pressed while the typed name is not yet confirmed; it is cleared when the
     * check is skipped, fails, or leads on to the password step.
     */
    private boolean nextRequested = false;

    /**
     * Tapping a suggestion accepts it without a server check: the button is marked, the text is
     * copied into the input, the name is stored in the draft and the password step opens at once.
     */
    private final AccountNumberChooser.OnAccountNumberSelectedListener accountChooserListener = new AccountNumberChooser.OnAccountNumberSelectedListener() {
        @Override
        public void onAccountNumberSelected(String accountNumber) {
            Preconditions.checkNotNull(accountNumber);
            // Suggestions come from button labels, so an empty label is rejected here before it
            // can become the username.
            Preconditions.checkArgument(accountNumber.length() > 0);

            accountChooser.selectAccountNumber(accountNumber);
            nameInput.setText(accountNumber);
            nameInput.setError(null);
            getDraft().setUsername(accountNumber);
            goToPassword();
        }
    };
    private final View.OnClickListener showMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fetchAccountNumbers();
        }
    };

    /**
     * Any edit clears the stored username first, which disables Next through the draft listener
     * until the name is confirmed again.
     */
    private final ValidatedEditText.TextChangeListener nameInputListener = new ValidatedEditText.TextChangeListener() {
        @Override
        public void notifyAfterTextChanged() {
            RegistrationInfo draft = getDraft();
            draft.setUsername(null);

            if (nameInput != null) {
                EditText nameEdit = (EditText) nameInput.getView();
                // Removing the pending check before posting a new one means only the last pause in
                // typing sends a request.
                nameEdit.removeCallbacks(usernameCheckRunnable);
                String name = nameInput.getTrimmedText();
                // If the typed text equals a shown suggestion, that button becomes selected and
                // the name is accepted with no request.
                accountChooser.selectAccountNumber(name);
                if (accountChooser.getSelectedAccountNumber() != null) {
                    draft.setUsername(name);
                } else {
                    // Check the typed name on the server once typing pauses
                    nameEdit.postDelayed(usernameCheckRunnable, 3000);
                }
            }
        }

        @Override
        public boolean shouldConsumeEditorAction() {
            // The keyboard action runs the check at once instead of waiting for the delay, and
            // consumes the action.
            checkUsernameNow();
            return true;
        }
    };
    /**
     * Skips the request when the fragment is not resumed, when offline, or when the name fails
     * local validation, and in each of these cases drops any pending Next press. The progress bar
     * stays visible until onEvent(UsernameCheckResult) hides it, and onNextClicked reads that
     * visibility to avoid sending a second request.
     */
    private final Runnable usernameCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isResumed() || !isNetworkAvailable()) {
                nextRequested = false;
                return;
            }
            if (!nameInput.validate()) {
                nextRequested = false;
                return;
            }
            progressBar.setVisibility(View.VISIBLE);

            String username = nameInput.getTrimmedText();
            Task<List<String>> task = createUsernameTask(username);
            getRequestManager().execute(task, new UsernameCheckResult());
        }
    };
    private final RegistrationInfo.Listener draftListener = new RegistrationInfo.Listener() {
        @Override
        public void onChanged() {
            updateNextStepState();
        }
    };
    /**
     * Requires at least 3 characters: "ab" fails with the too-short message and "abc" passes. The
     * message does not use the min argument.
     */
    private final Validator nameValidator = new MinLengthValidator(3, new MinLengthValidator.MessageFactory() {
        @Override
        public String create(Resources resources, int min) {
            return resources.getString(R.string.sf__registration_name_is_too_short);
        }
    });
    /**
     * On reconnect, clears the offline error, rechecks a non-empty typed name at once and, if
     * suggestions were never loaded, fetches them. On loss of connection, shows the offline panel
     * and puts the network error on the input.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isNetworkAvailable()) {
                setNetworkErrorVisible(false);
                nameInput.setError(null);
                if (!TextUtils.isEmpty(nameInput.getTrimmedText())) {
                    checkUsernameNow();
                }

                // The isProgressShowing guard is needed because fetchAccountNumbers asserts that
                // no dialog is showing.
                if (accountChooser.getAccountNumbers() == null && !isProgressShowing()) {
                    fetchAccountNumbers();
                }
            } else {
                setNetworkErrorVisible(true);
                nameInput.setError(getString(R.string.sf__network_error));
            }
        }
    };

    @Override
    public int getStepNumber() {
        return 1;
    }

    @Override
    protected Object getEventSubscriber() {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sf__choose_name_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (ProgressBar) view.findViewById(R.id.name_input_progress);
        // The text listener is attached only in onResume, so restoring the text below does not
        // clear this draft username.
        String accountName = getDraft().getUsername();
        EditText nameEditText = (EditText) view.findViewById(R.id.name_input);
        nameInput = new ValidatedEditText(nameEditText);
        nameInput.setValidateOnFocus(true);
        nameInput.addValidator(nameValidator);
        nameInput.setText(accountName);

        ViewGroup accountChooserView = (ViewGroup) view.findViewById(R.id.choose_account_number_panel);
        accountChooser = new AccountNumberChooser(accountChooserView, accountChooserListener);

        networkErrorView = view.findViewById(R.id.account_numbers_network_error);
        showMoreButton = (Button) view.findViewById(R.id.show_more_options_button);
        showMoreButton.setOnClickListener(showMoreClickListener);

        // Suggestions saved by createViewState under "ids" are restored without a new request, and
        // the draft name is reselected if it is among them.
        Bundle vs = getViewState();
        if (vs != null) {
            List<String> ids = (List<String>) vs.getSerializable("ids");
            if (ids != null) {
                showAccountNumbers(ids);
                accountChooser.selectAccountNumber(accountName);
            }
        }

        // A fetch still running from before recreation only needs its dialog shown again, because
        // its result arrives as an event. Otherwise a fetch starts only when nothing was restored.
        TaskFragment taskFragment = getRequestManager();
        if (taskFragment.hasTask(AccountNumbersResult.class)) {
            showProgress();
        } else if (accountChooser.getAccountNumbers() == null) {
            fetchAccountNumbers();
        }

        // The same applies to a username check that is still running: only its indicator is shown
        // again.
        if (taskFragment.hasTask(UsernameCheckResult.class)) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        nameInput.setListener(nameInputListener);
        getDraft().addListener(draftListener);
        updateNextStepState();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onPause, so the receiver runs only while the
        // fragment is resumed.
        getActivity().registerReceiver(connectivityReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        nameInput.setListener(null);
        getDraft().removeListener(draftListener);

        getActivity().unregisterReceiver(connectivityReceiver);
    }

    private void showAccountNumbers(List<String> accountNumbers) {
        accountChooser.setAccountNumbers(accountNumbers);
        // The chooser panel is hidden when the server returns no suggestions.
        accountChooser.setHidden(accountNumbers.isEmpty());
    }

    private void setNetworkErrorVisible(boolean visible) {
        // The offline panel and the Show more button take turns, so exactly one of them is
        // visible.
        ViewUtils.setVisible(networkErrorView, visible);
        ViewUtils.setVisible(showMoreButton, !visible);
    }

    @Override
    protected Bundle createViewState(View view) {
        Bundle vs = super.createViewState(view);
        List<String> ids = accountChooser.getAccountNumbers();
        if (ids != null) {
            // putSerializable needs a Serializable value, so the list is copied into an ArrayList.
            vs.putSerializable("ids", new ArrayList<>(ids));
        }

        return vs;
    }

    public void showNameBusyError() {
        String errorMessage = getString(R.string.sf__registration_name_is_busy);
        nameInput.setError(errorMessage);
    }

    private void goToPassword() {
        openStep(new ChoosePasswordFragment(), "choose_password");
    }

    @Override
    protected void onNextClicked() {
        super.onNextClicked();

        String name = nameInput.getTrimmedText();
        String draftName = getDraft().getUsername();
        // If the draft already holds exactly the typed name, confirmed by a check or by a
        // suggestion, the step proceeds. Otherwise the press is remembered, and a check starts now
        // unless one is already running, whose result will then proceed.
        if (!TextUtils.isEmpty(draftName) && draftName.equals(name)) {
            goToPassword();
        } else {
            nextRequested = true;
            if (progressBar.getVisibility() != View.VISIBLE) {
                checkUsernameNow();
            }
        }
    }

    private boolean isNetworkAvailable() {
        return CoreManager.getInstance().isOnline();
    }

    /**
     * Callers must ensure that no dialog is showing. When offline this does nothing, and the
     * connectivity receiver retries on reconnect.
     */
    private void fetchAccountNumbers() {
        Preconditions.checkState(!isProgressShowing());
        if (!isNetworkAvailable()) return;

        showProgress();
        // A null query is used to ask for suggestions rather than to check a name.
        Task<List<String>> task = createUsernameTask(null);
        getRequestManager().execute(task, new AccountNumbersResult());
    }

    @Subscribe
    public void onEvent(AccountNumbersResult result) {
        hideProgress();
        if (result.isSucceeded()) {
            setNetworkErrorVisible(false);
            List<String> accountNumbers = result.getResult();
            if (accountNumbers != null) {
                showAccountNumbers(accountNumbers);
            } else {
                ActivityNavigator.showError(getActivity());
            }
        } else if (result.hasError()) {
            progressBar.setVisibility(View.GONE);
            Exception error = result.requireError();
            if (error instanceof AlreadyExistsException) {
                String errorMessage = getString(R.string.sf__registration_name_is_busy);
                nameInput.setError(errorMessage);
            } else if (error instanceof InvalidParametersException) {
                ActivityNavigator.showError(getActivity());
            } else {
                error.printStackTrace();
                if (error instanceof NetworkException) {
                    setNetworkErrorVisible(true);
                } else {
                    ActivityNavigator.showError(getActivity());
                }
            }
        }
    }

    /**
     * The request runs on the core executor. The same "available" userNames call is used with a
     * null query to load suggestions and with the typed name to check it.
     */
    private Task<List<String>> createUsernameTask(final String query) {
        final CoreManager coreManager = CoreManager.getInstance();
        return Tasks.runCallable(coreManager.getExecutor(), new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                return queryUsernames();
            }

            public List<String> queryUsernames() throws Exception {
                return coreManager.getRestClient().userNames("available", query);
            }
        });
    }

    /**
     * Cancels any delayed check and runs it right away on the calling thread.
     */
    private void checkUsernameNow() {
        nameInput.getView().removeCallbacks(usernameCheckRunnable);
        usernameCheckRunnable.run();
    }

    @Subscribe
    public void onEvent(UsernameCheckResult result) {
        progressBar.setVisibility(View.GONE);
        if (result.isSucceeded()) {
            nameInput.setError(null);
            List<String> nameList = result.getResult();
            if (nameList != null && !nameList.isEmpty()) {
                String resultName = nameList.get(0);
                String currentText = nameInput.getTrimmedText();
                // The reply counts only if its first name equals the text now in the field. For
                // example, if the user types "anna" and then "annab" while the request runs, a
                // reply of "anna" is ignored and the check for "annab" decides.
                if (resultName != null && resultName.equals(currentText)) {
                    getDraft().setUsername(resultName);

                    if (nextRequested) {
                        nextRequested = false;
                        goToPassword();
                    }
                }
            }
        } else if (result.hasError()) {
            // A failed check drops the pending Next, so a later success does not move on without a
            // new press.
            nextRequested = false;
            Exception error = result.requireError();

            String message;
            if (error instanceof AlreadyExistsException) {
                message = getString(R.string.sf__registration_name_is_busy);
            } else if (error instanceof InvalidParametersException) {
                message = getString(R.string.sf__name_is_incorrect);
            } else {
                error.printStackTrace();
                if (error instanceof NetworkException) {
                    message = getString(R.string.sf__network_error);
                } else {
                    message = getString(R.string.sf__general_error);
                }
            }
            if (message != null) nameInput.setError(message);
        }
    }

    private void updateNextStepState() {
        // Next is enabled only while the draft holds a non-empty username.
        setNextStepAvailable(!TextUtils.isEmpty(getDraft().getUsername()));
    }

    /**
     * Separate result types let the event bus route the two requests to different onEvent handlers
     * and let hasTask tell them apart.
     */
    private static class AccountNumbersResult extends TaskResult<List<String>> {
    }

    private static class UsernameCheckResult extends TaskResult<List<String>> {
    }
}
