package com.velrotor.reader.model.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StreamHandling;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An issue available on the server, as listed in the kiosk. Its image is its (first) front page;
 * an issue with sections has one front page per section.
 */
public class Provisional extends AbstractCatalogData implements ImageContainer {

    private static final String TAG = Provisional.class.toString();

    private static final long serialVersionUID = -3129356128440153907L;

    private static final String FRONTPAGES = "frontpages";
    private static final String PAGE = "page";
    private static final String URL = "url";
    private static final String ITEMS = "items";

    private static final String DOWNLOAD_TIME_KEY = "com.velrotor.reader.provisionals_download_time.";

    private final String title;
    private final FrontPage[] frontPages;

    /**
     * Reads one issue of the server's list (keys as in AbstractCatalogData, plus "title" and
     * "frontpages": [{"page", "url"}]).
     */
    public Provisional(JSONObject json) throws JSONException {
        super(json.getString(CUSTOMER), json.getString(PUBLISHED), json.getInt(CATALOG),
                json.optInt(PAGES), json.optInt(VERSION), json.optInt(WIDTH), json.optInt(HEIGHT),
                json.optInt(BYTES), json.optString(FOLDER_ID, EMPTY), ARCHIVE.equals(json.optString(TYPE, EMPTY)),
                json.optString(EDITION, EMPTY));
        this.title = json.optString(TITLE, EMPTY);
        JSONArray pages = json.optJSONArray(FRONTPAGES);
        List<FrontPage> frontPageList = new ArrayList<FrontPage>();
        if (pages != null) {
            for (int i = 0; i < pages.length(); i++) {
                JSONObject frontPage = pages.getJSONObject(i);
                frontPageList.add(new FrontPage(this, frontPageList.size(), frontPage.optInt(PAGE, 1), frontPage.getString(URL)));
            }
        }
        this.frontPages = frontPageList.toArray(new FrontPage[frontPageList.size()]);
    }

    /**
     * Asks the server for the issues of a customer and folder around a date (null or empty
     * values ask for all customers, all folders, the newest issues); a null bias sends no bias.
     * Records the time of the download for exceedLastDownloadTime. An answer that is not the
     * expected JSON is an IOException too.
     */
    public static List<Provisional> getProvisionals(Context context, String customer, String folderId, String date, Bias bias) throws IOException {
        String url = context.getString(R.string.url_provisionals, encode(customer), encode(folderId), encode(date),
                bias == null ? "" : encode(bias.getValue()));
        String data = StreamHandling.getContent(URLHelper.getInputStream(url));
        List<Provisional> provisionals = new ArrayList<Provisional>();
        try {
            JSONArray items = new JSONObject(data).getJSONArray(ITEMS);
            for (int i = 0; i < items.length(); i++) {
                try {
                    provisionals.add(new Provisional(items.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.w(TAG, context.getString(R.string.log_error_json_exception, e.getMessage()));
                }
            }
        } catch (JSONException e) {
            throw new IOException(context.getString(R.string.log_error_json_exception, e.getMessage()), e);
        }
        getPreferences(context).edit().putLong(getDownloadTimeKey(customer, folderId), System.currentTimeMillis()).commit();
        return provisionals;
    }

    /**
     * True when the issues of this customer and folder were never downloaded, or last downloaded
     * longer ago than provisional_max_age_minutes.
     */
    public static boolean exceedLastDownloadTime(Context context, String customer, String folderId) {
        long lastDownload = getPreferences(context).getLong(getDownloadTimeKey(customer, folderId), 0L);
        long maxAge = context.getResources().getInteger(R.integer.provisional_max_age_minutes) * 60L * 1000L;
        return System.currentTimeMillis() - lastDownload > maxAge;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
    }

    private static String getDownloadTimeKey(String customer, String folderId) {
        return DOWNLOAD_TIME_KEY + (customer == null ? "" : customer) + "/" + (folderId == null ? "" : folderId);
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public FrontPage[] getFrontPages() {
        return frontPages;
    }

    /**
     * The URL of the first front page, or null when the issue has none.
     */
    public String getOnlineFrontPage() {
        return frontPages.length > 0 ? frontPages[0].url : null;
    }

    /**
     * Where the front page is kept, relative to the storage root, e.g. "kiosk/north_101_thumbnail_page.png".
     */
    public String getLocalFrontpage(Context context, Bitmaps bitmaps) {
        return context.getString(R.string.local_kiosk_frontpage, customer, catalog, bitmaps.name().toLowerCase(Locale.US));
    }

    @Override
    public String getOnlineLocation(Context context, Bitmaps bitmaps) {
        return getOnlineFrontPage();
    }

    @Override
    public String getLocalLocation(Context context, Bitmaps bitmaps) {
        return getLocalFrontpage(context, bitmaps);
    }

    @Override
    public String getTitle(Context context) {
        return title;
    }

    @Override
    public String toString() {
        return "Provisional{title='" + title + "', frontPages=" + frontPages.length + ", " + super.toString() + "}";
    }

    /**
     * The front page of one section of an issue: the page the section starts on and its image.
     */
    public static class FrontPage implements ImageContainer {

        private static final long serialVersionUID = 4409218874360142851L;

        private final Provisional provisional;
        private final int index;
        private final int page;
        private final String url;

        FrontPage(Provisional provisional, int index, int page, String url) {
            this.provisional = provisional;
            this.index = index;
            this.page = page;
            this.url = url;
        }

        public Provisional getProvisional() {
            return provisional;
        }

        /**
         * The page the section starts on (1 for the first section).
         */
        public int getPage() {
            return page;
        }

        @Override
        public String getOnlineLocation(Context context, Bitmaps bitmaps) {
            return url;
        }

        /**
         * The first front page shares the local front page file.
         */
        @Override
        public String getLocalLocation(Context context, Bitmaps bitmaps) {
            if (index == 0) {
                return provisional.getLocalFrontpage(context, bitmaps);
            }
            return context.getString(R.string.local_kiosk_section_frontpage, provisional.getCustomer(),
                    provisional.getCatalog(), page, bitmaps.name().toLowerCase(Locale.US));
        }

        @Override
        public String getTitle(Context context) {
            return provisional.getTitle(context);
        }
    }
}
