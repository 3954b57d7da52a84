package com.velrotor.reader.model.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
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
 * An issue available on the server; an issue with sections has one front page per section.
 */
public class Provisional extends AbstractCatalogData implements ImageContainer {

    private static final String TAG = Provisional.class.toString();

    private static final long serialVersionUID = -3129356128440153907L;

    private static final String DOWNLOAD_TIME_KEY = "com.velrotor.reader.provisionals_download_time.";

    private final String title;
    private final FrontPage[] frontPages;

    public Provisional(JSONObject json) throws JSONException {
        super(json.getString(CUSTOMER), json.getString(PUBLISHED), json.getInt(CATALOG),
                json.optInt(PAGES), json.optInt(VERSION), json.optInt(WIDTH), json.optInt(HEIGHT),
                json.optInt(BYTES), json.optString(FOLDER_ID, EMPTY), ARCHIVE.equals(json.optString(TYPE, EMPTY)),
                json.optString(EDITION, EMPTY));
        this.title = json.optString(TITLE, EMPTY);
        JSONArray pages = json.optJSONArray("frontpages");
        frontPages = new FrontPage[pages == null ? 0 : pages.length()];
        for (int i = 0; i < frontPages.length; i++) {
            JSONObject frontPage = pages.getJSONObject(i);
            frontPages[i] = new FrontPage(this, i, frontPage.optInt("page", 1), frontPage.getString("url"));
        }
    }

    /**
     * Null or empty values ask for all; records the time for exceedLastDownloadTime. A single
     * unreadable issue is skipped.
     */
    public static List<Provisional> getProvisionals(Context context, String customer, String folderId, String date, Bias bias) throws IOException {
        String url = context.getString(R.string.url_provisionals, encode(customer), encode(folderId), encode(date),
                bias == null ? "" : encode(bias.getValue()));
        String data = StreamHandling.getContent(URLHelper.getInputStream(url));
        List<Provisional> provisionals = new ArrayList<Provisional>();
        try {
            JSONArray items = new JSONObject(data).getJSONArray("items");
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

    public static boolean exceedLastDownloadTime(Context context, String customer, String folderId) {
        long lastDownload = getPreferences(context).getLong(getDownloadTimeKey(customer, folderId), 0L);
        long maxAge = context.getResources().getInteger(R.integer.provisional_max_age_minutes) * DateUtils.MINUTE_IN_MILLIS;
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

    public String getOnlineFrontPage() {
        return frontPages.length > 0 ? frontPages[0].url : null;
    }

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
