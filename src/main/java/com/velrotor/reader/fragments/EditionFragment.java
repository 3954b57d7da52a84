/*
 * Shows one edition's title, date and image in a fragment declared in a layout, picking that
 * edition out of a parent folder either by position or by id. onInflate reads the XML attributes,
 * and setFolder or setSavedInstanceState then resolves the edition through findFolder.
 * dataStructureChanged fills whichever views exist and starts an image download. The download
 * callback resizes the image view to the bitmap's aspect ratio and sets the bitmap as its
 * background on the activity's handler. onPause cancels a running download and removes the
 * background.
 */
package com.velrotor.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.StructureEditionActivity;
import com.velrotor.reader.activityhelper.StructureFragment;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.fragments.helper.DownloadImageTask;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.DateHelper;

import java.lang.ref.SoftReference;

public class EditionFragment extends DialogFragment implements StructureFragment, DownloadImageTask.Notify {

	private static final String TAG = EditionFragment.class.toString();
	/**
	 * The activity is held softly, so every use calls get() and skips the work when it returns
	 * null.
	 */
	private SoftReference<StructureEditionActivity> activitySoftReference;
	private int layoutId;
	private String folderId;
	/**
	 * A value of -1 means no index was configured, and the edition is found by folderId instead.
	 */
	private int index;
	private Edition folder;
	private DownloadImageTask downloadImageTask;
	private TextView titleView;
	private TextView dateView;
	private String dateFormat;
	private StructureEditionActivity.Action action;
	private ImageView imageView;
	private Context context;
	private int width;
	
	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		StructureEditionActivity editionActivity = (StructureEditionActivity)activity;
		this.activitySoftReference = new SoftReference<StructureEditionActivity>(editionActivity);
		this.context = activity.getApplicationContext();
		// Screen width in pixels, passed to each DownloadImageTask as its target width.
		width = editionActivity.getDisplayMetrics().widthPixels;

		TypedArray styledAttributes = activity.obtainStyledAttributes(attrs, R.styleable.EditionArguments);
		folderId = styledAttributes.getString(R.styleable.EditionArguments_editionFolderId);
		// Falls back to single_edition_layout when the attribute is absent.
		layoutId = styledAttributes.getResourceId(R.styleable.EditionArguments_editionLayout, R.layout.single_edition_layout);
		action = StructureEditionActivity.getAction(styledAttributes.getString(R.styleable.EditionArguments_editionAction));
		dateFormat = styledAttributes.getString(R.styleable.EditionArguments_editionDateFormat);
		
		// Index is an alternative to the folder id for selecting the folder
		index = styledAttributes.getInt(R.styleable.EditionArguments_editionIndex, -1);
		styledAttributes.recycle();
		
		// Index and folder id are mutually exclusive, and configuring both throws. An empty id
		// counts as unset.
		if (index >= 0 && folderId != null && folderId.length() > 0) {
			throw new InvalidConfigurationException(context.getString(R.string.log_error_edition_fragment_setup, TAG));
		}
		if (dateFormat == null) {
			dateFormat = context.getString(R.string.default_edition_fragment_date);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		stopDownload();
		Compatibility.get().setViewBackgroundDrawable(imageView, null);
	}
	
