/*
 * Runs the kiosk screen, which shows a gallery of catalog front pages, filtered to one customer
 * and folder, and opens, archives or re-downloads the catalog the user picks. onCreate reads
 * settings from the intent or saved state, builds the gallery and optional section fragments, and
 * may start a background task that caches front-page images and deletes stale ones. The catalog
 * list arrives from an AvailableDataDownloader thread through filterAndSort and provisionalsReady,
 * which swap the shared provisionals list and refresh the gallery on the UI thread. Menu items,
 * gallery edge events and dialog callbacks all lead back to loadAvailableData or OpenProvisional,
 * while setSpinnerState and loadingContent mark work in progress.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.KioskContentSorter;
import com.velrotor.reader.activityhelper.KioskCustomHandler;
import com.velrotor.reader.billing.utilities.BillingSupportedCallback;
import com.velrotor.reader.billing.utilities.CheckBillingSupported;
import com.velrotor.reader.fragments.ImageGalleryDialogFragment;
import com.velrotor.reader.fragments.ImageGalleryFragment;
import com.velrotor.reader.fragments.ImageListFragment;
import com.velrotor.reader.fragments.ImageViewDialogFragment;
import com.velrotor.reader.fragments.RSSListFragment;
import com.velrotor.reader.fragments.UpdateObserver;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.fragments.dialogs.CheckboxFragmentDialog;
import com.velrotor.reader.fragments.dialogs.RegionSelectorFragment;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.listener.OnDateChosenListener;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.RSSImageItem;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.AvailableDataDownloader;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.AnalyticsUtilities;
import com.velrotor.reader.utilities.CacheManager;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.DateChooserFactory;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.IntentHandler;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.OpenProvisional;
import com.velrotor.reader.utilities.ReaderExceptionHandler;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.storage.OnlineStorage;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class KioskActivity extends AbstractServerActivity implements ImageContainerParent, AvailableDataDownloader.AvailableDataCallBack, CheckboxFragmentDialog.CheckboxDialogCallback, BillingSupportedCallback, AlertDialogFragment.AlertDialog2Activity {
    
    /**
     * Log tag for this activity and for both static nested classes below, which share it.
     */
    private static final String TAG = KioskActivity.class.toString();
    
    /**
     * Read from resources in onCreate before the gallery is built, because it picks both the
     * thumbnail scale factors and whether createDrawable mirrors bitmaps.
     */
    private boolean createReflectedBitmaps;
    private ImageGalleryFragment imageGalleryFragment;
    private ImageViewDialogFragment sectionFragment;
    /**
     * Front-page thumbnail size in pixels, set by setupCatalogGalleryFragment and reused when the
     * long-click section dialog is opened.
     */
    private int height;
    private int width;

    private String title;
    private boolean showActionBar;
    
    /**
     * Held so onPause can dismiss a visible region chooser; it is cleared once dismissed.
     */
    private DialogFragment regionDialogFragment;

    /**
     * Last catalog picked through OpenProvisional, read later by the re-download and
     * mobile-network dialog callbacks.
     */
    private Provisional clickedProvisional = null;
    /**
     * Current catalog list; the same list object is handed to each gallery fragment instance, and
     * writers lock on it so onSaveInstanceState sees a whole list.
     */
    private final List<Provisional> provisionals = new ArrayList<Provisional>();
    /**
     * Checkbox state of the mobile-network dialog; when true, the user's answer is saved by
     * saveDialogChoice.
     */
    private boolean remember = false;
    private DownloadKioskImagesTask downloader;
    /**
     * True while a download or catalog opening is in progress; onItemClick ignores taps while it
     * is set.
     */
    private boolean showingSpinner = false;
    /**
     * These two layout ids always change as a pair in replaceGalleryFragment and are saved across
     * recreation.
     */
    private int galleryLayoutId = R.layout.image_gallery;
    private int galleryItemLayoutId = R.layout.kiosk_view_item;
    private String folderId = null;
    private String customer = null;
    private Integer kioskTabNumber = 0;
    /**
     * Gallery index to select after the list loads; -1 means no selection is restored.
     */
    private int selectedPosition = -1;
    /**
     * True from loadAvailableData until provisionalsReady, so reaching a gallery edge does not
     * start a second load.
     */
    private boolean loadingContent = false;
    private KioskCustomHandler kioskCustomHandler;
    /**
     * The most recent availability thread, kept so a newer request or onDestroy can interrupt it.
     */
    private Thread availableDownloadThread;

    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupKioskCustomHandler();
        determineKioskNumber(getIntent(), savedInstanceState);
        setContentView(R.layout.kiosk_view);
        // The action bar is set up only when the inflated layout contains the compat action bar
        // view.
        showActionBar = findViewById(R.id.actionbar_compat) != null;
        handleIntent(getIntent(), savedInstanceState);
        setupActionBar();
        final Resources res = getResources();
        createReflectedBitmaps = res.getBoolean(R.bool.use_reflections_in_kiosk);
        setupCatalogGalleryFragment(res);
        setupSectionGalleryFragment(res, savedInstanceState);
        setupRssListFragment();
        setupImageListFragment();

        Storage storage = Storage.getStorage(getApplicationContext());
        // Front-page images are cached only when storage is writable and the launching intent
        // asked for it through the starting extra; the task gets a snapshot array of the list as
        // restored so far.
        if (storage.isStorageWritable() && getIntent() != null && getIntent().getBooleanExtra("com.velrotor.reader.starting", false)) {
            downloader = new DownloadKioskImagesTask(this);
            Compatibility.get().startTask(downloader, provisionals.toArray());
        } else {
            
            // When no image download runs, the crash handler is installed here instead.
            ReaderExceptionHandler.setExceptionHandler(getApplicationContext());
        }
        // The region prompt is shown only when region selection is enabled and no customer is
        // known; it cannot be cancelled, and OK leads straight to the region chooser.
        if (res.getBoolean(R.bool.use_region_slider) && this.customer == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.region_slider_title);
            builder.setMessage(R.string.region_slider_text);
            builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showRegionChooserDialog();
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent, null);
        setIntent(intent);
        setupActionBar();
        intentHandler.handleUriTarget(this, new HandleClickCallback(), provisionals);
        kioskCustomHandler.handleNewIntent(this, intent);
    }

    
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; addGalleryFragment attaches the gallery only if the container does
        // not already hold it.
        addGalleryFragment();
    }

    
    @Override
    public void onPause() {
        super.onPause();
        
        if (regionDialogFragment != null) {
            if (regionDialogFragment.isVisible()) {
                regionDialogFragment.dismiss();
                regionDialogFragment = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        kioskCustomHandler.onResume(this);

        Log.d(TAG, getString(R.string.log_debug_number_provisionals, provisionals.size()));
        new Thread(new CheckBillingSupported(this, this)).start();
        showSpinnerIfDownloading();
        if (provisionalsOutDated()) {
            triggerProvisionalDownload();
        } else {
            if (selectedPosition != -1) {
                // Posted to the UI handler so the selection is applied after the work already
                // queued there.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        imageGalleryFragment.setSelection(selectedPosition);

                    }
                });
            }
        }
    }
    
    

    /**
     * Sets the customer filter that weedOutProvisionals and later downloads use; it does not
     * reload the list by itself.
     */
    public void setCustomer(String customer) {
        this.customer = customer;
    }
    
    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }
    
    public Integer getKioskTabNumber() {
        return kioskTabNumber;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloader != null) {
            downloader.cancel(true);
            downloader = null;
        }
        stopAvailableDownloadThread();
    }
    
    

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        synchronized (provisionals) {
            for (int i = 0; i < provisionals.size(); i++) {
                outState.putSerializable("com.velrotor.reader.provisional" + i, provisionals.get(i));
            }
        }
        outState.putBoolean("com.velrotor.reader.showing_spinner", showingSpinner);
        // Read back by handleIntent as selectedPosition, so the gallery reopens on the same item.
        outState.putInt("com.velrotor.reader.selected_position", imageGalleryFragment.getSelectedItemPosition());
        outState.putInt("com.velrotor.reader.layout_value", galleryLayoutId);
        outState.putInt("com.velrotor.reader.item.layout_value", galleryItemLayoutId);
        if (sectionFragment != null) {
            // Unnumbered key holding the section view's current catalog, read by
            // setupSectionGalleryFragment.
            outState.putSerializable("com.velrotor.reader.provisional", sectionFragment.getSelection());
        }
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        disableKioskMenuItem(menu);
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        disableKioskMenuItem(menu);
        setupArchiveMenuItem(menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureID, MenuItem item) {
        boolean success = true;
        if (!super.onMenuItemSelected(featureID, item)) {
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                ActivityUtility.startMainActivity(this, null);
            } else if (itemId == R.id.menu_archive) {
                showArchiveDateChooserDialog();
            } else if (itemId == R.id.menu_region) {
                showRegionChooserDialog();
            } else if (itemId == R.id.menu_archive_search) {
                SearchActivity.startArchiveSearchActivity(this);
            } else if (itemId == R.id.menu_alternative) {
                replaceGalleryFragment();
            } else if (itemId == R.id.menu_kiosk_to_latest) {
                // Clearing the selection means provisionalsReady picks a position only from the
                // date match.
                selectedPosition = -1;
                triggerProvisionalDownload();
            } else {
                success = onContextItemSelected(item);
            }
        }
        return success;
    }
    
    @Override
    public void reached(End end, ImageContainer imageContainer) {
        if (getResources().getBoolean(R.bool.archive_enabled)) {
            if (!loadingContent) {
                Bias bias = Bias.EMPTY;
                if (end == End.START) {
                    bias = Bias.FUTURE;
                } else if (end == End.END) {
                    bias = Bias.PAST;
                }
                // Customer and folder are passed as null here, unlike triggerProvisionalDownload.
                loadAvailableData(null, null, ((Provisional) imageContainer).getPublished(), bias);
            }
        }
    }
    
    @Override
    public Drawable createDrawable(Bitmap bitmap) {
        BitmapDrawable result;
        if (createReflectedBitmaps) {
            // getFraction with base 1 and parent base 1 gives the raw fraction of the image height
            // that the reflection takes.
            float reflectionFraction = getResources().getFraction(R.dimen.kiosk_size_of_reflection, 1, 1);
            try {
                result = BitmapHelper.createReflectedBitmap(getResources(), bitmap, reflectionFraction);
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        } else {
            result = new BitmapDrawable(getResources(), bitmap);
        }
        return result;
    }

    @Override
    public void onItemClick(ImageContainer imageContainer) {
        Log.d(TAG, getString(R.string.log_debug_setting_progress_bar_visible));
        if (!showingSpinner) {
            setSpinnerState(true);
            new Thread(new OpenProvisional(this, new HandleClickCallback(), imageContainer)).start();
        }
    }

    @Override
    public void onItemClickAlternative(ImageContainer imageContainer) {
        // Opens the catalog with the extra arguments on a new thread, without checking or setting
        // the spinner.
        new Thread(new OpenProvisional(this, new HandleClickCallback(), imageContainer, 1, false, null)).start();
    }    
    
    @Override
    public boolean onItemLongClick(ImageContainer imageContainer) {
        boolean shown = false;
        if (getResources().getBoolean(R.bool.support_show_sections_in_kiosk_view)) {
            Provisional provisional = (Provisional) imageContainer;
            if (provisional.getFrontPages().length > 1) {
                ImageGalleryDialogFragment.showDialog(this, provisional, width, height);
                shown = true;
            }
        }
        return shown;
    }

    @Override
    public void setSpinnerState(boolean spinnerState) {
        showingSpinner = spinnerState;
        ProgressBar progressBar = ((ProgressBar) findViewById(R.id.kiosk_progress));
        if (showingSpinner) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        ActivityUtility.setProgressBarVisibility(this, showingSpinner);
    }

    @Override
    public void provisionalsReady(final List<Provisional> provisionals, String date) {
        // An empty date means no date was requested, so only an exact match can set the position.
        boolean isDateSet = !"".equals(date);
        int comparison;
        // When nothing matches, selectedPosition keeps the value it held before this call.
        boolean haveIssueOnDate = false;
        if (provisionals.size() > 0) {
            for (int i = 0; i < provisionals.size(); i++) {
                Provisional provisional = provisionals.get(i);
                comparison = provisional.getPublished().compareTo(date);
                if (comparison == 0) {
                    selectedPosition = i;
                    haveIssueOnDate = true;
                    break;
                } else if (isDateSet && comparison > 0) {
                    selectedPosition = i;
                }
            }
            // This callback arrives off the UI thread, so the list is swapped and the gallery filled
            // on it, where the screen reads the list; the lock still guards onSaveInstanceState.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    synchronized (KioskActivity.this.provisionals) {
                        KioskActivity.this.provisionals.clear();
                        KioskActivity.this.provisionals.addAll(provisionals);
                    }
                    // The first catalog's size is taken as the source size for every thumbnail;
                    // this runs only when the list is non-empty.
                    Provisional provisional = provisionals.get(0);
                    imageGalleryFragment.setSourceSize(provisional.getWidth(), provisional.getHeight());
                    imageGalleryFragment.addImageContainers(KioskActivity.this.provisionals, selectedPosition);
                }
            });
        }
        final boolean noIssueOnDate = !haveIssueOnDate && isDateSet;
        // Posted to the same handler after the list update, so the selection is applied to the
        // filled gallery; it runs even for an empty result, so the spinner is always cleared.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (selectedPosition != -1) {
                    imageGalleryFragment.setSelection(selectedPosition);
                }
                setSpinnerState(false);
                if (noIssueOnDate) {
                    if (getResources().getBoolean(R.bool.archive_search_no_issue_on_date_warning)) {
                            Toast.makeText(KioskActivity.this, R.string.no_issue_on_date, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        // Cleared on the calling thread at once, so gallery edge loads can start again.
        loadingContent = false;
        // Given the list as received, so a pending URI target can find its catalog.
        intentHandler.handleUriTarget(this, new HandleClickCallback(), provisionals);
    }

    
    @Override
    public void filterAndSort(List<Provisional> provisionals) {
       weedOutProvisionals(provisionals);
       rearrangeProvisionals(provisionals);
    }    

    /**
     * Downloads each catalog's front-page image into storage and then deletes cached images that
     * this run did not refresh; the result is the number of bytes written.
     */
    private static class DownloadKioskImagesTask extends AsyncTask<Object, Integer, Long> {
        
        /**
         * Progress is logged for every third item, and for each item once any data has been
         * written.
         */
        private static final int BETWEEN_UPDATES = 3;
        
        private final Context context;
        private final CacheManager cacheManager;
        private final long startTime;
        private final Storage storage;
        /**
         * Set once any write returns more than zero bytes and never cleared, so from then on every
         * item is logged.
         */
        private volatile Boolean downloadedData = false;
        private int updates = 0;
        
        public DownloadKioskImagesTask(AbstractServerActivity activity) {
            this.context = activity.getApplicationContext();
            this.cacheManager = new CacheManager(context, context.getString(R.string.kiosk_cache_filename));
            // Taken when the task is built, so every file updated during this run counts as newer
            // and is kept by getPathsOlder.
            this.startTime = System.currentTimeMillis();
            this.storage = Storage.getStorage(context);
            SharedPreferences prefs = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
            String storageString = prefs.getString("storage_location", "EXTERNAL");
            // The online-storage toast is shown only when the storage in use is online storage but
            // the saved preference does not say ONLINE; every other case returns here.
            if (storageString.equals("ONLINE") || !(storage instanceof OnlineStorage)) {
                return;
            }
            // The values array and the labels array are read by the same index; an unknown
            // preference value falls back to index 0.
            String[] values = context.getResources().getStringArray(R.array.storage_locations_values);
            int storageIndex = 0;
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(storageString)) {
                    storageIndex = i;
                    break;
                }
            }
            String[] storageLocations = context.getResources().getStringArray(R.array.storage_locations);
            showToast(activity, storageLocations[storageIndex]);
        }

        private void showToast(final AbstractServerActivity activity, final String storageLocation) {
            // The toast is posted to the activity's handler, so it is shown on the UI thread.
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(activity, context.getString(R.string.using_online_storage, storageLocation), Toast.LENGTH_LONG);
                    toast.show();                    
                }
            });            
        }
        
        @Override
        protected Long doInBackground(Object... items) {
            
            long writtenDataSize = 0;

            // The same image variant, chosen from the screen resources, is used for every local
            // front-page path.
            Bitmaps frontPageID = Screen.getImageID(context.getResources());
            Log.d(TAG, context.getString(R.string.log_debug_available_size, items.length));
            for (Object item : items) {
                // Items that are not Provisional objects are skipped and not counted in updates.
                if(item instanceof Provisional) {
                    Provisional provisional = (Provisional) item;
                    String file = provisional.getLocalFrontpage(context, frontPageID);

                    //  Downloads the front page
                    try {
                        long written = storage.writeFile(URLHelper.getInputStream(provisional.getOnlineFrontPage()), file);
                        if (written > 0) {
                            writtenDataSize += written;
                            downloadedData = true;
                        }
                        // Every item that did not throw is marked in the cache, even when zero
                        // bytes were written, so getPathsOlder keeps it; an item whose write threw
                        // is not marked and can be deleted below.
                        cacheManager.update(file);
                    } catch (IOException e) {
                        Log.e(TAG, context.getString(R.string.log_error_writing_data), e);
                    }
                    if (updates % BETWEEN_UPDATES == 0 || downloadedData) {
                        Log.d(TAG, context.getString(R.string.log_debug_status_for_download, updates));
                    }
                    updates++;
    
                    // Cancelling stops the download loop and skips the cleanup of old files below,
                    // as the items not reached yet still look old.
                    if (isCancelled()) {
                        break;
                    }
                }
            }
            
            //  Deletes old files
            List<String> filesForDeletion = isCancelled() ? new ArrayList<String>() : cacheManager.getPathsOlder(startTime);
            Log.d(TAG, context.getString(R.string.log_debug_files_for_deletion, filesForDeletion.size()));
            
            for (String file : filesForDeletion) {
                // A file that cannot be deleted stays in the cache and is offered for deletion
                // again on the next run.
                boolean result = storage.deleteFile(file);
                
                if (!result) {
                    Log.w(TAG, context.getString(R.string.log_warn_kiosk_file_not_deleted, file));
                } else {
                    cacheManager.remove(file);
                }
            }
            
            // Saves the cache index, including the timestamps updated in this run.
            cacheManager.store();
            return writtenDataSize;
        }
        
        @Override
        protected void onPostExecute(Long result) { 
            // Integer division of the byte total by the one_kilo resource value, so for example
            // 2600 bytes over 1024 reports 2.
            String message = String.format(context.getString(R.string.done_downloading_kioskview), result/context.getResources().getInteger(R.integer.one_kilo));
            Log.d(TAG, message);
        }
        
        
    }
    
    
    /**
     * The comparator class name comes from a string resource and is built by reflection; when no
     * instance is returned the order is left as is, and the reverse step still runs when
     * configured.
     */
    public void rearrangeProvisionals (List<Provisional> provisionals) {
        Context context = getApplicationContext();
        Object object = ActivityUtility.newInstance(context, context.getString(R.string.kiosk_sorting_comparator));
        if (object != null) {
            KioskContentSorter comparator = (KioskContentSorter) object;
            comparator.setContext(context);
            Collections.sort(provisionals, comparator);
        }
        if (getResources().getBoolean(R.bool.reverse_kiosk_gallery)) {
            Collections.reverse(provisionals);
        }
    }
    
    

    /**
     * Filters in place: a null or empty customer or folder matches everything, otherwise the
     * catalog's value must be equal. With customer set and folderId empty, only catalogs of that
     * customer remain.
     */
    public void weedOutProvisionals(List<Provisional> provisionals) {
        ArrayList<Provisional> temporaryProvisionalList = new ArrayList<Provisional>();
        boolean ignoreCustomer = ((customer == null) || (customer.length() == 0));
        boolean ignoreFolderId = ((folderId == null) || (folderId.length() == 0));
        for (Provisional provisional : provisionals) {
            if ((ignoreCustomer || (customer.equals(provisional.getCustomer()))) && 
                    (ignoreFolderId || (folderId.equals(provisional.getFolderId())))) {
                temporaryProvisionalList.add(provisional);
            }
        }
        provisionals.clear();
        provisionals.addAll(temporaryProvisionalList);
    }

    /**
     * The generic kiosk entry is always disabled; each kiosk tab entry is disabled only when its
     * tab number matches this screen's tab.
     */
    private void disableKioskMenuItem(Menu menu) {
        MenuItem kioskItem = menu.findItem(R.id.menu_kiosk);
        if (kioskItem != null) {
            kioskItem.setEnabled(false);
        }
        
        List<Integer> kioskMenus = ResourcesUtilities.getArrayResourceIDs(getApplicationContext(), R.array.kiosk_menu_reference);
        int[] kioskNumbers = getResources().getIntArray(R.array.kiosk_menu_tab_bar_number);
        // Menu entries and tab numbers pair by index. With tab 1, numbers {0, 1} and three
        // entries, the second entry is disabled and the third, falling back to 0, stays enabled.
        for (int i=0; i<kioskMenus.size(); i++) {
            int number;
            if (i < kioskNumbers.length) {
                number = kioskNumbers[i];
            } else {
                // If we have looked at all kiosk numbers, we assume we are looking at Kiosks 0.
                number = 0;
            }
            kioskItem = menu.findItem(kioskMenus.get(i));
            if (kioskItem != null) {
                // kioskTabNumber is unboxed here, so the comparison is by value.
                kioskItem.setEnabled(kioskTabNumber != number);
            }
        }
    }

    private void showSpinnerIfDownloading() {
        if (provisionalsOutDated()) {
            setSpinnerState(true);
        }
    }

    /**
     * The list counts as outdated when empty or when the last download for this customer and
     * folder is older than the limit checked in Provisional.
     */
    private boolean provisionalsOutDated() {
        return provisionals.isEmpty() || Provisional.exceedLastDownloadTime(this, customer, folderId);
    }
    
    private void setupArchiveMenuItem(Menu menu) {
        // Archive entries are only made visible and enabled here, never hidden, so the menu
        // resource decides their default state.
        if (getResources().getBoolean(R.bool.archive_enabled)) {
            MenuItem archiveItem = menu.findItem(R.id.menu_archive);
            if (archiveItem != null) {
                archiveItem.setVisible(true);
                archiveItem.setEnabled(true);
            }
        }
        if (getResources().getBoolean(R.bool.archive_search_enabled) ||
                getResources().getBoolean(R.bool.extended_search_enabled)) {
            MenuItem archiveSearchItem = menu.findItem(R.id.menu_archive_search);
            if (archiveSearchItem != null) {
                archiveSearchItem.setVisible(true);
                archiveSearchItem.setEnabled(true);
            }
            MenuItem kioskToLatestItem = menu.findItem(R.id.menu_kiosk_to_latest);
            if (kioskToLatestItem != null) {
                kioskToLatestItem.setVisible(true);
                kioskToLatestItem.setEnabled(true);
            }
        }
    }

    @Override
    protected void setupRegionMenuItem(Menu menu) {
        MenuItem regionItem = menu.findItem(R.id.menu_region);
        if (regionItem != null) {
            regionItem.setEnabled(getResources().getBoolean(R.bool.use_region_slider));
            regionItem.setVisible(getResources().getBoolean(R.bool.use_region_slider));
        }
    }

    private void setupCatalogGalleryFragment(Resources res) {
        // Height is a fraction of the display height and width follows the thumbnail ratio. For a
        // 1000 px tall display, a 0.5 fraction and a 0.75 ratio, the result is 500 by 375 px.
        final float scaleFactor = calculateFrontPagesScaleFactor(res);
        height = (int) (getDisplayMetrics().heightPixels * scaleFactor);
        float ratio = UIHelper.calculateThumbWHRatio(res);
        width = (int) (height * ratio);
        // Titles are shown only when there is more than one catalog source.
        boolean showTitle = !getResources().getBoolean(R.bool.single_catalog);
        boolean reverseGallery = getResources().getBoolean(R.bool.reverse_kiosk_gallery);
        imageGalleryFragment = ImageGalleryFragment.newInstance(provisionals, galleryLayoutId, galleryItemLayoutId, width, height, showTitle, reverseGallery);
    }
    
    private void addGalleryFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.gallery_fragment);
        // Replaces the fragment only when the container holds a different one, so repeated onStart
        // calls do not recreate it.
        if (fragment != imageGalleryFragment) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.gallery_fragment, imageGalleryFragment, "com.reader.velrotor.gallery_fragment");
            fragmentTransaction.commit();
        }
    }
    
    private void removeGalleryFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("com.reader.velrotor.gallery_fragment");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
    }

    /**
     * Switches between the standard and alternative gallery layouts and rebuilds the gallery
     * fragment with the same list and sizes, then reloads the catalogs to fill it.
     */
    private void replaceGalleryFragment() {
        boolean showTitle = !getResources().getBoolean(R.bool.single_catalog);
        boolean reverseGallery = getResources().getBoolean(R.bool.reverse_kiosk_gallery);
        if (galleryLayoutId == R.layout.image_gallery) {
            galleryLayoutId = R.layout.image_gallery_alternative;
            galleryItemLayoutId = R.layout.kiosk_view_item_alternative;
        } else {
            galleryLayoutId = R.layout.image_gallery;
            galleryItemLayoutId = R.layout.kiosk_view_item;
        }
        imageGalleryFragment.destroy();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(imageGalleryFragment);
        // The field is reassigned before setupUpdateObservers runs, so the section observer is
        // attached to the new fragment rather than the destroyed one.
        imageGalleryFragment = ImageGalleryFragment.newInstance(provisionals, galleryLayoutId, galleryItemLayoutId, width, height, showTitle, reverseGallery);
        if (sectionFragment != null) {
            setupUpdateObservers();
        }
        fragmentTransaction.add(R.id.gallery_fragment, imageGalleryFragment, "com.reader.velrotor.gallery_fragment");
        fragmentTransaction.commit();
        // A fresh download is started, which interrupts any running availability thread.
        triggerProvisionalDownload();
    }
    
    /**
     * Same rule as calculateSectionPagesScaleFactor but with the front-page dimensions:
     * reflections use one fixed fraction, otherwise the fraction depends on orientation.
     */
    private float calculateFrontPagesScaleFactor(Resources res) {
        float scaleFactor;
        if (createReflectedBitmaps) {
            scaleFactor = res.getFraction(R.dimen.kiosk_image_fraction, 1, 1);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                scaleFactor = res.getFraction(R.dimen.image_size_when_no_reflection_landscape, 1, 1);
            } else {
                scaleFactor = res.getFraction(R.dimen.image_size_when_no_reflection_portrait, 1, 1);
            }
        }
        return scaleFactor;
    }
    
    /**
     * Section thumbnails use their own fractions with the same selection rules as the front pages.
     */
    private float calculateSectionPagesScaleFactor(Resources res) {
        float scaleFactor;
        if (createReflectedBitmaps) {
            scaleFactor = res.getFraction(R.dimen.kiosk_section_image_fraction, 1, 1);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                scaleFactor = res.getFraction(R.dimen.section_size_when_no_reflection_landscape, 1, 1);
            } else {
                scaleFactor = res.getFraction(R.dimen.section_size_when_no_reflection_portrait, 1, 1);
            }
        }
        return scaleFactor;
    }

    /**
     * Built only when the layout has a sections container; the saved section catalog, if any, is
     * restored, and the observers make gallery selection drive the section view.
     */
    private void setupSectionGalleryFragment(Resources resources, Bundle savedInstanceState) {
        View sectionsContainer = findViewById(R.id.gallery_fragment_sections);
        if (sectionsContainer != null) { // Is null if we don't want sections
            int imageHeight;
            int imageWidth;
            Provisional provisional = (Provisional) ActivityUtility.get(null, savedInstanceState, "com.velrotor.reader.provisional");
            float scaleFactor = calculateSectionPagesScaleFactor(resources);
            imageHeight = (int) (getDisplayMetrics().heightPixels * scaleFactor);
            float ratio = UIHelper.calculateThumbWHRatio(resources);
            imageWidth = (int) (imageHeight * ratio);
            sectionFragment = ImageViewDialogFragment.newInstance(provisional, imageWidth, imageHeight);
            setupUpdateObservers();
            FragmentTransaction sectionFragmentTransaction = getSupportFragmentManager().beginTransaction();
            sectionFragmentTransaction.replace(R.id.gallery_fragment_sections, sectionFragment, "com.reader.velrotor.gallery_fragment_sections");
            sectionFragmentTransaction.commit();
        }
    }

    /**
     * Saves the user's answer about downloading on mobile networks and turns off that dialog for
     * later.
     */
    private void saveDialogChoice(boolean answer) {
        SharedPreferences preferences = getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("download_on_mobile_network", answer);
        editor.putBoolean("see_mobile_network_dialog", false);
        editor.commit();
    }

    /**
     * Called from onCreate and onNewIntent, so the title from a new intent is shown; without the
     * compat bar the action bar is removed.
     */
    private void setupActionBar() {
        if (showActionBar) {
            Compatibility.get().setupActionBar(this, title);
            ActivityUtility.addIndeterminateProgress(this);
            final boolean showIcon =  getResources().getBoolean(R.bool.actionbar_use_icons);
            setupContactButton(showIcon);
            setupInfoButton(showIcon);
            setupHelpButton();
        } else {
            Compatibility.get().removeActionBar(this);
        }
    }

    /**
     * The contact button is added only when enabled in resources, and shows an icon when showIcon
     * is true.
     */
    private void setupContactButton(boolean showIcon) {
        if (getResources().getBoolean(R.bool.kiosk_actionbar_button_contact)) {
           View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startContactPage();
                }
            };
            // The contact button is added with no icon resource, only its text and id.
            ActivityUtility.addViewToActionBar(this, 0, getString(R.string.contact), R.id.actionbar_contact, listener, false, true, 0, showIcon);
        }
    }

    /**
     * The info button opens the info web page and uses the info icon when icons are enabled.
     */
    private void setupInfoButton(boolean showIcon) {
        if (getResources().getBoolean(R.bool.kiosk_actionbar_button_info)) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebPageActivity.startWebPageAsInfo(KioskActivity.this);
                }
            };
            ActivityUtility.addViewToActionBar(this, R.drawable.sub_honeycomb_actionbar_info_icon, getString(R.string.info), R.id.action_bar_info, listener, false, true, 0, showIcon);
        }
    }

    /**
     * The help button is always added as text, whatever the action bar icon setting.
     */
    private void setupHelpButton() {
        if (getResources().getBoolean(R.bool.kiosk_actionbar_button_help)) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startHelpPage();
                }
            };
            ActivityUtility.addViewToActionBar(this, 0, getString(R.string.help), R.id.actionbar_help, listener, false, true, 0, false);
        }
    }

    /**
     * Wires the RSS list fragment only when the layout contains one, giving it a delegate and the
     * kiosk item layout.
     */
    private void setupRssListFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.rss_list_fragment);
        if (fragment != null) {
            RSSListFragment rssListFragment = (RSSListFragment) fragment;
            RSSListFragmentDelegate delegate = new RSSListFragmentDelegate(this);
            rssListFragment.setRSSListFragmentDelegate(delegate);
            rssListFragment.setItemLayout(R.layout.kiosk_rss_list_item);
        }
    }

    /**
     * Same wiring as setupRssListFragment, for the image RSS fragment.
     */
    private void setupImageListFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.rss_image_fragment);
        if (fragment != null) {
            ImageListFragment imageListFragment = (ImageListFragment) fragment;
            ImageRSSListFragmentDelegate delegate = new ImageRSSListFragmentDelegate(this);
            imageListFragment.setImageRSSListFragmentDelegate(delegate);
            imageListFragment.setItemLayout(R.layout.kiosk_rss_list_item);
        }
    }



    /**
     * Gallery updates that carry a Provisional are forwarded to the section fragment on the UI
     * thread; other objects are ignored.
     */
    private void setupUpdateObservers() {
        imageGalleryFragment.addUpdateObserver(new UpdateObserver() {
            @Override
            public void update(final Object object) {
                if (object instanceof Provisional) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            sectionFragment.update((Provisional) object);
                        }
                    });
                }
            }
        });
    }

    
    
    private static class ImageRSSListFragmentDelegate implements com.velrotor.reader.fragments.ImageRSSListFragmentDelegate {

        /**
         * The activity is held through a soft reference; once it has been cleared, showDetails
         * does nothing.
         */
        SoftReference<AbstractServerActivity> softReference;
        
        public ImageRSSListFragmentDelegate(AbstractServerActivity activity) {
            this.softReference = new SoftReference<AbstractServerActivity>(activity);
        }
        
        @Override
        public void showDetails(RSSImageItem rssImageItem) {
            AbstractServerActivity activity = softReference.get();
            if (activity != null) {
                if (activity.getResources().getBoolean(R.bool.rss_image_enabled)) {
                    ImageRSSListActivity.startImageRSSActivity(activity);
                }
            }
        }
    }

    private static class RSSListFragmentDelegate implements com.velrotor.reader.fragments.RSSListFragmentDelegate {

        SoftReference<AbstractServerActivity> softReference;
        
        public RSSListFragmentDelegate(AbstractServerActivity activity) {
            this.softReference = new SoftReference<AbstractServerActivity>(activity);
        }
        
        @Override
        public void showDetails(RSSListItem rssListItem) {
            AbstractServerActivity activity = softReference.get();
            if (activity != null) {
                if (activity.getResources().getBoolean(R.bool.full_rss_enabled)) {
                    FullRSSListActivity.startFullRSSActivity(activity, null, rssListItem);
                } else {
                    String url = rssListItem.getUrl();
                    if (url != null) {
                        WebPageActivity.startWebPageActivity(activity, url);
                    } else {
                        Log.e(TAG, activity.getString(R.string.log_error_opening_rss_list_item));
                    }
                }
            }
        }
    }

    public void showRegionChooserDialog() {
        // A new chooser is made each time and kept in the field so onPause can dismiss it.
        regionDialogFragment = new RegionSelectorFragment();
        regionDialogFragment.show(getSupportFragmentManager(), "com.velrotor.reader.region_slider_fragment");
    }
    
    private void showArchiveDateChooserDialog() {
        // The date range runs from the first archive date in resources to today, with today
        // preselected; the chosen date loads that day's catalogs for the current customer and
        // folder.
        Resources resources = getResources();
        Calendar firstPossibleDate = DateHelper.createFirstArchiveCalendar(resources);
        Calendar toDayCalendar = Calendar.getInstance();
        
        boolean forceDateSlider = resources.getBoolean(R.bool.use_date_slider);

            DialogFragment dialogFragment = DateChooserFactory.getDateChooser(
                    forceDateSlider, firstPossibleDate, toDayCalendar, toDayCalendar,
                    (new OnDateChosenListener() {
                        public void onDateChosen(int year, int month, int day) {
                            loadAvailableData(customer, folderId, year, month, day);                                    
                        }
                    }));
            dialogFragment.setCancelable(true);
            dialogFragment.show(getSupportFragmentManager(), "ARCHIVE_DATE_CHOOSER");
        
        // The archive event is tracked as soon as the chooser is shown, before any date is chosen.
        AnalyticsUtilities.getTracker().trackArchive();
    }
    
    public void triggerProvisionalDownload() {
        // Any running availability download is interrupted before a new one starts, so an older
        // result cannot arrive after this one.
        stopAvailableDownloadThread();
        // Loads for the current customer and folder, with the start-up date from getDate and no
        // bias.
        loadAvailableData(customer, folderId, getDate(), Bias.EMPTY);
    }

    /**
     * Sets the spinner and loadingContent before the thread starts; provisionalsReady clears both
     * when the result arrives.
     */
    private void loadAvailableData(String customer, String folderID, String date, Bias bias){
        setSpinnerState(true);
        loadingContent = true;
        // A running download is stopped first, so its older result cannot replace this one's.
        stopAvailableDownloadThread();
        availableDownloadThread = new Thread(new AvailableDataDownloader(this, customer, folderID, date, bias));
        availableDownloadThread.start();
    }

    /**
     * Only a live thread is interrupted; the reference stays set until the next load replaces it.
     */
    private void stopAvailableDownloadThread() {
        if (availableDownloadThread != null) {
            if (availableDownloadThread.isAlive()) {
                availableDownloadThread.interrupt();
            }
        }
    }

    /**
     * Builds the date string from the mysql_date format with zero-padded month and day, then loads
     * with a null bias.
     */
    private void loadAvailableData(String customer, String folderId, int year, int monthOfYear, int dayOfMonth) {
        String monthString = StringHelper.addLeadingZero(monthOfYear);
        String dayString = StringHelper.addLeadingZero(dayOfMonth);
        String date = getString(R.string.mysql_date, year, monthString, dayString);
        loadAvailableData(customer, folderId, date, null);
    }
        
    /**
     * Returns an empty string unless the archive start-up catalog is enabled, in which case it
     * gives today's date with the year offset from resources subtracted.
     */
    private String getDate(){
        String date = "";

        if(getResources().getBoolean(R.bool.start_up_archive_catalog)){ 
            Calendar calendar          = Calendar.getInstance();

            int subtractYear           = getApplicationContext().getResources().getInteger(R.integer.kiosk_start_year_offset);
            // Calendar counts months from zero, so one is added to get the calendar month number.
            String monthString         = StringHelper.addLeadingZero(calendar.get(Calendar.MONTH) + 1);
            String dayString           = StringHelper.addLeadingZero(calendar.get(Calendar.DATE));
            int year                   = calendar.get(Calendar.YEAR) - subtractYear;

            // The year is taken again after moving the date forward, as the move can cross into a
            // new year.
            if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
                calendar.add(Calendar.DATE, 1); // If today is a Saturday, we use tomorrow
                year                = calendar.get(Calendar.YEAR) - subtractYear;
                monthString         = StringHelper.addLeadingZero(calendar.get(Calendar.MONTH) + 1);
                dayString           = StringHelper.addLeadingZero(calendar.get(Calendar.DATE));
            }

            date = getApplicationContext().getString(R.string.mysql_date, year, monthString, dayString);
        }

        return date;
    }


    private void handleIntent(Intent intent, Bundle inState) {
        // With no network a toast is shown and finish is called, but the method still goes on
        // reading the intent.
        if (NetworksUtility.noNetworkAvailable(this)) {
            Log.d(TAG, getString(R.string.no_network));
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            finish();
        }
        // Each value is read from the intent or the saved state through ActivityUtility.get, with
        // the given default when neither has it.
        customer = ActivityUtility.get(intent, inState, "com.velrotor.reader.customer_prefix", null);
        if (customer == null) {
            customer = StringHelper.getCustomerPrefix(getApplicationContext());
        }
        folderId = ActivityUtility.get(intent, inState, "com.velrotor.reader.folder_id", null);
        
        if (folderId == null) {
            folderId = StringHelper.getFolderId(getApplicationContext());
        }
        determineKioskNumber(intent, inState);
        title = ActivityUtility.get(intent, inState, "com.velrotor.reader.action_bar_title", null); 
        if (title == null) {
            // Without an explicit title, a title resource id from the intent or state is used,
            // defaulting to the kiosk title.
            int titleId = ActivityUtility.get(intent, inState, "com.velrotor.reader.title_id", R.string.action_bar_kiosk);
            title = getString(titleId);
        }
        showingSpinner = ActivityUtility.get(intent, inState, "com.velrotor.reader.showing_spinner", false);
        galleryLayoutId = ActivityUtility.get(getIntent(), inState, "com.velrotor.reader.layout_value", R.layout.image_gallery);
        galleryItemLayoutId = ActivityUtility.get(getIntent(), inState, "com.velrotor.reader.item.layout_value", R.layout.kiosk_view_item);
        
        // Restores the spinner so a download still running across recreation stays visible.
        setSpinnerState(showingSpinner);
        selectedPosition = ActivityUtility.get(intent, inState, "com.velrotor.reader.selected_position", -1);
        
        intentHandler.handleIntent(this, intent);
        startLinkedView(intent);
        
        // Catalogs from the intent or saved state are loaded, then filtered and sorted with the
        // customer and folder just read.
        loadProvisionalsFromSavedInstanceState(intent, inState);
        
        filterAndSort(provisionals);
    }
    
    /**
     * A view link (velrotor://view?name=…) starts the activity its name maps to, when that class
     * exists; an unknown name leaves the user here. A new handler reads only this intent.
     */
    private void startLinkedView(Intent intent) {
        String className = new IntentHandler().getActivity(intent, this);
        if (className != null) {
            try {
                startActivity(new Intent(this, Class.forName(className)));
            } catch (ClassNotFoundException e) {
                Log.w(TAG, getString(R.string.log_error_starting_class, className), e);
            }
        }
    }

    private void determineKioskNumber(Intent intent, Bundle inState) {
        // Defaults to tab 0 when neither the intent nor the saved state carries a tab number.
        this.kioskTabNumber = ActivityUtility.get(intent, inState, "com.velrotor.reader.kiosk_tab_number", 0);
    }

    /**
     * The handler class is named in a string resource; when it is missing or not a
     * KioskCustomHandler, a handler that does nothing is used, so later calls need no null check.
     */
    private void setupKioskCustomHandler() {
        Object customHandler = ActivityUtility.newInstance(getApplicationContext(), getApplicationContext().getString(R.string.kiosk_custom_handler));
        if (customHandler instanceof KioskCustomHandler) {
            kioskCustomHandler = (KioskCustomHandler) customHandler;
        } else {
            kioskCustomHandler = new KioskCustomHandler() {
                @Override
                public void onResume(KioskActivity kioskActivity) {}
                
                @Override
                public void handleNewIntent(KioskActivity kioskActivity, Intent intent) {}
            };
        }
    }

    /**
     * Catalogs passed in the intent take precedence; the saved state is read only when the intent
     * had none, and then i is still 0. The list is replaced only when something was found, so an
     * empty result keeps the current list.
     */
    private void loadProvisionalsFromSavedInstanceState(Intent intent, Bundle inState) {
        List<Provisional> temporaryProvisionalList = new ArrayList<Provisional>();
        int i = 0;
        while (intent != null
                && intent.getSerializableExtra("com.velrotor.reader.provisional" + i) != null) {
            temporaryProvisionalList.add((Provisional) intent.getSerializableExtra("com.velrotor.reader.provisional" + i));
            i++;
        }
        if (temporaryProvisionalList.isEmpty()) {
            while (inState != null
                    && inState.getSerializable("com.velrotor.reader.provisional" + i) != null) {
                temporaryProvisionalList.add((Provisional) inState.getSerializable("com.velrotor.reader.provisional" + i));
                i++;
            }
        }
        if (!temporaryProvisionalList.isEmpty()) {
            synchronized (provisionals) {
                provisionals.clear();
                provisionals.addAll(temporaryProvisionalList);
            }
        }
    }

    /**
     * Records which catalog OpenProvisional is opening, for the dialog callbacks below.
     */
    private class HandleClickCallback implements OpenProvisional.OpenProvisionalCallback {

        @Override
        public void setClickedItem(Provisional provisional) {
            clickedProvisional = provisional;
        }
    }
    
    @Override
    public void setChecked(int which, boolean checked) {
        remember = checked;
    }

    @Override
    public void onPositiveClick(String tag) {
        super.onPositiveClick(tag);
        // Re-download: the stored catalog is looked up and deleted, then downloaded again; this
        // runs on the UI thread through the handler.
        if ("ALERT_RE_DOWNLOAD".equals(tag)) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getApplicationContext());
                    CatalogID catalogID = databaseHelper.getCatalog(clickedProvisional.getCustomer(), clickedProvisional.getCatalog());
                    CatalogID.deleteCatalog(getApplicationContext(), null, catalogID);
                    OpenProvisional.startCatalogDownload(KioskActivity.this, clickedProvisional, 1, true, true);
                }
            });
        } else if ("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG".equals(tag)) {
            // The answer is saved only when the remember box was checked; the download starts
            // either way and the dialog is dismissed.
            if (remember) {
                saveDialogChoice(true);
            }
            OpenProvisional.startCatalogDownload(this, clickedProvisional);
            DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");
            dialogFragment.dismiss();
        }
    }

    @Override
    public void onNegativeClick(String tag) {
        super.onNegativeClick(tag);
        if ("ALERT_RE_DOWNLOAD".equals(tag)) {
            // Declining the re-download posts a StartSpreadActivity runnable for the clicked
            // catalog.
            getHandler().post(new SpreadActivity.StartSpreadActivity(this, clickedProvisional, null, 1));
        } else if ("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG".equals(tag)) {
            if (remember) {
                // Refusing the mobile download saves no when remember is checked, clears the
                // spinner set by onItemClick and dismisses the dialog.
                saveDialogChoice(false);
            }
            setSpinnerState(false);
            DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");
            dialogFragment.dismiss();
        }
    }

    /**
     * A passed intent is retargeted at this activity and keeps its extras; the starting extra
     * decides whether onCreate starts the front-page image download.
     */
    public static Intent getKioskActivityIntent(Activity activity, Intent intent, boolean shouldDownloadPages) {
        if (intent != null) {
            intent.setClass(activity, KioskActivity.class);
        } else {
            intent = new Intent(activity, KioskActivity.class);
        }
        intent.putExtra("com.velrotor.reader.starting", shouldDownloadPages);
        return intent;
    }

    public static void startKioskActivity(Activity activity, Intent intent, boolean shouldDownloadPages) {
        Intent kioskActivityIntent = getKioskActivityIntent(activity, intent, shouldDownloadPages);
        // setFlags replaces any flags the passed intent already had with clear-top and single-top.
        kioskActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(kioskActivityIntent);
    }
    
    public static void startKioskActivity(Activity activity, Intent intent, boolean shouldDownloadPages, int flags) {
        // Uses the empty string resource for both customer and folder, and tab 0.
        String empty = activity.getString(R.string.empty);
        startKioskActivity(activity, intent, shouldDownloadPages, flags, empty, empty, 0);
    }
    
    public static void startKioskActivity(Activity activity, Intent intent, boolean shouldDownloadPages, int flags, final String customer, final String folderId, final int kioskTabNumber) {
        // Passes a null title, so handleIntent falls back to the title id or the default kiosk
        // title.
        startKioskActivity(activity, intent, shouldDownloadPages, flags, customer, folderId, kioskTabNumber, null);
    }
    
    /**
     * The flags are added to those already on the intent, unlike the three-argument overload,
     * which replaces them.
     */
    public static void startKioskActivity(Activity activity, Intent intent, boolean shouldDownloadPages, int flags, final String customer, final String folderID, final Integer kioskTabNumber, final String kioskTitle) {
        Intent kioskIntent = getKioskActivityIntent(activity, intent, shouldDownloadPages);
        kioskIntent.putExtra("com.velrotor.reader.customer_prefix", customer);
        kioskIntent.putExtra("com.velrotor.reader.folder_id", folderID);
        kioskIntent.putExtra("com.velrotor.reader.kiosk_tab_number", kioskTabNumber);
        kioskIntent.putExtra("com.velrotor.reader.action_bar_title", kioskTitle);
        kioskIntent.addFlags(flags);
        activity.startActivity(kioskIntent);
    }

    /**
     * Starts the kiosk with image download requested and the clear-top, single-top flags.
     */
    public static void start(Activity activity, Intent intent) {
        startKioskActivity(activity, intent, true);
    }
    
    public static void start(Activity activity, final String customer, final String folderId, final Integer kioskTabNumber, final String kioskTitle) {
        // Builds a fresh intent with image download requested, the given filters, tab number and
        // title, and clear-top plus single-top flags.
        startKioskActivity(activity, null, true, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, customer, folderId, kioskTabNumber, kioskTitle);
    }

}
