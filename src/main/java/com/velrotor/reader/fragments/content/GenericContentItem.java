package com.velrotor.reader.fragments.content;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

/**
 * One row of a content list; the list's adapter delegates to it.
 */
public interface GenericContentItem {

    /**
     * convertView is null or an earlier row view to reuse.
     */
    View getView(Context context, View convertView, ViewGroup parent);

    /**
     * Rows that return false cannot be tapped.
     */
    boolean isEnabled();

    int getViewType();

    /**
     * What a tap on the row acts on (for a video, its id).
     */
    Serializable getData();

    int getParentPosition();

    int getItemColor(Context context);
}
