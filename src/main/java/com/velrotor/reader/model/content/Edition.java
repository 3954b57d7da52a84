package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.utilities.StringHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the edition structure served under url_editions: an id, the kiosk folder id it
 * stands for, a title, a date (yyyyMMdd), an image and its sub-editions.
 */
public class Edition implements ImageContainer {

    private static final long serialVersionUID = 1L;
    private static final String TAG = Edition.class.toString();

    private final String id;
    private final String folderId;
    private final String title;
    private final String date;
    private final String image;
    private final ArrayList<Edition> editions = new ArrayList<Edition>();

    /**
     * Reads the edition and its sub-editions; a missing value is null, a missing id "".
     */
    public Edition(JSONObject json) throws JSONException {
        String jsonId = getString(json, "id");
        // Never null, as getLocalLocation formats it into a file name.
        id = jsonId != null ? jsonId : "";
        folderId = getString(json, "folderID");
        title = getString(json, "title");
        date = getString(json, "date");
        image = getString(json, "image");
        // optJSONArray gives null when absent or not an array: no sub-editions.
        JSONArray subEditions = json.optJSONArray("editions");
        for (int i = 0; subEditions != null && i < subEditions.length(); i++) {
            // Recursion reads the whole tree; an entry that is not an object throws JSONException.
            editions.add(new Edition(subEditions.getJSONObject(i)));
        }
    }

    private static String getString(JSONObject json, String key) {
        // optString also reads numbers (the server sends the id as one); JSON null must stay null.
        return json.isNull(key) ? null : json.optString(key);
    }

    public String getId() {
        return id;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getDate() {
        return date;
    }

    @Override
    public String getTitle(Context context) {
        return title;
    }

    public List<Edition> getEditions() {
        // The live list, not a copy.
        return editions;
    }

    public boolean hasSubFolders() {
        return !editions.isEmpty();
    }

    /**
     * The direct sub-editions a tap can do something with: those with sub-editions or a folder id.
     */
    public List<Edition> getNonEmptyEditions() {
        List<Edition> nonEmptyEditions = new ArrayList<Edition>();
        for (Edition edition : editions) {
            // Only direct sub-editions are checked; deeper empty ones are kept.
            if (edition.hasSubFolders() || StringHelper.isStringNonEmpty(edition.folderId)) {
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
     * Named after the id and the image URL, so a new image is not hidden by an older copy.
     */
    @Override
    public String getLocalLocation(Context context, Bitmaps bitmaps) {
        if (image == null || image.length() == 0) {
            // No image: no local copy, so DownloadImageTask keeps nothing.
            return null;
        }
        // toHexString reads the hash unsigned, so a negative one gives eight hex digits and no
        // minus sign.
        return context.getString(R.string.local_edition_image, id, Integer.toHexString(image.hashCode()));
    }
}
