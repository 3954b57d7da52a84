package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.velrotor.reader.utilities.AbstractServerActivity;

import java.util.UUID;

/**
 * Stand-in for the external OAuth sign-in service (used when use_external_oauth is on). The real
 * service is a third party's sign-in page; here the screen only offers a "Sign in" button that
 * stores an access token in the "reader_preferences" SharedPreferences and finishes. Logging
 * out clears the token, and hasAccessToken tells whether one is stored.
 */
public class ExternalOAuthAuthenticationActivity extends AbstractServerActivity {

    private static final String TAG = ExternalOAuthAuthenticationActivity.class.toString();

    private static final String PREFERENCES = "reader_preferences";
    private static final String ACCESS_TOKEN = "com.velrotor.reader.external_oauth_access_token";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.external_oauth);
        setTitle(R.string.external_oauth_title);
        findViewById(R.id.external_oauth_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storeAccessToken(getApplicationContext(), UUID.randomUUID().toString());
                Toast.makeText(ExternalOAuthAuthenticationActivity.this, R.string.external_oauth_signed_in, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }

    @Override
    public void setSpinnerState(boolean visible) {
        // Nothing runs in the background on this screen.
    }

    private static void storeAccessToken(Context context, String token) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(ACCESS_TOKEN, token).commit();
    }

    public static boolean hasAccessToken(Context context) {
        String token = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(ACCESS_TOKEN, null);
        return token != null && token.length() > 0;
    }

    public static void startAuthentication(Activity activity) {
        activity.startActivity(new Intent(activity, ExternalOAuthAuthenticationActivity.class));
    }

    /**
     * Clears the token and rebuilds the caller's menu, so it offers login again.
     */
    public static void startLogout(Activity activity) {
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(ACCESS_TOKEN).commit();
        Toast.makeText(activity, R.string.external_oauth_signed_out, Toast.LENGTH_SHORT).show();
        activity.invalidateOptionsMenu();
    }
}
