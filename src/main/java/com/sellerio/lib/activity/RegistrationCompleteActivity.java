/*
 * Shows the finished registration's username inside an HTML-formatted string tinted with the
 * primary colour, and closes when the login button is pressed. It requires a RegistrationInfo
 * under the "registration_info" extra.
 */
package com.sellerio.lib.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.registration.RegistrationInfo;
import com.sellerio.sdk.utils.ColorUtils;
import com.sellerio.sdk.utils.Preconditions;

public class RegistrationCompleteActivity extends android.support.v7.app.AppCompatActivity {

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sf__registration_complete_activity);

        // Throws if the starter did not pass the parcelable, so a missing extra fails at once
        // rather than later at getUsername.
        final RegistrationInfo info = Preconditions.checkNotNull((RegistrationInfo) getIntent().getParcelableExtra("registration_info"));

        final String name = info.getUsername();

        final int accentColor = getResources().getColor(R.color.sf__primary);

        // The colour becomes a hex string for the template's {color} slot. The username is
        // HTML-escaped first, so a name containing '<' or '&' shows literally instead of being
        // parsed as markup.
        final Spanned formatted = Html.fromHtml(getString(R.string.sf__registration_you_username)
                .replace("{color}", ColorUtils.toHexString(accentColor))
                .replace("{username}", TextUtils.htmlEncode(name)));

        ((TextView) findViewById(R.id.username_label)).setText(formatted);

        ((Button) findViewById(R.id.login_button)).setOnClickListener(okClickListener);
    }

    /**
     * Only finishes; any further navigation is left to whatever started this screen.
     */
    private final View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            finish();
        }
    };
}
