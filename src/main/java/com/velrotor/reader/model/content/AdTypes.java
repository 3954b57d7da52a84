/*
 * Lists the ad slot kinds, each tied to the string that identifies it, and converts such strings
 * back to a kind. The three chooser methods read the use_old_ads_system resource flag: when it is
 * set they return a device-specific kind picked from the screen, otherwise one shared kind for all
 * devices.
 */
package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.Screen;

public enum AdTypes {

    INTERSTITIAL_IPHONE("intersticial_iphone"), 
    INTERSTITIAL_IPAD("intersticial_ipad"), 
    INTERSTITIAL("interstitial"), 
    ARTICLE_SQUARE("article_square"), 
    SQUARE("square"), 
    STATIC("static"), 
    HOME_VERTICAL("home_vertical"), 
    KIOSK_SQUARE("kiosk_square"), 
    HOME_SQUARE("home_square"), 
    SPLASH_PHONE("splash_phone"), 
    SPLASH_TABLET("splash_tablet"), 
    SPLASH("splash");


    private String typeString;

    AdTypes(final String key) {
        this.typeString = key;
    }

    public String getTypeString() {
        return typeString;
    }

    /**
     * Compares the key against each kind's string and returns the first match; an unknown key, or
     * null, yields null, because equals on a non-null string returns false for both.
     */
    public static AdTypes getAdType(final String keyValue){
        AdTypes adType;

        if(INTERSTITIAL_IPAD.typeString.equals(keyValue)){
            adType = INTERSTITIAL_IPAD;
        }else if(INTERSTITIAL_IPHONE.typeString.equals(keyValue)){
            adType = INTERSTITIAL_IPHONE;
        }else if(INTERSTITIAL.typeString.equals(keyValue)){
            adType = INTERSTITIAL;
        }else if(ARTICLE_SQUARE.typeString.equals(keyValue)){
            adType = ARTICLE_SQUARE;
        }else if(SQUARE.typeString.equals(keyValue)){
            adType = SQUARE;
        }else if(STATIC.typeString.equals(keyValue)){
            adType = STATIC;
        }else if(HOME_VERTICAL.typeString.equals(keyValue)){
            adType = HOME_VERTICAL;
        }else if(KIOSK_SQUARE.typeString.equals(keyValue)){
            adType = KIOSK_SQUARE;
        }else if(SPLASH_TABLET.typeString.equals(keyValue)){
            adType = SPLASH_TABLET;
        }else if(SPLASH_PHONE.typeString.equals(keyValue)){
            adType = SPLASH_PHONE;
        }else if(SPLASH.typeString.equals(keyValue)){
            adType = SPLASH;
        }else if(HOME_SQUARE.typeString.equals(keyValue)){
            adType = HOME_SQUARE;
        }else if(SQUARE.typeString.equals(keyValue)){
            adType = SQUARE;
        }else{
            adType = null;
        }


        return adType;
    }

    public static AdTypes getInterstitial(final Context context) {
        // Old system: big screens, as judged by Screen.isBigScreen, get INTERSTITIAL_IPAD and all
        // others INTERSTITIAL_IPHONE.
        if (context.getApplicationContext().getResources().getBoolean(R.bool.use_old_ads_system)) {
            if (Screen.isBigScreen(context.getApplicationContext().getResources())) {
                return INTERSTITIAL_IPAD;
            } else {
                return INTERSTITIAL_IPHONE;
            }
        } else {
            return INTERSTITIAL;
        }
    }

    public static AdTypes getSplash(final Context context, final Screen.ScreenTypes screenType) {
        if (context.getApplicationContext().getResources().getBoolean(R.bool.use_old_ads_system)) {
            // Only LARGE_SCREEN maps to the tablet splash; every other screen type gets the phone
            // splash.
            switch (screenType) {
                case LARGE_SCREEN:
                    return AdTypes.SPLASH_TABLET;
                default:
                    return AdTypes.SPLASH_PHONE;
            }
        } else {
            return AdTypes.SPLASH;
        }
    }

    public static AdTypes getArticleSquare(final Context context) {
        // The old system uses ARTICLE_SQUARE, while the new one reuses the general SQUARE kind.
        if (context.getApplicationContext().getResources().getBoolean(R.bool.use_old_ads_system)) {
            return AdTypes.ARTICLE_SQUARE;
        } else {
            return AdTypes.SQUARE;
        }
    }
}
