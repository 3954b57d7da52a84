/*
 * Holds one article and maps it to and from a row of the articles table. The constructor copies
 * the image lists. getInsertValues writes every field under its column name and packs urls and
 * captions into one JSON text. fromCursor reads the same columns back and unpacks that text, so
 * the column names and the JSON layout in both must agree. The getters return the fields, with the
 * image lists as read-only views.
 */
package com.velrotor.reader.model.content;

import static com.velrotor.reader.model.database.DatabaseHelper.getInt;
import static com.velrotor.reader.model.database.DatabaseHelper.getString;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One article of a stored catalog, as given by the catalog's content XML: where it stands (page,
 * section), its texts and its images. Stored as a row of the articles table; its images are kept
 * in one column as a JSON array [[urls], [captions]].
 */
public class Article implements Serializable, Container {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "articles";

    private final String customer;
    private final int catalog;
    private final String id;
    private final String refId;
    private final int page;
    private final int sectionId;
    private final String title;
    private final String text;
    private final String link;
    private final ArrayList<String> imageUrls;
    private final ArrayList<String> imageCaptions;

    public Article(String customer, int catalog, String id, String refId, int page, int sectionId,
                   String title, String text, String link, List<String> imageUrls,
                   List<String> imageCaptions) {
        this.customer = customer;
        this.catalog = catalog;
        this.id = id;
        this.refId = refId;
        this.page = page;
        this.sectionId = sectionId;
        this.title = title;
        this.text = text;
        this.link = link;
        // Copies the lists so later changes by the caller do not reach the article; a null list
        // throws NullPointerException.
        this.imageUrls = new ArrayList<String>(imageUrls);
        this.imageCaptions = new ArrayList<String>(imageCaptions);
    }

    public static Article fromCursor(Cursor cursor) {
        List<String> urls = new ArrayList<String>();
        List<String> captions = new ArrayList<String>();
        try {
            // Walks the url array and reads the caption at the same index:
            // [["a.jpg","b.jpg"],["Harbour",""]] gives urls a.jpg and b.jpg and captions Harbour
            // and "". On a JSONException the lists keep what was read before it.
            JSONArray images = new JSONArray(getString(cursor, "images"));
            for (int i = 0; i < images.getJSONArray(0).length(); i++) {
                urls.add(images.getJSONArray(0).getString(i));
                captions.add(images.getJSONArray(1).getString(i));
            }
        } catch (JSONException e) {
            // Written by getInsertValues, so this does not happen
        }
        // Rebuilds through the constructor, which copies the freshly read lists again.
        return new Article(getString(cursor, "customer"), getInt(cursor, "catalog"), getString(cursor, "id"),
                getString(cursor, "refid"), getInt(cursor, "page"), getInt(cursor, "section"),
                getString(cursor, "title"), getString(cursor, "text"), getString(cursor, "link"),
                urls, captions);
    }

    @Override
    public String getTableName() {
        // The table that the row from getInsertValues belongs in.
        return TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        values.put("customer", customer);
        values.put("catalog", catalog);
        values.put("id", id);
        values.put("refid", refId);
        values.put("page", page);
        values.put("section", sectionId);
        values.put("title", title);
        values.put("text", text);
        values.put("link", link);
        // JSONArray wraps each inner list as an array, giving the [[urls], [captions]] text that
        // fromCursor unpacks.
        values.put("images", new JSONArray(Arrays.asList(imageUrls, imageCaptions)).toString());
        return values;
    }

    public String getCustomer() {
        return customer;
    }

    public int getCatalog() {
        return catalog;
    }

    public String getId() {
        return id;
    }

    /**
     * The reference "customer/page/id" used by deep links, e.g. "north/1/101-1".
     */
    public String getRefId() {
        return refId;
    }

    public int getPage() {
        return page;
    }

    public int getSectionId() {
        return sectionId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }

    /**
     * Image URLs; getImageCaptions has the caption at the same index ("" when none).
     */
    public List<String> getImageUrls() {
        // Read-only views, so callers cannot change the article's images; writing through them
        // throws UnsupportedOperationException.
        return Collections.unmodifiableList(imageUrls);
    }

    public List<String> getImageCaptions() {
        return Collections.unmodifiableList(imageCaptions);
    }
}
