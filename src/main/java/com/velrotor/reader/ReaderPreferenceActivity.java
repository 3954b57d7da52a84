package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.velrotor.reader.utilities.AbstractServerActivity;

/**
 * The settings screen. Each view writes its value straight into the "reader_preferences"
 * SharedPreferences under the key the rest of the app reads: storage_location,
 * download_on_mobile_network, see_mobile_network_dialog and auto_delete (days as a string,
 * "0" = off; only shown when auto_delete_enable is on).
 */
public class ReaderPreferenceActivity extends AbstractServerActivity {

    private static final String TAG = ReaderPreferenceActivity.class.toString();

    private static final String PREFERENCES = "reader_preferences";
    private static final String STORAGE_LOCATION = "storage_location";
    private static final String DOWNLOAD_ON_MOBILE_NETWORK = "download_on_mobile_network";
    private static final String SEE_MOBILE_NETWORK_DIALOG = "see_mobile_network_dialog";
    private static final String AUTO_DELETE = "auto_delete";

    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_preferences);
        setTitle(R.string.preferences_title);
        preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        // The defaults are the ones the readers of these keys use.
        setupChoice(R.id.preference_storage_location, STORAGE_LOCATION, "EXTERNAL",
                R.array.storage_locations, R.array.storage_locations_values);
        setupCheckBox(R.id.preference_download_on_mobile_network, DOWNLOAD_ON_MOBILE_NETWORK, false);
        setupCheckBox(R.id.preference_see_mobile_network_dialog, SEE_MOBILE_NETWORK_DIALOG, true);
        if (getResources().getBoolean(R.bool.auto_delete_enable)) {
            setupChoice(R.id.preference_auto_delete, AUTO_DELETE, "0",
                    R.array.auto_delete_labels, R.array.auto_delete_values);
        } else {
            findViewById(R.id.preference_auto_delete_row).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the labels in the spinner with the stored value selected (the first entry when the
     * stored value is unknown) and stores the value of each newly selected label.
     */
    private void setupChoice(int spinnerId, final String key, final String defaultValue, int labelsId, int valuesId) {
        Spinner spinner = (Spinner) findViewById(spinnerId);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, labelsId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        final String[] values = getResources().getStringArray(valuesId);
        String current = preferences.getString(key, defaultValue);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) {
                spinner.setSelection(i);
                break;
            }
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its first selection, so only a change is written.
                if (position < values.length && !values[position].equals(preferences.getString(key, defaultValue))) {
                    preferences.edit().putString(key, values[position]).commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupCheckBox(int checkBoxId, final String key, boolean defaultValue) {
        CheckBox checkBox = (CheckBox) findViewById(checkBoxId);
        checkBox.setChecked(preferences.getBoolean(key, defaultValue));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean(key, isChecked).commit();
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

    public static void startReaderPreferenceActivity(Activity activity) {
        activity.startActivity(new Intent(activity, ReaderPreferenceActivity.class));
    }
}
