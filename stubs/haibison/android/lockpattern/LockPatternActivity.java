/*
 * Stand-in for the lock-pattern library's screen (the library is not served): a 3x3 grid of cells that the user
 * taps in order. Create mode (ACTION_CREATE_PATTERN) asks for the pattern twice and returns it in EXTRA_PATTERN;
 * compare mode (ACTION_COMPARE_PATTERN) checks the entry against EXTRA_PATTERN and returns RESULT_OK, or
 * RESULT_FAILED after MAX_RETRIES wrong entries. Back cancels.
 */
package haibison.android.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

public class LockPatternActivity extends Activity {
    public static final String ACTION_CREATE_PATTERN = "haibison.android.lockpattern.create_pattern";
    public static final String ACTION_COMPARE_PATTERN = "haibison.android.lockpattern.compare_pattern";
    public static final String EXTRA_PATTERN = "haibison.android.lockpattern.pattern";
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;
    public static final int MIN_CELLS = 4;
    public static final int MAX_RETRIES = 5;

    private final StringBuilder entry = new StringBuilder();
    private char[] firstEntry;
    private int retries;
    private TextView message;
    private GridLayout grid;

    /**
     * A caller that is not an Activity fails this cast, whereas the library also accepts a
     * fragment as the caller.
     */
    public static void startToCreatePattern(Object caller, Context context, int requestCode) {
        Intent intent = new Intent(ACTION_CREATE_PATTERN, null, context, LockPatternActivity.class);
        ((Activity) caller).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(this);
        message.setText(isCreating() ? "Draw an unlock pattern" : "Draw your unlock pattern");
        root.addView(message);
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(3);
        for (int cell = 1; cell <= 9; cell++) {
            final Button button = new Button(this);
            button.setText(String.valueOf(cell));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    entry.append(button.getText());
                    v.setEnabled(false);
                }
            });
            grid.addView(button);
        }
        root.addView(grid);
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        root.addView(done);
        setContentView(root);
        this.grid = grid;
    }

    private boolean isCreating() {
        return !ACTION_COMPARE_PATTERN.equals(getIntent().getAction());
    }

    private void submit() {
        char[] pattern = entry.toString().toCharArray();
        entry.setLength(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).setEnabled(true);
        }
        if (isCreating()) {
            if (firstEntry == null) {
                if (pattern.length < MIN_CELLS) {
                    message.setText("Connect at least " + MIN_CELLS + " dots");
                } else {
                    firstEntry = pattern;
                    message.setText("Draw the pattern again to confirm");
                }
            } else if (Arrays.equals(firstEntry, pattern)) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern));
                finish();
            } else {
                firstEntry = null;
                message.setText("The patterns do not match, draw a new one");
            }
        } else if (Arrays.equals(getIntent().getCharArrayExtra(EXTRA_PATTERN), pattern)) {
            setResult(RESULT_OK);
            finish();
        } else if (++retries >= MAX_RETRIES) {
            setResult(RESULT_FAILED);
            finish();
        } else {
            message.setText("Wrong pattern, try again");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
