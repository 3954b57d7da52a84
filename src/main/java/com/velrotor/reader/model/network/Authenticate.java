package com.velrotor.reader.model.network;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.utilities.StreamHandling;

import org.json.JSONException;

import java.io.IOException;
import java.util.UUID;

/**
 * Asks the server whether this device may download a catalog, and where its page files are.
 */
public final class Authenticate {

    /**
     * Preference key for this installation's id; changing it makes every installation create and
     * send a new id.
     */
    private static final String UNIQUE_ID = "preference_unique_id";

    private Authenticate() {
    }

    /**
     * Requests url_authenticate for the catalog, off the main thread; an invalid answer throws.
     */
    public static AuthenticateParser authenticate(Context context, AbstractCatalogData catalogData) throws IOException {
        // The unique id goes into the URL, so the first call on an installation also writes the
        // preferences.
        String url = context.getString(R.string.url_authenticate, catalogData.getCustomer(),
                catalogData.getCatalog(), getUniqueId(context));
        String data = StreamHandling.getContent(URLHelper.getInputStream(url));
        try {
            return new AuthenticateParser(data);
        } catch (JSONException e) {
            // Parse errors become an IOException so callers handle one failure type; the JSON
            // cause is kept.
            throw new IOException("Invalid authenticate answer for " + catalogData.getPayload(), e);
        }
    }

    /**
     * The id the server knows this installation by (DownloadXml reads it for the content request);
     * made once and kept in the preferences.
     */
    private static synchronized String getUniqueId(Context context) {
        String udid = ReaderPreferenceUtilities.getPreferencesString(context, UNIQUE_ID);
        // First call only: a random id is stored and reused from then on. Synchronized so two
        // first calls cannot store two ids.
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            ReaderPreferenceUtilities.setPreferenceValue(context, UNIQUE_ID, udid);
        }
        return udid;
    }
}
