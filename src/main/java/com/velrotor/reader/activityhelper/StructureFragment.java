package com.velrotor.reader.activityhelper;

import android.os.Bundle;

import com.velrotor.reader.model.content.Edition;

/**
 * A fragment of the structure edition screen: the activity hands it the edition structure and the
 * saved state, and passes on the answers of its dialogs.
 */
public interface StructureFragment {

    /**
     * This is the edition that the next dataStructureChanged call shows.
     */
    void setFolder(Edition folder);

    /**
     * Shows the edition last given with setFolder.
     */
    void dataStructureChanged();

    void setSavedInstanceState(Bundle savedInstanceState);

    /**
     * @return true when the fragment handled the answer of the dialog with this tag
     */
    boolean handleDialogClick(String tag, boolean positiveClick);
}
