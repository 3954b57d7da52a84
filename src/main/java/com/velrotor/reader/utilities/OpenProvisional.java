/*
 * Decides, off the UI thread when run through a Thread as IntentHandler does, how to open one
 * catalog entry: show it straight away when its pages are already stored, offer a re-download when
 * a newer version exists, or start a download based on the connection type and two stored
 * preferences. The constructor reads those preferences and holds the activity and callback through
 * soft references. run() resolves the container to a Provisional and a start page, then posts
 * every UI step (dialogs, toasts, stopping the spinner, starting the spread activity) to the
 * activity's handler. Downloads go through startCatalogDownload, which starts
 * DownloaderService.StartDownloadService on a new thread.
 */
package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.fragments.dialogs.CheckboxFragmentDialog;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloaderService;

import java.lang.ref.SoftReference;

public class OpenProvisional implements Runnable {

	/**
	 * Soft references let the activity and callback be reclaimed while this runnable waits; run()
	 * does nothing once the activity is gone.
	 */
	private final SoftReference<AbstractServerActivity> activitySoftReference;
	private final SoftReference<OpenProvisionalCallback> handleClickCallbackSoftReference;
	/**
	 * The application context is kept strongly and used for the database, preferences, resources
	 * and network checks.
	 */
	private Context context;
	private final boolean openOnSuccess;
	/**
	 * Defaults that apply when the preference keys are absent: show the mobile-network dialog and
	 * do not download over mobile.
	 */
	private boolean showDialog = true;
	private boolean downloadOnMobileNetwork = false;
	public final ImageContainer imageContainer;
    public final int requestedStartPage;
    public final String articleRefID;

	/**
	 * Using the full constructor you can delay or postpone opening of the
	 * catalogue.
	 * 
	 * @param requestedStartPage
	 *            Start page in device specific orientation. If negative or 0
	 *            start on page 1.
	 * @param openOnSuccess
	 *            Set false if you need to delay opening this catalogue
     * @param articleRefID
     *            Article to open, or null
	 */
	public OpenProvisional(AbstractServerActivity activity,
                           OpenProvisionalCallback handleClickCallback, ImageContainer imageContainer, int requestedStartPage,
                           boolean openOnSuccess, String articleRefID) {
        activitySoftReference = new SoftReference<AbstractServerActivity>(activity);
        handleClickCallbackSoftReference = new SoftReference<OpenProvisionalCallback>(handleClickCallback);
        this.imageContainer = imageContainer;
		this.requestedStartPage = requestedStartPage;
		this.openOnSuccess = openOnSuccess;
        this.articleRefID = articleRefID;
        // The preferences are read here in the constructor, on the caller's thread, so later
        // changes are not seen by run().
        context = activity.getApplicationContext();
        extractDownloadOptions(context);
	}

    /**
     * Opens on page 1, with no article, and opens the catalog once the download succeeds.
     */
    public OpenProvisional(AbstractServerActivity activity, OpenProvisionalCallback handleClickCallback, ImageContainer imageContainer) {
		this(activity, handleClickCallback, imageContainer, 1, true, null);
	}

	/**
	 * The current field values are passed as defaults, so a missing key leaves showDialog true and
	 * downloadOnMobileNetwork false.
	 */
	private void extractDownloadOptions(Context context) {
		SharedPreferences sp = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);

