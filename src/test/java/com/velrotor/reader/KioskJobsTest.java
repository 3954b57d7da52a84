package com.velrotor.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.*;
import android.view.*;
import android.widget.*;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.stubs.PublisherServer;
import com.velrotor.reader.utilities.*;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import java.io.ByteArrayInputStream;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

/** The kiosk screen's jobs, run as the app joins them on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KioskJobsTest {

    private static final String REGION = "com.velrotor.reader.region_slider_fragment";
    private Host host;

    /** A customer and folder's issues, newest first; no server: the library, offline. */
    @Test
    public void issueList() throws Exception {
        KioskActivity k = start(true, new Intent().putExtra("com.velrotor.reader.customer_prefix", "north")
                .putExtra("com.velrotor.reader.folder_id", "news"));
        assertEquals(List.of(103, 102, 101, 105), catalogs(k));
        PublisherServer.start().stop();
        try {
            menu(k, R.id.menu_kiosk_to_latest);
            until(() -> host.top() instanceof LibraryActivity);
        } finally {
            PublisherServer.start();
        }
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.library_offline).getVisibility());
    }

    /** Front pages with titles; tap on mobile asks; long tap: sections; "alternative" swaps items. */
    @Test
    public void gallery() throws Exception {
        KioskActivity k = start(false, new Intent());
        until(() -> view(k, R.id.kiosk_item_image) != null && ((ImageView) view(k, R.id.kiosk_item_image)).getDrawable() != null);
        assertEquals("East Herald", ((TextView) view(k, R.id.kiosk_item_title)).getText().toString());
        assertTrue(g(k).getOnItemLongClickListener().onItemLongClick(g(k), null, 0, 0));
        g(k).performItemClick(null, 0, 0);
        until(() -> frag(k, "DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG") != null);
        assertNotNull(frag(k, "com.velrotor.reader.image_gallery_dialog"));
        menu(k, R.id.menu_alternative);
        until(() -> view(k, R.id.kiosk_item_alternative) != null && g(k).getCount() == 10);
    }

    /** With the starting extra the front pages are stored, older cached files deleted. */
    @Test
    public void frontPagesToStorage() throws Exception {
        host = new Host(true);
        Storage storage = Storage.getStorage(host.app);
        storage.writeFile(new ByteArrayInputStream(new byte[1]), "kiosk/old.png");
        CacheManager cache = new CacheManager(host.app, "kiosk_cache");
        cache.update("kiosk/old.png");
        cache.store();
        host.startActivity(new Intent(host.app, LibraryActivity.class));
        KioskActivity.start(host.top(), null);
        loaded();
        host.stack.get(1).recreate();
        until(() -> cached().size() == 10);
        assertFalse(storage.doesFileExists("kiosk/old.png"));
    }

    /** Scrolling onto the last issue loads older ones, onto the first newer ones. */
    @Test
    public void archiveByScrolling() throws Exception {
        KioskActivity k = start();
        g(k).setSelection(9);
        until(() -> catalogs(k).equals(List.of(105)));
        choose(k, 5);
        until(() -> catalogs(k).equals(List.of(104, 303, 105)));
        g(k).setSelection(1);
        until(() -> g(k).getSelectedItemPosition() == 1);
        g(k).setSelection(0);
        until(() -> catalogs(k).equals(List.of(302, 202, 103, 102, 101, 201, 301, 203)));
    }

    /** A chosen date's issues; no issue on it warns; "to latest" returns. */
    @Test
    public void archiveByDate() throws Exception {
        KioskActivity k = start();
        String warning = k.getString(R.string.no_issue_on_date);
        choose(k, 11);
        until(() -> item(k, 0).getCatalog() == 102);
        assertFalse(ShadowToast.showedToast(warning));
        choose(k, 7);
        until(() -> item(k, 0).getCatalog() == 203 && ShadowToast.showedToast(warning));
        menu(k, R.id.menu_kiosk_to_latest);
        until(() -> catalogs(k).size() == 10);
    }

    /** No region: prompt, chooser; the choice is stored and loads its issues; menu region. */
    @Test
    public void region() throws Exception {
        KioskActivity k = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> frag(k, REGION) != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        until(() -> catalogs(k).equals(List.of(202, 201, 203)) && frag(k, REGION) == null);
        assertEquals("south", StringHelper.getCustomerPrefix(host.app));
        menu(k, R.id.menu_region);
        until(() -> frag(k, REGION) != null);
    }

    /** Sections follow the selection; a tap opens the issue at that page. */
    @Test
    public void sections() throws Exception {
        KioskActivity k = start();
        until(() -> sections(k).getCount() == 2);
        g(k).setSelection(2);
        until(() -> sections(k).getCount() == 3);
        sections(k).performItemClick(null, 1, 1);
        until(() -> host.top() instanceof SpreadActivity);
        assertEquals(3, host.top().getIntent().getIntExtra("com.velrotor.reader.spread.page", 0));
    }

    /** Recreating keeps issues, selection, spinner and layout. */
    @Test
    public void recreateKeepsState() throws Exception {
        KioskActivity k = start();
        menu(k, R.id.menu_alternative);
        until(() -> view(k, R.id.kiosk_item_alternative) != null && !spinner(k));
        g(k).setSelection(3);
        until(() -> g(k).getSelectedItemPosition() == 3);
        List<Integer> issues = catalogs(k);
        KioskActivity again = (KioskActivity) host.stack.get(0).recreate().get();
        until(() -> view(again, R.id.kiosk_item_alternative) != null && g(again).getSelectedItemPosition() == 3);
        assertEquals(issues, catalogs(again));
        assertFalse(spinner(again));
    }

    /** The news and picture feeds; taps open their screens. */
    @Test
    public void rssLists() throws Exception {
        KioskActivity k = start();
        until(() -> list(k, R.id.rss_list_fragment).getCount() == 5 && list(k, R.id.rss_image_fragment).getCount() == 4);
        list(k, R.id.rss_list_fragment).performItemClick(null, 0, 0);
        until(() -> host.top() instanceof FullRSSListActivity);
        list(k, R.id.rss_image_fragment).performItemClick(null, 0, 0);
        until(() -> host.top() instanceof ImageRSSListActivity);
    }

    /** Action bar buttons; the current kiosk's menu entry disabled; spinner while loading. */
    @Test
    public void actionBarAndMenu() throws Exception {
        KioskActivity k = start(true, new Intent().putExtra("com.velrotor.reader.kiosk_tab_number", 1));
        View bar = k.findViewById(R.id.actionbar_compat);
        assertNotNull(bar.findViewById(R.id.action_bar_info));
        assertNotNull(bar.findViewById(R.id.actionbar_help));
        RoboMenu menu = menu(k, R.id.menu_kiosk_to_latest);
        assertTrue(spinner(k));
        assertFalse(menu.findItem(R.id.menu_kiosk_north).isEnabled());
        assertTrue(menu.findItem(R.id.menu_kiosk_south).isEnabled());
        until(() -> !spinner(k));
        bar.findViewById(R.id.actionbar_contact).performClick();
        until(() -> host.top() instanceof WebPageActivity);
    }

    /** The current tab is selected and disabled; another opens its kiosk (custom handler: no-op). */
    @Test
    public void tabBar() throws Exception {
        KioskActivity k = start();
        View all = tab(k, R.id.kiosk_tab_all), north = tab(k, R.id.kiosk_tab_north);
        assertTrue(all.isSelected() && !all.isEnabled() && north.isEnabled() && !north.isSelected());
        north.performClick();
        until(() -> catalogs(k).equals(List.of(103, 102, 101, 105)));
        assertTrue(north.isSelected() && !north.isEnabled() && all.isEnabled() && !all.isSelected());
    }

    private KioskActivity start() throws Exception {
        return start(true, new Intent());
    }

    private KioskActivity start(boolean wifi, Intent intent) throws Exception {
        host = new Host(wifi);
        host.startActivity(intent.setClass(host.app, KioskActivity.class));
        return loaded();
    }

    private KioskActivity loaded() throws Exception {
        host.round();
        KioskActivity k = host.top();
        until(() -> g(k).getCount() > 0);
        return k;
    }

    private void until(BooleanSupplier condition) throws Exception {
        assertTrue(host.runUntil(condition, 15000));
    }

    private void choose(KioskActivity k, int day) throws Exception {
        menu(k, R.id.menu_archive);
        host.round();
        DialogFragment chooser = (DialogFragment) frag(k, "ARCHIVE_DATE_CHOOSER");
        ((DatePickerDialog.OnDateSetListener) chooser).onDateSet(null, 2026, 11, day);
        chooser.dismiss();
    }

    private List<String> cached() {
        return new CacheManager(host.app, "kiosk_cache").getUrlsOlder(Long.MAX_VALUE);
    }

    private static RoboMenu menu(KioskActivity k, int id) {
        RoboMenu menu = new RoboMenu(k);
        k.onCreateOptionsMenu(menu);
        k.onMenuItemSelected(0, menu.findItem(id));
        return menu;
    }

    private static Gallery g(KioskActivity k) {
        return (Gallery) k.findViewById(R.id.image_gallery_view);
    }

    private static Gallery sections(KioskActivity k) {
        return (Gallery) k.findViewById(R.id.image_sections_view);
    }

    private static Provisional item(KioskActivity k, int i) {
        return (Provisional) g(k).getItemAtPosition(i);
    }

    private static List<Integer> catalogs(KioskActivity k) {
        return IntStream.range(0, g(k).getCount()).mapToObj(i -> item(k, i).getCatalog()).toList();
    }

    private static View view(KioskActivity k, int id) {
        View item = g(k) == null ? null : g(k).getSelectedView();
        return item == null ? null : item.findViewById(id);
    }

    private static boolean spinner(KioskActivity k) {
        return k.findViewById(R.id.kiosk_progress).getVisibility() == View.VISIBLE;
    }

    private static Fragment frag(KioskActivity k, String tag) {
        return k.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static ListView list(KioskActivity k, int id) {
        return (ListView) k.getSupportFragmentManager().findFragmentById(id).getView().findViewById(android.R.id.list);
    }

    private static View tab(KioskActivity k, int id) {
        return ((ViewGroup) k.getSupportFragmentManager().findFragmentById(id).getView()).getChildAt(0);
    }
}
