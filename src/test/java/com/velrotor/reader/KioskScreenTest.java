/*
 * Drives the kiosk screen end to end through a Host per test, with the PublisherServer supplying
 * issues, and asserts on what views, fragments, toasts and started activities show. Each test
 * calls start, which opens the KioskActivity and waits until its gallery has items; waitUntil then
 * polls each condition against the Host with a 15000 limit. Small static helpers read the gallery,
 * the sections gallery, the spinner, the feed lists and the tabs by view or fragment id.
 * selectMenuItem feeds a menu item to the activity as a tap would. Tests that stop the server
 * start it again in a finally block, so later tests find it running.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.stubs.PublisherServer;
import com.velrotor.reader.utilities.CacheManager;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

/** The kiosk screen's features, run as the app joins them on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KioskScreenTest {

    /**
     * Fragment tag of the region chooser; the region test waits on it appearing and then
     * disappearing.
     */
    private static final String REGION_CHOOSER = "com.velrotor.reader.region_slider_fragment";
    /**
     * Replaced by every start call and by frontPagesToStorage; the helpers read the current
     * activity and application from it.
     */
    private Host host;

    /** The issue list: a customer and folder's issues, newest first; no server: the library, offline. */
    @Test
    public void issueList() throws Exception {
        // The customer and folder extras narrow the kiosk to north's news issues.
        KioskActivity kiosk = start(true, new Intent().putExtra("com.velrotor.reader.customer_prefix", "north")
                .putExtra("com.velrotor.reader.folder_id", "news"));
        // The list is newest first, so 105 sits last as the oldest of these four.
        assertEquals(List.of(103, 102, 101, 105), catalogs(kiosk));
        // Stops the server so the next request fails; the finally block starts it again whether or
        // not the wait succeeds.
        PublisherServer.start().stop();
        try {
            selectMenuItem(kiosk, R.id.menu_kiosk_to_latest);
            // Without a server, "to latest" leaves the kiosk for the LibraryActivity, which shows
            // its offline view.
            waitUntil(() -> host.top() instanceof LibraryActivity);
        } finally {
            PublisherServer.start();
        }
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.library_offline).getVisibility());
    }

    /** The gallery: front pages with titles; tap on mobile asks; long tap: sections; "alternative" swaps items. */
    @Test
    public void gallery() throws Exception {
        // Passing false for wifi gives a mobile network, so tapping an issue must ask before
        // downloading.
        KioskActivity kiosk = start(false, new Intent());
        // The selected view and its drawable arrive asynchronously, so both are polled, with the
        // null checks first.
        waitUntil(() -> selectedItemView(kiosk, R.id.kiosk_item_image) != null
                && ((ImageView) selectedItemView(kiosk, R.id.kiosk_item_image)).getDrawable() != null);
        assertEquals("East Herald", ((TextView) selectedItemView(kiosk, R.id.kiosk_item_title)).getText().toString());
        // The long-tap listener must return true, which consumes the tap; it opens the image
        // gallery dialog checked below.
        assertTrue(gallery(kiosk).getOnItemLongClickListener().onItemLongClick(gallery(kiosk), null, 0, 0));
        gallery(kiosk).performItemClick(null, 0, 0);
        // On a mobile network the plain tap opens the mobile-download dialog instead of
        // downloading.
        waitUntil(() -> fragment(kiosk, "DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG") != null);
        assertNotNull(fragment(kiosk, "com.velrotor.reader.image_gallery_dialog"));
        selectMenuItem(kiosk, R.id.menu_alternative);
        // The alternative layout changes the item views, and its list holds 10 issues.
        waitUntil(() -> selectedItemView(kiosk, R.id.kiosk_item_alternative) != null && gallery(kiosk).getCount() == 10);
    }

    /** Front pages to storage: with the starting extra they are stored, older cached files deleted. */
    @Test
    public void frontPagesToStorage() throws Exception {
        // The Host is built here rather than through start, because the old cached file must exist
        // before the kiosk runs.
        host = new Host(true);
        Storage storage = Storage.getStorage(host.app);
        // A one-byte file, recorded in kiosk_cache and stored, so the kiosk sees it as an older
        // cached front page.
        storage.writeFile(new ByteArrayInputStream(new byte[1]), "kiosk/old.png");
        CacheManager cache = new CacheManager(host.app, "kiosk_cache");
        cache.update("kiosk/old.png");
        cache.store();
        host.startActivity(new Intent(host.app, LibraryActivity.class));
        // KioskActivity.start opens the kiosk over the library with its starting extra; no intent
        // is built here.
        KioskActivity.start(host.top(), null);
        loadedKiosk();
        // The stack holds the library at 0 and the kiosk at 1. Recreating the kiosk runs its
        // creation again on the same intent, and that run stores the front pages.
        host.stack.get(1).recreate();
        // Ten front pages are expected in the cache list once they are written.
        waitUntil(() -> cachedFiles().size() == 10);
        // The old file is gone from storage, not only from the cache list.
        assertFalse(storage.doesFileExists("kiosk/old.png"));
    }

    /** Archive by scrolling: either end loads a full page around the edge issue, which stays selected, with no warning. */
    @Test
    public void archiveByScrolling() throws Exception {
        KioskActivity kiosk = start();
        gallery(kiosk).setSelection(1);
        // Selection is applied asynchronously, so the test waits for it before scrolling away from
        // position 1.
        waitUntil(() -> gallery(kiosk).getSelectedItemPosition() == 1);
        // Position 0 is the newest end. The page loaded around its issue holds 10 issues and keeps
        // 302 selected.
        scrollAndWait(kiosk, 0);
        assertEquals(10, catalogs(kiosk).size());
        assertEquals(302, selectedIssue(kiosk).getCatalog());
        // At position 9 the edge issue is 303. After loading, 303 stays selected and 105, the next
        // one, lands at 9.
        scrollAndWait(kiosk, 9);
        assertEquals(List.of(10, 303, 105), List.of(catalogs(kiosk).size(), selectedIssue(kiosk).getCatalog(), issue(kiosk, 9).getCatalog()));
        // Scrolling onto 105 at position 9 loads once more; 105 stays selected, with 303 now just
        // before it at 8.
        scrollAndWait(kiosk, 9);
        assertEquals(List.of(10, 105, 303), List.of(catalogs(kiosk).size(), selectedIssue(kiosk).getCatalog(), issue(kiosk, 8).getCatalog()));
        // Scroll loads never raise the no-issue-on-date warning that a date choice can raise.
        assertFalse(ShadowToast.showedToast(kiosk.getString(R.string.no_issue_on_date)));
    }

    /** Archive by date: a chosen date's issue among its neighbours is selected; no issue on it warns and selects the nearest newer; "to latest" returns. */
    @Test
    public void archiveByDate() throws Exception {
        KioskActivity kiosk = start();
        String warning = kiosk.getString(R.string.no_issue_on_date);
        // Day 11 has an issue: 102 is selected within a 10-issue page and no warning is shown.
        chooseArchiveDate(kiosk, 11);
        waitUntil(() -> catalogs(kiosk).size() == 10 && selectedIssue(kiosk).getCatalog() == 102);
        assertFalse(ShadowToast.showedToast(warning));
        // Day 7 has no issue, so the warning appears and 301, the nearest newer issue, is
        // selected, with 105 among its neighbours.
        chooseArchiveDate(kiosk, 7);
        waitUntil(() -> catalogs(kiosk).contains(105) && selectedIssue(kiosk).getCatalog() == 301 && ShadowToast.showedToast(warning));
        // "To latest" reloads the newest page, which no longer reaches back to 105.
        selectMenuItem(kiosk, R.id.menu_kiosk_to_latest);
        waitUntil(() -> catalogs(kiosk).size() == 10 && !catalogs(kiosk).contains(105));
    }

    /** Region: no region: prompt, chooser; the choice is stored and loads its issues; menu region. */
    @Test
    public void region() throws Exception {
        // With no region stored, the kiosk opens a prompt; its positive button leads to the
        // chooser.
        KioskActivity kiosk = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> fragment(kiosk, REGION_CHOOSER) != null);
        // Item 1 of the chooser list is the south region, as the stored prefix asserted below
        // shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Both parts must hold at once: the kiosk shows south's issues and the chooser has closed.
        waitUntil(() -> catalogs(kiosk).equals(List.of(202, 201, 203)) && fragment(kiosk, REGION_CHOOSER) == null);
        assertEquals("south", StringHelper.getCustomerPrefix(host.app));
        // The region menu item reopens the chooser even after a region is stored.
        selectMenuItem(kiosk, R.id.menu_region);
        waitUntil(() -> fragment(kiosk, REGION_CHOOSER) != null);
    }

    /** Sections: they follow the selection; a tap opens the issue at that page. */
    @Test
    public void sections() throws Exception {
        KioskActivity kiosk = start();
        // The first selected issue has 2 sections; selecting position 2 switches to that issue's 3
        // sections.
        waitUntil(() -> sections(kiosk).getCount() == 2);
        gallery(kiosk).setSelection(2);
        waitUntil(() -> sections(kiosk).getCount() == 3);
        // The tap on position 1 of the sections gallery opens the reader at page 3, passed in the
        // Keys.PAGE extra.
        sections(kiosk).performItemClick(null, 1, 1);
        waitUntil(() -> host.top() instanceof SpreadActivity);
        assertEquals(3, host.top().getIntent().getIntExtra(Keys.PAGE, 0));
    }

    /** State: recreating keeps issues, selection, spinner and layout. */
    @Test
    public void recreateKeepsState() throws Exception {
        KioskActivity kiosk = start();
        selectMenuItem(kiosk, R.id.menu_alternative);
        // Waiting for the spinner to hide as well ensures the alternative reload has finished
        // before the selection is set.
        waitUntil(() -> selectedItemView(kiosk, R.id.kiosk_item_alternative) != null && !spinnerShows(kiosk));
        gallery(kiosk).setSelection(3);
        waitUntil(() -> gallery(kiosk).getSelectedItemPosition() == 3);
        List<Integer> issues = catalogs(kiosk);
        // stack.get(0) is the only activity. recreate returns its controller, and get gives the
        // new instance, so "again" is a different object from kiosk.
        KioskActivity again = (KioskActivity) host.stack.get(0).recreate().get();
        waitUntil(() -> selectedItemView(again, R.id.kiosk_item_alternative) != null
                && gallery(again).getSelectedItemPosition() == 3);
        // The issue list must match in order, not just in size.
        assertEquals(issues, catalogs(again));
        assertFalse(spinnerShows(again));
    }

    /** RSS in the kiosk: the news and picture feeds; taps open their screens. */
    @Test
    public void rssLists() throws Exception {
        KioskActivity kiosk = start();
        // Both feed fragments load asynchronously: 5 news items and 4 picture items.
        waitUntil(() -> feedList(kiosk, R.id.rss_list_fragment).getCount() == 5
                && feedList(kiosk, R.id.rss_image_fragment).getCount() == 4);
        feedList(kiosk, R.id.rss_list_fragment).performItemClick(null, 0, 0);
        waitUntil(() -> host.top() instanceof FullRSSListActivity);
        feedList(kiosk, R.id.rss_image_fragment).performItemClick(null, 0, 0);
        waitUntil(() -> host.top() instanceof ImageRSSListActivity);
    }

    /** Action bar and menu: buttons, the info button with its word beside the icon; the current kiosk's menu entry disabled; spinner while loading. */
    @Test
    public void actionBarAndMenu() throws Exception {
        // Tab number 1 makes north the current kiosk, whose menu entry is checked as disabled
        // below.
        KioskActivity kiosk = start(true, new Intent().putExtra("com.velrotor.reader.kiosk_tab_number", 1));
        View bar = kiosk.findViewById(R.id.actionbar_compat);
        assertEquals(kiosk.getString(R.string.info), ((TextView) bar.findViewById(R.id.action_bar_info)).getText().toString());
        assertNotNull(bar.findViewById(R.id.actionbar_help));
        // The spinner is read right after the selection, before any looper round, so the menu
        // handler must show it at once.
        RoboMenu menu = selectMenuItem(kiosk, R.id.menu_kiosk_to_latest);
        assertTrue(spinnerShows(kiosk));
        // The returned menu is the one the activity filled, so its entries show the enabled state
        // the activity set.
        assertFalse(menu.findItem(R.id.menu_kiosk_north).isEnabled());
        assertTrue(menu.findItem(R.id.menu_kiosk_south).isEnabled());
        waitUntil(() -> !spinnerShows(kiosk));
        bar.findViewById(R.id.actionbar_contact).performClick();
        waitUntil(() -> host.top() instanceof WebPageActivity);
    }

    /** Tab bar: the current tab selected and disabled; another opens its kiosk (custom handler: no-op). */
    @Test
    public void tabBar() throws Exception {
        KioskActivity kiosk = start();
        // tab returns the first child view of each tab fragment; a fresh kiosk has the "all" tab
        // current.
        View all = tab(kiosk, R.id.kiosk_tab_all);
        View north = tab(kiosk, R.id.kiosk_tab_north);
        assertTrue(all.isSelected());
        assertFalse(all.isEnabled());
        assertTrue(north.isEnabled());
        assertFalse(north.isSelected());
        // Tapping north loads north's issues, the same four as in issueList. The selected and
        // enabled flags then swap between the two tabs.
        north.performClick();
        waitUntil(() -> catalogs(kiosk).equals(List.of(103, 102, 101, 105)));
        assertTrue(north.isSelected());
        assertFalse(north.isEnabled());
        assertTrue(all.isEnabled());
        assertFalse(all.isSelected());
    }

    /** Archive search from the menu: a date lists that day's and older issues only, a word its issues, no match the empty note. */
    @Test
    public void archiveSearch() throws Exception {
        KioskActivity kiosk = start();
        // The prefix is set after start and before the search opens, so the search runs for north.
        StringHelper.setCustomerPrefix(host.app, "north");
        selectMenuItem(kiosk, R.id.menu_archive_search);
        waitUntil(() -> host.top() instanceof SearchActivity);
        SearchActivity search = host.top();
        // Each label is a title, a newline, then a date and description. The date query lists that
        // day and older issues, newest first.
        assertEquals(List.of("North Daily\n2026-12-10 morning news", "North Sport\n2026-12-05 evening sport",
                "North Daily\n2026-11-20 morning news"), searchFor(search, "2026-12-10"));
        assertEquals(List.of("North Sport\n2026-12-05 evening sport"), searchFor(search, "Sport"));
        // A word with no match leaves the results empty and shows the empty note.
        assertEquals(List.of(), searchFor(search, "weather"));
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_empty).getVisibility());
    }

    private KioskActivity start() throws Exception {
        // Wi-Fi on and no extras.
        return start(true, new Intent());
    }

    private KioskActivity start(boolean wifi, Intent intent) throws Exception {
        // A new Host per call, so each test starts with a fresh stack. setClass changes the
        // caller's intent.
        host = new Host(wifi);
        host.startActivity(intent.setClass(host.app, KioskActivity.class));
        return loadedKiosk();
    }

    private KioskActivity loadedKiosk() throws Exception {
        // One round lets the activity start before the top is read; then the gallery must hold at
        // least one issue.
        host.round();
        KioskActivity kiosk = host.top();
        waitUntil(() -> gallery(kiosk).getCount() > 0);
        return kiosk;
    }

    private void waitUntil(BooleanSupplier condition) throws Exception {
        // Fails the test if the condition is not met within the 15000 limit.
        assertTrue(host.runUntil(condition, 15000));
    }

    /** Scrolls onto an end and waits until the kiosk holds the page it loaded for it. */
    private void scrollAndWait(KioskActivity kiosk, int end) throws Exception {
        // The item at position 0 is compared by reference, because a loaded page puts new objects
        // there even when the same catalog comes back first.
        Provisional before = issue(kiosk, 0);
        gallery(kiosk).setSelection(end);
        waitUntil(() -> issue(kiosk, 0) != before && !spinnerShows(kiosk));
    }

    /** Searches for the query and returns the labels listed once the search is done. */
    private List<String> searchFor(SearchActivity search, String query) throws Exception {
        ((TextView) search.findViewById(R.id.search_query)).setText(query);
        search.findViewById(R.id.search_button).performClick();
        // The progress view hidden again marks the search as done.
        waitUntil(() -> search.findViewById(R.id.search_progress).getVisibility() != View.VISIBLE);
        ListView results = (ListView) search.findViewById(R.id.search_results);
        // Each label is the item's toString, in list order.
        return IntStream.range(0, results.getCount()).mapToObj(position -> results.getItemAtPosition(position).toString()).toList();
    }

    private void chooseArchiveDate(KioskActivity kiosk, int day) throws Exception {
        selectMenuItem(kiosk, R.id.menu_archive);
        // A round lets the chooser dialog fragment be added before it is found by tag.
        host.round();
        DialogFragment chooser = (DialogFragment) fragment(kiosk, "ARCHIVE_DATE_CHOOSER");
        ((DatePickerDialog.OnDateSetListener) chooser).onDateSet(null, 2026, 11, day);
        // Dismissed here, because the picker's own buttons are never pressed.
        chooser.dismiss();
    }

    private List<String> cachedFiles() {
        // Long.MAX_VALUE is passed as the age limit so that every recorded path counts.
        return new CacheManager(host.app, "kiosk_cache").getPathsOlder(Long.MAX_VALUE);
    }

    private static RoboMenu selectMenuItem(KioskActivity kiosk, int id) {
        // A fresh RoboMenu filled by onCreateOptionsMenu; calling onMenuItemSelected with feature
        // id 0 and the found item acts as a tap on it.
        RoboMenu menu = new RoboMenu(kiosk);
        kiosk.onCreateOptionsMenu(menu);
        kiosk.onMenuItemSelected(0, menu.findItem(id));
        return menu;
    }

    private static Gallery gallery(KioskActivity kiosk) {
        return (Gallery) kiosk.findViewById(R.id.image_gallery_view);
    }

    private static Gallery sections(KioskActivity kiosk) {
        return (Gallery) kiosk.findViewById(R.id.image_sections_view);
    }

    private static Provisional issue(KioskActivity kiosk, int position) {
        return (Provisional) gallery(kiosk).getItemAtPosition(position);
    }

    private static Provisional selectedIssue(KioskActivity kiosk) {
        return issue(kiosk, gallery(kiosk).getSelectedItemPosition());
    }

    private static List<Integer> catalogs(KioskActivity kiosk) {
        return IntStream.range(0, gallery(kiosk).getCount()).mapToObj(position -> issue(kiosk, position).getCatalog()).toList();
    }

    private static View selectedItemView(KioskActivity kiosk, int id) {
        // Returns null while the gallery is not laid out or nothing is selected, so waitUntil can
        // poll it before the kiosk is ready.
        View item = gallery(kiosk) == null ? null : gallery(kiosk).getSelectedView();
        return item == null ? null : item.findViewById(id);
    }

    private static boolean spinnerShows(KioskActivity kiosk) {
        return kiosk.findViewById(R.id.kiosk_progress).getVisibility() == View.VISIBLE;
    }

    private static Fragment fragment(KioskActivity kiosk, String tag) {
        return kiosk.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static ListView feedList(KioskActivity kiosk, int id) {
        // android.R.id.list is the list inside each feed fragment's view.
        return (ListView) kiosk.getSupportFragmentManager().findFragmentById(id).getView().findViewById(android.R.id.list);
    }

    private static View tab(KioskActivity kiosk, int id) {
        // The first child of the tab fragment's root view is the tab itself.
        return ((ViewGroup) kiosk.getSupportFragmentManager().findFragmentById(id).getView()).getChildAt(0);
    }
}
