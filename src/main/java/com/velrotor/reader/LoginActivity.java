/*
 * The login button copies the three form fields into LoginAction's user preferences and disables
 * the form. It then runs ValidateUser on a new thread, passing this activity twice; ValidateUser
 * reports back through toggleInterfaceEnabled and toggleResult. The demo path works through
 * OpenProvisional's callbacks: setClickedItem records the issue, setChecked records the remember
 * choice, and the mobile network dialog's answer either starts the download or hides the spinner.
 * The spinner follows the form: shown while it is disabled.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.activityhelper.LoginAction;
import com.velrotor.reader.activityhelper.ToggleInterface;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.fragments.dialogs.CheckboxFragmentDialog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.OpenProvisional;

/**
 * Login with e-mail, password and subscription number, validated by the server (ValidateUser).
 * The screen's demo button opens a demo issue the way the kiosk opens an issue, so the screen
 * answers that path's mobile network dialog.
 */
public class LoginActivity extends AbstractServerActivity implements ToggleInterface, OpenProvisional.OpenProvisionalCallback,
        CheckboxFragmentDialog.CheckboxDialogCallback {

    private static final String MOBILE_NETWORK_DIALOG = "DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG";
    /**
     * Every view that toggleInterfaceEnabled switches at once, including the button itself.
     */
    private static final int[] FORM = {R.id.login_email, R.id.login_password, R.id.login_subscription_number, R.id.login_button};

    /**
     * Set by setClickedItem before the mobile network dialog, then read when it is answered.
     */
    private Provisional clickedProvisional;
    /**
     * Starts false and is not kept across recreation, so a new instance does not save the answer
     * until the box is ticked again.
     */
    private boolean remember = false;

    public static void startLoginActivity(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        Compatibility.get().setupActionBar(this, getString(R.string.menu_title_login));
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ValidateUser reads the login from LoginAction's preferences.
                getSharedPreferences(LoginAction.USER_PREFERENCES, MODE_PRIVATE).edit()
                        .putString(LoginAction.USER_EMAIL, field(R.id.login_email))
                        .putString(LoginAction.USER_PASSWORD, field(R.id.login_password))
                        .putString(LoginAction.USER_SUBSCRIPTION_NUMBER, field(R.id.login_subscription_number))
                        .commit();
                // Disabling also shows the spinner through toggleInterfaceEnabled; the form stays
                // disabled until ValidateUser enables it.
                toggleInterfaceEnabled(false);
                new Thread(new ValidateUser(LoginActivity.this, LoginActivity.this)).start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A demo issue opened from here leaves the spinner on.
        setSpinnerState(!findViewById(R.id.login_button).isEnabled());
    }

    private String field(int id) {
        return ((TextView) findViewById(id)).getText().toString();
    }

    @Override
    public void toggleInterfaceEnabled(boolean enabled) {
        for (int id : FORM) {
            findViewById(id).setEnabled(enabled);
        }
        // Disabled means busy, which is why onResume can infer the spinner from the login button.
        setSpinnerState(!enabled);
    }

    /**
     * ValidateUser shows the result; a refused login was cleared from the preferences, so its
     * password is cleared from the form too.
     */
    @Override
    public void toggleResult(boolean accessGranted) {
        if (!accessGranted) {
            ((TextView) findViewById(R.id.login_password)).setText("");
        }
    }

    @Override
    public void setSpinnerState(boolean visible) {
        findViewById(R.id.login_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }

    @Override
    public void setClickedItem(Provisional provisional) {
        clickedProvisional = provisional;
    }

    @Override
    public void setChecked(int which, boolean checked) {
        // which is ignored, so any checkbox in the dialog sets this one flag; the last change
        // wins.
        remember = checked;
    }

    @Override
    public void onPositiveClick(String tag) {
        // super runs first for dialogs the base class handles; only the mobile network tag is
        // handled here.
        super.onPositiveClick(tag);
        if (MOBILE_NETWORK_DIALOG.equals(tag)) {
            saveDialogChoice(true);
            // Starts the download of the issue recorded by setClickedItem.
            OpenProvisional.startCatalogDownload(this, clickedProvisional);
        }
    }

    @Override
    public void onNegativeClick(String tag) {
        super.onNegativeClick(tag);
        if (MOBILE_NETWORK_DIALOG.equals(tag)) {
            saveDialogChoice(false);
            // No download starts, so the spinner left on by the demo tap is hidden here.
            setSpinnerState(false);
        }
    }

    /**
     * Stores the answer when "remember" was ticked, in the kiosk's preferences for it.
     */
    private void saveDialogChoice(boolean answer) {
        // Unticked, nothing is stored and the dialog can appear again. Ticked and answered yes,
        // download_on_mobile_network becomes true and see_mobile_network_dialog false.
        if (remember) {
            getSharedPreferences("reader_preferences", MODE_PRIVATE).edit()
                    .putBoolean("download_on_mobile_network", answer)
                    .putBoolean("see_mobile_network_dialog", false)
                    .commit();
        }
    }
}
