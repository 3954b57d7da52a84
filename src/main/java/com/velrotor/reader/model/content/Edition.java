package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bitmaps;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the edition structure served under url_editions: an id, the kiosk folder id it
 * stands for, a title, a date (yyyyMMdd), an image and its sub-editions. The image is the one shown
 * for it in the structure screens.
 */
public class Edition implements ImageContainer {

    private static final long serialVersionUID = 1L;
    private static final String TAG = Edition.class.toString();

    private static final String ID = "id";
    private static final String FOLDER_ID = "folderID";
    private static final String TITLE = "title";
    private static final String DATE = "date";
    private static final String IMAGE = "image";
    private static final String EDITIONS = "editions";

    private final String id;
    private final String folderId;
    private final String title;
    private final String date;
    private final String image;
    private final ArrayList<Edition> editions = new ArrayList<Edition>();

    /**
     * Reads the edition and, recursively, its sub-editions. A missing or null value gives null,
     * except the id, which is "" then.
     */
    public Edition(JSONObject json) throws JSONException {
        String jsonId = getString(json, ID);
        id = jsonId != null ? jsonId : "";
        folderId = getString(json, FOLDER_ID);
        title = getString(json, TITLE);
        date = getString(json, DATE);
        image = getString(json, IMAGE);
        JSONArray subEditions = json.optJSONArray(EDITIONS);
        if (subEditions != null) {
            for (int i = 0; i < subEditions.length(); i++) {
                editions.add(new Edition(subEditions.getJSONObject(i)));
            }
        }
    }

    private static String getString(JSONObject json, String key) {
        // Numbers (the server sends the id as one) are read as their text.
        return json.isNull(key) ? null : json.optString(key);
    }

    public String getId() {
        return id;
    }

    /**
     * The kiosk folder of this edition; null or "" when it has none.
     */
    public String getFolderId() {
        return folderId;
    }

    /**
     * The date as yyyyMMdd, or null.
     */
    public String getDate() {
        return date;
    }

    @Override
    public String getTitle(Context context) {
        return title;
    }

    public List<Edition> getEditions() {
        return editions;
    }

    public boolean hasSubFolders() {
        return !editions.isEmpty();
    }

    /**
     * An edition is empty when it has neither sub-editions nor a folder id (null or ""), so a
     * click on it could neither go deeper nor open a kiosk folder.
     */
    public boolean isEmpty() {
        return !hasSubFolders() && (folderId == null || folderId.length() == 0);
    }

    /**
     * The direct sub-editions that are not empty (see isEmpty), in their order.
     */
    public List<Edition> getNonEmptyEditions() {
        List<Edition> nonEmptyEditions = new ArrayList<Edition>();
        for (Edition edition : editions) {
            if (!edition.isEmpty()) {
                nonEmptyEditions.add(edition);
            }
        }
        return nonEmptyEditions;
    }

    @Override
    public String getOnlineLocation(Context context, Bitmaps bitmaps) {
        return image;
    }

    /**
     * The local copy is named after the id and the image URL, so a new image (the server shows the
     * newest issue's front page) is not hidden by an older copy. Null when there is no image.
     */
    @Override
    public String getLocalLocation(Context context, Bitmaps bitmaps) {
        if (image == null || image.length() == 0) {
            return null;
        }
        return context.getString(R.string.local_edition_image, id, Integer.toHexString(image.hashCode()));
    }
}