		showDialog = sp.getBoolean("see_mobile_network_dialog", showDialog);
		downloadOnMobileNetwork = sp.getBoolean("download_on_mobile_network", downloadOnMobileNetwork);
	}

	@Override
	public void run() {
		AbstractServerActivity activity = activitySoftReference.get();
        if (activity != null) {
            // A requested page of 0 or -3 becomes page 1; 5 stays 5.
            int startPage = requestedStartPage <= 0 ? 1 : requestedStartPage;

            Provisional provisional;
            if (imageContainer instanceof Provisional) {
                provisional = (Provisional) imageContainer;
            } else if (imageContainer instanceof Provisional.FrontPage) {
                provisional = ((Provisional.FrontPage) imageContainer).getProvisional();
                // A front page replaces the requested start page with its own page number.
                startPage = ((Provisional.FrontPage) imageContainer).getPage();
            } else {
                // Any other container type only stops the spinner and opens nothing.
                stopActivitySpinner(activity);
                return;
            }

            final DatabaseHelper databaseHelper = DatabaseHelper
                    .getDatabaseHelper(context);
            final CatalogID catalog = databaseHelper.getCatalog(provisional.getCustomer(), provisional.getCatalog());
            final boolean pageExists = provisional.checkPageExists(context, provisional.getPages(), Screen.getImageID(context.getResources()));
            // The local path is taken only when the page image for this screen size exists and the
            // database has the catalog for this customer and number; otherwise the network
            // branches below decide.
            if (pageExists && catalog != null) {

                // Partial content starts a forced download at once, without the network checks
                // made in the branches below.
                if (catalog.getPartialContent() != AbstractCatalogData.PartialContent.Full)
                    startCatalogDownload(activity, provisional, startPage, true, openOnSuccess);
                else if (context.getResources().getBoolean(R.bool.re_downloadable) && provisional.getVersion() != catalog.getVersion()) {
                    // The clicked catalog is handed to the callback before the dialog appears.
                    setClickedItem(provisional);
                    final AlertDialogFragment dialog = AlertDialogFragment.newInstance("ALERT_RE_DOWNLOAD", R.string.re_download_title,
                            R.string.re_download_catalog, false, 0, R.string.read_updated_version,
                            R.string.read_current_version);
                    // The dialog is posted to the activity's handler instead of being shown from
                    // this worker thread.
                    activity.getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            dialog.show(activity.getSupportFragmentManager(), "ALERT_RE_DOWNLOAD");
                        }
                    });
                } else {
                    // A full catalog at the current version opens directly at the start page and
                    // article.
                    activity.getHandler().post(new SpreadActivity.StartSpreadActivity(activity, provisional, null, startPage, articleRefID));
                }

            }  else if (NetworksUtility.getConnectionType(context) == ConnectivityManager.TYPE_MOBILE) {
                // On a mobile connection the stored preference wins: download straight away, ask
                // with a dialog, or refuse.
                if (downloadOnMobileNetwork) {
                    startCatalogDownload(activity, provisional, startPage, false, openOnSuccess);
                    showToastFromBackgroundThread(R.string.download_on_mobile_network, Toast.LENGTH_SHORT);
                } else if (showDialog) {
                    setClickedItem(provisional);
                    // The dialog carries a "remember choice" checkbox; the spinner is not stopped
                    // in this branch.
                    final DialogFragment dialog = CheckboxFragmentDialog.newInstance(R.layout.download_on_mobile_network_title, R.string.remember_choice);
                    activity.getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            dialog.show(activity.getSupportFragmentManager(), "DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");

                        }
                    });
                } else {
                    // Mobile downloads are off and the dialog is disabled, so the user only gets a
                    // toast and the spinner stops.
                    showToastFromBackgroundThread(R.string.download_not_start_on_mobile_network, Toast.LENGTH_SHORT);
                    stopActivitySpinner(activity);
                }
            } else if (NetworksUtility.isNetworkAvailable(context)) {
                // Any other connection type downloads without forcing, if some network is
                // available.
                startCatalogDownload(activity, provisional, startPage, false, openOnSuccess);
            } else {
                //TODO: We should verify if it is a partial catalog, and in that case enough to show the catalog
                showToastFromBackgroundThread(R.string.no_network, Toast.LENGTH_SHORT);
                // With no network nothing is opened; the toast explains why.
                stopActivitySpinner(activity);
            }
        }
	}

	private void setClickedItem(Provisional provisional) {
		OpenProvisionalCallback handleClickCallbacks = handleClickCallbackSoftReference.get();
		if (handleClickCallbacks != null) {
			handleClickCallbacks.setClickedItem(provisional);
		}
	}
	
	private void stopActivitySpinner(final AbstractServerActivity activity) {
		if (activity != null) {
			activity.getHandler().post (new Runnable() {

				@Override
				public void run() {
					activity.setSpinnerState (false);
					
				}
			});
		}
		
	}

	/**
	 * The activity is read from the soft reference each time this is called.
	 */
	private void showToastFromBackgroundThread(final int messageID, final int length) {
	    final AbstractServerActivity activity = activitySoftReference.get();
		activity.getHandler().post (new Runnable() {
			
			@Override
			public void run() {
	            Toast.makeText(activity, messageID, length).show();
			}
		});
	}
	
	/**
	 * Receives the catalog a dialog is about to ask about.
	 */
	public static interface OpenProvisionalCallback {
		void setClickedItem(Provisional provisional);
	}
	
	public static void startCatalogDownload(AbstractServerActivity activity, Provisional provisional) {
		// Starts on page 1, forces the download only for partial content, and opens the catalog on
		// success.
		startCatalogDownload (activity, provisional, 1, CatalogID.isPartialContent(activity.getApplicationContext(), provisional), true);
	}

	public static void startCatalogDownload(AbstractServerActivity activity, Provisional provisional, int startPage, boolean forceDownload, boolean openOnSuccess) {
		// Each call starts a new thread and passes along whether the activity supports billing.
		new Thread(new DownloaderService.StartDownloadService(activity, provisional, activity.isBillingSupported(), startPage, forceDownload, openOnSuccess)).start();
	}


}
