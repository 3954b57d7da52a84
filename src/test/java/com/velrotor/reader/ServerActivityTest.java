/*
 * Robolectric tests that run the reader's activities inside a Host, which starts intents, keeps
 * the open activities and runs the loopers until a condition holds or a time runs out. The tests
 * check several things: which menu items each screen shows or enables, and which screen each item
 * starts, using the compact text from describe. They also cover push and pull notification dialogs
 * together with the stored pull id, and the deep-link fields IntentHandler sets, which are read by
 * reflection. Analytics and terminate calls are recorded through dynamic proxies into the shared
 * calls list. The rest are plain checks of AdTypes and Screen.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.stubs.PublisherServer;
import com.velrotor.reader.thread.RunnableWithTerminate;
import com.velrotor.reader.utilities.AnalyticsUtilities;
import com.velrotor.reader.utilities.IntentHandler;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.statistic.AnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each recorder proxy call is appended in order as the method name, with "trackActivity"
     * removed, followed by the second argument or the recorder's name; tests compare its toString,
     * so the order of entries matters.
     */
    private final List<Object> calls = new ArrayList<>();
    /**
     * Each recorder proxy is also added here, so it stays referenced for as long as this test
     * instance lives.
     */
    private final List<Object> held = new ArrayList<>();
    /**
     * Created by the first start call and reused afterwards, so later starts in the same test
     * stack onto the same host.
     */
    private Host host;

    /**
     * Always sets the component and a Keys.URL extra of "x", replacing any URL extra the caller
     * put on the intent; the result is cast unchecked, so a top activity of another class fails at
     * the caller's assignment.
     */
    private <T extends Activity> T start(Class<T> activityClass, Intent intent) throws Exception {
        host = host == null ? new Host(true) : host;
        host.startActivity(intent.setClass(app, activityClass).putExtra(Keys.URL, "x"));
        return host.top();
    }

    /**
     * A PopupMenu gives a real Menu that the activity's own create and prepare callbacks fill and
     * show or hide, the same as for its action bar.
     */
    private static Menu menu(Activity activity) {
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String describe(Intent intent) {
        String target = intent.getComponent() == null
                ? intent.getAction() + intent.getData()
                : intent.getComponent().getShortClassName().replace("Activity", "")
                        + (intent.hasExtra(Keys.URL) ? intent.getStringExtra(Keys.URL) : "");
        return target.replaceAll("http://[^/]*", "");
    }

    /**
     * An id that the menu does not contain, such as android.R.id.home, is added as a bare item so
     * the selection can still be dispatched; this returns the next activity the shadow application
     * recorded, or null if none was started.
     */
    private Intent select(Activity activity, int id) {
        Menu menu = menu(activity);
        assertTrue(activity.onMenuItemSelected(0, menu.findItem(id) != null ? menu.findItem(id) : menu.add(0, id, 0, "")));
        return shadowOf((Application) app).getNextStartedActivity();
    }

    /** Menu items shown or hidden by the flags; the kiosk's own items. */
    @Test
    public void menuShowsFlaggedItems() throws Exception {
        Menu kiosk = menu(start(KioskActivity.class, new Intent()));
        for (int id : new int[] {R.id.menu_demo, R.id.menu_full_rss, R.id.menu_rss_image, R.id.menu_edition, R.id.menu_help,
                R.id.menu_bookmark, R.id.menu_media_player, R.id.menu_youtube, R.id.menu_login, R.id.menu_archive,
                R.id.menu_archive_search, R.id.menu_kiosk_to_latest, R.id.menu_region}) {
            assertTrue(kiosk.findItem(id).isVisible());
            assertTrue(kiosk.findItem(id).isEnabled());
        }
        // Logout is hidden, and the kiosk entry is disabled on the kiosk itself but enabled on the
        // web page below.
        assertFalse(kiosk.findItem(R.id.menu_logout).isVisible());
        assertFalse(kiosk.findItem(R.id.menu_kiosk).isEnabled());
        Menu page = menu(start(WebPageActivity.class, new Intent()));
        assertFalse(page.findItem(R.id.menu_region).isVisible());
        assertFalse(page.findItem(R.id.menu_archive).isVisible());
        assertTrue(page.findItem(R.id.menu_kiosk).isEnabled());
    }

    /** Each menu item opens its screen; demo opens the reader. */
    @Test
    public void everyMenuItemOpensItsScreen() throws Exception {
        KioskActivity kiosk = start(KioskActivity.class, new Intent());
        String started = "";
        for (int id : new int[] {R.id.menu_login, R.id.menu_library, R.id.menu_preferences, R.id.menu_info, R.id.menu_full_rss,
                R.id.menu_rss_image, R.id.menu_media_player, R.id.menu_youtube, R.id.menu_edition, R.id.menu_bookmark,
                R.id.menu_help, R.id.menu_contact, R.id.menu_web_tv, R.id.menu_gallery, R.id.menu_archive_search,
                R.id.menu_kiosk}) {
            // Each started intent is also run on the host, to prove the target screen opens, does
            // not finish itself and has content.
            Intent intent = select(kiosk, id);
            started += describe(intent);
            host.startActivity(intent);
            Activity top = host.top();
            assertEquals(intent.getComponent(), top.getComponentName());
            assertFalse(top.isFinishing());
            assertTrue(((ViewGroup) top.findViewById(android.R.id.content)).getChildCount() > 0);
        }
        // Expected in the same order as the ids in the loop above, because each describe result is
        // appended in turn.
        assertEquals(".Login.Library.ReaderPreference.WebPage/info?version=1.0.FullRSSList/rss.ImageRSSList.MediaPlayer.YouTube"
                + ".StructureEdition.Bookmark.WebPage/help.WebPage/contact.WebPage/webtv.RSSImage.Search.Kiosk", started);
        // Demo is not checked through the recorded intent; the test waits up to 15 s for the
        // host's top activity to become a SpreadActivity.
        assertTrue(kiosk.onMenuItemSelected(0, menu(kiosk).findItem(R.id.menu_demo)));
        assertTrue(host.runUntil(() -> host.top() instanceof SpreadActivity, 15000));
    }

    /** A configured kiosk entry opens its kiosk and is disabled there; configured links. */
    @Test
    public void configuredKiosksAndLinks() throws Exception {
        KioskActivity kiosk = start(KioskActivity.class, new Intent());
        Intent north = select(kiosk, R.id.menu_kiosk_north);
        String values = "";
        for (String key : new String[] {"customer_prefix", "folder_id", "action_bar_title", "kiosk_tab_number"}) {
            // Each extra is read under the "com.velrotor.reader." prefix and followed by a space,
            // hence the trailing space in the expected string.
            values += north.getExtras().get("com.velrotor.reader." + key) + " ";
        }
        assertEquals("north news North 1 ", values);
        // Starting the north kiosk intent leaves the same KioskActivity instance on top; there its
        // own north entry is disabled and the south entry stays enabled.
        host.startActivity(north);
        Menu menu = menu(host.top());
        assertSame(kiosk, host.top());
        assertFalse(menu.findItem(R.id.menu_kiosk_north).isEnabled());
        assertTrue(menu.findItem(R.id.menu_kiosk_south).isEnabled());
        assertEquals(".WebPage/help", describe(select(kiosk, R.id.menu_link_help)));
        // The web TV link is an implicit VIEW intent, so describe gives the action followed by the
        // path.
        assertEquals(Intent.ACTION_VIEW + "/webtv", describe(select(kiosk, R.id.menu_link_web_tv)));
    }

    /** Home opens the main screen, the edition tree, or the offline library without a network. */
    @Test
    public void homeOpensMainScreenOrOfflineLibrary() throws Exception {
        WebPageActivity page = start(WebPageActivity.class, new Intent());
        // With a network, home starts StructureEdition and finishes the current page.
        assertEquals(".StructureEdition", describe(select(page, android.R.id.home)));
        assertTrue(page.isFinishing());
        // A null active network makes the app see itself as offline, so home starts Library with
        // the offline extra set to true.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent library = select(start(WebPageActivity.class, new Intent()), android.R.id.home);
        assertEquals(".Librarytrue", describe(library) + library.getExtras().get("com.velrotor.reader.library.offline"));
    }

    /**
     * The test treats stack index 0 as the page's controller; a pause and resume makes the page
     * look for notifications again, as the pull tests rely on.
     */
    private void resume() {
        host.stack.get(0).pause().resume();
    }

    private static DialogFragment dialog(WebPageActivity activity, String tag) {
        // Dialog fragments are looked up by tag plus "_NOTIFICATION", for example
        // "PULL_NOTIFICATION".
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag + "_NOTIFICATION");
    }

    /**
     * Waits up to 10 s for the dialog, presses its positive button, runs one round, resumes the
     * page and runs 1.5 s more, then returns the message from the dismissed dialog's shadow.
     */
    private String dismiss(WebPageActivity activity, String tag) throws Exception {
        assertTrue(host.runUntil(() -> dialog(activity, tag) != null, 10000));
        AlertDialog alert = (AlertDialog) dialog(activity, tag).getDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.round();
        resume();
        host.run(1500);
        return shadowOf(alert).getMessage().toString();
    }

    /** Push and pull notifications; a dismissed pull id is stored and reported; a new id shows. */
    @Test
    public void pushAndPullNotifications() throws Exception {
        StringHelper.setCustomerPrefix(app, "north");
        // The report count for id 3 is taken first, so that exactly one new report can be awaited
        // below.
        int reports = PublisherServer.getPullNotificationReports(3);
        WebPageActivity page = start(WebPageActivity.class, new Intent().putExtra(Keys.PUSH_NOTIFICATION_MESSAGE, "Hi"));
        assertEquals("Hi", dismiss(page, "PUSH"));
        assertNull(dialog(page, "PUSH"));
        assertTrue(dismiss(page, "PULL").startsWith("The Christmas issues"));
        assertNull(dialog(page, "PULL"));
        // Dismissing the pull dialog stores its id 3.
        assertEquals(3, ReaderPreferenceUtilities.getPreferencesInt(app, "PULL_NOTIFICATION_ID"));
        // The report happens asynchronously, so the test polls until the count has grown by
        // exactly one.
        assertTrue(host.runUntil(() -> PublisherServer.getPullNotificationReports(3) == reports + 1, 10000));
        // After the stored id is changed to 4, the next resume is expected to show a pull dialog
        // again.
        ReaderPreferenceUtilities.setPreferenceValue(app, "PULL_NOTIFICATION_ID", 4);
        resume();
        assertTrue(host.runUntil(() -> dialog(page, "PULL") != null, 10000));
    }

    /** A pull notification fetched after the screen saved its state is still added. */
    @Test
    public void pullNotificationAfterStateSaved() throws Exception {
        StringHelper.setCustomerPrefix(app, "north");
        ReaderPreferenceUtilities.setPreferenceValue(app, "PULL_NOTIFICATION_ID", 3);
        WebPageActivity page = start(WebPageActivity.class, new Intent());
        // Saving the state before the fetch matters: a plain fragment commit after
        // onSaveInstanceState throws IllegalStateException, so this checks that the dialog is
        // still added.
        host.stack.get(0).pause().saveInstanceState(new Bundle()).stop();
        ReaderPreferenceUtilities.setPreferenceValue(app, "PULL_NOTIFICATION_ID", 4);
        callInstanceMethod(page, "showPullNotification");
        assertTrue(host.runUntil(() -> dialog(page, "PULL") != null, 10000));
    }

    /** A pull notification answered after its screen was finished and destroyed shows nothing, and the app goes on. */
    @Test
    public void pullNotificationAfterDestroy() throws Exception {
        StringHelper.setCustomerPrefix(app, "north");
        ReaderPreferenceUtilities.setPreferenceValue(app, "PULL_NOTIFICATION_ID", 3);
        WebPageActivity page = start(WebPageActivity.class, new Intent());
        ReaderPreferenceUtilities.setPreferenceValue(app, "PULL_NOTIFICATION_ID", 4);
        callInstanceMethod(page, "showPullNotification");
        // Waits until the answer is posted to the main looper, which runs it only after the destroy.
        long end = System.currentTimeMillis() + 10000;
        // The main looper stays idle until the answer has been posted; the loop gives up after 10
        // s and sleeps 50 ms between checks.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        page.finish();
        // Removed from the host's stack, so the host does not drive this destroyed page again.
        host.stack.remove(0).pause().stop().destroy();
        // The posted answer runs here, after the destroy, and must neither add a dialog nor change
        // the stored id.
        host.round();
        assertNull(dialog(page, "PULL"));
        assertEquals(4, ReaderPreferenceUtilities.getPreferencesInt(app, "PULL_NOTIFICATION_ID"));
    }

    private static Intent viewIntent(String link, String... extras) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("velrotor://" + link));
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    private static String parse(WebPageActivity activity, Intent intent) {
        IntentHandler handler = new IntentHandler();
        handler.handleIntent(activity, intent);
        // The three private fields are read after handleIntent; an unset field prints as "null",
        // so "null 102 null" means only the catalog was set.
        return getField(handler, "uriTargetDate") + " " + getField(handler, "uriTargetCatalog") + " "
                + getField(handler, "uriTargetPage");
    }

    /** A link to the app's host with date and page opens that issue there; its toast. */
    @Test
    public void deepLinkOpensIssueAtPage() throws Exception {
        start(KioskActivity.class, viewIntent("reader.velrotor.com/2026-12-10/3?toast=Hello"));
        assertTrue(host.runUntil(() -> host.top() instanceof SpreadActivity, 15000));
        Intent spread = host.top().getIntent();
        // The page 3 from the link path reaches the Spread intent, with the issue sent as a
        // Provisional of catalog 101.
        assertEquals(3, spread.getIntExtra(Keys.PAGE, 0));
        assertEquals(101, ((Provisional) spread.getSerializableExtra(Keys.CATALOG)).getCatalog());
        assertTrue(ShadowToast.showedToast("Hello"));
    }

    /** A link to an issue's number opens it once; the kiosk's next list does not open it again. */
    @Test
    public void catalogLinkOpensIssueOnce() throws Exception {
        KioskActivity kiosk = start(KioskActivity.class, viewIntent("open?catalog=101"));
        assertTrue(host.runUntil(() -> host.top() instanceof SpreadActivity, 15000));
        // After the issue is finished and the kiosk is back on top, "to latest" and 3 s of running
        // must not open the issue again.
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() == kiosk, 5000));
        kiosk.onMenuItemSelected(0, menu(kiosk).findItem(R.id.menu_kiosk_to_latest));
        host.run(3000);
        assertSame(kiosk, host.top());
    }

    /** Deep-link parsing and precedence (an article without a page keeps the page; the URL's voucher stays); getActivity's view names. */
    @Test
    public void deepLinkParsingAndPrecedence() throws Exception {
        // Built outside the host, because these checks only need a created activity to pass to
        // IntentHandler.
        WebPageActivity page = webPage().get();
        String provisional = "com.velrotor.reader.uri.target.provisional";
        // The catalog extra 102 wins over the 101 in the link's query.
        assertEquals("null 102 null", parse(page, viewIntent("open?catalog=101", "argument", "open", "catalog", "102")));
        assertEquals("2026-12-10 -1 null", parse(page, viewIntent("reader.velrotor.com/2026-12-10", provisional, "2026-11-01")));
        assertEquals("null 105 null", parse(page, viewIntent("search?query=x", provisional, "105")));
        // The catalog extra holds a date and the date extra holds 101, yet the date field gets the
        // date and the catalog field gets 101.
        assertEquals("2026-12-10 101 null",
                parse(page, viewIntent("open", "argument", "open", "catalog", "2026-12-10", "date", "101", "toast", "Hi")));
        // The article's middle segment 4 becomes the page and replaces the page extra 1.
        assertEquals("null 101 4",
                parse(page, viewIntent("open", "argument", "open", "catalog", "101", "page", "1", "article", "north/4/101-7")));
        Intent openAction = viewIntent("", "catalog", "2026-12-10", "article", "north/2/101-3")
                .setAction("com.velrotor.reader.open");
        assertEquals("2026-12-10 -1 2", parse(page, openAction));
        // Without a middle segment, the article leaves the page extra 1 in place.
        assertEquals("null 101 1", parse(page, viewIntent("open", "argument", "open", "catalog", "101", "page", "1", "article", "north/101-7")));
        IntentHandler voucher = new IntentHandler();
        voucher.handleIntent(page, viewIntent("open?catalog=101&voucher=V1"));
        assertEquals("V1", voucher.getVoucher());
        // The toast from the "Hi" intent above is posted to the main looper, so it shows only
        // after the looper is idled.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("Hi"));
        assertEquals(LibraryActivity.class.getName(), new IntentHandler().getActivity(viewIntent("view?name=library"), app));
        assertNull(new IntentHandler().getActivity(viewIntent("view?name=nothing"), app));
    }

    /** A view link opens the screen its name maps to; an unknown name leaves the user on the kiosk. */
    @Test
    public void viewLinkOpensNamedScreen() throws Exception {
        // One round lets the kiosk forward the view link; afterwards the library is on top.
        start(KioskActivity.class, viewIntent("view?name=library"));
        host.round();
        assertTrue(host.top() instanceof LibraryActivity);
        host.top().finish();
        host.round();
        // The unknown name is sent to the kiosk explicitly, and the kiosk stays on top.
        host.startActivity(viewIntent("view?name=nothing").setClass(app, KioskActivity.class));
        host.round();
        assertTrue(host.top() instanceof KioskActivity);
    }

    private static ActivityController<WebPageActivity> webPage() {
        // setup() takes the activity through create, start and resume, with the same URL extra "x"
        // that start puts on.
        return Robolectric.buildActivity(WebPageActivity.class, new Intent().putExtra(Keys.URL, "x")).setup();
    }

    private <T> T recorder(Class<T> type, String name) {
        // Each call is recorded as described for calls; a call with two arguments adds its second
        // one, for example trackActivityStart(context, false) gives "Startfalse", and any other
        // call adds the name, for example terminate() on recorder "1" gives "terminate1".
        Object recorder = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName().replace("trackActivity", "") + (args != null && args.length == 2 ? args[1] : name));
            // Boolean methods answer false and all others null.
            return method.getReturnType() == boolean.class ? false : null;
        });
        held.add(recorder);
        return type.cast(recorder);
    }

    /** The tracker gets the activity's start and stop, with background detection. */
    @Test
    public void analyticsStartStopAndBackground() throws Exception {
        // Replaces the static tracker, so every analytics call from the activity reaches the
        // recorder.
        setStaticField(AnalyticsUtilities.class, "tracker", recorder(AnalyticsTracker.class, ""));
        // Stopping after losing focus without finishing reports Stop with true; after
        // onBackPressed the stop reports false.
        ActivityController<WebPageActivity> controller = webPage().windowFocusChanged(false).pause().stop();
        controller.restart().resume().get().onBackPressed();
        controller.windowFocusChanged(false).pause().stop();
        assertEquals("[setContext, Startfalse, Stoptrue, Startfalse, Stopfalse]", calls.toString());
    }

    /** Runnables registered with the activity are terminated on pause. */
    @Test
    public void registeredRunnablesEndOnPause() throws Exception {
        ActivityController<WebPageActivity> controller = webPage();
        Class<RunnableWithTerminate> runnable = RunnableWithTerminate.class;
        // One runnable goes through the method without an id and two through the method with an
        // id, both under the same id "id"; all three must be terminated on pause in the order
        // asserted below.
        callInstanceMethod(controller.get(), "addRunnableToBeTerminatedOnPause",
                ClassParameter.from(runnable, recorder(runnable, "0")));
        for (String name : new String[] {"1", "2"}) {
            callInstanceMethod(controller.get(), "addRunnableToTerminateOnPause", ClassParameter.from(String.class, "id"),
                    ClassParameter.from(runnable, recorder(runnable, name)));
        }
        controller.pause();
        assertEquals("[terminate1, terminate0, terminate2]", calls.toString());
    }

    /** AdTypes by type string, settings and screen size. */
    @Test
    public void adTypes() {
        for (AdTypes type : AdTypes.values()) {
            // Each type must be found again by its own type string; an unknown string such as
            // "banner" gives null.
            assertSame(type, AdTypes.getAdType(type.getTypeString()));
        }
        assertNull(AdTypes.getAdType("banner"));
        assertEquals("INTERSTITIAL SPLASH SQUARE", AdTypes.getInterstitial(app) + " "
                + AdTypes.getSplash(app, Screen.ScreenTypes.LARGE_SCREEN) + " " + AdTypes.getArticleSquare(app));
    }

    /** Screen's answers per screen configuration. */
    @Test
    public void screenSizes() {
        String sizes = "";
        for (String qualifiers : new String[] {"normal-mdpi", "small-ldpi", "large-xhdpi"}) {
            // Each qualifier set changes the configuration for the calls below;
            // calculateDensitySize scales 100 by the density, so mdpi 1.0 gives 100, ldpi 0.75
            // gives 75 and xhdpi 2.0 gives 200.
            RuntimeEnvironment.setQualifiers(qualifiers);
            Resources resources = app.getResources();
            sizes += Screen.isBigScreen(resources) + " " + Screen.isLargeContentScreen(resources) + " "
                    + Screen.getScreenSize(resources) + " " + Screen.getScreenDeviceType(resources) + " "
                    + Screen.getImageID(resources) + " " + Screen.calculateDensitySize(app, 100) + ",";
        }
        assertEquals("false true SMALL_SCREEN PHONE THUMBNAIL_PAGE 100,false false SMALL_SCREEN PHONE THUMBNAIL_PAGE 75,"
                + "true true LARGE_SCREEN TABLET LARGE_THUMBNAIL_PAGE 200,", sizes);
    }
}
