/*
 * Robolectric tests drive the structure edition screen in two ways: from the app's launch intent,
 * and from an intent that carries the local tree built by editionTree(). Each test first calls
 * openFromLauncher or openLevel, which creates a fresh Host and stores it in the host field that
 * the other helpers read. Clicks are followed by idling the main looper, so posted work has
 * finished before assertions read the activity stack, the started intents or the saved folder id.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.GridView;
import android.widget.TextView;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.fragments.EditionFragment;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.utilities.StringHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The structure edition screen: the edition tree in EditionFragment and StructureGridViewFragment. */
@RunWith(RobolectricTestRunner.class)
public class StructureEditionTest {

    /**
     * Null until openFromLauncher or openLevel runs, and kioskFolder and the state assertions
     * depend on it, so every test must open a screen first.
     */
    private Host host;

    /** The screen: the launcher shows the stand-in's tree in both fragments. */
    @Test
    public void launcherShowsTheLoadedTree() throws Exception {
        StructureEditionActivity screen = openFromLauncher();
        assertEquals("Daily papers", text(screen, R.id.title));
        assertEquals("12.12.2026", text(screen, R.id.date));
        assertEquals(Arrays.asList("Daily papers", "Magazine"), titles(screen));
    }

    /** A grid tap on an edition with sub-editions opens its level; the EditionFragment tap there opens the kiosk. */
    @Test
    public void tapsGoDeeperThenToTheKiosk() throws Exception {
        tapGridItem(openFromLauncher(), 0);
        // The tap starts a second screen whose grid fills later, so the test waits for both a
        // stack of two and two grid items instead of asserting at once.
        assertTrue(host.runUntil(() -> host.stack.size() == 2 && grid(host.top()).getCount() == 2, 15000));
        StructureEditionActivity level = host.top();
        assertEquals("2", ((Edition) level.getIntent().getSerializableExtra(Keys.EDITION)).getId());
        assertEquals("News", text(level, R.id.title));
        // Clicking the level's EditionFragment image starts the kiosk with that level's folder.
        level.findViewById(R.id.image).performClick();
        assertEquals("news", kioskFolder());
    }

    /** Empty editions are left out; a leaf asks first: no opens the kiosk only, yes also keeps the folder. */
    @Test
    public void leafDialogAnswers() throws Exception {
        StructureEditionActivity level = openLevel();
        // editionTree() gives the root three children (ids 2, 3 and 4), but id 4 has neither a
        // folderID nor sub-editions, so only two titles are shown.
        assertEquals(Arrays.asList("Daily", "Magazine"), titles(level));
        // Position 1 is Magazine (id 3), a leaf with folderID magazine, so the tap shows the save
        // dialog instead of opening a level.
        answerLeafDialog(level, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("magazine", kioskFolder());
        assertNull(StringHelper.getFolderId(host.app));
        answerLeafDialog(level, AlertDialog.BUTTON_POSITIVE);
        // kioskFolder consumes each started intent, so this call sees only the start caused by the
        // yes answer.
        assertEquals("magazine", kioskFolder());
        assertEquals("magazine", StringHelper.getFolderId(host.app));
    }

    /** State: recreation keeps the loaded folder and the grid position. */
    @Test
    public void recreateKeepsFolderAndPosition() throws Exception {
        grid(openFromLauncher()).setSelection(1);
        // recreate() returns a controller whose get() is the new instance, which has been rebuilt
        // from the saved state.
        StructureEditionActivity again = (StructureEditionActivity) host.stack.get(0).recreate().get();
        idleMainLooper();
        assertEquals("Daily papers", text(again, R.id.title));
        assertEquals(Arrays.asList("Daily papers", "Magazine"), titles(again));
        assertEquals(1, grid(again).getSelectedItemPosition());
    }

    /** EditionFragment finds its folder among the children by index, anywhere by id; both given is an error. */
    @Test
    public void folderLookupAndConfigurationError() throws Exception {
        StructureEditionActivity level = openLevel();
        // The index counts from zero among the root's children (2, 3, 4), so index 1 gives id 3,
        // while id 22 is found one level down, under id 2.
        assertEquals("3", foundFolder(level, "1", null).getId());
        assertEquals("22", foundFolder(level, null, "22").getId());
        assertThrows(InvalidConfigurationException.class, () -> foundFolder(level, "0", "22"));
    }

    private StructureEditionActivity openFromLauncher() throws Exception {
        host = new Host(true);
        host.startActivity(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        assertTrue(host.runUntil(() -> host.top() instanceof StructureEditionActivity && grid(host.top()).getCount() > 0, 15000));
        return host.top();
    }

    private StructureEditionActivity openLevel() throws Exception {
        host = new Host(true);
        // Because the tree travels in the EDITION extra, this level shows editionTree()'s children
        // rather than the launcher's data.
        host.startActivity(new Intent(host.app, StructureEditionActivity.class).putExtra(Keys.EDITION, editionTree()));
        host.round();
        return host.top();
    }

    private static Edition editionTree() throws Exception {
        return new Edition(new JSONObject("{id:1,editions:[{id:2,title:Daily,editions:[{id:21,folderID:news},"
                + "{id:22,folderID:sport}]},{id:3,folderID:magazine,title:Magazine},{id:4,title:Empty}]}"));
    }

    /**
     * The helper inflates a detached fragment with only the given attributes, hands it the whole
     * tree and reads back the folder it chose from its saved state. The bundle key is unknown
     * here, so it returns the first Edition value found, or null if there is none.
     */
    private Edition foundFolder(Activity activity, String index, String id) throws Exception {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
        if (index != null) {
            attributes.addAttribute(R.attr.editionIndex, index);
        }
        if (id != null) {
            attributes.addAttribute(R.attr.editionFolderId, id);
        }
        EditionFragment fragment = new EditionFragment();
        fragment.onInflate(activity, attributes.build(), null);
        fragment.setFolder(editionTree());
        Bundle state = new Bundle();
        fragment.onSaveInstanceState(state);
        for (String key : state.keySet()) {
            if (state.get(key) instanceof Edition) {
                return (Edition) state.get(key);
            }
        }
        return null;
    }

    private void answerLeafDialog(StructureEditionActivity level, int button) {
        tapGridItem(level, 1);
        DialogFragment dialog = (DialogFragment) level.getSupportFragmentManager().findFragmentByTag("SAVE_FOLDER_ID_DIALOG");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idleMainLooper();
    }

    private String kioskFolder() {
        // Robolectric removes the returned intent from its queue of started activities, so a later
        // call sees only later starts.
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(KioskActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("com.velrotor.reader.folder_id");
    }

    private static void tapGridItem(Activity activity, int position) {
        GridView grid = grid(activity);
        // The position doubles as the item id, and getChildAt(position) only matches the adapter
        // position while the grid is scrolled to the top.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idleMainLooper();
    }

    private static void idleMainLooper() {
        // Without this, the fragment transactions, dialogs and activity starts posted by a click
        // would not yet be visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GridView grid(Activity activity) {
        return (GridView) activity.findViewById(R.id.edition_grid);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (int position = 0; position < grid(activity).getCount(); position++) {
            // Titles are read from the adapter items, not the row views, so items outside the
            // visible rows are counted too.
            titles.add(((Edition) grid(activity).getAdapter().getItem(position)).getTitle(activity));
        }
        return titles;
    }
}
