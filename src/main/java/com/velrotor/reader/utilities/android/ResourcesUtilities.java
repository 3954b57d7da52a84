/*
 * Turns an array resource of references, such as drawables, into a list of their resource ids in
 * array order.
 */
package com.velrotor.reader.utilities.android;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Reading resource arrays.
 */
public final class ResourcesUtilities {

    private ResourcesUtilities() {
    }

    public static List<Integer> getArrayResourceIDs(Context context, int arrayId) {
        List<Integer> ids = new ArrayList<Integer>();
        TypedArray typedArray = context.getResources().obtainTypedArray(arrayId);
        for (int i = 0; i < typedArray.length(); i++) {
            // An entry that is not a reference yields 0, the default passed here.
            ids.add(typedArray.getResourceId(i, 0));
        }
        // Recycling hands the TypedArray back to the system, so it must come after the last read.
        typedArray.recycle();
        return ids;
    }
}
