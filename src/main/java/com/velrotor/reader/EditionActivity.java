package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The edition screen used when start_class does not name StructureEditionActivity. It lists the
 * newest issues of the current customer grouped by folder and edition name, each group under a
 * heading; a tap on a heading or an issue opens the kiosk of that group's folder.
 */
public class EditionActivity extends AbstractServerActivity {

    private static final String TAG = EditionActivity.class.toString();

    private ProgressBar progressBar;
    private TextView emptyView;
    private EditionAdapter adapter;
    private boolean loaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edition_list);
        setTitle(R.string.edition_title);
        progressBar = (ProgressBar) findViewById(R.id.edition_progress);
        emptyView = (TextView) findViewById(R.id.edition_empty);
        ListView listView = (ListView) findViewById(R.id.edition_list);
        adapter = new EditionAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Row row = adapter.getItem(position);
                KioskActivity.start(EditionActivity.this, row.provisional.getCustomer(), row.provisional.getFolderId(), 0, row.heading);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!loaded) {
            loadEditions();
        }
    }

    private void loadEditions() {
        setSpinnerState(true);
        final Context context = getApplicationContext();
        final String customer = StringHelper.getCustomerPrefix(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Provisional> provisionals = null;
                try {
                    provisionals = Provisional.getProvisionals(context, customer, null, "", null);
                } catch (IOException e) {
                    Log.w(TAG, context.getString(R.string.edition_load_failed), e);
                }
                final List<Row> rows = provisionals != null ? group(provisionals) : null;
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        setSpinnerState(false);
                        if (rows != null) {
                            loaded = true;
                            adapter.setRows(rows);
                            emptyView.setText(R.string.edition_no_issues);
                            emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                        } else {
                            emptyView.setText(R.string.edition_load_failed);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Groups the issues by customer, folder and edition name, keeping the server's order (newest
     * first) inside a group and the order of first appearance between groups. Each group is a
     * heading row followed by one row an issue.
     */
    private List<Row> group(List<Provisional> provisionals) {
        Map<String, List<Provisional>> groups = new LinkedHashMap<String, List<Provisional>>();
        for (Provisional provisional : provisionals) {
            String key = provisional.getCustomer() + "/" + provisional.getFolderId() + "/" + provisional.getEdition();
            List<Provisional> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<Provisional>();
                groups.put(key, group);
            }
            group.add(provisional);
        }
        List<Row> rows = new ArrayList<Row>();
        for (List<Provisional> group : groups.values()) {
            Provisional first = group.get(0);
            String heading;
            if (StringHelper.isStringNonEmpty(first.getEdition())) {
                heading = getString(R.string.edition_group_heading, first.getEdition(), first.getFolderId());
            } else {
                heading = first.getFolderId();
            }
            rows.add(new Row(heading, first, true));
            for (Provisional provisional : group) {
                rows.add(new Row(heading, provisional, false));
            }
        }
        return rows;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }

    @Override
    public void setSpinnerState(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A heading row (the group's name) or an issue row; both know the group's folder.
     */
    private static class Row {
        final String heading;
        final Provisional provisional;
        final boolean isHeading;

        Row(String heading, Provisional provisional, boolean isHeading) {
            this.heading = heading;
            this.provisional = provisional;
            this.isHeading = isHeading;
        }
    }

    private static class EditionAdapter extends BaseAdapter {

        private final Context context;
        private final LayoutInflater inflater;
        private List<Row> rows = new ArrayList<Row>();

        EditionAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        void setRows(List<Row> rows) {
            this.rows = rows;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Row getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).isHeading ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = rows.get(position);
            View view = convertView;
            if (row.isHeading) {
                if (view == null) {
                    view = inflater.inflate(R.layout.edition_list_heading, parent, false);
                }
                ((TextView) view).setText(row.heading);
            } else {
                if (view == null) {
                    view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
                }
                ((TextView) view.findViewById(android.R.id.text1)).setText(row.provisional.getTitle(context));
                ((TextView) view.findViewById(android.R.id.text2)).setText(row.provisional.getPublished());
            }
            return view;
        }
    }

    /**
     * @param intent reused for the start when given (its extras are kept)
     * @param finishCaller whether the calling activity is finished
     */
    public static void start(Activity activity, Intent intent, boolean finishCaller) {
        if (intent != null) {
            intent.setClass(activity, EditionActivity.class);
        } else {
            intent = new Intent(activity, EditionActivity.class);
        }
        activity.startActivity(intent);
        if (finishCaller) {
            activity.finish();
        }
    }
}
