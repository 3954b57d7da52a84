/*
 * onCreate opens the preferences once and binds each view to one key through two helpers.
 * setupChoice handles a spinner whose labels and stored values come from two parallel string
 * arrays; setupCheckBox handles a boolean. Each helper first shows the stored value, or its
 * default when none is stored, then installs a listener that commits each change. The auto delete
 * row is bound only when the auto_delete_enable resource is true, and hidden otherwise.
 */
package com.velrotor.reader;

import android.app.Activity;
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
 * The settings screen: each view writes straight into the "reader_preferences" key the app reads
 * (storage_location, download_on_mobile_network, see_mobile_network_dialog and, when
 * auto_delete_enable is on, auto_delete in days, "0" = off). Defaults are those of the readers.
 */
public class ReaderPreferenceActivity extends AbstractServerActivity {

    private static final String TAG = ReaderPreferenceActivity.class.toString();

    /**
     * Opened once in onCreate and shared by every listener the helpers install.
     */
    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_preferences);
        setTitle(R.string.preferences_title);
        preferences = getSharedPreferences("reader_preferences", MODE_PRIVATE);
        setupChoice(R.id.preference_storage_location, "storage_location", "EXTERNAL",
                R.array.storage_locations, R.array.storage_locations_values);
        setupCheckBox(R.id.preference_download_on_mobile_network, "download_on_mobile_network", false);
        setupCheckBox(R.id.preference_see_mobile_network_dialog, "see_mobile_network_dialog", true);
        if (getResources().getBoolean(R.bool.auto_delete_enable)) {
            setupChoice(R.id.preference_auto_delete, "auto_delete", "0", R.array.auto_delete_labels, R.array.auto_delete_values);
        } else {
            // With the row hidden, this screen neither shows nor changes auto_delete.
            findViewById(R.id.preference_auto_delete_row).setVisibility(View.GONE);
        }
    }

    /**
     * labelsId and valuesId must be arrays of equal length and order, since one position indexes
     * both; picking the second label stores values[1].
     */
    private void setupChoice(int spinnerId, final String key, final String defaultValue, int labelsId, int valuesId) {
        Spinner spinner = (Spinner) findViewById(spinnerId);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, labelsId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        final String[] values = getResources().getStringArray(valuesId);
        for (int i = 0; i < values.length; i++) {
            // If the stored value is missing from values, the spinner stays at item 0. Its first
            // selection report then stores values[0], because that differs from the stored value.
            if (values[i].equals(preferences.getString(key, defaultValue))) {
                spinner.setSelection(i);
            }
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its first selection, so only a change is written.
                if (!values[position].equals(preferences.getString(key, defaultValue))) {
                    // commit writes synchronously on the UI thread before returning.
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
        // Checked before the listener is attached, so showing the stored value writes nothing.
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
    }

    public static void startReaderPreferenceActivity(Activity activity) {
        activity.startActivity(new Intent(activity, ReaderPreferenceActivity.class));
    }
}
