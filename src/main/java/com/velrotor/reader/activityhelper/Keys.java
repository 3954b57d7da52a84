/*
 * String constants used as lookup keys across the reader; as interface fields they are implicitly
 * public, static and final. Most values are com.velrotor.reader plus a short suffix, which keeps
 * them apart from unprefixed keys; the ones that break that pattern are noted below. Matching is
 * by exact string, so anything written under one constant is found only through that same constant
 * or an identical literal.
 */
package com.velrotor.reader.activityhelper;

public interface Keys {
    /**
     * Values must stay unique across this interface, since two constants sharing a string would
     * read and overwrite each other's entries.
     */
    public static final String CATALOG = "com.velrotor.reader.catalog";
    public static final String STARTING = "com.velrotor.reader.starting";
    public static final String CLASS_NAME = "com.velrotor.reader.class_name";
    public static final String STYLE = "com.velrotor.reader.style";
    public static final String WIDTH = "com.velrotor.reader.width";
    public static final String HEIGHT = "com.velrotor.reader.height";

    public static final String HIT_ZONE_INDICATOR = "com.velrotor.reader.show_hit_zone_indicator";

    public static final String URL = "com.velrotor.reader.url";
    public static final String LINK = "com.velrotor.reader.link";
    public static final String SECTION = "com.velrotor.reader.section";
    /**
     * Its value ends in an underscore, unlike every other key here.
     */
    public static final String SERIALIZABLE_OBJECT = "com.velrotor.reader.serializable_object_";
    public static final String SHOWING_SPINNER = "com.velrotor.reader.showing_spinner";
    public static final String RSS_IMAGE_ITEM = "com.velrotor.reader.rss_image_item";
    public static final String ACTION_BAR_TITLE = "com.velrotor.reader.action_bar_title";

    /**
     * Year, month and day each have their own key rather than one combined value.
     */
    public static final String YEAR = "com.velrotor.reader.year";
    public static final String MONTH = "com.velrotor.reader.month";
    public static final String DAY = "com.velrotor.reader.day";
    public static final String KIOSK_TAB_NUMBER = "com.velrotor.reader.kiosk_tab_number";
    public static final String POSITIVE_ID = "com.velrotor.reader.positive_id";
    public static final String NEGATIVE_ID = "com.velrotor.reader.negative_id";
    public static final String ICON_ID = "com.velrotor.reader.icon_id";
    public static final String MESSAGE_ID = "com.velrotor.reader.message_id";
    public static final String TITLE_ID = "com.velrotor.reader.title_id";
    public static final String TITLE_VIEW_ID = "com.velrotor.reader.title_view_id";
    public static final String IS_DIALOG = "com.velrotor.reader.is_dialog";

    public static final String PROVISIONAL = "com.velrotor.reader.provisional";
    /**
     * The tail of this value is separated by dots rather than underscores, unlike most keys here.
     */
    public static final String URI_TARGET_PROVISIONAL = "com.velrotor.reader.uri.target.provisional";

    /**
     * The value says has_article, singular, while the constant name is plural, so lookups must go
     * through the constant and not a retyped literal.
     */
    public static final String HAS_ARTICLES = "com.velrotor.reader.has_article";

    /* Edition id */
    public static final String EDITION = "com.velrotor.reader.model.content.edition";

    /* Page number */
    public static final String PAGE = "com.velrotor.reader.page";

    public static final String ARTICLE = "com.velrotor.reader.article";
    public static final String ARTICLE_REF_ID = "com.velrotor.reader.article_refid";

    public static final String SELECTED_POSITION = "com.velrotor.reader.selected_position";
    public static final String LAYOUT_VALUE = "com.velrotor.reader.layout_value";
    /**
     * Differs from LAYOUT_VALUE only by the inserted .item segment before layout_value.
     */
    public static final String LAYOUT_ITEM_VALUE = "com.velrotor.reader.item.layout_value";
    public static final String IMAGE_CONTAINER = "com.velrotor.reader.image_container";

    /**
     * Holds the key under which a customer prefix is stored, not the prefix itself.
     */
    public static final String CUSTOMER_PREFIX = "com.velrotor.reader.customer_prefix";

    public static final String ACTIVITY_RESULT = "com.velrotor.reader.activity.result";

    public static final String DIALOG_TAG = "com.velrotor.reader.dialog_tag";

