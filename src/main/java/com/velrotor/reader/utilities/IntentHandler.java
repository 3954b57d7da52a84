package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.network.URLHelper;

import java.util.List;
import java.util.Map;

/**
 * This helper is used to extract data contained in an intent and give this data
 * to a graphic component.
 */
public class IntentHandler {

    /**
     * Name of the intent extra that selects the deep link kind; its value is compared with the
     * host constants below ("open", "view", "search").
     */
    private static final String URI_HOST_ARGUMENT = "argument";
    private static final String URI_HOST_VIEW = "view";
    private static final String URI_TARGET_NAME = "name";
    private static final String URI_HOST_OPEN = "open";
    private static final String URI_HOST_SEARCH = "search";

    private static final String URI_TARGET_CATALOG = "catalog";
    private static final String URI_TARGET_DATE = "date";
    private static final String URI_TARGET_PAGE = "page";
    private static final String URI_TARGET_ARTICLE_REFID = "article";

    private static final String URI_TARGET_VOUCHER = "voucher";
    private static final String URI_TARGET_QUERY = "query";
    private static final String URI_TARGET_DATE_TO = "date_to";
    private static final String URI_TARGET_DATE_FROM = "date_from";

    private static final String URI_TARGET_TOAST = "toast";

    /**
     * Marks an unset catalog number; handleUriTarget only treats catalog numbers above zero as a
     * target.
     */
    private static final int NO_VALUE = -1;
	private static final String TAG  = IntentHandler.class.toString(); 


    private String uriHostArgument = null;
    private int uriTargetCatalog = NO_VALUE;
    private String uriTargetDate = null;
    private String uriTargetPage = null;
    private String uriTargetArticleRefID = null;
    private String uriTargetView = null;
    private String uriTargetVoucher = null;
    private String uriTargetQuery = null;
    private String uriTargetDateFrom = null;
    private String uriTargetDateTo = null;

