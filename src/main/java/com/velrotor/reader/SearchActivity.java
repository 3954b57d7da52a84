package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.fragments.dialogs.CheckboxFragmentDialog;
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
 * The archive search. A date (yyyy-MM-dd) asks the server for the issues of the current customer
 * published on or before that date; a word is looked for in the title, edition, folder and date of
 * the newest issues (an empty query lists them all). A tap on a result opens the issue as a tap in
 * the kiosk does, including the re-download and mobile network dialogs.
 */
public class SearchActivity extends AbstractServerActivity implements CheckboxFragmentDialog.CheckboxDialogCallback {

    private static final String TAG = SearchActivity.class.toString();

    private EditText queryView;
    private ProgressBar progressBar;
    private TextView emptyView;
    private ResultAdapter adapter;
    private final ArrayList<Provisional> results = new ArrayList<Provisional>();
    private boolean showingSpinner = false;
    private boolean searching = false;
    private boolean remember = false;
    private Provisional clickedProvisional = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.archive_search);
        setTitle(R.string.search_title);
        queryView = (EditText) findViewById(R.id.search_query);
        progressBar = (ProgressBar) findViewById(R.id.search_progress);
        emptyView = (TextView) findViewById(R.id.search_empty);
        ListView listView = (ListView) findViewById(R.id.search_results);
        adapter = new ResultAdapter(this, results);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openProvisional(results.get(position));
            }
        });
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(queryView.getText().toString().trim());
            }
        });

        if (savedInstanceState != null && savedInstanceState.getSerializable(Keys.SEARCH_RESULT) != null) {
            @SuppressWarnings("unchecked")
            List<Provisional> saved = (List<Provisional>) savedInstanceState.getSerializable(Keys.SEARCH_RESULT);
            showResults(saved);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An issue opened from here may have left the spinner on.
        setSpinnerState(searching);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (emptyView.getVisibility() == View.VISIBLE || !results.isEmpty()) {
            outState.putSerializable(Keys.SEARCH_RESULT, new ArrayList<Provisional>(results));
        }
    }

    private void search(final String query) {
        if (searching) {
            return;
        }
        searching = true;
        setSpinnerState(true);
        final Context context = getApplicationContext();
        final String customer = StringHelper.getCustomerPrefix(context);
        Log.d(TAG, getString(R.string.log_debug_search, customer, query));
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Provisional> found = null;
                try {
                    if (StringHelper.isDate(query)) {
                        found = Provisional.getProvisionals(context, customer, null, query, null);
                    } else {
                        found = filter(Provisional.getProvisionals(context, customer, null, "", null), query);
                    }
                } catch (IOException e) {
                    Log.w(TAG, context.getString(R.string.search_failed), e);
                }
                final List<Provisional> answer = found;
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        searching = false;
                        setSpinnerState(false);
                        if (answer != null) {
                            showResults(answer);
                        } else {
                            Toast.makeText(SearchActivity.this, R.string.search_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Keeps the issues whose title, edition, folder or publishing date contains the word, ignoring
     * case.
     */
    private List<Provisional> filter(List<Provisional> provisionals, String word) {
        String lowerWord = word.toLowerCase(Locale.getDefault());
        List<Provisional> matching = new ArrayList<Provisional>();
        for (Provisional provisional : provisionals) {
            String text = provisional.getTitle(getApplicationContext()) + " " + provisional.getEdition() + " "
                    + provisional.getFolderId() + " " + provisional.getPublished();
            if (text.toLowerCase(Locale.getDefault()).contains(lowerWord)) {
                matching.add(provisional);
            }
        }
        return matching;
    }

    private void showResults(List<Provisional> provisionals) {
        results.clear();
        results.addAll(provisionals);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openProvisional(Provisional provisional) {
        // Only one open request runs at a time, as in the kiosk.
        if (!showingSpinner) {
            setSpinnerState(true);
            new Thread(new OpenProvisional(this, new HandleClickCallback(), provisional)).start();
        }
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }

    @Override
    public void setSpinnerState(boolean visible) {
        showingSpinner = visible;
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setChecked(int which, boolean checked) {
        remember = checked;
    }

    @Override
    public void onPositiveClick(String tag) {
        super.onPositiveClick(tag);
        if ("ALERT_RE_DOWNLOAD".equals(tag)) {
            // Deletes the stored copy and downloads the new version.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getApplicationContext());
                    CatalogID catalogID = databaseHelper.getCatalog(clickedProvisional.getCustomer(), clickedProvisional.getCatalog());
                    CatalogID.deleteCatalog(getApplicationContext(), null, catalogID);
                    OpenProvisional.startCatalogDownload(SearchActivity.this, clickedProvisional, 1, true, true);
                }
            });
        } else if ("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG".equals(tag)) {
            if (remember) {
                saveDialogChoice(true);
            }
            OpenProvisional.startCatalogDownload(this, clickedProvisional);
            dismissDialog("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");
        }
    }

    @Override
    public void onNegativeClick(String tag) {
        super.onNegativeClick(tag);
        if ("ALERT_RE_DOWNLOAD".equals(tag)) {
            // Opens the copy already stored.
            getHandler().post(new SpreadActivity.StartSpreadActivity(this, clickedProvisional, null, 1));
        } else if ("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG".equals(tag)) {
            if (remember) {
                saveDialogChoice(false);
            }
            setSpinnerState(false);
            dismissDialog("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");
        }
    }

    private void dismissDialog(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
        }
    }

    /**
     * Stores the remembered answer of the mobile network dialog, as the kiosk does.
     */
    private void saveDialogChoice(boolean answer) {
        SharedPreferences preferences = getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("download_on_mobile_network", answer);
        editor.putBoolean("see_mobile_network_dialog", false);
        editor.commit();
    }

    private class HandleClickCallback implements OpenProvisional.OpenProvisionalCallback {

        @Override
        public void setClickedItem(Provisional provisional) {
            clickedProvisional = provisional;
        }
    }

    /**
     * Shows a result as its title over its publishing date and edition.
     */
    private static class ResultAdapter extends ArrayAdapter<Provisional> {

        public ResultAdapter(Context context, List<Provisional> provisionals) {
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1, provisionals);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Provisional provisional = getItem(position);
            Context context = getContext();
            ((TextView) view.findViewById(android.R.id.text1)).setText(provisional.getTitle(context));
            ((TextView) view.findViewById(android.R.id.text2)).setText(
                    context.getString(R.string.search_result_details, provisional.getPublished(), provisional.getEdition()));
            return view;
        }
    }

    public static void startArchiveSearchActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SearchActivity.class));
    }
}
