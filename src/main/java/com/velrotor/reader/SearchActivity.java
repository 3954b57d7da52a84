/*
 * Runs each search off the main thread and posts the answer back through the activity's handler,
 * where showResults refills the list. The list's labels and the results field are filled in the
 * same order, so a row's position is also its index in results. A tapped row is opened by
 * OpenProvisional on another thread, and that callback records the issue through setClickedItem.
 * The dialog answers later read that issue and the checkbox state in remember. While the progress
 * view is visible, taps on rows are ignored.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.velrotor.reader.fragments.dialogs.CheckboxFragmentDialog;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.OpenProvisional;
import com.velrotor.reader.utilities.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The archive search: a date (yyyy-MM-dd) lists the current customer's issues published on or
 * before it, a word the newest issues whose title, date, edition or folder contain it. A tap opens
 * the issue through OpenProvisional, as the kiosk does, so the answers to its two dialogs (re-download,
 * download on a mobile network) are handled here too.
 */
public class SearchActivity extends AbstractServerActivity
        implements CheckboxFragmentDialog.CheckboxDialogCallback, OpenProvisional.OpenProvisionalCallback {

    /**
     * Class.toString() gives the class name prefixed with "class ".
     */
    private static final String TAG = SearchActivity.class.toString();

    /**
     * Kept index for index with the adapter's labels; the item click uses the row position to pick
     * from here.
     */
    private final List<Provisional> results = new ArrayList<Provisional>();
    private ArrayAdapter<String> adapter;
    /**
     * Last state of the dialog checkbox; rememberMobileNetworkChoice saves an answer only when it
     * is true.
     */
    private boolean remember = false;
    /**
     * The issue the open dialogs are about; the dialog answers read it, so it has to be set before
     * either dialog is answered.
     */
    private Provisional clickedProvisional;

    /**
     * Wires the result list and the search button; nothing is searched until the button is
     * pressed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.archive_search);
        setTitle(R.string.search_title);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.search_results);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The progress view doubles as a busy flag: while a search or an open is running,
                // further taps do nothing.
                if (findViewById(R.id.search_progress).getVisibility() != View.VISIBLE) {
                    setSpinnerState(true);
                    new Thread(new OpenProvisional(SearchActivity.this, SearchActivity.this, results.get(position))).start();
                }
            }
        });
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are dropped, so StringHelper.isDate sees the bare
                // query.
                search(((EditText) findViewById(R.id.search_query)).getText().toString().trim());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An issue opened from here may have left the spinner on.
        setSpinnerState(false);
    }

    /**
     * The customer prefix and the date test are computed on the main thread before the worker
     * starts, and the worker uses the application context.
     */
    private void search(final String query) {
        setSpinnerState(true);
        final Context context = getApplicationContext();
        final String customer = StringHelper.getCustomerPrefix(context);
        final boolean isDate = StringHelper.isDate(query);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Provisional> found = null;
                try {
                    // A date becomes the date argument with Bias.PAST; any other query sends an
                    // empty date and no bias, and the word filtering happens later in showResults.
                    found = Provisional.getProvisionals(context, customer, null, isDate ? query : "", isDate ? Bias.PAST : null);
                } catch (IOException e) {
                    // On failure found stays null, which the posted runnable turns into a toast
                    // and leaves the previous results on screen.
                    Log.w(TAG, "Search failed", e);
                }
                final List<Provisional> answer = found;
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        setSpinnerState(false);
                        if (answer != null) {
                            // For a date search the word is empty and "" is contained in every
                            // label, so only the date test filters; for a word search the date is
                            // null, so only the word test filters.
                            showResults(answer, isDate ? "" : query.toLowerCase(Locale.getDefault()), isDate ? query : null);
                        } else {
                            Toast.makeText(SearchActivity.this, R.string.search_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    private void showResults(List<Provisional> provisionals, String word, String date) {
        // Both lists are cleared together so positions keep matching.
        results.clear();
        adapter.clear();
        for (Provisional provisional : provisionals) {
            String label = getString(R.string.search_result, provisional.getTitle(this), provisional.getPublished(),
                    provisional.getEdition(), provisional.getFolderId());
            // The word is compared with the label lowercased in the same default locale. Dates in
            // yyyy-MM-dd form compare as strings in calendar order, so compareTo <= 0 keeps issues
            // published on or before the searched day.
            if (label.toLowerCase(Locale.getDefault()).contains(word) && (date == null || provisional.getPublished().compareTo(date) <= 0)) {
                results.add(provisional);
                adapter.add(label);
            }
        }
        // Shows the empty message when nothing passed the filters, including an empty answer from
        // the server.
        findViewById(R.id.search_empty).setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }

    @Override
    public void setSpinnerState(boolean visible) {
        findViewById(R.id.search_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setClickedItem(Provisional provisional) {
        clickedProvisional = provisional;
    }

    @Override
    public void setChecked(int which, boolean checked) {
        remember = checked;
    }

    @Override
    public void onPositiveClick(String tag) {
        super.onPositiveClick(tag);
        if ("ALERT_RE_DOWNLOAD".equals(tag)) {
            // Deletes the stored copy of the clicked catalog, looked up by its customer and
            // catalog, before downloading it again.
            CatalogID.deleteCatalog(getApplicationContext(), null, DatabaseHelper.getDatabaseHelper(getApplicationContext())
                    .getCatalog(clickedProvisional.getCustomer(), clickedProvisional.getCatalog()));
            OpenProvisional.startCatalogDownload(this, clickedProvisional, 1, true, true);
        } else if ("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG".equals(tag)) {
            rememberMobileNetworkChoice(true);
            OpenProvisional.startCatalogDownload(this, clickedProvisional);
        }
    }

    @Override
    public void onNegativeClick(String tag) {
        super.onNegativeClick(tag);
        if ("ALERT_RE_DOWNLOAD".equals(tag)) {
            // Declining the re-download opens the stored copy at page 1; StartSpreadActivity also
            // turns the spinner off.
            getHandler().post(new SpreadActivity.StartSpreadActivity(this, clickedProvisional, null, 1));
        } else if ("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG".equals(tag)) {
            // Declining the mobile download opens nothing, so the spinner that the tap turned on
            // is switched off here.
            rememberMobileNetworkChoice(false);
            setSpinnerState(false);
        }
    }

    /**
     * Stores the mobile network dialog's answer when its checkbox is ticked, as the kiosk does.
     */
    private void rememberMobileNetworkChoice(boolean answer) {
        if (remember) {
            // commit() writes the preferences synchronously. Turning off see_mobile_network_dialog
            // means the stored answer is used from then on.
            getSharedPreferences("reader_preferences", MODE_PRIVATE).edit().putBoolean("download_on_mobile_network", answer)
                    .putBoolean("see_mobile_network_dialog", false).commit();
        }
    }

    public static void startArchiveSearchActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SearchActivity.class));
    }
}
