/*
 * Shows the catalogs recorded in the database as a two-line list. The list is reloaded on every
 * resume, so changes made elsewhere appear on return. catalogs and the adapter rows come from the
 * same list in the same order, so a tap at position n opens catalogs.get(n). A tap either starts
 * SpreadActivity for a complete catalog, or runs ContinueDownload on a background thread and
 * rebuilds the list on the UI thread once it returns. The offline extra only toggles a hint view.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.velrotor.reader.activityhelper.ContinueDownload;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.storage.OnlineStorage;
import com.velrotor.reader.utilities.storage.Storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The issues stored on the device. A complete one opens in the reader; the download of an
 * incomplete one is continued. Also the screen shown instead of the kiosk when offline.
 */
public class LibraryActivity extends AbstractServerActivity {

    public static final String TAG = LibraryActivity.class.toString();

    private static final String EXTRA_OFFLINE = "com.velrotor.reader.library.offline";

    /**
     * Replaced on each showCatalogs call, together with the adapter, so positions stay aligned.
     */
    private List<CatalogID> catalogs;
    private ListView listView;
    private View progressBar;

    /**
     * Starts the library; flags -1 for none; offline shows the no-network hint.
     */
    public static void startLibraryActivity(Activity activity, boolean offline, int flags) {
        Intent intent = new Intent(activity, LibraryActivity.class);
        intent.putExtra(EXTRA_OFFLINE, offline);
        // -1 is the sentinel for no flags, since setFlags replaces every flag. Passing
        // Intent.FLAG_ACTIVITY_CLEAR_TOP sets only that flag.
        if (flags != -1) {
            intent.setFlags(flags);
        }
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library);
        Compatibility.get().setupActionBar(this, getString(R.string.library_title));

        // Missing extra means online, so a plain start shows no offline hint.
        boolean offline = getIntent().getBooleanExtra(EXTRA_OFFLINE, false);
        findViewById(R.id.library_offline).setVisibility(offline ? View.VISIBLE : View.GONE);
        progressBar = findViewById(R.id.library_progress);
        listView = (ListView) findViewById(R.id.library_list);
        listView.setEmptyView(findViewById(R.id.library_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openCatalog(catalogs.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list after returning from the reader
        // or a download.
        showCatalogs();
    }

    private void showCatalogs() {
        catalogs = DatabaseHelper.getDatabaseHelper(this).getCatalogs();
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (CatalogID catalogID : catalogs) {
            Map<String, String> row = new HashMap<String, String>();
            String date = DateHelper.convertYYYYMMDD2Format(catalogID.getPublished(),
                    getString(R.string.library_date), getString(R.string.custom_locale));
            row.put("title", getString(R.string.library_item_title, date, catalogID.getCustomer(),
                    catalogID.getEdition() == null ? "" : catalogID.getEdition()));
            // Complete rows show the page count; incomplete rows show the number of files
            // downloaded so far.
            row.put("status", isComplete(catalogID) ? getString(R.string.library_item_complete, catalogID.getPages())
                    : getString(R.string.library_item_incomplete, catalogID.getNumberOfDownloadedFiles(this)));
            rows.add(row);
        }
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "status"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    /**
     * True when every page file is stored, or always with online storage.
     */
    private boolean isComplete(CatalogID catalogID) {
        // checkPagesExists is evaluated first, so the storage check runs only when pages are
        // missing.
        return catalogID.checkPagesExists(this) || Storage.getStorage(this) instanceof OnlineStorage;
    }

    /**
     * Opens a complete catalog; continues the download of an incomplete one, then updates the list.
     */
    private void openCatalog(CatalogID catalogID) {
        if (isComplete(catalogID)) {
            // Built and run directly on the UI thread.
            new SpreadActivity.StartSpreadActivity(this, catalogID, null, 1).run();
        } else {
            setSpinnerState(true);
            // Constructed on the UI thread; only its run() moves to the worker thread.
            final ContinueDownload continueDownload = new ContinueDownload(this, catalogID);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    continueDownload.run();
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            setSpinnerState(false);
                            // The spinner is always hidden, but the list is rebuilt only if the
                            // activity is not finishing.
                            if (!isFinishing()) {
                                showCatalogs();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }

    @Override
    public void setSpinnerState(boolean visible) {
        // progressBar is assigned only in onCreate after super.onCreate, so earlier calls are
        // ignored.
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
