package com.velrotor.reader;

import static com.velrotor.reader.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.app.*;
import android.content.*;
import android.net.*;
import android.support.v4.app.DialogFragment;
import android.view.*;
import android.widget.PopupMenu;

import com.velrotor.reader.activityhelper.*;
import com.velrotor.reader.model.content.*;
import com.velrotor.reader.stubs.PublisherServer;
import com.velrotor.reader.thread.RunnableWithTerminate;
import com.velrotor.reader.utilities.*;
import com.velrotor.reader.utilities.statistic.AnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Proxy;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Object> calls = new ArrayList<>(), held = new ArrayList<>();
    private Host host;

    private <T extends Activity> T start(Class<T> cls, Intent i) throws Exception {
        host = host == null ? new Host(true) : host;
        host.startActivity(i.setClass(app, cls).putExtra(Keys.URL, "x"));
        return host.top();
    }

    private static Menu menu(Activity a) {
        Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String d(Intent i) {
        return (i.getComponent() == null ? i.getAction() + i.getData() : i.getComponent().getShortClassName().replace("Activity", "")
                + (i.hasExtra(Keys.URL) ? i.getStringExtra(Keys.URL) : "")).replaceAll("http://[^/]*", "");
    }

    private Intent select(Activity a, int id) {
        Menu menu = menu(a);
        assertTrue(a.onMenuItemSelected(0, menu.findItem(id) != null ? menu.findItem(id) : menu.add(0, id, 0, "")));
        return shadowOf((Application) app).getNextStartedActivity();
    }

    @Test
    public void menuShowsFlaggedItems() throws Exception {
        Menu kiosk = menu(start(KioskActivity.class, new Intent()));
        for (int id : new int[] {menu_demo, menu_full_rss, menu_rss_image, menu_edition, menu_help, menu_bookmark, menu_media_player,
                menu_youtube, menu_login, menu_archive, menu_archive_search, menu_kiosk_to_latest, menu_region}) {
            assertTrue(kiosk.findItem(id).isVisible() && kiosk.findItem(id).isEnabled());
        }
        assertFalse(kiosk.findItem(menu_logout).isVisible() || kiosk.findItem(menu_kiosk).isEnabled());
        Menu page = menu(start(WebPageActivity.class, new Intent()));
        assertFalse(page.findItem(menu_region).isVisible() || page.findItem(menu_archive).isVisible());
        assertTrue(page.findItem(menu_kiosk).isEnabled());
    }

    @Test
    public void everyMenuItemOpensItsScreen() throws Exception {
        KioskActivity kiosk = start(KioskActivity.class, new Intent());
        String started = "";
        for (int id : new int[] {menu_login, menu_library, menu_preferences, menu_info, menu_full_rss, menu_rss_image,
                menu_media_player, menu_youtube, menu_edition, menu_bookmark, menu_help, menu_contact, menu_web_tv,
                menu_gallery, menu_archive_search, menu_kiosk}) {
            Intent intent = select(kiosk, id);
            started += d(intent);
            host.startActivity(intent);
            Activity top = host.top();
            assertTrue(top.getComponentName().equals(intent.getComponent()) && !top.isFinishing()
                    && ((ViewGroup) top.findViewById(android.R.id.content)).getChildCount() > 0);
        }
        assertEquals(".Login.Library.ReaderPreference.WebPage/info?version=1.0.FullRSSList/rss.ImageRSSList.MediaPlayer.YouTube"
                + ".Edition.Bookmark.WebPage/help.WebPage/contact.WebPage/webtv.RSSImage.Search.Kiosk", started);
        assertTrue(kiosk.onMenuItemSelected(0, menu(kiosk).findItem(menu_demo)));
        assertTrue(host.runUntil(() -> host.top() instanceof SpreadActivity, 15000));
    }

    @Test
    public void configuredKiosksAndLinks() throws Exception {
        KioskActivity kiosk = start(KioskActivity.class, new Intent());
        Intent north = select(kiosk, menu_kiosk_north);
        String values = "";
        for (String key : new String[] {"customer_prefix", "folder_id", "action_bar_title", "kiosk_tab_number"}) {
            values += north.getExtras().get("com.velrotor.reader." + key) + " ";
        }
        assertEquals("north news North 1 ", values);
        host.startActivity(north);
        Menu menu = menu(host.top());
        assertTrue(host.top() == kiosk && !menu.findItem(menu_kiosk_north).isEnabled() && menu.findItem(menu_kiosk_south).isEnabled());
        assertEquals(".WebPage/help", d(select(kiosk, menu_link_help)));
        assertEquals(Intent.ACTION_VIEW + "/webtv", d(select(kiosk, menu_link_web_tv)));
    }

    @Test
    public void homeOpensMainScreenOrOfflineLibrary() throws Exception {
        WebPageActivity page = start(WebPageActivity.class, new Intent());
        assertEquals(".Kiosk", d(select(page, android.R.id.home)));
        assertTrue(page.isFinishing());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent library = select(start(WebPageActivity.class, new Intent()), android.R.id.home);
        assertEquals(".Librarytrue", d(library) + library.getExtras().get("com.velrotor.reader.library.offline"));
    }

    private void resume() {
        host.stack.get(0).pause().resume();
    }

    private static DialogFragment dialog(WebPageActivity a, String tag) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag + "_NOTIFICATION");
    }

    private String dismiss(WebPageActivity a, String tag) throws Exception {
        assertTrue(host.runUntil(() -> dialog(a, tag) != null, 10000));
        AlertDialog alert = (AlertDialog) dialog(a, tag).getDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.round();
        resume();
        host.run(1500);
        return shadowOf(alert).getMessage().toString();
    }

    @Test
    public void pushAndPullNotifications() throws Exception {
        StringHelper.setCustomerPrefix(app, "north");
        int reports = PublisherServer.getPullNotificationReports(3);
        WebPageActivity page = start(WebPageActivity.class, new Intent().putExtra(Keys.PUSH_NOTIFICATION_MESSAGE, "Hi"));
        assertEquals("Hi", dismiss(page, "PUSH"));
        assertNull(dialog(page, "PUSH"));
        assertTrue(dismiss(page, "PULL").startsWith("The Christmas issues"));
        assertTrue(dialog(page, "PULL") == null && ReaderPreferenceUtilities.getPreferencesInt(app, "PULL_NOTIFICATION_ID") == 3);
        assertTrue(host.runUntil(() -> PublisherServer.getPullNotificationReports(3) == reports + 1, 10000));
        ReaderPreferenceUtilities.setPreferenceValue(app, "PULL_NOTIFICATION_ID", 4);
        resume();
        assertTrue(host.runUntil(() -> dialog(page, "PULL") != null, 10000));
    }

    private static Intent v(String link, String... extras) {
        Intent v = new Intent(Intent.ACTION_VIEW, Uri.parse("velrotor://" + link));
        for (int i = 0; i < extras.length; i += 2) {
            v.putExtra(extras[i], extras[i + 1]);
        }
        return v;
    }

    private static String parse(WebPageActivity a, Intent i) {
        IntentHandler h = new IntentHandler();
        h.handleIntent(a, i);
        return getField(h, "uriTargetDate") + " " + getField(h, "uriTargetCatalog") + " " + getField(h, "uriTargetPage");
    }

    @Test
    public void deepLinkOpensIssueAtPage() throws Exception {
        start(KioskActivity.class, v("reader.velrotor.com/2026-12-10/3?toast=Hello"));
        assertTrue(host.runUntil(() -> host.top() instanceof SpreadActivity, 15000));
        Intent spread = host.top().getIntent();
        assertEquals(3, spread.getIntExtra("com.velrotor.reader.spread.page", 0));
        assertEquals(101, ((Provisional) spread.getSerializableExtra("com.velrotor.reader.spread.catalog")).getCatalog());
        assertTrue(ShadowToast.showedToast("Hello"));
    }

    @Test
    public void deepLinkParsingAndPrecedence() throws Exception {
        WebPageActivity a = page().get();
        String provisional = "com.velrotor.reader.uri.target.provisional";
        assertEquals("null 102 null", parse(a, v("open?catalog=101", "argument", "open", "catalog", "102")));
        assertEquals("2026-12-10 -1 null", parse(a, v("reader.velrotor.com/2026-12-10", provisional, "2026-11-01")));
        assertEquals("null 105 null", parse(a, v("search?query=x", provisional, "105")));
        assertEquals("2026-12-10 101 null", parse(a, v("open", "argument", "open", "catalog", "2026-12-10", "date", "101", "toast", "Hi")));
        assertEquals("null 101 4", parse(a, v("open", "argument", "open", "catalog", "101", "page", "1", "article", "north/4/101-7")));
        assertEquals("2026-12-10 -1 2", parse(a, v("", "catalog", "2026-12-10", "article", "north/2/101-3").setAction("com.velrotor.reader.open")));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("Hi"));
        assertEquals(LibraryActivity.class.getName(), new IntentHandler().getActivity(v("view?name=library"), app));
        assertNull(new IntentHandler().getActivity(v("view?name=nothing"), app));
    }

    private static ActivityController<WebPageActivity> page() {
        return Robolectric.buildActivity(WebPageActivity.class, new Intent().putExtra(Keys.URL, "x")).setup();
    }

    private <T> T recorder(Class<T> type, String name) {
        held.add(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName().replace("trackActivity", "") + (args != null && args.length == 2 ? args[1] : name));
            return method.getReturnType() == boolean.class ? false : null;
        }));
        return (T) held.get(held.size() - 1);
    }

    @Test
    public void analyticsStartStopAndBackground() throws Exception {
        setStaticField(AnalyticsUtilities.class, "tracker", recorder(AnalyticsTracker.class, ""));
        ActivityController<WebPageActivity> c = page().windowFocusChanged(false).pause().stop();
        c.restart().resume().get().onBackPressed();
        c.windowFocusChanged(false).pause().stop();
        assertEquals("[setContext, Startfalse, Stoptrue, Startfalse, Stopfalse]", calls.toString());
    }

    @Test
    public void registeredRunnablesEndOnPause() throws Exception {
        ActivityController<WebPageActivity> c = page();
        Class<RunnableWithTerminate> t = RunnableWithTerminate.class;
        callInstanceMethod(c.get(), "addRunnableToBeTerminatedOnPause", ClassParameter.from(t, recorder(t, "0")));
        for (String n : new String[] {"1", "2"}) {
            callInstanceMethod(c.get(), "addRunnableToTerminateOnPause", ClassParameter.from(String.class, "id"),
                    ClassParameter.from(t, recorder(t, n)));
        }
        c.pause();
        assertEquals("[terminate1, terminate0, terminate2]", calls.toString());
    }

    @Test
    public void billingStaysUnsupported() throws Exception {
        KioskActivity kiosk = start(KioskActivity.class, new Intent());
        kiosk.setBillingSupported(true);
        resume();
        assertTrue(host.runUntil(() -> !kiosk.isBillingSupported(), 10000));
    }

    @Test
    public void adTypes() {
        for (AdTypes type : AdTypes.values()) {
            assertSame(type, AdTypes.getAdType(type.getTypeString()));
        }
        assertNull(AdTypes.getAdType("banner"));
        assertEquals("INTERSTITIAL SPLASH SQUARE", AdTypes.getInterstitial(app) + " "
                + AdTypes.getSplash(app, Screen.ScreenTypes.LARGE_SCREEN) + " " + AdTypes.getArticleSquare(app));
    }

    @Test
    public void screenSizes() {
        String s = "";
        for (String qualifiers : new String[] {"normal-mdpi", "small-ldpi", "large-xhdpi"}) {
            RuntimeEnvironment.setQualifiers(qualifiers);
            android.content.res.Resources r = app.getResources();
            s += Screen.isBigScreen(r) + " " + Screen.isLargeContentScreen(r) + " " + Screen.getScreenSize(r) + " "
                    + Screen.getScreenDeviceType(r) + " " + Screen.getImageID(r) + " " + Screen.calculateDensitySize(app, 100) + ",";
        }
        assertEquals("false true SMALL_SCREEN PHONE THUMBNAIL_PAGE 100,false false SMALL_SCREEN PHONE THUMBNAIL_PAGE 0,"
                + "true true LARGE_SCREEN TABLET LARGE_THUMBNAIL_PAGE 200,", s);
    }
}
