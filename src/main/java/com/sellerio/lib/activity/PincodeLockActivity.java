/*
 * Runs a two-pass PIN setup: the first instance, started by start() with the create action,
 * enables Continue once at least four characters are typed, then launches a second instance with
 * the compare action carrying the typed PIN. The second instance returns RESULT_OK only when the
 * re-entered text equals that PIN. The first instance then returns RESULT_OK with the PIN under
 * the "pin" extra, or ends cancelled otherwise. In both passes, updateState keeps the label, its
 * colour and the OK button in step with the text and the action.
 */
package com.sellerio.lib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sellerio.lib.R;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.lib.util.MainThread;

import haibison.android.lockpattern.utils.ResourceUtils;

public class PincodeLockActivity extends Activity {

    /**
     * Prefixing the action strings with the class name keeps them distinct from other apps' intent
     * actions.
     */
    private static final String namePrefix = PincodeLockActivity.class.getName();

    public static final String ACTION_CREATE_PIN = namePrefix + ".create_pin";
    public static final String ACTION_COMPARE_PIN = namePrefix + ".compare_pin";

    /**
     * Always begins with the create pass, so a caller receives the "pin" extra only after both
     * entries have matched.
     */
    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(ACTION_CREATE_PIN, null, activity, PincodeLockActivity.class), requestCode);
    }

    private EditText pinEditText;
    private TextView labelView;
    private Button cancelButton;
    private Button okButton;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The theme attribute must resolve to a style, otherwise the activity fails fast. Applying
        // it with force=true before setContentView lets the layout and the colour lookups below
        // read the attributes it supplies.
        final int styleThemeResource = ResourceUtils.resolveAttribute(this, R.attr.alp_42447968_theme_resources);
        if (styleThemeResource == 0) {
            throw new RuntimeException("Please provide theme resource via attribute " +
                    "`alp_42447968_theme_resources`. For example: " +
                    "<item name=\"alp_42447968_theme_resources\">" +
                    "@style/Alp_42447968.ThemeResources.Light" +
                    "</item>");
        } else getTheme().applyStyle(styleThemeResource, true);

        setContentView(R.layout.sf__pincode_lock_activity);

        // Resolved after the theme is applied, because the error colour attribute comes from the
        // theme resources applied above.
        textColor = AndroidCompat.getColorCompat(this, ResourceUtils.resolveAttribute(this, android.R.attr.textColorPrimary));
        errorColor = AndroidCompat.getColorCompat(this,
                ResourceUtils.resolveAttribute(this, haibison.android.lockpattern.R.attr.alp_42447968_color_lock_pattern_view_error));

        labelView = (TextView) findViewById(R.id.pincode_label);


        pinEditText = (EditText) findViewById(R.id.pincode_text);
        pinEditText.addTextChangedListener(pinTextWatcher);
        pinEditText.setOnEditorActionListener(editorActionListener);

        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(cancelClickListener);

        okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(okClickListener);

        // Sets the initial label and button state, since the text watcher fires only on later
        // edits.
        updateState();

        // Makes cancelled the default result, so the cancel button, the back key or a failed
        // comparison all report RESULT_CANCELED unless a later setResult replaces it.
        setResult(RESULT_CANCELED);
    }

    /**
     * The only activity this screen starts is the compare pass from submit(). Request code 0 is
     * not checked. On OK it returns the text still in this instance's field, which is the
     * first-pass PIN. Any other result just finishes with the default cancelled result.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            final Intent resultIntent = new Intent();
            resultIntent.putExtra("pin", pinEditText.getText().toString());
            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    /**
     * In create mode, length 0 shows the prompt, length 1–3 shows the too-short message in the
     * error colour with OK disabled, and length 4 or more enables Continue. In compare mode OK is
     * always enabled, and the confirm prompt is reset on every edit, which replaces a mismatch
     * message. Cancel is hidden unless "compare-on-create" is true.
     */
    private void updateState() {
        final Intent intent = getIntent();
        boolean enable = false;
        if (ACTION_CREATE_PIN.equals(intent.getAction())) {
            final int pinLength = pinEditText.getText().length();
            if (pinLength == 0) {
                showMessage(R.string.sf__enter_pincode);
            } else if (pinLength < 4) {
                showMessage(R.string.sf__pin_too_short, true);
            } else {
                showMessage(R.string.sf__pin_continue);
                enable = true;
            }
            okButton.setText(R.string.sf__Continue);
        } else if (ACTION_COMPARE_PIN.equals(intent.getAction())) {
            showMessage(R.string.sf__confirm_pin);
            if (!intent.getBooleanExtra("compare-on-create", false)) {
                cancelButton.setVisibility(View.GONE);
            }
            okButton.setText(android.R.string.ok);
            enable = true;
        }
        okButton.setEnabled(enable);
    }

    private void showMessage(int stringId) {
        showMessage(stringId, false);
    }

    /**
     * The label colour follows the flag, so a later non-error message restores the normal text
     * colour.
     */
    private void showMessage(int stringId, boolean bad) {
        labelView.setText(stringId);
        labelView.setTextColor(bad ? errorColor : textColor);
    }

    //region Event handling

    private int textColor;
    /**
     * Both colours are filled in onCreate before updateState first runs showMessage.
     */
    private int errorColor;

    /**
     * The keyboard's Done action is consumed even when OK is disabled, so the keyboard cannot
     * bypass the length check that enables the button.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (okButton.isEnabled()) {
                    submit();
                }
                return true;
            }
            return false;
        }
    };

    private final TextWatcher pinTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Re-evaluates the state after every edit. The other two callbacks are unused.
        @Override
        public void afterTextChanged(Editable s) {
            updateState();
        }
    };

    private final View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submit();
        }
    };

    /**
     * Create mode hands the PIN to a new compare-pass instance and waits in onActivityResult.
     * Compare mode does an exact string match against the "pin" extra. A missing extra never
     * matches, because equals(null) is false.
     */
    private void submit() {
        final String action = getIntent().getAction();
        if (ACTION_CREATE_PIN.equals(action)) {
            // continue
            Intent i = new Intent(ACTION_COMPARE_PIN, null, this, PincodeLockActivity.class);
            i.putExtra("pin", pinEditText.getText().toString());
            i.putExtra("compare-on-create", true);
            startActivityForResult(i, 0);
        } else if (ACTION_COMPARE_PIN.equals(action)) {
            final String expectedPin = getIntent().getStringExtra("pin");
            if (pinEditText.getText().toString().equals(expectedPin)) {
                // No data is attached; the create-pass instance supplies the PIN from its own
                // field.
                setResult(RESULT_OK);
                finish();
            } else {
                showMessage(R.string.sf__pins_dont_match, true);
                // Selecting the whole entry means the next keystroke replaces the wrong PIN
                // instead of appending to it.
                pinEditText.selectAll();
            }
        }
    }

    /**
     * Finishing here leaves the RESULT_CANCELED set in onCreate.
     */
    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    //endregion

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and finish is posted to run on a later main-thread pass, so the result
        // stays cancelled unless it was already set.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                MainThread.postToMainThread(new Runnable() {
                    @Override public void run() {
                        finish();
                    }
                });
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
