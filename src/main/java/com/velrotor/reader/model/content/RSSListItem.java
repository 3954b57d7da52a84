package com.velrotor.reader.model.content;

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
 * One item of an RSS 2.0 feed: title, link, description, publication date and the image of its
 * enclosure. The feed parsing for every RSS list of the app is here.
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

    protected RSSListItem(RSSListItem item) {
        this(item.title, item.url, item.description, item.date, item.imageUrl);
    }

    public String getTitle() {
        return title;
    }

    /**
     * The item's link, or null when it has none.
     */
    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The pubDate as the feed writes it.
     */
    public String getDate() {
        return date;
    }

    /**
     * The url of the enclosure, or null when the item has none.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * Downloads and parses the feed at url. Call it off the main thread.
     */
    public static List<RSSListItem> load(String url) throws IOException {
        InputStream inputStream = URLHelper.getInputStream(url);
        try {
            return parse(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * The items of an RSS 2.0 document (rss/channel/item), in document order.
     */
    public static List<RSSListItem> parse(InputStream inputStream) throws IOException {
        List<RSSListItem> items = new ArrayList<RSSListItem>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            String title = null, link = null, description = null, date = null, imageUrl = null;
            boolean inItem = false;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        inItem = true;
                        title = link = description = date = imageUrl = null;
                    } else if (inItem) {
                        if ("title".equals(name)) {
                            title = parser.nextText().trim();
                        } else if ("link".equals(name)) {
                            link = parser.nextText().trim();
                        } else if ("description".equals(name)) {
                            description = parser.nextText().trim();
                        } else if ("pubDate".equals(name)) {
                            date = parser.nextText().trim();
                        } else if ("enclosure".equals(name)) {
                            imageUrl = parser.getAttributeValue(null, "url");
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    items.add(new RSSListItem(title, emptyToNull(link), description, date, emptyToNull(imageUrl)));
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return items;
    }

    private static String emptyToNull(String value) {
        return value == null || value.length() == 0 ? null : value;
    }
}
