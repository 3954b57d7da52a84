package com.velrotor.reader.model.content.parsers;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Container;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.database.DatabaseHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a catalog's content XML (the server's /content answer) into the catalog and the rows of
 * its content: articles (with their text, images and hit zones), sections, categories and
 * enrichments. The stream is read completely and closed by the constructor.
 */
public class CatalogContentParser {

    private static final String TAG = CatalogContentParser.class.toString();

    private static final String TAG_CATALOG = "catalog";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_SECTION = "section";
    private static final String TAG_ARTICLE = "article";
    private static final String TAG_TEXT = "text";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_HIT_ZONE = "hitzone";
    private static final String TAG_ENRICHMENT = "enrichment";

    private CatalogID catalogID;
    private final List<Article> articles = new ArrayList<Article>();
    private final List<Section> sections = new ArrayList<Section>();
    private final List<Container> categories = new ArrayList<Container>();
    private final List<Container> enrichments = new ArrayList<Container>();
    private final List<Container> hitZones = new ArrayList<Container>();

    public CatalogContentParser(InputStream inputStream, Context context) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            parse(parser);
        } catch (XmlPullParserException e) {
            throw new IOException("Invalid catalog content: " + e.getMessage(), e);
        } finally {
            inputStream.close();
        }
        if (catalogID == null) {
            throw new IOException("Catalog content without a catalog element");
        }
        if (context.getResources().getBoolean(R.bool.debug)) {
            Log.d(TAG, "Parsed " + catalogID.getPayload() + ": " + articles.size() + " articles, "
                    + sections.size() + " sections, " + categories.size() + " categories, "
                    + enrichments.size() + " enrichments, " + hitZones.size() + " hit zones");
        }
    }

    private void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (TAG_CATALOG.equals(name)) {
                    catalogID = parseCatalog(parser);
                } else if (catalogID != null && TAG_CATEGORY.equals(name)) {
                    ContentValues values = catalogValues();
                    values.put(DatabaseHelper.CATEGORY_ID, getInt(parser, "id"));
                    values.put(DatabaseHelper.CATEGORY_NAME, getString(parser, "name"));
                    categories.add(new ContentRow(DatabaseHelper.CATEGORY_TABLE_NAME, values));
                } else if (catalogID != null && TAG_SECTION.equals(name)) {
                    sections.add(new Section(catalogID.getCustomer(), catalogID.getCatalog(),
                            getInt(parser, "id"), getString(parser, "name"),
                            getInt(parser, "page"), getInt(parser, "category")));
                } else if (catalogID != null && TAG_ARTICLE.equals(name)) {
                    articles.add(parseArticle(parser));
                } else if (catalogID != null && TAG_ENRICHMENT.equals(name)) {
                    ContentValues values = catalogValues();
                    values.put(DatabaseHelper.ENRICHMENT_ID, getString(parser, "id"));
                    values.put(DatabaseHelper.ENRICHMENT_PAGE, getInt(parser, "page"));
                    values.put(DatabaseHelper.ENRICHMENT_TYPE, getString(parser, "type"));
                    values.put(DatabaseHelper.ENRICHMENT_URL, getString(parser, "url"));
                    enrichments.add(new ContentRow(DatabaseHelper.ENRICHMENT_TABLE_NAME, values));
                }
            }
            event = parser.next();
        }
    }

    private CatalogID parseCatalog(XmlPullParser parser) {
        return new CatalogID(getString(parser, AbstractCatalogData.CUSTOMER),
                getString(parser, AbstractCatalogData.PUBLISHED),
                getInt(parser, AbstractCatalogData.CATALOG),
                getInt(parser, AbstractCatalogData.PAGES),
                getInt(parser, AbstractCatalogData.VERSION),
                getInt(parser, AbstractCatalogData.WIDTH),
                getInt(parser, AbstractCatalogData.HEIGHT),
                getInt(parser, AbstractCatalogData.BYTES),
                getString(parser, AbstractCatalogData.FOLDER_ID),
                AbstractCatalogData.ARCHIVE.equals(getString(parser, AbstractCatalogData.TYPE)),
                getString(parser, AbstractCatalogData.EDITION));
    }

    /**
     * Reads an article element up to its end tag, with its text, images and hit zones.
     */
    private Article parseArticle(XmlPullParser parser) throws XmlPullParserException, IOException {
        String id = getString(parser, "id");
        String refId = getString(parser, "refid");
        int page = getInt(parser, "page");
        int section = getInt(parser, "section");
        String title = getString(parser, "title");
        String link = getString(parser, "link");
        StringBuilder text = new StringBuilder();
        List<String> imageUrls = new ArrayList<String>();
        List<String> imageCaptions = new ArrayList<String>();
        int hitZoneNumber = 0;

        int depth = parser.getDepth();
        int event = parser.next();
        while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)
                && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (TAG_TEXT.equals(name)) {
                    text.append(parser.nextText());
                } else if (TAG_IMAGE.equals(name)) {
                    imageUrls.add(getString(parser, "url"));
                    imageCaptions.add(getString(parser, "caption"));
                } else if (TAG_HIT_ZONE.equals(name)) {
                    ContentValues values = catalogValues();
                    values.put(DatabaseHelper.HIT_ZONE_ARTICLE, id);
                    values.put(DatabaseHelper.HIT_ZONE_NUMBER, hitZoneNumber++);
                    values.put(DatabaseHelper.HIT_ZONE_PAGE, page);
                    values.put(DatabaseHelper.HIT_ZONE_X, getFloat(parser, "x"));
                    values.put(DatabaseHelper.HIT_ZONE_Y, getFloat(parser, "y"));
                    values.put(DatabaseHelper.HIT_ZONE_WIDTH, getFloat(parser, "width"));
                    values.put(DatabaseHelper.HIT_ZONE_HEIGHT, getFloat(parser, "height"));
                    hitZones.add(new ContentRow(DatabaseHelper.HIT_ZONE_TABLE_NAME, values));
                }
            }
            event = parser.next();
        }
        return new Article(catalogID.getCustomer(), catalogID.getCatalog(), id, refId, page, section,
                title, text.toString().trim(), link, imageUrls, imageCaptions);
    }

    private ContentValues catalogValues() {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.CUSTOMER, catalogID.getCustomer());
        values.put(DatabaseHelper.CATALOG, catalogID.getCatalog());
        return values;
    }

    private static String getString(XmlPullParser parser, String attribute) {
        String value = parser.getAttributeValue(null, attribute);
        return value == null ? "" : value;
    }

    private static int getInt(XmlPullParser parser, String attribute) {
        try {
            return Integer.parseInt(getString(parser, attribute).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static float getFloat(XmlPullParser parser, String attribute) {
        try {
            return Float.parseFloat(getString(parser, attribute).trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public CatalogID getCatalogID() {
        return catalogID;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public List<Section> getSections() {
        return sections;
    }

    public List<Container> getCategories() {
        return categories;
    }

    public List<Container> getEnrichments() {
        return enrichments;
    }

    public List<Container> getHitZones() {
        return hitZones;
    }

    /**
     * A parsed row with no class of its own (category, enrichment, hit zone).
     */
    private static final class ContentRow implements Container {
        private final String tableName;
        private final ContentValues values;

        ContentRow(String tableName, ContentValues values) {
            this.tableName = tableName;
            this.values = values;
        }

        @Override
        public String getTableName() {
            return tableName;
        }

        @Override
        public ContentValues getInsertValues() {
            return new ContentValues(values);
        }
    }
}
