/*
 * Turns a catalog's content XML into a CatalogID and lists of rows ready for
 * DatabaseHelper.insertParsedDataIntoDatabase. The constructor feeds every start tag to
 * parseElement, which ignores everything until the catalog element is read, because every row
 * needs its customer and catalog. Category and enrichment elements become generic rows built from
 * their attributes. An article element is consumed with its whole subtree by parseArticle, which
 * also emits one hit zone row per hitzone child. Missing attributes read as "" and unparsable
 * numbers as 0, so only malformed XML, a read error or a missing catalog element fails the parse.
 */
package com.velrotor.reader.model.content.parsers;

import static com.velrotor.reader.model.content.AbstractCatalogData.*;

import android.content.ContentValues;
import android.content.Context;
import android.util.Xml;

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
 * enrichments. The constructor reads the stream completely and closes it.
 */
public class CatalogContentParser {

    /**
     * Null until the catalog element is seen; if the document has none it stays null, which the
     * constructor turns into an IOException.
     */
    private CatalogID catalogID;
    private final List<Article> articles = new ArrayList<Article>();
    private final List<Section> sections = new ArrayList<Section>();
    private final List<Container> categories = new ArrayList<Container>();
    private final List<Container> enrichments = new ArrayList<Container>();
    private final List<Container> hitZones = new ArrayList<Container>();

    public CatalogContentParser(InputStream inputStream, Context context) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // The encoding is fixed to UTF-8 here rather than taken from the XML declaration.
            parser.setInput(inputStream, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    parseElement(parser);
                }
            }
        } catch (XmlPullParserException e) {
            // Malformed XML is reported as an IOException so callers handle a single exception
            // type; the finally block still closes the stream.
            throw new IOException("Invalid catalog content: " + e.getMessage(), e);
        } finally {
            inputStream.close();
        }
        if (catalogID == null) {
            throw new IOException("Catalog content without a catalog element");
        }
    }

    private void parseElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = parser.getName();
        if ("catalog".equals(name)) {
            catalogID = new CatalogID(getString(parser, CUSTOMER), getString(parser, PUBLISHED),
                    getInt(parser, CATALOG), getInt(parser, PAGES), getInt(parser, VERSION), getInt(parser, WIDTH),
                    getInt(parser, HEIGHT), getInt(parser, BYTES), getString(parser, FOLDER_ID),
                    ARCHIVE.equals(getString(parser, TYPE)), getString(parser, EDITION));
        } else if (catalogID == null) {
            // Elements before the catalog element are skipped, since their rows could not name a
            // catalog.
            return;
        } else if ("category".equals(name)) {
            // Each call gets a fresh ContentValues, because row keeps that object inside the
            // returned Container.
            categories.add(row(DatabaseHelper.CATEGORY_TABLE_NAME, new ContentValues(), parser, "id", "name"));
        } else if ("section".equals(name)) {
            sections.add(new Section(catalogID.getCustomer(), catalogID.getCatalog(), getInt(parser, "id"),
                    getString(parser, "name"), getInt(parser, "page"), getInt(parser, "category")));
        } else if ("enrichment".equals(name)) {
            enrichments.add(row(DatabaseHelper.ENRICHMENT_TABLE_NAME, new ContentValues(), parser,
                    "id", "page", "type", "url"));
        } else if ("article".equals(name)) {
            // parseArticle leaves the parser on the article's end tag, so the article's children
            // never reach parseElement.
            articles.add(parseArticle(parser));
        }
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

        // Depth of the article's start tag; its matching end tag is reported at this same depth,
        // which ends the loop. The END_DOCUMENT test stops a truncated document.
        int depth = parser.getDepth();
        for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == depth)
                && event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Events other than start tags map to "", so they match no name below.
            String name = event == XmlPullParser.START_TAG ? parser.getName() : "";
            if ("text".equals(name)) {
                // Several text elements are concatenated in document order, and the whole text is
                // trimmed once when the Article is built.
                text.append(parser.nextText());
            } else if ("image".equals(name)) {
                // URLs and captions are appended in pairs, so the i-th caption belongs to the i-th
                // image, with "" for a missing attribute.
                imageUrls.add(getString(parser, "url"));
                imageCaptions.add(getString(parser, "caption"));
            } else if ("hitzone".equals(name)) {
                ContentValues values = new ContentValues();
                values.put("article", id);
                // Numbering restarts at 0 in each article, so the second hitzone of an article
                // gets 1. This matches the (article, number) key of the hit zone table.
                values.put("number", hitZoneNumber++);
                values.put("page", page);
                hitZones.add(row(DatabaseHelper.HIT_ZONE_TABLE_NAME, values, parser, "x", "y", "width", "height"));
            }
        }
        return new Article(catalogID.getCustomer(), catalogID.getCatalog(), id, refId, page, section,
                title, text.toString().trim(), link, imageUrls, imageCaptions);
    }

    /**
     * A row with no class of its own: the values, the catalog and the element's attributes (SQLite
     * stores numbers given as text as numbers in the numeric columns).
     */
    private Container row(final String table, final ContentValues values, XmlPullParser parser, String... attributes) {
        // Customer and catalog are added to the caller's values, so a hitzone row holds article,
        // number and page, then these two, then x, y, width and height.
        values.put(CUSTOMER, catalogID.getCustomer());
        values.put(CATALOG, catalogID.getCatalog());
        for (String attribute : attributes) {
            // Values are stored as strings, with "" for a missing attribute.
            values.put(attribute, getString(parser, attribute));
        }
        return new Container() {
            @Override
            public String getTableName() {
                return table;
            }

            @Override
            public ContentValues getInsertValues() {
                // Returns a copy on each call, so changes by the caller do not alter the stored
                // row.
                return new ContentValues(values);
            }
        };
    }

    private static String getString(XmlPullParser parser, String attribute) {
        String value = parser.getAttributeValue(null, attribute);
        return value == null ? "" : value;
    }

    private static int getInt(XmlPullParser parser, String attribute) {
        try {
            // Trimmed before parsing, so " 12 " gives 12; a missing or non-numeric attribute gives
            // 0.
            return Integer.parseInt(getString(parser, attribute).trim());
        } catch (NumberFormatException e) {
            return 0;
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
}
