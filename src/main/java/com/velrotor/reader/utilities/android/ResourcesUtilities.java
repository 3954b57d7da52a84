package com.velrotor.reader.utilities.android;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Reading resource arrays.
 */
public final class ResourcesUtilities {

    private static final String TAG = ResourcesUtilities.class.toString();

    private ResourcesUtilities() {
    }

    /**
     * The resource ids held by an array resource (e.g. "@id/menu_kiosk" items), in order; an item
     * that is not a resource reference gives 0.
     */
    public static List<Integer> getArrayResourceIDs(Context context, int arrayId) {
        List<Integer> ids = new ArrayList<Integer>();
        TypedArray typedArray = context.getResources().obtainTypedArray(arrayId);
        try {
            for (int i = 0; i < typedArray.length(); i++) {
                ids.add(typedArray.getResourceId(i, 0));
            }
        } finally {
            typedArray.recycle();
        }
        return ids;
    }
}
