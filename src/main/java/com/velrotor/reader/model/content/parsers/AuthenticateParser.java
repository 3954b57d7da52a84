package com.velrotor.reader.model.content.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The server's answer to an authentication of one catalog:
 * {"error":..., "message":..., "reason":..., "vector":..., "backdrop":..., "teaser":..., "archive":...}.
 * The four page URLs are format strings taking the page number (e.g. "...&page=%d"); an empty one
 * means the catalog has no file of that kind.
 */
public class AuthenticateParser implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String error;
    private final String message;
    private final String reason;
    private final String vector;
    private final String backdrop;
    private final String teaser;
    private final String archive;

    public AuthenticateParser(String json) throws JSONException {
        // Text that is not a JSON object throws JSONException.
        JSONObject object = new JSONObject(json);
        // isNull is true for an absent key as well as for JSON null, so both give null rather than
        // the text "null".
        error = getNullableString(object, "error");
        message = getNullableString(object, "message");
        reason = getNullableString(object, "reason");
        // A missing URL becomes an empty string, never null, which means the catalog has no file
        // of that kind.
        vector = object.optString("vector", "");
        backdrop = object.optString("backdrop", "");
        teaser = object.optString("teaser", "");
        archive = object.optString("archive", "");
    }

    private static String getNullableString(JSONObject object, String key) throws JSONException {
        return object.isNull(key) ? null : object.getString(key);
    }

    /**
     * Null when the catalog may be downloaded, else the error text.
     */
    public String getError() {
        return error;
    }

    /**
     * A text to show the user, or null.
     */
    public String getMessage() {
        return message;
    }

    /**
     * "subscriber", "free" or "demo".
     */
    public String getReason() {
        return reason;
    }

    public String getVector() {
        return vector;
    }

    public String getBackdrop() {
        return backdrop;
    }

    public String getTeaser() {
        return teaser;
    }

    public String getArchive() {
        return archive;
    }
}
