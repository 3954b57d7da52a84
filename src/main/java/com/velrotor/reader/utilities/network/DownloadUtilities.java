/*
 * Starts the background download of a catalog and can block until its first page is ready. Each
 * start authenticates the catalog, stores it in the database, reloads its stored row, may star it
 * by age, and hands the lower of the two versions to DownloaderService. The blocking variant then
 * binds a client and polls it until the first page is ready, the task stops or the connection
 * drops, and unbinds at the end. Helpers split a "customer/number" payload and fetch the newest
 * demo issue as JSON.
 */
package com.velrotor.reader.utilities.network;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.CatalogDownloaderClient;
import com.velrotor.reader.model.network.Client;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.ThreadUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadUtilities {
	private static final String TAG = DownloadUtilities.class.toString();
	/**
	 * Kept as a float so that the day count in updateLockStatus keeps its fraction, e.g. 1.5 days
	 * rather than 1.
	 */
	private static final float MILLIS_PER_DAY = DateUtils.DAY_IN_MILLIS;

	private DownloadUtilities() {
	}

	public static boolean startDownloadService(final AbstractServerActivity activity, final AbstractCatalogData catalogData) throws IOException {
		return startDownloadService( activity, catalogData, null, false);
	}

	/**
	 * Returns true at once if the pages already exist and forceDownload is false. An
	 * authentication error, a caught IOException or a dropped connection all end with false. Any
	 * message from authentication is appended to message when message is not null.
	 */
	public static boolean startDownloadService(final AbstractServerActivity activity, final AbstractCatalogData catalogData, StringBuilder message, boolean forceDownload) throws IOException {

		boolean success = false;
		int sleepTime = activity.getResources().getInteger(R.integer.thread_sleep_normal);
		CatalogDownloaderClient clientToCatalogDownloaderService = null;

		if (!catalogData.checkPagesExists(activity.getApplicationContext()) || forceDownload) {

			try {

				AuthenticateParser authenticateResult = Authenticate.authenticate(activity.getApplicationContext(), catalogData);
				if(message != null && authenticateResult.getMessage() != null) {
					message.append(authenticateResult.getMessage());
				}

				if (authenticateResult.getError() == null) {
					catalogData.setAuthenticateParser(authenticateResult);
					DisplayMetrics displayMetrics = activity.getDisplayMetrics();

					final CatalogID catalogBasic = startDownloadService( activity, catalogData, displayMetrics, authenticateResult);

					if (activity.getResources().getBoolean(R.bool.debug)) {
						Log.d(TAG, activity.getString(R.string.log_debug_starting_download_of_catalog, catalogData));
					}

					clientToCatalogDownloaderService = Client.connectToClient(activity);
					// Waits for the task to start first, because the loop below throws as soon as
					// it sees no running task.
					waitForDownloaderTaskIsRunning(activity, sleepTime, clientToCatalogDownloaderService, catalogBasic);

					// Losing the connection before the first page is ready counts as a failure
					while (clientToCatalogDownloaderService.isConnected()) {
						if (clientToCatalogDownloaderService.isCatalogReadyToDownload(catalogBasic)) {
							Log.d(TAG, activity.getString(R.string.log_debug_downloaded_first_page));
							success = true;
							break;
						}

						if (!clientToCatalogDownloaderService.isDownloaderTaskRunning(catalogBasic)) {
							// Caught just below, so the caller gets false and a toast rather than
							// this exception.
							throw new IOException(activity.getString(R.string.log_warn_downloading_catalog_stopped, catalogData.getPayload()));
						}

						ThreadUtilities.sleep(activity.getApplicationContext(), TAG, sleepTime);
					}
				}
			} catch (IOException ioException) {
				Log.e(TAG, activity.getString(R.string.log_error_reading_data), ioException);

				// The toast is posted through the activity's handler; with no handler the error is
				// only logged.
				Handler handler = activity.getHandler();
				if (handler != null) {
					handler.post(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(activity, R.string.network_error, Toast.LENGTH_LONG).show();
						}
					});
				}
			} finally {
				// Runs on success, failure and exception alike, so the service binding is always
				// released once made.
				if (clientToCatalogDownloaderService != null) {
					clientToCatalogDownloaderService.doUnbindService();
				}
			}
		} else {
			success = true;
		}

		return success;
	}

	/**
	 * Returns the text before the first slash, e.g. "abc/42" gives "abc". A null payload or one
	 * with no slash throws NullPointerException.
	 */
	public static String getCustomer(String payload) {
			if (payload == null) {
				throw new NullPointerException("Payload is null");
			}

			int index = payload.indexOf("/");
			if (index == -1) {
				throw new NullPointerException("Payload don't contain '/'");
			}
			return payload.substring(0, index);
	}

	/**
	 * Parses all text after the first slash, e.g. "abc/42" gives 42. "a/b/3" throws
	 * NumberFormatException, because "b/3" is not a number.
	 */
	public static int getCatalog(String payload) {
		if (payload == null) {
			throw new NullPointerException("Payload is null");
		}

		int index = payload.indexOf("/");
		if (index == -1) {
			throw new NullPointerException("Payload don't contain '/'");
		}
		return Integer.parseInt(payload.substring(index + 1));
	}

	/**
	 * Has no timeout. It returns only once the task runs or the connection is lost, and the
	 * caller's loop then checks the connection again.
	 */
	private static void waitForDownloaderTaskIsRunning(final Context context, int sleepTime, final CatalogDownloaderClient clientToCatalogDownloaderService, final CatalogID catalogBasic) {
		while (clientToCatalogDownloaderService.isConnected() && !clientToCatalogDownloaderService.isDownloaderTaskRunning(catalogBasic)) {
			ThreadUtilities.sleep(context, TAG, sleepTime);
		}
	}

	/**
	 * Unlike the variant above, this neither binds nor waits. An authentication error starts
	 * nothing and reports nothing.
	 */
	public static void startBackgroundDownloadService(Context context, AbstractCatalogData catalogData, DisplayMetrics displayMetrics) throws IOException {
		AuthenticateParser authenticateParser = Authenticate.authenticate(context, catalogData);

		if (authenticateParser.getError() == null) {
			startDownloadService( context, catalogData, displayMetrics, authenticateParser);
		}
	}

	/**
	 * An empty or null demoCustomer falls back to the customer prefix. Only the first element of
	 * the JSON "items" array is used, and a missing or empty array throws JSONException. Returns
	 * null, with a toast if a handler is given, when no customer is found.
	 */
	public static Provisional getNewestDemo(final Context context, Handler handler, String demoCustomer) throws IOException, JSONException {
		if (demoCustomer == null || demoCustomer.length() == 0) {
			demoCustomer = StringHelper.getCustomerPrefix(context);
		}
		Provisional provisional = null;
		if (demoCustomer != null && demoCustomer.length() != 0) {
			final String url = context.getString(R.string.url_demo, demoCustomer);
			InputStream inputStream = URLHelper.getInputStream(url);
			final String data = StreamHandling.getContent(inputStream);
			JSONObject jObj = new JSONObject(data);
			provisional = new Provisional(jObj.getJSONArray("items").getJSONObject(0));
		}
		else {
			if (handler != null) {
				handler.post(new Runnable(){

					@Override
					public void run() {
						Toast.makeText(context, context.getString(R.string.demo_not_configured_select_region), Toast.LENGTH_LONG).show();
					}

				});
			}
		}
		return provisional;
	}

	/**
	 * The insert must come before the lookup so the row exists. The authenticate parser is then
	 * set on the loaded CatalogID, since that object comes from the database rather than from
	 * catalogData.
	 */
	private static CatalogID startDownloadService(final Context context, final AbstractCatalogData catalogData, DisplayMetrics displayMetrics, AuthenticateParser authenticateParser) {
		catalogData.setAuthenticateParser(authenticateParser);
		insertCatalogID(context, catalogData);
		CatalogID catalogBasic = getCatalogID(context, catalogData);
		catalogBasic.setAuthenticateParser(authenticateParser);
		updateLockStatus(context, catalogBasic);
		int version = getOlderVersion(catalogData, catalogBasic);
		DownloaderService.startDownloadService( context, catalogBasic, version, displayMetrics, authenticateParser);
		return catalogBasic;
	}

	/**
	 * A preference of "0" turns the check off. With "7" and a catalog published 10 days ago, 10 >
	 * 7, so the catalog is starred and saved.
	 */
	private static void updateLockStatus(Context context, CatalogID catalogID) {
		if (context.getResources().getBoolean(R.bool.auto_delete_enable)) {
			String value = ReaderPreferenceUtilities.getPreferencesString(context, "auto_delete", "0");
			if(!"0".equals(value)) {
				int maxAgeDays = Integer.parseInt(value);
				Calendar today = Calendar.getInstance();
				long age = today.getTimeInMillis() - DateHelper.convertYYYYMMDD2Date(catalogID.getPublished()).getTimeInMillis();
				if(age / MILLIS_PER_DAY > maxAgeDays) {
					catalogID.setStar(true);
					DatabaseHelper.getDatabaseHelper(context).updateCatalogStarState(catalogID);
				}
			}
		}
	}

	private static CatalogID getCatalogID(final Context context, final AbstractCatalogData catalogData) {
		DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
		return databaseHelper.getCatalog(catalogData.getCustomer(),catalogData.getCatalog());
	}

	private static int insertCatalogID(Context context, AbstractCatalogData catalogData) {
		DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
		return (int) databaseHelper.insertContainer(catalogData);
	}

	/**
	 * Returns the lower version, e.g. 5 in catalogData and 3 stored gives 3.
	 */
	private static int getOlderVersion(AbstractCatalogData catalogData, CatalogID catalogBasic) {

		int version = catalogData.getVersion();

		if (version > catalogBasic.getVersion()) {
			version = catalogBasic.getVersion();
		}
		return version;
	}
}