    public static final String PAGE_BAR_BOTTOM = "com.velrotor.reader.page_bar_bottom";

    public static final String TEXT_SIZE = "com.velrotor.reader.text_size";

    /**
     * This value, OVERRIDE_LANDSCAPE and SHOWN_FULL_RSS_ITEM carry an extra .fragments segment
     * after the common prefix.
     */
    public static final String RSS_LIST_ITEM = "com.velrotor.reader.fragments.rss_list_item";

    public static final String PASSWORD = "com.velrotor.reader.password";

    public static final String MESSAGE = "com.velrotor.reader.message";

    public static final String PUSH_NOTIFICATION_MESSAGE = "com.velrotor.reader.push_notification_message";

    public static final String IS_STARTED_FROM_NOTIFICATION = "com.velrotor.reader.is_started_from_notification";
    /**
     * The trailing _false is part of the key string itself, not a stored value.
     */
    public static final String OVERRIDE_LANDSCAPE = "com.velrotor.reader.fragments.override_landscape_false";

    public static final String TAB_BAR_BUTTON_ID = "com.velrotor.reader.tab_bar_button_id";

    public static final String IS_PAGE_BAR_SHOWING = "com.velrotor.reader.is_page_bar_showing";

    /** A comparable time string indicating when the users bookmarks were last synchronized with server */
    public static final String BOOKMARKS_SYNC_TIME = "com.velrotor.reader.bookmarks_sync_time";

    public static final String SCROLL = "com.velrotor.reader.scroll";

    public static final String REVERSE_GALLERY = "com.velrotor.reader.reverse_gallery";

    public static final String INTENT_ACTION_OPEN = "com.velrotor.reader.open";
    public static final String SHOW_TITLE = "com.velrotor.reader.show_title";
    public static final String AD_SHOWN = "com.velrotor.reader.ad_shown";
    public static final String CANCELABLE = "com.velrotor.reader.cancelable";
    public static final String PAGE_WATCHED_IN_PORTRAIT = "com.velrotor.reader.page_watched_in_portrait";
    public static final String ARCHIVE_RESULT_LIST = "com.velrotor.reader.archive_result_list";
    public static final String FOLDER_ID = "com.velrotor.reader.folder_id";
    public static final String SECTION_OBJECT = "com.velrotor.reader.section_object";

    /**
     * Uses the dotted segments auth.buy.button.clicked instead of underscores.
     */
    public static final String BUY_BUTTON_CLICKED = "com.velrotor.reader.auth.buy.button.clicked";

    public static final String SHOW_ACTION_BAR = "com.velrotor.reader.show_action_bar";

    public static final String TIME = "com.velrotor.reader.time";

    public static final String THEME = "com.velrotor.reader.theme";

    public static final String BILLING_SUPPORTED = "com.velrotor.reader.billing_supported";

    public static final String QUERY = "com.velrotor.reader.query";
    
    public static final String SELECTED_CATEGORY = "com.velrotor.reader.selected_category";

    /**
     * The suffix is upper case; matching is case-sensitive, so a lower-case spelling would not
     * find this entry.
     */
    public static final String WAIT_TIME = "com.velrotor.reader.WAIT_TIME";
    /**
     * This value and those of RESULT_FOUND, ROW_FOUND and RESULT_COUNT have no package prefix at
     * all, so they can collide with any other unprefixed key of the same name.
     */
    public static final String SHOW_SEARCH_RESULT = "show_search_result";
    public static final String SEARCH_LOCAL = "com.velrotor.reader.search.local";
    public static final String SEARCH_RESULT = "com.velrotor.reader.search_archive_result";
    public static final String SEARCH_RESULT_SET = "com.velrotor.reader.search_result_set";
    public static final String RESULT_FOUND = "result_found";
    public static final String ROW_FOUND = "row_found";
    public static final String RESULT_COUNT = "result_count";

    /** The name of a shared preference that keeps track of the first run of a customer app with new structure */
    public static final String STRUCTURE_FIRST_START = "com.velrotor.structure_first_start";

    public static final String SUBSCRIPTION_MESSAGE = "com.velrotor.reader.subscription_message";

    public static final String SHOWN_FULL_RSS_ITEM = "com.velrotor.reader.fragments.shown_full_rss_item";
}
