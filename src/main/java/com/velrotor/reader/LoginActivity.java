package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrotor.reader.activityhelper.LoginAction;
import com.velrotor.reader.activityhelper.ToggleInterface;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.fragments.dialogs.CheckboxFragmentDialog;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.OpenProvisional;

/**
 * Login with e-mail, password and subscription number, validated by the server (ValidateUser).
 * The screen also holds the demo button, which opens a demo issue the way the kiosk opens an
 * issue, so it answers the same download dialogs.
 */
public class LoginActivity extends AbstractServerActivity implements ToggleInterface, OpenProvisional.OpenProvisionalCallback,
        CheckboxFragmentDialog.CheckboxDialogCallback {

    private static final String TAG = LoginActivity.class.toString();

    private EditText emailView;
    private EditText passwordView;
    private EditText subscriptionNumberView;
    private Button loginButton;
    private boolean validating = false;

    private Provisional clickedProvisional;
    private boolean remember = false;

    public static void startLoginActivity(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        Compatibility.get().setupActionBar(this, getString(R.string.login_title));

        emailView = (EditText) findViewById(R.id.login_email);
        passwordView = (EditText) findViewById(R.id.login_password);
        subscriptionNumberView = (EditText) findViewById(R.id.login_subscription_number);
        loginButton = (Button) findViewById(R.id.login_button);

        // A stored login (cleared when the server refuses it) fills the form.
        SharedPreferences preferences = getSharedPreferences(LoginAction.USER_PREFERENCES, Context.MODE_PRIVATE);
        emailView.setText(preferences.getString(LoginAction.USER_EMAIL, ""));
        passwordView.setText(preferences.getString(LoginAction.USER_PASSWORD, ""));
        subscriptionNumberView.setText(preferences.getString(LoginAction.USER_SUBSCRIPTION_NUMBER, ""));

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A demo issue opened from here leaves the spinner on.
        if (!validating) {
            setSpinnerState(false);
        }
    }

    /**
     * Stores the form under LoginAction's keys and lets the server validate it.
     */
    private void login() {
        SharedPreferences.Editor editor = getSharedPreferences(LoginAction.USER_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(LoginAction.USER_EMAIL, emailView.getText().toString());
        editor.putString(LoginAction.USER_PASSWORD, passwordView.getText().toString());
        editor.putString(LoginAction.USER_SUBSCRIPTION_NUMBER, subscriptionNumberView.getText().toString());
        editor.commit();

        ((TextView) findViewById(R.id.login_result)).setText(R.string.empty);
        toggleInterfaceEnabled(false);
        new Thread(new ValidateUser(this, this)).start();
    }

    @Override
    public void toggleInterfaceEnabled(boolean enabled) {
        validating = !enabled;
        emailView.setEnabled(enabled);
        passwordView.setEnabled(enabled);
        subscriptionNumberView.setEnabled(enabled);
        loginButton.setEnabled(enabled);
        setSpinnerState(!enabled);
    }

    @Override
    public void toggleResult(boolean accessGranted) {
        ((TextView) findViewById(R.id.login_result)).setText(accessGranted ? R.string.login_result_granted : R.string.login_result_refused);
    }

    @Override
    public void setSpinnerState(boolean visible) {
        ((ProgressBar) findViewById(R.id.login_progress)).setVisibility(visible ? View.VISIBLE : View.GONE);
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
        remember = checked;
    }

    /*
     * Answers of the dialogs OpenProvisional shows for the demo issue, as in the kiosk.
     */
    @Override
    public void onPositiveClick(String tag) {
        super.onPositiveClick(tag);
        if ("ALERT_RE_DOWNLOAD".equals(tag)) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getApplicationContext());
                    CatalogID catalogID = databaseHelper.getCatalog(clickedProvisional.getCustomer(), clickedProvisional.getCatalog());
                    CatalogID.deleteCatalog(getApplicationContext(), null, catalogID);
                    OpenProvisional.startCatalogDownload(LoginActivity.this, clickedProvisional, 1, true, true);
                }
            });
        } else if ("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG".equals(tag)) {
            if (remember) {
                saveDialogChoice(true);
            }
            OpenProvisional.startCatalogDownload(this, clickedProvisional);
            dismissDialogFragment("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");
        }
    }

    @Override
    public void onNegativeClick(String tag) {
        super.onNegativeClick(tag);
        if ("ALERT_RE_DOWNLOAD".equals(tag)) {
            getHandler().post(new SpreadActivity.StartSpreadActivity(this, clickedProvisional, null, 1));
        } else if ("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG".equals(tag)) {
            if (remember) {
                saveDialogChoice(false);
            }
            setSpinnerState(false);
            dismissDialogFragment("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");
        }
    }

    private void dismissDialogFragment(String tag) {
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Same preferences as the kiosk's choice about downloading on the mobile network.
     */
    private void saveDialogChoice(boolean answer) {
        SharedPreferences.Editor editor = getSharedPreferences("reader_preferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("download_on_mobile_network", answer);
        editor.putBoolean("see_mobile_network_dialog", false);
        editor.commit();
    }
}
