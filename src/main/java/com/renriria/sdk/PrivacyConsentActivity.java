/*
 * Builds the consent screen in code: a padded vertical column with the text and two buttons. Each
 * button and the Back key go through close, which reports a GDPRConsentState to
 * AdZonePrivacyManager.handleUIClosed and then finishes the activity.
 */
package com.renriria.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The consent screen: the user accepts or rejects personalised advertising, and the answer goes
 * to AdZonePrivacyManager.
 */
public class PrivacyConsentActivity extends Activity {
    /**
     * View ids set on the two buttons, so each can be found by id.
     */
    static final int ACCEPT_ID = 1;
    static final int REJECT_ID = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 24 dp in pixels: at density 2.0 this gives 48 px on each side.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(this);
        text.setText(R.string.adzone_privacy_text);
        layout.addView(text);
        layout.addView(button(ACCEPT_ID, R.string.adzone_privacy_accept, GDPRConsentState.ACCEPTED));
        layout.addView(button(REJECT_ID, R.string.adzone_privacy_reject, GDPRConsentState.REJECTED));
        setContentView(layout);
    }

    /** Back closes the screen as the buttons do, keeping the current state. */
    @Override
    public void onBackPressed() {
        close(AdZonePrivacyManager.getSharedInstance().getGDPRConsentState());
    }

    /**
     * Reports the state before finish, so the manager gets this activity while it is still open.
     */
    private void close(GDPRConsentState state) {
        AdZonePrivacyManager.getSharedInstance().handleUIClosed(this, state);
        finish();
    }

    /**
     * Each button captures its own final state, so its click reports ACCEPTED or REJECTED without
     * looking anything up.
     */
    private Button button(int id, int text, final GDPRConsentState state) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(state);
            }
        });
        return button;
    }
}
