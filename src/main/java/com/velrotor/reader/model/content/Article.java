package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One article of a stored catalog, as given by the catalog's content XML: where it stands (page,
 * section), its texts and its images. Stored as a row of the articles table; its images are kept
 * in one column as a JSON array of {url, caption}.
 */
public class Article implements Serializable, Container {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "articles";
    public static final String CUSTOMER = "customer";
    public static final String CATALOG = "catalog";
    public static final String ID = "id";
    public static final String REF_ID = "refid";
    public static final String PAGE = "page";
    public static final String SECTION = "section";
    public static final String TITLE = "title";
    public static final String TEXT = "text";
    public static final String LINK = "link";
    public static final String IMAGES = "images";

    private static final String IMAGE_URL = "url";
    private static final String IMAGE_CAPTION = "caption";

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
        this.imageUrls = new ArrayList<String>(imageUrls);
        this.imageCaptions = new ArrayList<String>(imageCaptions);
    }

    public static Article fromCursor(Cursor cursor) {
        List<String> urls = new ArrayList<String>();
        List<String> captions = new ArrayList<String>();
        String images = cursor.getString(cursor.getColumnIndexOrThrow(IMAGES));
        if (images != null && images.length() > 0) {
            try {
                JSONArray array = new JSONArray(images);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject image = array.getJSONObject(i);
                    urls.add(image.optString(IMAGE_URL, ""));
                    captions.add(image.optString(IMAGE_CAPTION, ""));
                }
            } catch (JSONException e) {
                // Written by getInsertValues, so this does not happen
                urls.clear();
                captions.clear();
            }
        }
        return new Article(cursor.getString(cursor.getColumnIndexOrThrow(CUSTOMER)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CATALOG)),
                cursor.getString(cursor.getColumnIndexOrThrow(ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(REF_ID)),
                cursor.getInt(cursor.getColumnIndexOrThrow(PAGE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(SECTION)),
                cursor.getString(cursor.getColumnIndexOrThrow(TITLE)),
                cursor.getString(cursor.getColumnIndexOrThrow(TEXT)),
                cursor.getString(cursor.getColumnIndexOrThrow(LINK)),
                urls, captions);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        values.put(CUSTOMER, customer);
        values.put(CATALOG, catalog);
        values.put(ID, id);
        values.put(REF_ID, refId);
        values.put(PAGE, page);
        values.put(SECTION, sectionId);
        values.put(TITLE, title);
        values.put(TEXT, text);
        values.put(LINK, link);
        JSONArray images = new JSONArray();
        try {
            for (int i = 0; i < imageUrls.size(); i++) {
                JSONObject image = new JSONObject();
                image.put(IMAGE_URL, imageUrls.get(i));
                image.put(IMAGE_CAPTION, i < imageCaptions.size() ? imageCaptions.get(i) : "");
                images.put(image);
            }
        } catch (JSONException e) {
            // Only thrown for non-finite numbers
        }
        values.put(IMAGES, images.toString());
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
     * Image URLs in the order of the content XML; getImageCaptions has the caption at the same
     * index ("" when none).
     */
    public List<String> getImageUrls() {
        return Collections.unmodifiableList(imageUrls);
    }

    public List<String> getImageCaptions() {
        return Collections.unmodifiableList(imageCaptions);
    }
}
