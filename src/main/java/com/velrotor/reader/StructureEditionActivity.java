package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.activityhelper.StructureFragment;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * One level of the edition structure. Started without an edition it loads the structure from
 * url_editions and shows its root; started with the Keys.EDITION extra it shows that edition. The
 * edition and the dialog answers go to every StructureFragment of the layout.
 */
public class StructureEditionActivity extends AbstractServerActivity {

    private static final String TAG = StructureEditionActivity.class.toString();

    /** What a tap on an edition starts. */
    public enum Action {
        OpenKiosk, OpenStructure
    }

    /**
     * A layout may hold either fragment or both. getStructureFragments skips an id with no
     * StructureFragment.
     */
    private static final int[] STRUCTURE_FRAGMENT_IDS = {R.id.structure_edition_fragment, R.id.structure_grid_fragment};

    private Edition edition;
    /**
     * onResume refreshes the fragments only after they have been given an edition.
     */
    private boolean editionHandedOver = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.structure_edition);
        Edition startEdition = (Edition) getIntent().getSerializableExtra(Keys.EDITION);
        // The title comes only from the intent extra. A root that was loaded and then restored
        // gets the generic title.
        Compatibility.get().setupActionBar(this, startEdition != null ? startEdition.getTitle(this) : getString(R.string.structure_edition_title));

        edition = (Edition) ActivityUtility.get(getIntent(), savedInstanceState, Keys.EDITION);
        if (edition != null) {
            // Posted so the fragments get it after their activity-created step, like loaded data.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    handOverEdition(savedInstanceState);
                }
            });
        } else {
            // With no edition, the root is loaded. The saved state is passed along so the
            // fragments still receive it.
            loadEditions(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragments drop their images while paused, so coming back shows the data again.
        if (editionHandedOver) {
            for (StructureFragment fragment : getStructureFragments()) {
                fragment.dataStructureChanged();
            }
        }
    }

    /**
     * The support library's inflation of a layout's fragment tag leaves the fragment's container
     * id 0, and a DialogFragment with container id 0 takes itself for a dialog (it fails in
     * onActivityCreated because its view is in the layout). The structure fragments of the layout
     * get their own id as container id here, before their onCreate, so they stay embedded views.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof StructureFragment && fragment instanceof DialogFragment && fragment.isInLayout()) {
            try {
                // The container id is a private field, reached by reflection. Any failure is only
                // logged, and the fragment is left as it is.
                Field containerId = Fragment.class.getDeclaredField("mContainerId");
                containerId.setAccessible(true);
                // Only a container id of 0 is replaced. Any other container id is kept.
                if (containerId.getInt(fragment) == 0) {
                    containerId.setInt(fragment, fragment.getId());
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot embed " + fragment, e);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // edition is still null when loading failed or is still running. A recreated screen then
        // loads the root again.
        outState.putSerializable(Keys.EDITION, edition);
    }

    private void loadEditions(final Bundle savedInstanceState) {
        setSpinnerState(true);
        // This uses the primary customer prefix. startNext opens the kiosk with getCustomerPrefix.
        final String url = getString(R.string.url_editions, StringHelper.getPrimaryCustomerPrefix(getApplicationContext()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                Edition loaded = null;
                try {
                    // Any failure here (network, JSON or Edition) leaves loaded null, which shows
                    // the load-failed toast.
                    loaded = new Edition(new JSONObject(StreamHandling.getContent(URLHelper.getInputStream(url))));
                } catch (Exception e) {
                    Log.d(TAG, getString(R.string.log_io_exception_caught_while_loading_data, url), e);
                }
                final Edition result = loaded;
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        setSpinnerState(false);
                        if (result != null) {
                            // edition must be set before the hand-over, because handOverEdition
                            // reads the field.
                            edition = result;
                            handOverEdition(savedInstanceState);
                        } else {
                            Toast.makeText(StructureEditionActivity.this, R.string.structure_edition_load_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The saved state goes first, so the edition set afterwards is the one shown.
     */
    private void handOverEdition(Bundle savedInstanceState) {
        for (StructureFragment fragment : getStructureFragments()) {
            if (savedInstanceState != null) {
                fragment.setSavedInstanceState(savedInstanceState);
            }
            fragment.setFolder(edition);
            fragment.dataStructureChanged();
        }
        editionHandedOver = true;
    }

    private List<StructureFragment> getStructureFragments() {
        List<StructureFragment> structureFragments = new ArrayList<StructureFragment>();
        for (int id : STRUCTURE_FRAGMENT_IDS) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(id);
            if (fragment instanceof StructureFragment) {
                structureFragments.add((StructureFragment) fragment);
            }
        }
        return structureFragments;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }

    @Override
    public void setSpinnerState(boolean visible) {
        findViewById(R.id.structure_edition_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPositiveClick(String tag) {
        super.onPositiveClick(tag);
        handleDialogClick(tag, true);
    }

    @Override
    public void onNegativeClick(String tag) {
        super.onNegativeClick(tag);
        handleDialogClick(tag, false);
    }

    private void handleDialogClick(String tag, boolean positiveClick) {
        for (StructureFragment fragment : getStructureFragments()) {
            // The first fragment that handles the tag ends the loop, so each dialog answer is
            // acted on once.
            if (fragment.handleDialogClick(tag, positiveClick)) {
                break;
            }
        }
    }

    /**
     * The action named (case ignored) by the string; OpenKiosk when it names none.
     */
    public static Action getAction(String name) {
        // For example, " openstructure " gives OpenStructure, while null, "" or "OpenKiosk" give
        // OpenKiosk.
        return name != null && name.trim().equalsIgnoreCase(Action.OpenStructure.name()) ? Action.OpenStructure : Action.OpenKiosk;
    }

    /**
     * OpenStructure starts this screen with the edition, OpenKiosk the kiosk in its folder (none for
     * an edition without one, so the kiosk takes the saved default folder).
     */
    public static void startNext(StructureEditionActivity activity, Edition edition, Action action) {
        // A null edition starts nothing.
        if (edition == null) {
            return;
        }
        if (action == Action.OpenStructure) {
            start(activity, new Intent().putExtra(Keys.EDITION, edition), false);
        } else {
            // An empty folder id is passed as null.
            KioskActivity.start(activity, StringHelper.getCustomerPrefix(activity.getApplicationContext()),
                    StringHelper.isStringNonEmpty(edition.getFolderId()) ? edition.getFolderId() : null, 0, edition.getTitle(activity));
        }
    }

    /**
     * @param intent reused for the start when given (its extras are kept)
     */
    public static void start(Activity activity, Intent intent, boolean finishCaller) {
        // A given intent keeps its extras and only has its class set. A null intent starts a plain
        // one.
        activity.startActivity(intent != null ? intent.setClass(activity, StructureEditionActivity.class) : new Intent(activity, StructureEditionActivity.class));
        if (finishCaller) {
            // The caller finishes only after the new screen has been started.
            activity.finish();
        }
    }
}