    /**
     * Handle an intent. This method only looks at the intent. It tries to
     * extract enough data to obtain an activity to be launched according to
     * the intent.
     *
     * @param activity Activity is needed for access to context
     * @param intent   The intent to be handled
     */
    public void handleIntent(AbstractServerActivity activity, Intent intent) {
        // A VIEW intent is parsed in three passes, and later passes overwrite fields set by
        // earlier ones, so extras win over the URL and the URL wins over the provisional extra.
        if (intent != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                // This must run before parseUrl, because parseUrl overwrites uriTargetDate
                // whenever the URL carries a date.
                handleExternalOAuthIntent(intent); // check to see if it is call from external provider
                parseUrl(activity, intent.getData());
                parseIntent(activity, intent);
            } else if ("com.velrotor.reader.open".equals(intent.getAction())) {
                handleIntentAction(intent);
            }
            Log.d(TAG, activity.getString(R.string.log_deeplink_intent, uriTargetDate, uriTargetArticleRefID, uriTargetPage));
         }
    }


    /**
     * Parse an URL for use with deep linking
     *
     * @param activity
     *            Activity is needed for access to context
     * @param uri
     *            The uri to parse
     */
    private void parseUrl(AbstractServerActivity activity, Uri uri) {
        // A null uri here throws NullPointerException, so a VIEW intent without data is not
        // supported.
        uriHostArgument = uri.getHost();

        String uriHost = activity.getString(R.string.uri_host);
        // For the app's own host the path is read as date then page, for example "/2014-03-01/5"
        // gives date "2014-03-01" and page "5"; further segments are ignored.
        if (uriHost.equals(uriHostArgument)) {
            List<String> pathComponents = uri.getPathSegments();
            if (pathComponents.size() > 0)
                uriTargetDate = pathComponents.get(0);
            if (pathComponents.size() > 1)
                uriTargetPage = pathComponents.get(1);
        }
        Map<String, String> query = URLHelper.splitQuery(uri);
        // For "open" every field is replaced, including with null, so path values read above are
        // lost if the query lacks them.
        if (URI_HOST_OPEN.equals(uriHostArgument)) {
            uriTargetDate = query.get(URI_TARGET_DATE);
            // A missing or non-numeric catalog gives NO_VALUE.
            uriTargetCatalog = parseIntegerIgnoreException(
                    query.get(URI_TARGET_CATALOG), NO_VALUE);
            uriTargetPage = query.get(URI_TARGET_PAGE);
            uriTargetArticleRefID = query.get(URI_TARGET_ARTICLE_REFID);
        } else if (URI_HOST_SEARCH.equals(uriHostArgument)) {
            uriTargetQuery = query.get(URI_TARGET_QUERY);
            uriTargetDateTo = query.get(URI_TARGET_DATE_TO);
            uriTargetDateFrom = query.get(URI_TARGET_DATE_FROM);
        } else if (URI_HOST_VIEW.equals(uriHostArgument)) {
            uriTargetView = query.get(URI_TARGET_NAME);
        }

        // The voucher is read for every host, not only "open".
        uriTargetVoucher = query.get(URI_TARGET_VOUCHER);

        String toast = query.get(URI_TARGET_TOAST);
        if (toast != null) {
            showToastFromBackgroundThread(activity, toast, Toast.LENGTH_LONG);
        }
        // Runs after the date is set so that a numeric date such as "1234" becomes catalog 1234.
        verifyTargetProvisional();
    }

    private void handleExternalOAuthIntent(Intent intent) {
        uriTargetDate = getExtra(intent, "com.velrotor.reader.uri.target.provisional");
        verifyTargetProvisional();
    }

    /**
     * Parse the Intent for deeplink
     *
     * @param activity
     *            Activity is needed for access to context
     * @param intent
     *            The intent to parse
     */
    private void parseIntent(AbstractServerActivity activity, Intent intent) {
        if (intent.hasExtra(URI_HOST_ARGUMENT)) {
            uriHostArgument = getExtra(intent, URI_HOST_ARGUMENT);
            if (URI_HOST_OPEN.equals(uriHostArgument)) {
                uriTargetCatalog = getExtraInteger(intent, URI_TARGET_CATALOG,
                        NO_VALUE);
                uriTargetDate = getExtra(intent, URI_TARGET_DATE);
                // No usable catalog or date: read the two extras swapped
                if (uriTargetCatalog == NO_VALUE
                        && (uriTargetDate == null || !StringHelper
                                .isDate(uriTargetDate))) {
                    uriTargetDate = getExtra(intent, URI_TARGET_CATALOG);
                    uriTargetCatalog = getExtraInteger(intent, URI_TARGET_DATE,
                            NO_VALUE);
                }

                uriTargetPage = getExtra(intent, URI_TARGET_PAGE);
                uriTargetArticleRefID = getExtra(intent,
                        URI_TARGET_ARTICLE_REFID);
                // Must follow the article read so a page inside the article reference overrides
                // the page extra.
                setUriTargetPageFromRefID();
            } else if (URI_HOST_VIEW.equals(uriHostArgument)) {
                uriTargetView = getExtra(intent, URI_TARGET_NAME);
            } else if (URI_HOST_SEARCH.equals(uriHostArgument)) {
                uriTargetQuery = getExtra(intent, URI_TARGET_QUERY);
                uriTargetDateTo = getExtra(intent, URI_TARGET_DATE_TO);
                uriTargetDateFrom = getExtra(intent, URI_TARGET_DATE_FROM);
            }
        }

        if (intent.hasExtra(URI_TARGET_TOAST)) {
            // A toast extra that is present but not a String gives null here.
            String toast = intent.getExtras().getString(URI_TARGET_TOAST);
            showToastFromBackgroundThread(activity, toast, Toast.LENGTH_LONG);
        }

        // Reads the voucher extra for any intent; without it, a voucher taken from the URL stays.
        if (intent.hasExtra(URI_TARGET_VOUCHER)) {
            uriTargetVoucher = getExtra(intent, URI_TARGET_VOUCHER);
        }
    }

    /**
     * Get the Activity for this intent. The class specified as a deep linking
     * target will be used. It is up to the caller to verify that the activity
     * class exists.
     * <p/>
     * The view names in R.array.deep_linking_name are mapped to the class
     * names at the same index in R.array.deep_linking_classes.
     *
     * @param intent
     *            The intent
     * @param context
     *            The context
     * @return The name of the class to be used
     */
    public String getActivity(Intent intent, Context context) {
        String result = null;

        if ((intent != null) && Intent.ACTION_VIEW.equals(intent.getAction())) {
            uriHostArgument = getExtra(intent, URI_HOST_ARGUMENT);
            if (URI_HOST_VIEW.equals(uriHostArgument)) {
                uriTargetView = getExtra(intent, URI_TARGET_NAME);
            } else {
                // Reached when the extra is missing or names another host; throws if the intent
                // has no data.
                uriHostArgument = intent.getData().getHost();
                if (URI_HOST_VIEW.equals(uriHostArgument)) {
                    uriTargetView = URLHelper.splitQuery(intent.getData()).get(URI_TARGET_NAME);
                }
            }
            Log.d(TAG, context.getString(R.string.log_debug_starting_view, uriTargetView));
        }

        // Map the view name to a class name using the resource arrays
        if (uriTargetView != null && uriTargetView.length() > 0) {
            String[] names = context.getResources().getStringArray(R.array.deep_linking_name);
            String[] classes = context.getResources().getStringArray(R.array.deep_linking_classes);

            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                if (uriTargetView.equals(name)) {
                    // The two arrays may differ in length; a name without a matching class gives
                    // null.
                    if (classes.length > i) {
                        result = classes[i];
                        Log.d(TAG, context.getString(R.string.log_debug_starting_class, uriTargetView));
                     } else {
                        Log.d(TAG, context.getString(R.string.log_error_starting_class));
                    }
                    break;
                }
            }
            if (result == null) {
                Log.d(TAG, context.getString(R.string.log_error_starting_class, uriTargetView));
            }
        }
        return result;
    }

    /**
     * Get the voucher parameter specified by the intent.
     *
     * The uri should have been parsed before the voucher is retrieved.
     *
     * @return The voucher
     */
    public String getVoucher() {
        return uriTargetVoucher;
    }

    public void handleSearch(Context context) {
        //TODO: Not Yet Implemented
        Log.d(TAG, uriTargetQuery);
        Log.d(TAG, uriTargetDateTo);
        Log.d(TAG, uriTargetDateFrom);
    }

    /**
     * Launch an OpenProvisional thread to open a catalog, if it exists in
     * catalogs.
     *
     * @param handleClickCallbacks
     *            Callback for UI changes done when catalog click is handled.
     * @param catalogs
     *            The catalogs to search for the target
     * @return Boolean True if a catalog was scheduled for download
     */
    public boolean handleUriTarget(AbstractServerActivity activity,
    		OpenProvisional.OpenProvisionalCallback handleClickCallbacks, List<Provisional> catalogs) {
        // Only one target is needed; a catalog of NO_VALUE with a date still enters the loop.
        if ((uriTargetCatalog > 0) || (uriTargetDate != null)) {
            for (Provisional provisional : catalogs) {
                // A catalog match or a date match is enough, and the first provisional that
                // matches is used.
                if (provisional.getCatalog() == uriTargetCatalog
                        || provisional.getPublished().equals(uriTargetDate)) {
                    int requestedStartPage = 0;
                    String articleRefId = uriTargetArticleRefID;
                    try {
                        // A null or non-numeric page leaves 0, which OpenProvisional turns into
                        // page 1.
                        requestedStartPage = Integer.parseInt(uriTargetPage);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, activity.getString(R.string.log_warn_page_number_not_a_number, uriTargetPage));
                    }
                    // Cleared so a later call does not open the same target again.
                    uriTargetCatalog = NO_VALUE;
                    uriTargetDate = null;
                    uriTargetArticleRefID = null;
                    uriTargetPage = null;

                    showToastFromBackgroundThread(activity, R.string.attempting_to_download, Toast.LENGTH_SHORT);
                    new Thread(new OpenProvisional(activity, handleClickCallbacks, provisional, requestedStartPage, true, articleRefId)).start();
                    return true;
                }
            }
            // No catalog matched the target, so the error toast is shown.
            showToastFromBackgroundThread(activity, R.string.error_downloading, Toast.LENGTH_LONG);
        }
        return false;
    }

    @Deprecated()
    private void handleIntentAction(Intent intent) {
        Bundle extras = intent.getExtras();
        uriTargetDate = extras.getString("catalog");
        uriTargetArticleRefID = extras.getString("article");
        setUriTargetPageFromRefID();
    }

    /**
     * Takes the text between the first and last slash, for example "a/12/b" gives page "12"; with
     * one slash there is none, and the page stays as it was.
     */
    private void setUriTargetPageFromRefID() {
        if (uriTargetArticleRefID != null) {
            int pageStart = uriTargetArticleRefID.indexOf('/') + 1;
            int pageEnd = uriTargetArticleRefID.lastIndexOf('/');

            if ((pageStart > 0) && (pageEnd >= pageStart))
                uriTargetPage = uriTargetArticleRefID.substring(pageStart, pageEnd);
        }
    }

    private void verifyTargetProvisional() {
        // A target date that is not a date is taken as a catalog number
        if (uriTargetDate != null && !StringHelper.isDate(uriTargetDate)) {
            // A non-numeric value gives NO_VALUE and the date is still dropped.
            uriTargetCatalog = parseIntegerIgnoreException(uriTargetDate, NO_VALUE);
            uriTargetDate = null;
        }
    }


    /**
     * Posts to the activity's handler so the toast is shown on that handler's thread, whichever
     * thread calls this.
     */
    private void showToastFromBackgroundThread(final AbstractServerActivity activity, final int messageID, final int length) {
        activity.getHandler().post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(activity, messageID, length).show();
            }
        });
    }

    private void showToastFromBackgroundThread(final AbstractServerActivity activity, final String message, final int length) {
        activity.getHandler().post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(activity, message, length).show();
            }
        });
    }

    private int getExtraInteger(Intent intent, String tag, int defaultValue) {
        int result = defaultValue;
        if (intent.hasExtra(tag)) {
            result = parseIntegerIgnoreException(intent.getExtras().getString(tag),
                    defaultValue);
        }
        return result;
    }

    /**
     * Also returns the default for null input, because Integer.parseInt throws
     * NumberFormatException for null.
     */
    private int parseIntegerIgnoreException(String integer, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(integer);
        } catch (NumberFormatException e) {
            // do nothing - return default
        }
        return defaultValue;
    }

    private String getExtra(Intent intent, String tag) {
        return getExtra(intent, tag, null);
    }

    private String getExtra(Intent intent, String tag, String defaultValue) {
        String result = defaultValue;
        if (intent.hasExtra(tag)) {
            result = intent.getExtras().getString(tag);
        }
        return result;
    }

}
