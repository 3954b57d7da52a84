package com.velrotor.reader.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velrotor.reader.R;

/**
 * Asks whether the chosen folder should become the kiosk's default folder. Yes and no go to the
 * activity (an AlertDialog2Activity) as onPositiveClick and onNegativeClick with the tag the dialog
 * was shown with; cancelling it answers nothing.
 */
public class SaveFolderIDDialogFragment extends DialogFragment {

    private static final String TAG = SaveFolderIDDialogFragment.class.toString();

    public static SaveFolderIDDialogFragment newInstance() {
        return new SaveFolderIDDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.save_folder_id_title);
        builder.setMessage(R.string.save_folder_id_message);
        builder.setPositiveButton(R.string.save_folder_id_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialogFragment.AlertDialog2Activity activity = getAlertDialog2Activity();
                if (activity != null) {
                    activity.onPositiveClick(getTag());
                }
            }
        });
        builder.setNegativeButton(R.string.save_folder_id_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialogFragment.AlertDialog2Activity activity = getAlertDialog2Activity();
                if (activity != null) {
                    activity.onNegativeClick(getTag());
                }
            }
        });
        return builder.create();
    }

    private AlertDialogFragment.AlertDialog2Activity getAlertDialog2Activity() {
        Activity activity = getActivity();
        return activity instanceof AlertDialogFragment.AlertDialog2Activity ? (AlertDialogFragment.AlertDialog2Activity) activity : null;
    }
}