	/**
	 * The key joins index and folder id so several of these fragments in one activity save under
	 * distinct keys; for example, index 2 with no folder id gives
	 * "com.velrotor.reader.model.content.edition2null".
	 */
	private String getKey() {
		return "com.velrotor.reader.model.content.edition" + index + folderId;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The resolved edition is stored under getKey(), and setSavedInstanceState reads it back
		// with the same key. This only matches if index and folderId were already read in
		// onInflate.
		outState.putSerializable(getKey(), folder);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(layoutId, container, false);
		titleView = (TextView)view.findViewById(R.id.title);
		dateView = (TextView)view.findViewById(R.id.date);
		imageView = (ImageView)view.findViewById(R.id.image);
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StructureEditionActivity editionActivity = activitySoftReference.get();
				if (editionActivity != null) {
					editionActivity.startNext(editionActivity, folder, action);
				}
			}
		});
		
		// The edition may be resolved before the views exist. In that case this fills them now,
		// and dataStructureChanged skips any view that is still null.
		if (folder != null) {
			dataStructureChanged();
		}
		
		return view;
	}
	
	@Override
	public void setFolder(Edition folder) {
		findFolder(folder);
	}

	@Override
	public void dataStructureChanged() {
		if (folder != null) {
			if (titleView != null) {
				titleView.setText(folder.getTitle(context));
			}
			if (dateView != null) {
				// The stored date is reformatted with dateFormat and the locale taken from the
				// custom_locale string resource.
				String date = DateHelper.convertYYYYMMDD2Format(folder.getDate(), dateFormat, getString(R.string.custom_locale));
				dateView.setText(date);
			}
			// startDownload only starts a task when none is pending or running.
			startDownload();
		}
	}
	
	@Override
	public void setSavedInstanceState(Bundle savedInstanceState) {
		Edition folder = (Edition) ActivityUtility.get(null, savedInstanceState, getKey());
		if (folder != null) {
			setFolder(folder);
		}
	}
	
	/**
	 * With an index, only direct children are counted. For example, index 2 over children A, B, C,
	 * D selects C, and with fewer children an error is logged. Without an index, each child's id
	 * is compared to folderId, and a non-matching child is searched recursively before its next
	 * sibling.
	 */
	private void findFolder(Edition folder) {
		if (folder != null) {
			if (index >= 0) {
				int count = 0;
				for (Edition subFolder : folder.getEditions()) {
					if (index == count) {
						this.folder = subFolder;
						break;
					}
					count++;
				}
				if (this.folder == null) {
					Log.e(TAG, context.getString(R.string.log_error_edition_fragment_finding_folder_index, index));
				}
			} else if (folder.hasSubFolders()) {
				for (Edition subFolder : folder.getEditions()) {
					if (subFolder.getId().equals(folderId)) {
						this.folder = subFolder;
						break;
					}
					findFolder(subFolder);
				}
			}
		}
	}
	
	@Override
	public boolean handleDialogClick(String tag, boolean positiveClick) {
		// This fragment shows no dialogs, so it never consumes a click.
		return false;
	}
	
	private void stopDownload() {
		DownloadImageTask downloadImageTask = this.downloadImageTask;
		// Only a task in the RUNNING state is cancelled; a task that is still pending is left
		// alone.
		if (downloadImageTask != null && downloadImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			downloadImageTask.cancel(true);
		}
	}
	
	private void startDownload() {
		DownloadImageTask downloadImageTask = this.downloadImageTask;
		// A task that is pending or running is reused rather than duplicated, so repeated data
		// changes do not start parallel downloads.
		if (downloadImageTask == null || downloadImageTask.getStatus() == AsyncTask.Status.FINISHED) {
			this.downloadImageTask = new DownloadImageTask(context, this, folder, width, 0, null);
			Compatibility.get().startTask(this.downloadImageTask);
		}
	}

	@Override
	public void isDoneDownloadingImage(ImageContainer imageContainer, final Bitmap bitmap) {
		final AbstractServerActivity activity = activitySoftReference.get();
		if (bitmap != null && imageView != null && activity != null) {
			// The view's current size is captured before posting, and the posted block scales
			// against these values.
			final float orgWidth = imageView.getWidth();
			final float orgHeight = imageView.getHeight();
			final float orgAspectRatio = orgWidth / orgHeight;
			activity.getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					float aspectRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
					// The image is fitted inside the view's box while keeping the bitmap's ratio.
					// For a 400x300 view (ratio 1.33) and a 200x300 bitmap (0.67), the view
					// becomes 200x300. For an 800x400 bitmap (2.0), it becomes 400x200.
					if (aspectRatio < orgAspectRatio) {
						imageView.getLayoutParams().width = (int)(orgHeight * aspectRatio);
						imageView.getLayoutParams().height = (int)orgHeight;
					} else {
						imageView.getLayoutParams().width = (int)orgWidth;
						imageView.getLayoutParams().height = (int)(orgWidth / aspectRatio);
					}
					Compatibility.get().setViewBackgroundDrawable(imageView, new BitmapDrawable(activity.getResources(), bitmap));
				}
			});
		}
		
		// Clearing the field lets the next startDownload create a fresh task, whether or not a
		// bitmap arrived.
		downloadImageTask = null;
	}
}
