/*
 * Base activity that screens extend to share lifecycle tracking, the options menu and notification
 * dialogs. Static flags, shared by every instance of every subclass, follow window focus and back
 * presses so that onStop can tell leaving the app apart from moving between its screens, and that
 * answer is reported to the analytics tracker. The options menu is inflated from the subclass's
 * resource, its items are shown or hidden from resource flags, and selections are routed through
 * fixed ids, then kiosk arrays, then link arrays. On resume a push message from the intent and a
 * pull message fetched on a background thread can each appear as a dialog. On pause those dialogs
 * are removed and every registered runnable is terminated.
 */
package com.velrotor.reader.utilities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.velrotor.reader.BookmarkActivity;
import com.velrotor.reader.EditionActivity;
import com.velrotor.reader.ExternalOAuthAuthenticationActivity;
import com.velrotor.reader.FullRSSListActivity;
import com.velrotor.reader.ImageRSSListActivity;
import com.velrotor.reader.KioskActivity;
import com.velrotor.reader.LibraryActivity;
import com.velrotor.reader.LoginActivity;
import com.velrotor.reader.MediaPlayerActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.RSSImageActivity;
import com.velrotor.reader.ReaderPreferenceActivity;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.StructureEditionActivity;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.YouTubeActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.billing.utilities.BillingSupportedCallback;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.thread.RunnableWithTerminate;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractServerActivity extends FragmentActivity implements BillingSupportedCallback, AlertDialogFragment.AlertDialog2Activity {

    /**
     * Calling toString on a Class gives "class " followed by the full name, so log entries carry
     * that prefix.
     */
    private static final String TAG = AbstractServerActivity.class.toString();
    
    /**
     * Created when the activity is constructed, so it is bound to that thread's looper; background
     * threads post UI work through it, as showPullNotification does.
     */
    private final Handler handler = new Handler();
    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Weak references keep detached fragments collectable; entries are never removed here, and
     * getFragments skips the cleared ones.
     */
    private final List<WeakReference<Fragment>> fragmentList = new ArrayList<WeakReference<Fragment>>();
    /**
     * Holds at most one runnable per identifier, because registering again under the same
     * identifier replaces and terminates the earlier one.
     */
    private Map<String, WeakReference<RunnableWithTerminate>> runnableToBeTerminated = new HashMap<String, WeakReference<RunnableWithTerminate>>();
    /**
     * Unkeyed runnables; both collections are terminated and emptied in stopActivityThreads on
     * every pause.
     */
    private List<WeakReference<RunnableWithTerminate>> runnablesToBeTerminated = new ArrayList<WeakReference<RunnableWithTerminate>>();

    /**
     * These three flags are static, so the app-wide foreground state survives the switch from one
     * activity instance to the next.
     */
    private static boolean appWentToBackground = false;
    private static boolean isWindowFocused = false;
    private static boolean isBackPressed = false;
    
    /**
     * Written on the pull-notification thread from the server's "id"; read again when the user
     * declines that dialog.
     */
    private int pullNotificationId;
    protected boolean billingSupported;
    protected IntentHandler intentHandler = new IntentHandler();
    
    /**
     * CLEAR_TOP with SINGLE_TOP drops activities above an existing instance of the target and
     * hands it the intent through onNewIntent instead of creating a new one.
     */
    protected static final int FLAGS = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The metrics are filled into the same final object, so callers holding getDisplayMetrics
        // see new values whenever setDisplayMetrics runs again.
        setDisplayMetrics();
        AnalyticsUtilities.setupTracker(getApplicationContext());
    }

    public void setDisplayMetrics() {
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    @Override
    protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Replacing the stored intent lets the onResume that follows read extras, such as the push
      // message, from the new intent rather than the first one.
      setIntent(intent);
      intentHandler.handleIntent(this, intent);
    }

    @Override
    public void onStart() {
        // Clears the background flag before the start is tracked, so a later stop counts as
        // leaving the app only if the focus check sets the flag again.
        applicationWillEnterForeground();
        super.onStart();
        AnalyticsUtilities.getTracker().trackActivityStart(this, isPageVisit());
    }

    private void applicationWillEnterForeground() {
        if (appWentToBackground) {
            appWentToBackground = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The background flag is set only when the last focus change reported no focus. Example:
        // pressing home takes focus from the window, isWindowFocused becomes false, this sets the
        // flag, and trackActivityStop receives true.
        applicationDidEnterBackground();
        AnalyticsUtilities.getTracker().trackActivityStop(this, isPageVisitDone());
    }

    public void applicationDidEnterBackground() {
        if (!isWindowFocused) {
            appWentToBackground = true;
        }
    }

    @Override
    public void onBackPressed() {
        if (ActivityUtility.isNonStartActivity(this)) {
            // Only for activities that ActivityUtility reports as not the start activity;
            // onWindowFocusChanged uses this to ignore the focus loss the back press causes.
            isBackPressed = true;
        }
        super.onBackPressed();
    }

    protected void setBackPressed() {
        isBackPressed = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        isWindowFocused = hasFocus;
        // A focus loss right after a back press is treated as still focused, so the onStop that
        // follows does not mark the app as backgrounded. Example: back on an inner screen sets
        // isBackPressed, focus is lost, isWindowFocused is forced to true, and onStop leaves
        // appWentToBackground false.
        if (isBackPressed && !hasFocus) {
            isBackPressed = false;
            isWindowFocused = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Default for every screen; subclasses override to have trackActivityStart count the start as
     * a page visit.
     */
    protected boolean isPageVisit() {
        return false;
    }

    protected boolean isPageVisitDone() {
        return appWentToBackground;
    }

    /*
     * Setting up the menu is done in an abstract way. Looking for the correct
     * id's of the menu items is done in this class.
     */
    protected abstract int getMenuResource();

    @Override
    protected void onResume() {
      	super.onResume();
        // The push message comes from the current intent at once; the pull message arrives later
        // from a background fetch.
        showPushNotification();
        showPullNotification();
      }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing both dialogs here lets the next resume show them again from the intent extra or
        // a fresh fetch without adding a second copy.
        removeFragmentByTag("PULL_NOTIFICATION");
        removeFragmentByTag("PUSH_NOTIFICATION");
        stopActivityThreads();
    }

    protected void removeFragmentByTag(String tag) {
        // Does nothing when no fragment has that tag.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
    }

    protected void addRunnableToBeTerminatedOnPause(RunnableWithTerminate runnable) {
        runnablesToBeTerminated.add(new WeakReference<RunnableWithTerminate>(runnable));
    }

    /**
     * A runnable already stored under this identifier is terminated before being replaced, so two
     * tasks for the same purpose never both stay registered; one already collected is simply
     * dropped.
     */
    protected void addRunnableToTerminateOnPause(String identifier, RunnableWithTerminate runnable) {
        WeakReference<RunnableWithTerminate> previousRunnable = runnableToBeTerminated.get(identifier);
        if (previousRunnable != null) {
            RunnableWithTerminate previous = previousRunnable.get();
            if (previous != null) {
                previous.terminate();
            }
        }
        runnableToBeTerminated.put(identifier, new WeakReference<RunnableWithTerminate>(runnable));
    }

    /**
     * Terminates every runnable still reachable, then empties both collections, so a task that
     * should also run after the next resume has to be registered again.
     */
    private void stopActivityThreads() {
        Iterator<WeakReference<RunnableWithTerminate>> iterator = runnablesToBeTerminated.iterator();
        while (iterator.hasNext()) {
            WeakReference<RunnableWithTerminate> runnableWeakReference = iterator.next();
            RunnableWithTerminate runnable = runnableWeakReference.get();
            if (runnable != null) {
                runnable.terminate();
            }
        }
        runnablesToBeTerminated.clear();

        iterator = runnableToBeTerminated.values().iterator();
        while (iterator.hasNext()) {
            WeakReference<RunnableWithTerminate> runnableWeakReference = iterator.next();
            RunnableWithTerminate runnable = runnableWeakReference.get();
            if (runnable != null) {
                runnable.terminate();
            }
        }
        runnableToBeTerminated.clear();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asks for a 32-bit window surface with 8 bits per channel.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // The subclass's menu is inflated first; each setup call then looks items up by id and
        // only changes those present, so a menu without a given item is fine.
        inflater.inflate(getMenuResource(), menu);
        setupLinkMenuItems(menu);
        setupDemoMenuItem(menu);
        setupFullRSSMenuItem(menu);
        setupRegionMenuItem(menu);
        setupEditionMenuItem(menu);
        setupHelpMenuItem(menu);
        setupExternalOAuthMenuItem(menu);
        setupBookmarks(menu);
        setupMediaPlayerItem(menu);
        setupYouTubeItem(menu);
        setupImageRSSMenuItem(menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
        // Becomes false only when no fixed id, kiosk entry or link entry matches; the result is
        // returned to the framework unchanged.
        boolean menuKnown = true;
        int itemId = menuItem.getItemId();
        if (!startExternalLinkActivity(itemId)) {
        	if (itemId == android.R.id.home) {
        		menuHomeSelected();
        	} else if (itemId == R.id.menu_login) {
        		// Without external OAuth the logout item starts nothing here, yet it still counts
        		// as handled.
        		if (getResources().getBoolean(R.bool.use_external_oauth)) {
        			ExternalOAuthAuthenticationActivity.startAuthentication(this);
        		} else {
        			LoginActivity.startLoginActivity(this);
        		}
        	} else if (itemId == R.id.menu_logout) {
        		if (getResources().getBoolean(R.bool.use_external_oauth)) {
        			ExternalOAuthAuthenticationActivity.startLogout(this);
        		}
            } else if (itemId == R.id.menu_library) {
            	LibraryActivity.startLibraryActivity(this, false, -1);
        	} else if (itemId == R.id.menu_preferences) {
            	ReaderPreferenceActivity.startReaderPreferenceActivity(this);
            } else if (itemId == R.id.menu_info) {
                // The info URL string is formatted with the version string as its argument.
                String url = getString(R.string.info_url, getString(R.string.version));
                WebPageActivity.startWebPageActivity(this, url);
            } else if (itemId == R.id.menu_demo) {
                SpreadActivity.startSpreadActivityWithDemoCatalog(this);
            } else if (itemId == R.id.menu_full_rss) {
            	startFullRssListActivity();
            } else if (itemId == R.id.menu_rss_image) {
            	ImageRSSListActivity.startImageRSSActivity(this);
            } else if (itemId == R.id.menu_media_player) {
            	MediaPlayerActivity.start(this);
            } else if (itemId == R.id.menu_youtube) {
            	YouTubeActivity.startYouTubeActivity(this);
            } else if (itemId == R.id.menu_edition) {
            	startEditionActivity();
            } else if (itemId == R.id.menu_kiosk) {
            	startKioskActivity(menuItem);
            } else if (itemId == R.id.menu_bookmark) {
            	BookmarkActivity.startBookmarkActivity(this);
            } else if (itemId == R.id.menu_help) {
            	startHelpPage();
            } else if (itemId == R.id.menu_contact) {
            	startContactPage();
            } else if (itemId == R.id.menu_web_tv) {
            	startWebTvPage();
            } else if (itemId == R.id.menu_gallery) {
            	startRssImage();
            } else {
            	menuKnown = false;
            }
        	
        	// The kiosk arrays run in parallel to kiosk_menu_reference: the position k of the
        	// selected id picks customer, folder, tab bar number and title. A shorter array yields
        	// the empty string, or 0 for the number. Example: a match at k = 2 with only two
        	// titles gives the empty string as the title.
        	if (!menuKnown) {
        		/*
        		 * Kiosk menu handling
        		 */
 				List<Integer> kioskMenus = ResourcesUtilities.getArrayResourceIDs(getApplicationContext(), R.array.kiosk_menu_reference);
		        int[] kioskNumber = getResources().getIntArray(R.array.kiosk_menu_tab_bar_number);
		        String[] kioskCustomer = getResources().getStringArray(R.array.kiosk_menu_customer);
		        String[] kioskFolderId = getResources().getStringArray(R.array.kiosk_menu_folder_id);
		        String[] kioskTitle = getResources().getStringArray(R.array.kiosk_menu_title);
		        
		        String strEmpty = getString(R.string.empty);
		        for (int k = 0; k < kioskMenus.size(); k++) {
		        	if (itemId == kioskMenus.get(k)) {
				        String customerLinked = k < kioskCustomer.length ? kioskCustomer[k] : strEmpty;
				        String folderId = k < kioskFolderId.length ? kioskFolderId[k] : strEmpty;
				        String title = k < kioskTitle.length ? kioskTitle[k] : strEmpty;
		        		startKioskActivity(menuItem, customerLinked, folderId, k < kioskNumber.length ? kioskNumber[k] : 0, title);
	        			menuKnown = true;
	        			break;
		        	}
		        }
        	}

        	if (!menuKnown) {
        		// The loop stops at the shorter of the id and link arrays, so an id without a link
        		// is never handled; the small-device and open-external arrays may be shorter still
        		// and fall back to "" and 0.
        		List<Integer> menuIds = ResourcesUtilities.getArrayResourceIDs(getApplicationContext(), R.array.menu_link_ids);
                if (menuIds.size() > 0) {
                    String[] menuLinks = getResources().getStringArray(R.array.menu_links);
                    String[] menuLinksSmallDevices = getResources().getStringArray(R.array.menu_links_small_devices);
					TypedArray menuLinksOpenExternal = getResources().obtainTypedArray(R.array.menu_links_open_external);
                    for (int i = 0; i < menuIds.size() && i < menuLinks.length; i++) {
                    	if (itemId == menuIds.get(i)) {
                            String linkSmallDevice = i < menuLinksSmallDevices.length ? menuLinksSmallDevices[i] : "";
							int open_external;
							if (i < menuLinksOpenExternal.length()) {
								// getResourceId returns 0 for entries that are not resource
								// references; any non-zero value opens the link in an outside app
								// through ACTION_VIEW, while zero opens it in WebPageActivity.
								open_external = menuLinksOpenExternal.getResourceId(i, 0);
							} else {
								open_external = 0;
							}
							if (open_external == 0) {
								startedWebPageActivity(menuLinks[i], linkSmallDevice);
							} else {
								startedWebActivity(menuLinks[i], linkSmallDevice);
							}
							// Counted as handled even when both links were empty and nothing
							// started.
							menuKnown = true;
                            break;
                    	}
                    }
                }
        	}
        }
        return menuKnown;
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false means the search key starts no search.
        return false;
    }

    @Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Every attached fragment is recorded, in attach order, for getFragments.
		fragmentList.add(new WeakReference<Fragment>(fragment));
	}

    protected void menuHomeSelected() {
    	// With a network the main activity starts; without one the library opens in its offline
    	// mode. This screen finishes in both cases.
    	if (NetworksUtility.isNetworkAvailable(getApplicationContext())) {
        	ActivityUtility.startMainActivity(this, null);
        } else {
            LibraryActivity.startLibraryActivity(this, true, FLAGS);

        }
    	finish();

    }

	protected final void startKioskActivity(MenuItem menuItem) {
		String strEmpty = getString(R.string.empty);
		// A kiosk started from the menu gets no customer, folder or title, and tab number 0.
		startKioskActivity(menuItem, strEmpty, strEmpty, 0, null);
	}

	protected final void startKioskActivity(MenuItem menuItem, String customerLinked, String folderId, int number, String title) {
		// With FLAGS a kiosk start from a kiosk screen on top of the stack goes to this same
		// instance, so finishing it would close the screen just requested.
		boolean doFinish = !(this instanceof KioskActivity);
    	if (NetworksUtility.isNetworkAvailable(getApplicationContext())) {
	    	KioskActivity.startKioskActivity(this, null, false, FLAGS, customerLinked, folderId, number, title);
	    } else {
	    	LibraryActivity.startLibraryActivity(this, true, FLAGS);
	    }
	    if (doFinish) {
	    	finish();
	    }
	}

	private void startFullRssListActivity() {
    	String url = getResources().getString(R.string.url_rss_authenticate);
    	FullRSSListActivity.startFullRSSActivity(this, null, url,  getResources().getBoolean(R.bool.should_check_fullrss_access));
	}

	private void startEditionActivity() {
		// The choice rests only on whether the configured start class name contains that text.
		if (getResources().getString(R.string.start_class).contains("StructureEditionActivity")) {
			StructureEditionActivity.start(this, null, false);
		} else {
			EditionActivity.start(this, null, false);
		}
	}

	protected void startContactPage() {
    	WebPageActivity.startWebPageActivity(this, getResources().getString(R.string.contact_url));
	}
    
	protected void startHelpPage() {
    	WebPageActivity.startWebPageAsHelp(this);
	}
    
	public void startHelp(MenuItem menuItem) {
    	startHelpPage();
	}
    
	protected void startWebTvPage() {
        WebPageActivity.startWebPageActivity(this, getResources().getString(R.string.web_page_link));
	}

	protected void startRssImage() {
    	RSSImageActivity.start(this, null, null);
	}

	public void startSearch(MenuItem mi) {
	}

	/**
	 * Returns a new list of the fragments not yet collected, so callers may change it freely.
	 */
	protected List<Fragment> getFragments() {
		List<Fragment> fragments = new ArrayList<Fragment>();
		for (WeakReference<Fragment> reference : fragmentList) {
			Fragment fragment = reference.get();
			if (fragment != null) {
				fragments.add(fragment);
			}
		}
		return fragments;
	}

	public final Handler getHandler() {
        return handler;
    }

    public abstract void setSpinnerState(boolean visible);

    public final DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    private void setupExternalOAuthMenuItem(Menu menu) {
        if (getResources().getBoolean(R.bool.use_external_oauth)) {
            // Exactly one of login and logout is shown, based on whether an access token is
            // stored; this is evaluated each time the menu is created.
            boolean isLoggedIn = ExternalOAuthAuthenticationActivity.hasAccessToken(getApplicationContext());
            MenuItem loginMenuItem = menu.findItem(R.id.menu_login);
            MenuItem logoutMenuItem = menu.findItem(R.id.menu_logout);
            if (loginMenuItem != null) {
            	loginMenuItem.setEnabled(!isLoggedIn);
            	loginMenuItem.setVisible(!isLoggedIn);
            }
            if (logoutMenuItem != null) {
            	logoutMenuItem.setEnabled(isLoggedIn);
            	logoutMenuItem.setVisible(isLoggedIn);
            }
        }
    }

    private void setupBookmarks(Menu menu) {
        if (getResources().getBoolean(R.bool.use_bookmarks)) {
            MenuItem bookmarkMenuItem = menu.findItem(R.id.menu_bookmark);
            if (bookmarkMenuItem != null) {
            	bookmarkMenuItem.setEnabled(true);
            	bookmarkMenuItem.setVisible(true);
            }
        }
    }

    private void setupHelpMenuItem(Menu menu) {
    	String helpURL = getString(R.string.help_url);
    	// With an empty help_url the item keeps whatever state the menu resource declares.
    	if (!"".equals(helpURL)) {
    		MenuItem menuItem = menu.findItem(R.id.menu_help);
    		if (menuItem != null) {
    			menuItem.setEnabled(true);
    			menuItem.setVisible(true);
    		}
    	}
    }

    private void setupEditionMenuItem(Menu menu) {
    	if (getResources().getBoolean(R.bool.edition_view_enabled)) {
    		MenuItem editionMenuItem = menu.findItem(R.id.menu_edition);
    		if (editionMenuItem != null) {
    			editionMenuItem.setEnabled(true);
    			editionMenuItem.setVisible(true);
    		}
    	}
    }

    private void setupFullRSSMenuItem(Menu menu) {
    	if (getResources().getBoolean(R.bool.full_rss_enabled)) {
    		MenuItem fullRSSMenuItem = menu.findItem(R.id.menu_full_rss);
    		if (fullRSSMenuItem != null) {
    			fullRSSMenuItem.setEnabled(true);
    			fullRSSMenuItem.setVisible(true);
    		}
    	}
    }

    private void setupMediaPlayerItem(Menu menu) {
    	if (getResources().getBoolean(R.bool.enable_live_video_stream)) {
    		MenuItem menuItem = menu.findItem(R.id.menu_media_player);
    		if (menuItem != null) {
    			menuItem.setVisible(true);
    			menuItem.setEnabled(true);
    		}
    	}
    }

    private void setupYouTubeItem(Menu menu) {
    	if (getResources().getBoolean(R.bool.youtube_enable_menu)) {
    		MenuItem menuItem = menu.findItem(R.id.menu_youtube);
    		if (menuItem != null) {
    			menuItem.setVisible(true);
    			menuItem.setEnabled(true);
    		}
    	}
    }

    private void setupDemoMenuItem(Menu menu) {
		String demoCustomer = getString(R.string.demo_catalog_customer);
		// A demo catalog customer that is missing or empty leaves the item as declared.
		if (demoCustomer != null && demoCustomer.length() > 0) {
    		MenuItem menuItem = menu.findItem(R.id.menu_demo);
    		if (menuItem != null) {
    			menuItem.setEnabled(true);
    			menuItem.setVisible(true);
    		}
		}
    }

    protected void setupRegionMenuItem(Menu menu) {
		// Always hidden here; being protected, subclasses can override it to show the region item.
		MenuItem regionMenuItem = menu.findItem(R.id.menu_region);
		if (regionMenuItem != null) {
			regionMenuItem.setEnabled(false);
			regionMenuItem.setVisible(false);
		}
	}

    private void setupImageRSSMenuItem(Menu menu) {
    	if (getResources().getBoolean(R.bool.rss_image_enabled)) {
    		MenuItem rssImageMenuItem = menu.findItem(R.id.menu_rss_image);
    		if (rssImageMenuItem != null) {
    			rssImageMenuItem.setEnabled(true);
    			rssImageMenuItem.setVisible(true);
    		}
    	}
    }

	@Override
	public void onPositiveClick(String tag) {
	}
	
	@Override
	public void onNegativeClick(String tag) {
		if ("PUSH_NOTIFICATION".equals(tag)) {
			// Declining the push dialog removes the message from the intent, so the next resume
			// does not show it again.
			getIntent().removeExtra("com.velrotor.reader.push_notification_message");
		}
		else if ("PULL_NOTIFICATION".equals(tag)) {
			// Stores the id of the last fetched notification as seen, so a later fetch returning
			// the same id shows nothing; the server is then told of the reader.
			ReaderPreferenceUtilities.setPreferenceValue(getApplicationContext(), "PULL_NOTIFICATION_ID", pullNotificationId);
			updatePullNotificationReceiverCount(pullNotificationId);
		}
	}

	private void showPushNotification() {
		String pushNotificationMessage = ActivityUtility.get(getIntent(), null, "com.velrotor.reader.push_notification_message", null);
		if (pushNotificationMessage != null) {
	        AlertDialogFragment pushNotificationDialog = AlertDialogFragment.newInstance("PUSH_NOTIFICATION", R.string.google_push_messaging, pushNotificationMessage, R.string.ok);
	        pushNotificationDialog.show(getSupportFragmentManager(), "PUSH_NOTIFICATION");
		}
	}
	
	protected void showPullNotification() {
		String commonPrefix = StringHelper.getPrimaryCustomerPrefix(getApplicationContext());
        // An empty customer prefix skips the fetch completely.
        if (commonPrefix.length() != 0) {
			// The URL template is filled with an empty third argument here;
			// updatePullNotificationReceiverCount fills it with the id instead.
			final String url = getString(R.string.url_pull_notification, commonPrefix, "");
			new Thread(new Runnable() {
				@Override
					public void run() {
						try {
							InputStream inputStream = URLHelper.getInputStream(url);
							String data = StreamHandling.getContent(inputStream);
							JSONObject json = new JSONObject(data);
							// Stored before the comparison so that declining the dialog can save
							// it. Example: the stored id is 7 and the server answers 8, so the
							// dialog shows; declining saves 8 and the next fetch of 8 shows
							// nothing.
							pullNotificationId = json.getInt("id");
			
							int lastId = ReaderPreferenceUtilities.getPreferencesInt(getApplicationContext(), "PULL_NOTIFICATION_ID");
							if (lastId != pullNotificationId) {
	                            final String message = json.getString("message");
								// Shown on the UI thread, where the state may already be saved, so its loss is allowed.
								// A screen destroyed while the answer was on its way shows nothing.
								getHandler().post(new Runnable() {
									@Override
									public void run() {
										if (isDestroyed()) {
											return;
										}
										AlertDialogFragment pullNotificationDialog = AlertDialogFragment.newInstance("PULL_NOTIFICATION", R.string.notification_headline, message, R.string.ok);
										getSupportFragmentManager().beginTransaction().add(pullNotificationDialog, "PULL_NOTIFICATION").commitAllowingStateLoss();
									}
								});
							}
						} catch (IOException e) {
							// Network and JSON failures are only logged; no dialog appears and the
							// stored id stays as it was.
							Log.d(TAG, getString(R.string.log_io_exception_caught_while_loading_data, url));					
						} catch(JSONException e) {
							Log.d(TAG, getString(R.string.log_error_json_exception, e.getMessage()));
						}
					}
				}).start();
        }
	}

	private void updatePullNotificationReceiverCount(final int id) {
		new Thread(new Runnable() {
				@Override
					public void run() {
		                String commonPrefix = StringHelper.getPrimaryCustomerPrefix(getApplicationContext());
		                // Same template as the fetch but with the id as the third argument; the
		                // response is read and thrown away.
		                String url = getString(R.string.url_pull_notification, commonPrefix, id);
						try {
							InputStream inputStream = URLHelper.getInputStream(url);
							StreamHandling.getContent(inputStream);
						} catch (IOException e) {
							Log.d(TAG, getString(R.string.log_io_exception_caught_while_loading_data, url));					
						}
					}
				}).start();
	}

	
	private void setupLinkMenuItems(Menu menu) {
	}

	private boolean startExternalLinkActivity(int itemId) {
		return false;
	}

	private boolean startedWebPageActivity(String link, String linkSmallDevice) {
		boolean started = false;
		// Small screens prefer the small-device link when it is non-empty; otherwise the main link
		// is used, and false comes back when neither has text.
		if (!Screen.isBigScreen(getResources()) && StringHelper.isStringNonEmpty(linkSmallDevice)) {
			WebPageActivity.startWebPageActivity(this, linkSmallDevice);
			started = true;
		} else if (StringHelper.isStringNonEmpty(link)) {
			WebPageActivity.startWebPageActivity(this, link);
			started = true;
		}
		return started;
	}
	
	private boolean startedWebActivity(String link, String linkSmallDevice) {
		String url;
		// The link is chosen the same way as in startedWebPageActivity, but it is handed to any
		// app that can view it rather than to the built-in web page screen.
		if (!Screen.isBigScreen(getResources()) && StringHelper.isStringNonEmpty(linkSmallDevice)) {
			url = linkSmallDevice;
		} else {
			url = link;
		}
		boolean started;
		if (StringHelper.isStringNonEmpty(url)) {
			Uri uri = Uri.parse(url);
	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        startActivity(intent);
	        started = true;
		} else {
			started = false;
		}
		return started;
	}

	@Override
	public void setBillingSupported(boolean billingSupported) {
		// Set through the billing callback; subclasses read the protected field or
		// isBillingSupported.
		this.billingSupported = billingSupported;
	}
	
    public boolean isBillingSupported() {
    	return billingSupported;
    }
}
