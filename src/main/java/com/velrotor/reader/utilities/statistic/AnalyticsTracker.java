package com.velrotor.reader.utilities.statistic;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.spread.Navigation;

/*
 * Interface to define methods to monitor user behavior on the device.
 */
public interface AnalyticsTracker {

	/**
	 * Content categories for tracking events; getText is the label sent to the tracker.
	 */
	enum Type {
		Ad("Ad"),
		Article("Article"),
		BookmarkArticle("Bookmark - Article"),
		BookmarkPage("Bookmark - Page"),
		Feed("Feed"),
		Page("Page"),
		Interstitial("Interstitial"),
		Search("Search"),
		Splash("Splash"),
		Download("Download"),
		HotspotExternal("Hotspot - External"),
		HotspotInternal("Hotspot - Internal"),
		SharingArticle("Sharing - Article"),
		SharingRSS("Sharing - RSS");

		final String text;

		private Type(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}

	/**
	 * Event qualifiers; Unknown's label carries an " android" suffix.
	 */
	enum Action {
		Click("Click"),
		Impression("Impression"),
		Normal("Normal"),
		Limited("Limited"),
		Current("Current"),
		Archive("Archive"),
		Local("Local"),
		Cloud("Cloud"),
		Unknown("Unknown android");

		final String text;

		private Action(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}

	/**
	 * Custom variable scope; value is the numeric code passed as the scope argument of
	 * setCustomVariable.
	 */
	enum Scope {
		Visitor(1), Session(2), Page(3);

		public int value;

		private Scope(int customScope) {
			this.value = customScope;
		}
	};


	/*
	 * Call after the tracker has been initialized
	 */
	void setContext(Context context);


	/**
	 * Track an activity start.
	 *
	 * Note: Tracker should queue pages as they are viewed, and dispatch at a later stage
	 * in order to not block the UI thread
	 *
	 * @param trackPageView whether a pageview started (resumed or started) should be counted
	 */
	void trackActivityStart(final Activity activity, boolean trackPageView);

	/**
	 * Track an activity stop.
	 *
	 * @param trackPageView whether a pageview stopped (stopped or paused) should be counted
	 */
	void trackActivityStop(final Activity activity, boolean trackPageView);

	/**
	 * Use this if you are not using activities in your application or wants to
	 * track other types of info.
	 *
	 * The {@link Scope} enum defines where the constant is stored
	 * The @param index defines an integer from 1 and up to the max number of
	 * custom constants allowed, check your tracking tools documentation.
	 */
	void setCustomVariable(final int index, final String key, final String value,
			final int scope);

	/**
	 * Tracks a search.
	 *
	 * @param catalog
	 *            The catalog the search was made in.
	 * @param query
	 *            The query that was searched for.
	 * @param action
	 *            The search action.
	 * @param totalResults
	 *            The number of search results.
	 */
	void trackSearch(final CatalogID catalog, final String query, Action action,
			int totalResults);

	/**
	 * Tracks a download.
	 */
	void trackDownload(final CatalogID catalog, final String region);

	/**
	 * Track an ad
	 *
	 * @param catalog The magazine
	 * @param clickThroughUrl Click through url the ad, or empty
	 * @param type Type
	 * @param action Action
	 */
	void trackAd(CatalogID catalog, String clickThroughUrl, Type type, Action action);

	/**
	 * Track a buy attempt
	 *
	 * @param packageId the package id for the magazine that gets bought
	 */
	void trackBuyAttempt(final String packageId);

	/**
	 * Track an archive click
	 */
	void trackArchive();

	/**
	 * Check whether events should be posted
	 *
	 * @return true if events should be posted, false otherwise
	 */
	boolean postTrackEvents();

	/**
	 * Track an RSS feed item
	 */
	void trackFeed(RSSListItem rssItem, Type type, Action action, int thumb);

	/**
	 * Track a reading event on an article
	 */
	void trackReading(final Article article, final Section section, final int thumb,
			final DisplayMetrics displayMetrics);

	/**
	 * Track a reading event of any navigation
	 */
	void trackReading(final CatalogID catalog, final Section section, final int thumb, final Navigation navigation,
			final DisplayMetrics displayMetrics);

	/**
	 * Track a sharing event of an article
	 */
	void trackSharing(Article article, Action action);

	/**
	 * Track a bookmark event. It need not be triggered by article bookmarks only but could also
	 * be page bookmarking.
	 */
	void trackBookmark(Article article, Action action);

	/**
	 * Start a session
	 */
	void startSession();

	/**
	 * Stop a session
	 */
	void stopSession();

	/*
	 * Minimalistic implementation of the AnalyticsTracker interface that
	 * does nothing.
	 */
	public class AnalyticsTrackerProxy implements AnalyticsTracker {

		/**
		 * Instances come only from newInstance.
		 */
		private AnalyticsTrackerProxy() {
		}

		/**
		 * The key is ignored; every call returns a fresh no-op tracker.
		 */
		public static AnalyticsTrackerProxy newInstance(final String gaKey) {
			return new AnalyticsTrackerProxy();
		}

		@Override
		public void setContext(Context context) {
		}


		@Override
		public void startSession() {

		}

		@Override
		public void stopSession() {

		}

		@Override
		public void trackActivityStart(final Activity activity, final boolean trackPageView) {
		}

		@Override
		public void trackActivityStop(final Activity activity, final boolean trackPageView) {
		}

		@Override
		public void setCustomVariable(final int index, final String key, final String value,
				final int customScope) {
		}

		@Override
		public void trackSearch(CatalogID catalog, final String query, Action action,
				int totalResults) {
		}

		@Override
		public void trackDownload(CatalogID catalog, final String region) {
		}

		@Override
		public void trackAd(CatalogID catalog, String clickThrough, Type type, Action action) {
		}

		@Override
		public void trackBuyAttempt(final String packageId) {
		}

		@Override
		public void trackArchive() {
		}

		/**
		 * Returns false, so callers that check this never post events.
		 */
		@Override
		public boolean postTrackEvents() {
			return false;
		}

		@Override
		public void trackFeed(RSSListItem rssItem, Type type, Action action, int position) {
		}

		@Override
		public void trackReading(final Article article, final Section section, final int thumb,
				final DisplayMetrics displayMetrics) {
		}

		@Override
		public void trackReading(final CatalogID catalog, final Section section, final int thumb,
				final Navigation navigation, final DisplayMetrics displayMetrics) {
		}

		@Override
		public void trackSharing(Article article, Action action) {
		}

		@Override
		public void trackBookmark(Article article, Action action) {
		}
	}
}
