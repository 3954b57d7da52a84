package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.utilities.AbstractServerActivity;

import java.util.UUID;

/**
 * Stand-in for the external OAuth sign-in service (use_external_oauth): instead of a third
 * party's sign-in page, a "Sign in" button stores an access token in "reader_preferences" and
 * finishes; logging out clears it.
 */
public class ExternalOAuthAuthenticationActivity extends AbstractServerActivity {

    private static final String TAG = ExternalOAuthAuthenticationActivity.class.toString();

    /**
     * hasAccessToken tests only whether this key holds a value, never what the value is.
     */
    private static final String ACCESS_TOKEN = "com.velrotor.reader.external_oauth_access_token";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.external_oauth);
        setTitle(R.string.external_oauth_title);
        findViewById(R.id.external_oauth_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A random UUID is stored; only its presence matters to hasAccessToken.
                ReaderPreferenceUtilities.setPreferenceValue(ExternalOAuthAuthenticationActivity.this, ACCESS_TOKEN,
                        UUID.randomUUID().toString());
                finish();
            }
        });
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }

    /**
     * Empty: nothing on this screen runs in the background.
     */
    @Override
    public void setSpinnerState(boolean visible) {
    }

    public static boolean hasAccessToken(Context context) {
        // Any non-null stored value counts as signed in; only removing the key makes this false.
        return ReaderPreferenceUtilities.getPreferencesString(context, ACCESS_TOKEN) != null;
    }

    public static void startAuthentication(Activity activity) {
        activity.startActivity(new Intent(activity, ExternalOAuthAuthenticationActivity.class));
    }

    /**
     * Clears the token and rebuilds the caller's menu, so it offers login again.
     */
    public static void startLogout(Activity activity) {
        // A null value removes the key.
        ReaderPreferenceUtilities.setPreferenceValue(activity, ACCESS_TOKEN, (String) null);
        // Makes the platform build the options menu again, so it reflects the removed token.
        activity.invalidateOptionsMenu();
    }
}
