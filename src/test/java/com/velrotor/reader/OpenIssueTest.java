/*
 * Drives the opening and downloading of issues. It covers kiosk taps that open the reader, the
 * mobile-network and re-download dialogs, background downloads started through DownloadUtilities,
 * content XML storage, the reader's paging, page geometry, and the rules on page files, versions
 * and task errors. The tests share state through one application's database and storage and a Host
 * per test instance. The @After method waits until no download task runs, so no download outlives
 * the test that started it. hold and release defer AsyncTask work so a test can change the server
 * or the network before a task runs. write lays one-byte page files straight into an issue's
 * directory.
 */
package com.velrotor.reader;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.velrotor.reader.model.Bitmaps.ARCHIVE_LARGE;
import static com.velrotor.reader.model.Bitmaps.NO_TEXT_PAGE;
import static com.velrotor.reader.model.Bitmaps.THUMBNAIL_PAGE;
import static com.velrotor.reader.model.Bitmaps.VECTOR;
import static com.velrotor.reader.utilities.network.DownloadUtilities.getCatalog;
import static com.velrotor.reader.utilities.network.DownloadUtilities.getCustomer;
import static com.velrotor.reader.utilities.network.DownloadUtilities.getNewestDemo;
import static com.velrotor.reader.utilities.network.DownloadUtilities.startBackgroundDownloadService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.listener.helpers.PageGeometry;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadXml;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.stubs.PublisherServer;
import com.velrotor.reader.utilities.storage.Storage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OpenIssueTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host(true);
    private final DatabaseHelper db = DatabaseHelper.getDatabaseHelper(app);
    private final Storage storage = Storage.getStorage(app);
    /**
     * Tasks captured while hold is active; release runs them and empties the list.
     */
    private final List<Runnable> held = new ArrayList<>();
    private KioskActivity kiosk;
    /**
     * The issue at gallery position 0 when the kiosk opened, whichever position was tapped.
     */
    private Provisional provisional;

    /**
     * Declares throws Exception so the field initializers may throw checked exceptions, which Java
     * requires every constructor to declare.
     */
    public OpenIssueTest() throws Exception {
    }

    /** A stored issue opens; a lost last page and partial content are fetched again; a new version asks. */
    @Test
    public void openStoredIssue() throws Exception {
        openKioskAndTap(0);
        // The first tap downloads the issue and opens it; the wait covers the last page and the
        // end of the task.
        until(() -> spread() && has(4) && idle());
        // Losing the last page's file makes the next open fetch that page again.
        storage.deleteFile(row(provisional).getLocalFileLocation(app, NO_TEXT_PAGE, 4));
        tap(0);
        until(() -> spread() && has(4));
        // A missing middle page is not fetched on open: after 1000 ms page 2 is still absent.
        storage.deleteFile(row(provisional).getLocalFileLocation(app, NO_TEXT_PAGE, 2));
        tap(0);
        until(this::spread);
        host.run(1000);
        assertFalse(has(2));
        // Marking the row's content as partial makes the next open fetch again, which restores
        // page 2.
        db.updateCatalogPartialContent(row(provisional), CatalogID.PartialContent.Bookmarks);
        tap(0);
        until(() -> spread() && has(2));
        // A row for catalog 302 built with version 1 replaces the stored row under its database
        // ID, so the server's issue now counts as a newer version.
        CatalogID old = new CatalogID("east", provisional.getPublished(), 302, 4, 1, 0, 0, 0, "", false, "");
        old.setDatabaseID(row(provisional).getDatabaseID());
        db.updateCatalog(old);
        // Negative runs first, while the row is at version 1, and keeps that version; positive
        // then downloads and stores version 2.
        for (int button : new int[] {BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            tap(0);
            until(() -> dialog("ALERT_RE_DOWNLOAD") != null);
            dialog("ALERT_RE_DOWNLOAD").getButton(button).performClick();
            until(this::spread);
            assertEquals(button == BUTTON_NEGATIVE ? 1 : 2, row(provisional).getVersion());
        }
    }

    /** On a mobile network: asked (a ticked choice is kept), told, refused; no network. */
    @Test
    public void downloadOnMobileNetwork() throws Exception {
        // setNetwork makes the mobile network info the active one.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        openKioskAndTap(0);
        until(() -> dialog("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG") != null);
        AlertDialog mobileDialog = dialog("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");
        ((CheckBox) mobileDialog.findViewById(R.id.checkbox_dialog_checkbox)).setChecked(true);
        mobileDialog.getButton(BUTTON_POSITIVE).performClick();
        until(this::spread);
        tap(1);
        until(() -> spread() && toast(R.string.download_on_mobile_network));
        // With downloads on the mobile network switched off, a tap only shows a refusal toast.
        app.getSharedPreferences("reader_preferences", 0).edit().putBoolean("download_on_mobile_network", false).commit();
        tap(2);
        until(() -> toast(R.string.download_not_start_on_mobile_network) && !spinner());
        // -1 removes the active network altogether.
        setNetwork(-1);
        tap(2);
        until(() -> toast(R.string.no_network) && !spinner());
        // Neither the refused tap nor the failed tap stored a row for the issue at position 2.
        assertNull(row((Provisional) gallery().getItemAtPosition(2)));
    }

    /** A download opens the reader, gets all pages, notifies; a refusal tells the server's message; errors. */
    @Test
    public void downloadIssue() throws Exception {
        openKioskAndTap(0);
        // A negative first-missing result means every thumbnail set is there.
        until(() -> spread() && has(4) && provisional.calculateFirstNonDownloadedSetOfFiles(app, THUMBNAIL_PAGE) < 0 && idle());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the row's database ID cast to int, and its content
        // intent opens the reader on that row.
        assertEquals(SpreadActivity.createPendingIntent(app, row(provisional), true),
                shadowOf(notifications).getNotification((int) row(provisional).getDatabaseID()).contentIntent);
        // Calls onItemClick with an issue the server does not know; the server's refusal message
        // becomes the toast and no row is kept.
        kiosk.onItemClick(provisionalOf(999, 1));
        until(() -> ShadowToast.showedToast("Unknown catalog 999 for customer north") && !spinner());
        assertNull(db.getCatalog("north", 999));
        // With the server stopped, a tap on position 1 reports a network error.
        PublisherServer.start().stop();
        try {
            tap(1);
            until(() -> toast(R.string.network_error) && !spinner());
        } finally {
            PublisherServer.start();
        }
    }

    /** A deep link to an unlisted issue says so. */
    @Test
    public void deepLinkWithoutMatch() throws Exception {
        Uri link = Uri.parse("velrotor://open?catalog=999&page=2");
        // A view intent whose URI names catalog 999 and page 2.
        host.startActivity(new Intent(Intent.ACTION_VIEW, link, app, KioskActivity.class));
        until(() -> toast(R.string.error_downloading));
    }

    /** Content XML is stored; a higher version replaces it. */
    @Test
    public void storeContent() throws Exception {
        // -1 for both the database ID and the stored version parses the XML as a new issue.
        new DownloadXml(app, "north", 105, "lock", -1, -1).parseAndInsert();
        CatalogID catalog = db.getCatalog("north", 105);
        Article article = db.getArticles(catalog).get(2);
        // One string joins the catalog type, the partial content, the third article's ref id and
        // page, and the name of section 1.
        assertEquals("archive Bookmarks north/2/105-3 2 Front", catalog.getInsertValues().get("type") + " "
                + catalog.getPartialContent() + " " + article.getRefId() + " " + article.getPage() + " "
                + db.getSection("north", 105, 1).getName());
        List<Section> sections = List.of(new Section("north", 105, 9, "", 1, 1));
        // An extra section 9, absent from the XML, shows whether the next parse replaced the
        // content.
        db.insertParsedDataIntoDatabase(List.of(), sections, List.of(), List.of(), List.of());
        String kept = "";
        // With stored version 1, section 9 survives; with 0, the content is replaced and section 9
        // is gone, giving "truefalse".
        for (int stored : new int[] {1, 0}) {
            new DownloadXml(app, "north", 105, "lock", catalog.getDatabaseID(), stored).parseAndInsert();
            kept += db.getSection("north", 105, 9) != null;
        }
        assertEquals("truefalse", kept);
    }

    /** The reader shows an article's page from storage; next, previous. */
    @Test
    public void readIssue() throws Exception {
        host.startActivity(new Intent(app, LibraryActivity.class));
        // Opens the stored issue 101 from the library at article "101-5", which starts on page 3
        // of 4.
        new SpreadActivity.StartSpreadActivity(host.top(), stored(101), null, 1, "101-5").run();
        host.round();
        Activity reader = host.top();
        ImageView view = reader.findViewById(R.id.spread_page);
        String pages = "";
        for (int button : new int[] {R.id.spread_next, R.id.spread_previous, R.id.spread_previous}) {
            until(() -> view.getDrawable() != null);
            pages += ((TextView) reader.findViewById(R.id.spread_page_number)).getText() + " "
                    + reader.findViewById(R.id.spread_next).isEnabled() + ", ";
            // Clearing the drawable makes the next wait see the newly drawn page.
            view.setImageDrawable(null);
            reader.findViewById(button).performClick();
        }
        // Next is disabled only on the last page; the result of the third click is not recorded.
        assertEquals("Page 3 of 4 true, Page 4 of 4 false, Page 3 of 4 true, ", pages);
    }

    /** Zoom is clamped; a pan keeps small content centred. */
    @Test
    public void zoomAndPan() {
        PageGeometry geometry = new PageGeometry(app);
        geometry.setSizes(600, 800, 600, 400);
        geometry.startMove(100, 100);
        // The drag from (100, 100) to (160, 130) moves by 60 and 30, yet the asserted rectangle
        // runs from 150 to 450 across, centred at 300, half of 600.
        geometry.move(160, 130);
        assertEquals(new RectF(150, 0, 450, 400), geometry.getDrawingRect());
        geometry.zoom(100, 300, 200);
        // The requested zoom is clamped: the width ends at getMaxZoomFactor() times 600, within
        // 0.001.
        assertEquals(geometry.getMaxZoomFactor() * 600, geometry.calculateCurrentWidth(), 1e-3);
    }

    /** No demo customer nor region: no demo, the user is told. */
    @Test
    public void newestDemo() throws Exception {
        // An empty customer with no region stored yields null. The toast is posted through the
        // handler, so a round is needed before it shows.
        assertNull(getNewestDemo(app, new Handler(Looper.getMainLooper()), ""));
        host.round();
        assertTrue(toast(R.string.demo_not_configured_select_region));
    }

    /** The library continues an incomplete issue unless too many run; opens a complete one. */
    @Test
    public void continueDownload() throws Exception {
        // Deleting one backdrop of the stored issue 101 leaves it incomplete in the library.
        String file = stored(101).getDirectoryForCatalog(app) + "backdrop_2.png";
        storage.deleteFile(file);
        host.startActivity(new Intent(app, LibraryActivity.class));
        ListView list = host.top().findViewById(R.id.library_list);
        // The two downloads below are held, so they stay counted as running while the list is
        // tapped.
        hold();
        startBackgroundDownloadService(app, provisionalOf(104, 1), null);
        startBackgroundDownloadService(app, provisionalOf(105, 1), null);
        host.round();
        list.performItemClick(null, 0, 0);
        // With 2 tasks held, the library refuses a third download and names the limit.
        until(() -> ShadowToast.showedToast(app.getString(R.string.max_downloads_already_running, 2)));
        release();
        // The released tasks must finish before the next tap, or the limit toast would come back.
        until(this::idle);
        list.performItemClick(null, 0, 0);
        // This tap continues the incomplete issue and brings back the deleted file; the third tap,
        // on the now complete issue, opens the reader.
        until(() -> storage.doesFileExists(file) && idle());
        list.performItemClick(null, 0, 0);
        until(this::spread);
    }

    /** A background download doesn't wait, nor start for unknown issues; payloads. */
    @Test
    public void publicCalls() throws Exception {
        startBackgroundDownloadService(app, provisionalOf(101, 1), null);
        CatalogID catalog = db.getCatalog("north", 101);
        // Right after the call the row exists but no thumbnail set is there yet, so the call
        // returns before the download runs.
        assertEquals(1, catalog.calculateFirstNonDownloadedSetOfFiles(app, THUMBNAIL_PAGE));
        until(() -> catalog.checkPageExists(app, 4, THUMBNAIL_PAGE) && idle());
        startBackgroundDownloadService(app, provisionalOf(999, 1), null);
        assertNull(db.getCatalog("north", 999));
        // getCustomer and getCatalog split "north/101" at the slash.
        assertEquals("north 101", getCustomer("north/101") + " " + getCatalog("north/101"));
        for (String bad : new String[] {null, "north"}) {
            // Both null and a value without a slash throw NullPointerException.
            assertThrows(NullPointerException.class, () -> getCustomer(bad));
            assertThrows(NullPointerException.class, () -> getCatalog(bad));
        }
    }

    /** Rule, file checks: every page to the last; first missing page; archive fallback. */
    @Test
    public void pageFiles() throws Exception {
        CatalogID catalog = new CatalogID("north", "", 101, 3, 1, 0, 0, 0, "", false, "");
        String result = "";
        // Step 0 writes pages 1 and 2 in three kinds: not all pages exist, and the first missing
        // is 3. Step 1 adds page 3: all exist, giving -1. Step 2 deletes page 2's vector file and
        // writes no archive page: false and 2. Step 3 writes ARCHIVE_LARGE pages 1 to 3:
        // checkPagesExists is still false, but the archive files are enough for the first-missing
        // count, giving -1.
        for (int step = 0; step < 4; step++) {
            if (step < 2) {
                write(catalog, step + 2, VECTOR, NO_TEXT_PAGE, THUMBNAIL_PAGE);
            } else {
                storage.deleteFile(catalog.getLocalFileLocation(app, VECTOR, 2));
                write(catalog, step == 3 ? 3 : 0, ARCHIVE_LARGE);
            }
            result += catalog.checkPagesExists(app) + " "
                    + catalog.calculateFirstNonDownloadedSetOfFiles(app, THUMBNAIL_PAGE) + " ";
        }
        assertEquals("false 3 true -1 false 2 false -1 ", result);
    }

    /** Rule, newest version and lock status: the task gets the smaller version; auto-delete stars old issues. */
    @Test
    public void versionAndLockStatus() throws Exception {
        // Auto-delete is set to 7 before either row is inserted.
        ReaderPreferenceUtilities.setPreferenceValue(app, "auto_delete", "7");
        String result = "";
        // Each row holds a catalog, its stored version and its publication year.
        for (int[] issue : new int[][] {{102, 1, 2099}, {101, 3, 2020}}) {
            int catalog = issue[0];
            db.insertContainer(new CatalogID("north", issue[2] + "-01-01", catalog, 4, issue[1], 0, 0, 0, "", false, ""));
            // Each download is requested with version 2.
            startBackgroundDownloadService(app, provisionalOf(catalog, 2), null);
            // getNextStartedService takes the intent this call started. Its version extra is the
            // smaller of the stored and requested versions: 1 for 102 and 2 for 101. Only 101,
            // published long ago, is starred.
            result += shadowOf(app).getNextStartedService().getIntExtra("com.velrotor.reader.download.version", 0) + " "
                    + db.getCatalog("north", catalog).isStar() + " ";
        }
        assertEquals("1 false 2 true ", result);
    }

    /** Rule, the task's page loop and errors: it starts at the first missing page; a network error waits for a network. */
    @Test
    public void taskPageLoopAndErrors() throws Exception {
        Provisional issue = provisionalOf(101, 1);
        // Page 1 is present, so the task starts at page 2.
        write(issue, 1, VECTOR, NO_TEXT_PAGE, THUMBNAIL_PAGE);
        String result = "";
        for (boolean network : new boolean[] {true, false}) {
            // The task is held until the server is stopped and, in the second round, the network
            // is removed.
            hold();
            startBackgroundDownloadService(app, issue, null);
            host.round();
            PublisherServer.start().stop();
            if (!network) {
                setNetwork(-1);
            }
            release();
            host.run(1500);
            // With a network, the server comes back within the 1500 ms run and the download
            // completes: -1 and no error toast.
            if (network) {
                PublisherServer.start();
            }
            until(this::idle);
            // Needed after the network-less round, which leaves the server stopped.
            PublisherServer.start();
            result += issue.calculateFirstNonDownloadedSetOfFiles(app, THUMBNAIL_PAGE) + " "
                    + toast(R.string.network_error) + ", ";
            // Removing page 3's small thumbnail makes the second round start at page 3; without a
            // network that page stays missing and the error toast shows.
            storage.deleteFile(issue.getDirectoryForCatalog(app) + "thumb_small_3.png");
        }
        // The page-1 vector file keeps its single byte, so page 1 was never fetched again, and no
        // articles are stored for 101.
        assertEquals("-1 false, 3 true, 1 0", result
                + storage.getFilename(issue.getDirectoryForCatalog(app) + "vector_1.xml").length() + " "
                + db.getArticles(db.getCatalog("north", 101)).size());
    }

    /** Rule, the task's failures: a file the storage refuses, on the first page or a later one, and a page the server refuses end the download with the error. */
    @Test
    public void refusedFilesAndPagesEndTheDownload() throws Exception {
        String result = "";
        // Each pair is an issue and the page that fails: pages 1 and 2 fail in storage, page 5 at
        // the server.
        for (int[] issueAndRefusedPage : new int[][] {{101, 1}, {104, 2}, {102, 5}}) {
            int refused = issueAndRefusedPage[1];
            // The page count is raised so the refused page lies within the issue: 5 for the third
            // pair.
            Provisional issue = new Provisional(new JSONObject("{customer:north,published:'2026-12-10',pages:"
                    + Math.max(4, refused) + ",catalog:" + issueAndRefusedPage[0] + ",version:1}"));
            // The pages before the refused one are written, so the task starts at the refused
            // page.
            write(issue, refused - 1, VECTOR, NO_TEXT_PAGE, THUMBNAIL_PAGE);
            if (refused < 5) {
                // a directory holding a file where the page's first file goes: the storage cannot write that file
                storage.writeFile(new ByteArrayInputStream(new byte[1]), issue.getDirectoryForCatalog(app) + app.getString(VECTOR.getValue(), refused) + "/x");
            } // else the stand-in has no page 5 of issue 102
            // Cleared so each round's network error toast is its own.
            ShadowToast.reset();
            startBackgroundDownloadService(app, issue, null);
            until(() -> toast(R.string.network_error) && idle());
            // Each time, the first missing set equals the refused page, so the download ended
            // there.
            result += issue.calculateFirstNonDownloadedSetOfFiles(app, THUMBNAIL_PAGE) + " ";
        }
        assertEquals("1 2 5 ", result);
    }

    @After
    public void downloadsEnd() throws Exception {
        until(this::idle);
    }

    private void openKioskAndTap(int index) throws Exception {
        host.startActivity(new Intent(app, KioskActivity.class));
        kiosk = host.top();
        until(() -> gallery().getCount() > 0);
        // provisional always tracks position 0, whichever index is tapped.
        provisional = (Provisional) gallery().getItemAtPosition(0);
        tap(index);
    }

    private void tap(int index) throws Exception {
        // A reader left open by an earlier tap is finished, so the kiosk is on top again.
        if (spread()) {
            host.top().finish();
        }
        // The spinner hidden means the kiosk has finished with the last tap.
        until(() -> host.top() == kiosk && !spinner());
        gallery().performItemClick(null, index, 0);
    }

    private Gallery gallery() {
        return (Gallery) kiosk.findViewById(R.id.image_gallery_view);
    }

    private boolean spread() {
        return host.top() instanceof SpreadActivity;
    }

    private boolean spinner() {
        return kiosk.findViewById(R.id.kiosk_progress).getVisibility() == View.VISIBLE;
    }

    private boolean toast(int id) {
        return ShadowToast.showedToast(app.getString(id));
    }

    private boolean has(int page) {
        // Checks the thumbnail file of the given page of the remembered issue.
        return provisional.checkPageExists(app, page, THUMBNAIL_PAGE);
    }

    private boolean idle() {
        // A fresh instance is asked, so the test relies on the task count being shared across
        // instances.
        return new DownloaderService().getNumberOfTasks() == 0;
    }

    private void hold() {
        // AsyncTasks go into the list instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    private void release() {
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The default executor is restored first, then each held task runs on the thread pool.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        held.clear();
    }

    private void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network; otherwise getNetworkInfo(type) gives the
        // network of that type.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : manager.getNetworkInfo(type));
    }

    private CatalogID row(AbstractCatalogData catalogData) {
        // Null when no row for that customer and catalog is stored.
        return db.getCatalog(catalogData.getCustomer(), catalogData.getCatalog());
    }

    private AlertDialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) kiosk.getSupportFragmentManager().findFragmentByTag(tag);
        // Null until the fragment is added, so until can poll it.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private void until(BooleanSupplier condition) throws Exception {
        assertTrue(host.runUntil(condition, 15000));
    }

    private static Provisional provisionalOf(int catalog, int version) throws Exception {
        // org.json accepts the unquoted keys and the single-quoted value; every issue built here
        // is north's, with 4 pages.
        String json = "{customer:north,published:'2026-12-10',pages:4,catalog:" + catalog + ",version:" + version + "}";
        return new Provisional(new JSONObject(json));
    }

    private Provisional stored(int catalog) throws Exception {
        Provisional issue = provisionalOf(catalog, 1);
        startBackgroundDownloadService(app, issue, null);
        // Waits for the last page and for the task to end.
        until(() -> issue.checkPageExists(app, 4, THUMBNAIL_PAGE) && idle());
        return issue;
    }

    private void write(AbstractCatalogData catalogData, int pages, Bitmaps... kinds) throws IOException {
        for (int page = 1; page <= pages; page++) {
            for (Bitmaps kind : kinds) {
                // The file name is the kind's string resource formatted with the page number;
                // passing 0 pages writes nothing.
                String file = catalogData.getDirectoryForCatalog(app) + app.getString(kind.getValue(), page);
                storage.writeFile(new ByteArrayInputStream(new byte[1]), file);
            }
        }
    }
}
