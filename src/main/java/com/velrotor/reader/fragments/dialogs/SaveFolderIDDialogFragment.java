package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velrotor.reader.R;

/**
 * Asks whether the chosen folder should become the kiosk's default folder. Yes and no go to the
 * activity (an AlertDialog2Activity) as onPositiveClick and onNegativeClick with the dialog's tag.
 */
public class SaveFolderIDDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = SaveFolderIDDialogFragment.class.toString();

    public static SaveFolderIDDialogFragment newInstance() {
        return new SaveFolderIDDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.save_folder_id_title)
                .setMessage(R.string.save_folder_id_message).setPositiveButton(R.string.save_folder_id_yes, this)
                .setNegativeButton(R.string.save_folder_id_no, this).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The activity must implement AlertDialog2Activity, or this cast throws.
        AlertDialogFragment.AlertDialog2Activity activity = (AlertDialogFragment.AlertDialog2Activity) getActivity();
        // Only the positive button means yes; cancelling the dialog reports neither answer.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.onPositiveClick(getTag());
        } else {
            activity.onNegativeClick(getTag());
        }
    }
}
