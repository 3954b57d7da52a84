/*
 * Classifies the device screen from the configuration's size bucket and from display metrics.
 * isBigScreen, which is true for large and extra-large layouts, drives getImageID, getScreenSize
 * and getScreenDeviceType, so for a big screen those three return large thumbnails, LARGE_SCREEN
 * and TABLET together. The other helpers compute the physical diagonal, the orientation and
 * density-scaled sizes, and log the size bucket.
 */
package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velrotor.reader.model.Bitmaps;

@SuppressWarnings("SpellCheckingInspection")
public final class Screen {
    private static final String TAG = Screen.class.toString();

	/**
	 * Each constant carries a numeric value and a short name through getValue and getName.
	 */
	public enum ScreenTypes {
		LARGE_SCREEN(1, "high"),
		MEDIUM_SCREEN(2, "medium"),
		SMALL_SCREEN(3, "small");
		
		private final int type;
		private final String name;

		ScreenTypes(int type, String name) {
			this.type = type;
			this.name = name;
		}
		
		public int getValue() {
			return type;
		}
		public String getName() {
			return name;
		}
	}
	public enum DeviceTypes {
		PHONE(1, "phone"),
		TABLET(2, "tablet");
		
		private final int type;
		private final String name;

		DeviceTypes(int type, String name) {
			this.type = type;
			this.name = name;
		}
		
		public int getValue() {
			return type;
		}
		public String getName() {
			return name;
		}
	}

    /**
     * Static helpers only; the class cannot be created.
     */
    private Screen() {
    }

	@SuppressWarnings("UnusedDeclaration")
    public static boolean isLargeContentScreen(Resources res) {
		Configuration config = res.getConfiguration();
        // The mask keeps only the size bits of screenLayout and drops its other flags.
        int size = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

        // True for normal, large and extra-large; false for small and undefined layouts.
        return ((size == Configuration.SCREENLAYOUT_SIZE_NORMAL) || (size == Configuration.SCREENLAYOUT_SIZE_LARGE) || (size == Configuration.SCREENLAYOUT_SIZE_XLARGE));
    }

    public static boolean isBigScreen(Resources res) {
        Configuration config = res.getConfiguration();
        int size = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

        // Normal-sized screens count as not big.
        return ((size == Configuration.SCREENLAYOUT_SIZE_LARGE) || (size == Configuration.SCREENLAYOUT_SIZE_XLARGE));
    }

    public static Bitmaps getImageID(Resources res) {
    	return Screen.isBigScreen(res) ? Bitmaps.LARGE_THUMBNAIL_PAGE : Bitmaps.THUMBNAIL_PAGE;
    }
    
    @SuppressWarnings("UnusedDeclaration")
	public static double getScreenSizeInInches(DisplayMetrics metrics) {
    	double x = 0.0;
    	double y = 0.0;

    	// The width is divided by xdpi and the height by ydpi; the result is the diagonal in
    	// inches.
    	if(Screen.isInLandscape(metrics)) {
    		x = (double) metrics.widthPixels/metrics.xdpi;
    		y = (double) metrics.heightPixels/metrics.ydpi;
    	} else {
    		x = (double) metrics.heightPixels/metrics.ydpi;
    		y = (double) metrics.widthPixels/metrics.xdpi;
    	}

    	// For example, 1920x1200 pixels at 240 dpi on both axes gives 8 and 5 inches, so sqrt(64 +
    	// 25) is about 9.43 inches.
    	return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    public static ScreenTypes getScreenSize(Resources res) {
    	return Screen.isBigScreen(res) ? ScreenTypes.LARGE_SCREEN : ScreenTypes.SMALL_SCREEN;
    }

    public static DeviceTypes getScreenDeviceType(Resources res) {
    	return Screen.isBigScreen(res) ? DeviceTypes.TABLET : DeviceTypes.PHONE;
    }

    public static void printScreenSize(Resources res) {
        switch (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
             Log.d(TAG, "Screen size is: Large");
             break;
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
       		 Log.d(TAG, "Screen size is: Normal");
            break;
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
	       	Log.d(TAG, "Screen size is: Small");
            break;
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
	       	Log.d(TAG, "Screen size is: Extra-Large");
            break;
        default:
       		 Log.d(TAG, "Screen size is: Undefined");
       		 break;
        }
    }

	public static boolean isInLandscape(DisplayMetrics metrics) {
    	// A square display, with equal width and height, counts as portrait.
    	return (metrics.widthPixels > metrics.heightPixels);
    }
    
	/**
	 * Integer division truncates, so width 101 at 240 dpi gives 24240 / 160 = 151, not 151.5.
	 */
	public static int calculateDensitySize(Context context, int width) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Multiplied first, so 240 dpi gives 1.5 * width and 120 dpi 0.5 * width.
		return metrics.densityDpi * width / DisplayMetrics.DENSITY_DEFAULT;
	}
}
