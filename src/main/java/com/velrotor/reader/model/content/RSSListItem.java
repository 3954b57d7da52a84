/*
 * Holds one RSS item and loads a whole feed with a pull parser. load walks the XML events,
 * collecting title, link, description, pubDate and the enclosure url between an item's start and
 * end tags. It creates an item at each closing item tag. Any download or parse error yields an
 * empty list rather than a partial one.
 */
package com.velrotor.reader.model.content;

import android.util.Log;
import android.util.Xml;

import com.velrotor.reader.model.network.URLHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One item of an RSS 2.0 feed (its enclosure is an image); the feed loading for every RSS list.
 */
public class RSSListItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = RSSListItem.class.toString();

    private final String title;
    private final String url;
    private final String description;
    private final String date;
    private final String imageUrl;

    public RSSListItem(String title, String url, String description, String date, String imageUrl) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.date = date;
        this.imageUrl = imageUrl;
    }

    /**
     * Copy constructor that lets subclasses such as RSSImageItem rewrap an item already parsed by
     * load.
     */
    protected RSSListItem(RSSListItem item) {
        this(item.title, item.url, item.description, item.date, item.imageUrl);
    }

    public String getTitle() {
        return title;
    }

    /** The item's link, or null. */
    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    /** The pubDate as the feed writes it. */
    public String getDate() {
        return date;
    }

    /** The url of the enclosure, or null. */
    public String getImageUrl() {
        return imageUrl;
    }

    /** The items of the feed at url, none when it cannot be downloaded or parsed. Off the main thread. */
    public static List<RSSListItem> load(String url) {
        List<RSSListItem> items = new ArrayList<RSSListItem>();
        try {
            InputStream inputStream = URLHelper.getInputStream(url);
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName returns the tag as written, prefix
                // included, so only unprefixed names match the comparisons below.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take the encoding from the XML declaration or
                // the stream itself.
                parser.setInput(inputStream, null);
                String title = null, link = null, description = null, date = null, imageUrl = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Null for text and document events, which then match none of the string
                    // comparisons below.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        inItem = true;
                        // Resetting at each item start keeps an item that lacks a child from
                        // inheriting the previous item's value.
                        title = link = description = date = imageUrl = null;
                    } else if (event == XmlPullParser.START_TAG && inItem) {
                        if ("title".equals(name)) {
                            // nextText reads up to the element's end tag, so the loop resumes
                            // after the whole element.
                            title = parser.nextText().trim();
                        } else if ("link".equals(name)) {
                            link = parser.nextText().trim();
                        } else if ("description".equals(name)) {
                            description = parser.nextText().trim();
                        } else if ("pubDate".equals(name)) {
                            date = parser.nextText().trim();
                        } else if ("enclosure".equals(name)) {
                            // The enclosure's address is in its url attribute, not in its text
                            // content.
                            imageUrl = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // Empty link and enclosure url become null, so getUrl and getImageUrl need
                        // only a null test. Title, description and date stay null when the item
                        // lacks them.
                        items.add(new RSSListItem(title, "".equals(link) ? null : link, description, date,
                                "".equals(imageUrl) ? null : imageUrl));
                    }
                }
            } finally {
                // Closed even when parsing fails; if getInputStream itself throws, there is no
                // stream to close.
                inputStream.close();
            }
        } catch (IOException | XmlPullParserException e) {
            Log.w(TAG, "Could not load the feed " + url, e);
            // Items read before the failure are discarded, so callers never see half a feed.
            items.clear();
        }
        return items;
    }
}
