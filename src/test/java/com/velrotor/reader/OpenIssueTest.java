package com.velrotor.reader;

import static android.app.AlertDialog.*;
import static com.velrotor.reader.model.Bitmaps.*;
import static com.velrotor.reader.utilities.network.DownloadUtilities.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.RectF;
import android.net.*;
import android.os.*;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.*;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.listener.helpers.PageGeometry;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.*;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.*;
import com.velrotor.reader.stubs.PublisherServer;
import com.velrotor.reader.utilities.storage.Storage;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OpenIssueTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = DatabaseHelper.getDatabaseHelper(app);
    private final Storage storage = Storage.getStorage(app);
    private final Host host = new Host(true);
    private final List<Runnable> held = new ArrayList<>();
    private KioskActivity k;
    private Provisional p;

    public OpenIssueTest() throws Exception {
    }

    /** A stored issue opens; partial content is fetched again; a new version asks. */
    @Test
    public void openStoredIssue() throws Exception {
        kiosk(0);
        until(() -> spread() && has(4));
        storage.deleteFile(row(p).getLocalFileLocation(app, NO_TEXT_PAGE, 2));
        tap(0);
        until(this::spread);
        host.run(1000);
        assertFalse(has(2));
        db.updateCatalogPartialContent(row(p), CatalogID.PartialContent.Bookmarks);
        tap(0);
        until(() -> spread() && has(2));
        CatalogID old = new CatalogID("east", p.getPublished(), 302, 4, 1, 0, 0, 0, "", false, "");
        old.setCatalogID(row(p).getDatabaseID());
        db.updateCatalog(old);
        for (int button : new int[] {BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            tap(0);
            until(() -> dialog("ALERT_RE_DOWNLOAD") != null);
            dialog("ALERT_RE_DOWNLOAD").getButton(button).performClick();
            until(this::spread);
            assertEquals(button == BUTTON_NEGATIVE ? 1 : 2, row(p).getVersion());
        }
    }

    /** Mobile network: asked (a ticked choice is kept), told, refused; no network. */
    @Test
    public void downloadOnMobileNetwork() throws Exception {
        net(ConnectivityManager.TYPE_MOBILE);
        kiosk(0);
        until(() -> dialog("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG") != null);
        AlertDialog d = dialog("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");
        ((CheckBox) d.findViewById(R.id.checkbox_dialog_checkbox)).setChecked(true);
        d.getButton(BUTTON_POSITIVE).performClick();
        until(this::spread);
        tap(1);
        until(() -> spread() && toast(R.string.download_on_mobile_network));
        app.getSharedPreferences("reader_preferences", 0).edit().putBoolean("download_on_mobile_network", false).commit();
        tap(2);
        until(() -> toast(R.string.download_not_start_on_mobile_network) && !spinner());
        net(-1);
        tap(2);
        until(() -> toast(R.string.no_network) && !spinner());
        assertNull(row((Provisional) g().getItemAtPosition(2)));
    }

    /** A download opens the reader, gets all pages, notifies; errors. */
    @Test
    public void downloadIssue() throws Exception {
        kiosk(0);
        until(() -> spread() && has(4) && p.calculateFirstNonDownloadedSetOfFiles(app, THUMBNAIL_PAGE) < 0 && idle());
        NotificationManager m = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(SpreadActivity.createPendingIntent(app, row(p), true), shadowOf(m).getNotification((int) row(p).getDatabaseID()).contentIntent);
        assertFalse(startDownloadService(k, json(999, 1), null, false) || db.getCatalog("north", 999) != null);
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
        host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("velrotor://open?catalog=999&page=2"), app, KioskActivity.class));
        until(() -> toast(R.string.error_downloading));
    }

    /** Content XML is stored; a higher version replaces it. */
    @Test
    public void storeContent() throws Exception {
        new DownloadXml(app, "north", 105, "lock", -1, -1).parseAndInsert();
        CatalogID c = db.getCatalog("north", 105);
        Article a = db.getArticles(c).get(2);
        assertEquals("archive Bookmarks north/2/105-3 2 Front", c.getInsertValues().get("type") + " " + c.getPartialContent() + " "
                + a.getRefId() + " " + a.getPage() + " " + db.getSection("north", 105, 1).getName());
        db.insertParsedDataIntoDatabase(List.of(), List.of(new Section("north", 105, 9, "", 1, 1)), List.of(), List.of(), List.of());
        String kept = "";
        for (int stored : new int[] {1, 0}) {
            new DownloadXml(app, "north", 105, "lock", c.getDatabaseID(), stored).parseAndInsert();
            kept += db.getSection("north", 105, 9) != null;
        }
        assertEquals("truefalse", kept);
    }

    /** The reader shows an article's page from storage; next, previous. */
    @Test
    public void readIssue() throws Exception {
        host.startActivity(new Intent(app, LibraryActivity.class));
        new SpreadActivity.StartSpreadActivity(host.top(), stored(101), null, 1, "101-5").run();
        host.round();
        Activity s = host.top();
        ImageView view = s.findViewById(R.id.spread_page);
        String pages = "";
        for (int button : new int[] {R.id.spread_next, R.id.spread_previous, R.id.spread_previous}) {
            until(() -> view.getDrawable() != null);
            pages += ((TextView) s.findViewById(R.id.spread_page_number)).getText() + " " + s.findViewById(R.id.spread_next).isEnabled() + ", ";
            view.setImageDrawable(null);
            s.findViewById(button).performClick();
        }
        assertEquals("Page 3 of 4 true, Page 4 of 4 false, Page 3 of 4 true, ", pages);
    }

    /** Zoom is clamped; a pan keeps small content centred. */
    @Test
    public void zoomAndPan() {
        PageGeometry g = new PageGeometry(app);
        g.setSizes(600, 800, 600, 400);
        g.startMove(100, 100);
        g.move(160, 130);
        assertEquals(new RectF(150, 0, 450, 400), g.getDrawingRect());
        g.zoom(100, 300, 200);
        assertEquals(g.getMaxZoomFactor() * 600, g.calculateCurrentWidth(), 1e-3);
    }

    /** No demo customer nor region: no demo, the user is told. */
    @Test
    public void newestDemo() throws Exception {
        assertNull(getNewestDemo(app, new Handler(Looper.getMainLooper()), ""));
        host.round();
        assertTrue(toast(R.string.demo_not_configured_select_region));
    }

    /** The library continues an incomplete issue unless too many run; opens a complete one. */
    @Test
    public void continueDownload() throws Exception {
        String file = stored(101).getDirectorForCatalog(app) + "backdrop_2.png";
        storage.deleteFile(file);
        host.startActivity(new Intent(app, LibraryActivity.class));
        ListView list = host.top().findViewById(R.id.library_list);
        hold();
        startBackgroundDownloadService(app, json(104, 1), null);
        startBackgroundDownloadService(app, json(105, 1), null);
        host.round();
        list.performItemClick(null, 0, 0);
        until(() -> ShadowToast.showedToast(app.getString(R.string.max_downloads_already_running, 2)));
        release();
        until(this::idle);
        list.performItemClick(null, 0, 0);
        until(() -> storage.doesFileExists(file) && idle());
        list.performItemClick(null, 0, 0);
        until(this::spread);
    }

    /** A background download doesn't wait, nor start for unknown issues; payloads. */
    @Test
    public void publicCalls() throws Exception {
        startBackgroundDownloadService(app, json(101, 1), null);
        CatalogID c = db.getCatalog("north", 101);
        assertEquals(1, c.calculateFirstNonDownloadedSetOfFiles(app, THUMBNAIL_PAGE));
        until(() -> c.checkPageExists(app, 4, THUMBNAIL_PAGE) && idle());
        startBackgroundDownloadService(app, json(999, 1), null);
        assertNull(db.getCatalog("north", 999));
        assertEquals("north 101", getCustomer("north/101") + " " + getCatalog("north/101"));
        for (String bad : new String[] {null, "north"}) {
            assertThrows(NullPointerException.class, () -> getCustomer(bad));
            assertThrows(NullPointerException.class, () -> getCatalog(bad));
        }
    }

    /** File checks skip the last page; first missing page; archive fallback. */
    @Test
    public void pageFiles() throws Exception {
        CatalogID c = new CatalogID("north", "", 101, 3, 1, 0, 0, 0, "", false, "");
        String result = "";
        write(c, 2, VECTOR, NO_TEXT_PAGE, THUMBNAIL_PAGE);
        for (int step = 0; step < 3; step++) {
            write(c, step / 2 * 2, ARCHIVE_LARGE);
            result += c.checkPagesExists(app) + " " + c.calculateFirstNonDownloadedSetOfFiles(app, THUMBNAIL_PAGE) + " ";
            storage.deleteFile(c.getLocalFileLocation(app, VECTOR, 2));
        }
        assertEquals("true -1 false 2 false -1 ", result);
    }

    /** The task gets the smaller version; auto-delete stars old issues. */
    @Test
    public void versionAndLockStatus() throws Exception {
        ReaderPreferenceUtilities.setPreferenceValue(app, "auto_delete", "7");
        String result = "";
        for (int[] s : new int[][] {{102, 1, 2099}, {101, 3, 2020}}) {
            db.insertContainer(new CatalogID("north", s[2] + "-01-01", s[0], 4, s[1], 0, 0, 0, "", false, ""));
            startBackgroundDownloadService(app, json(s[0], 2), null);
            result += shadowOf(app).getNextStartedService().getIntExtra("com.velrotor.reader.download.version", 0) + " "
                    + db.getCatalog("north", s[0]).isStar() + " ";
        }
        assertEquals("1 false 2 true ", result);
    }

    /** The task starts at the first missing page; a network error waits for a network. */
    @Test
    public void taskPageLoopAndErrors() throws Exception {
        Provisional p = json(101, 1);
        write(p, 1, VECTOR, NO_TEXT_PAGE, THUMBNAIL_PAGE);
        String result = "";
        for (boolean network : new boolean[] {true, false}) {
            hold();
            startBackgroundDownloadService(app, p, null);
            host.round();
            PublisherServer.start().stop();
            if (!network) {
                net(-1);
            }
            release();
            host.run(1500);
            if (network) {
                PublisherServer.start();
            }
            until(this::idle);
            PublisherServer.start();
            result += p.calculateFirstNonDownloadedSetOfFiles(app, THUMBNAIL_PAGE) + " " + toast(R.string.network_error) + ", ";
            storage.deleteFile(p.getDirectorForCatalog(app) + "thumb_small_3.png");
        }
        assertEquals("-1 false, 3 true, 1 0", result + storage.getFilename(p.getDirectorForCatalog(app) + "vector_1.xml").length()
                + " " + db.getArticles(db.getCatalog("north", 101)).size());
    }

    @After
    public void downloadsEnd() throws Exception {
        until(this::idle);
    }

    private void kiosk(int i) throws Exception {
        host.startActivity(new Intent(app, KioskActivity.class));
        k = host.top();
        until(() -> g().getCount() > 0);
        p = (Provisional) g().getItemAtPosition(0);
        tap(i);
    }

    private void tap(int i) throws Exception {
        if (spread()) {
            host.top().finish();
        }
        until(() -> host.top() == k && !spinner());
        g().performItemClick(null, i, 0);
    }

    private Gallery g() {
        return (Gallery) k.findViewById(R.id.image_gallery_view);
    }

    private boolean spread() {
        return host.top() instanceof SpreadActivity;
    }

    private boolean spinner() {
        return k.findViewById(R.id.kiosk_progress).getVisibility() == View.VISIBLE;
    }

    private boolean toast(int id) {
        return ShadowToast.showedToast(app.getString(id));
    }

    private boolean has(int page) {
        return p.checkPageExists(app, page, THUMBNAIL_PAGE);
    }

    private boolean idle() {
        return new DownloaderService().getNumberOfTasks() == 0;
    }

    private void hold() {
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    private void release() {
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        held.clear();
    }

    private void net(int type) {
        ConnectivityManager m = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(m).setActiveNetworkInfo(type < 0 ? null : m.getNetworkInfo(type));
    }

    private CatalogID row(AbstractCatalogData c) {
        return db.getCatalog(c.getCustomer(), c.getCatalog());
    }

    private AlertDialog dialog(String tag) {
        DialogFragment f = (DialogFragment) k.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    private void until(BooleanSupplier condition) throws Exception {
        assertTrue(host.runUntil(condition, 15000));
    }

    private static Provisional json(int catalog, int version) throws Exception {
        return new Provisional(new JSONObject("{customer:north,published:'2026-12-10',pages:4,catalog:" + catalog + ",version:" + version + "}"));
    }

    private Provisional stored(int catalog) throws Exception {
        Provisional i = json(catalog, 1);
        startBackgroundDownloadService(app, i, null);
        until(() -> i.checkPageExists(app, 4, THUMBNAIL_PAGE) && idle());
        return i;
    }

    private void write(AbstractCatalogData c, int pages, Bitmaps... kinds) throws IOException {
        for (int page = 1; page <= pages; page++) {
            for (Bitmaps kind : kinds) {
                storage.writeFile(new ByteArrayInputStream(new byte[1]), c.getDirectorForCatalog(app) + app.getString(kind.getValue(), page));
            }
        }
    }
}
