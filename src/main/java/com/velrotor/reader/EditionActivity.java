/*
 * Lists editions. onCreate starts with an empty list and a background thread that fetches
 * provisionals for the customer prefix, then posts the result back to the UI thread through
 * getHandler(). There showEditions turns each provisional into a label and keeps only the first
 * provisional per distinct label. editions and the adapter grow together, so a tapped row maps to
 * its provisional by position. A tap starts KioskActivity with that provisional's customer and
 * folder, 0, and the row label.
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
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The edition screen used when start_class does not name StructureEditionActivity: one row per
 * customer, folder and edition among the newest issues; a tap opens the kiosk of that folder.
 */
public class EditionActivity extends AbstractServerActivity {

    private static final String TAG = EditionActivity.class.toString();

    /** The first issue of each row. */
    private final List<Provisional> editions = new ArrayList<Provisional>();
    /**
     * Holds the row labels; index n here matches editions.get(n).
     */
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edition_list);
        setTitle(R.string.edition_title);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        final ListView listView = (ListView) findViewById(R.id.edition_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Provisional provisional = editions.get(position);
                // position indexes both editions and the adapter, because showEditions adds to
                // both in the same step.
                KioskActivity.start(EditionActivity.this, provisional.getCustomer(), provisional.getFolderId(), 0, adapter.getItem(position));
            }
        });

        setSpinnerState(true);
        final Context context = getApplicationContext();
        // Read on the UI thread before the worker starts; the worker only uses the captured
        // values.
        final String customer = StringHelper.getCustomerPrefix(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Provisional> provisionals = null;
                try {
                    provisionals = Provisional.getProvisionals(context, customer, null, "", null);
                } catch (IOException e) {
                    Log.w(TAG, "Loading the editions failed", e);
                }
                // Final copy for the posted Runnable. It stays null when getProvisionals threw an
                // IOException, which is how the UI side tells failure from an empty result.
                final List<Provisional> answer = provisionals;
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        setSpinnerState(false);
                        TextView emptyView = (TextView) findViewById(R.id.edition_empty);
                        // The empty view is attached only after loading, so neither text shows
                        // while loading. A null answer shows the load-failed text; a non-null but
                        // empty list shows the no-issues text.
                        emptyView.setText(answer != null ? R.string.edition_no_issues : R.string.edition_load_failed);
                        listView.setEmptyView(emptyView);
                        if (answer != null) {
                            showEditions(answer);
                        }
                    }
                });
            }
        }).start();
    }

    private void showEditions(List<Provisional> provisionals) {
        for (Provisional provisional : provisionals) {
            String label = getString(R.string.edition_row, provisional.getCustomer(), provisional.getFolderId(), provisional.getEdition());
            // getPosition compares labels with equals, so provisionals giving the same label share
            // one row. For example, three issues with the same customer, folder and edition give
            // one row, bound to the first of them.
            if (adapter.getPosition(label) < 0) {
                editions.add(provisional);
                adapter.add(label);
            }
        }
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }

    @Override
    public void setSpinnerState(boolean visible) {
        findViewById(R.id.edition_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * @param intent reused for the start when given (its extras are kept)
     */
    public static void start(Activity activity, Intent intent, boolean finishCaller) {
        // setClass replaces the given intent's target and returns that intent, so its extras and
        // flags travel to this activity.
        activity.startActivity(intent != null ? intent.setClass(activity, EditionActivity.class) : new Intent(activity, EditionActivity.class));
        if (finishCaller) {
            activity.finish();
        }
    }
}
