package com.velrotor.reader.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velrotor.reader.activityhelper.Keys;

/**
 * An alert whose answers go to the activity (an AlertDialog2Activity) with the dialog's tag. The
 * two-button form answers onPositiveClick or onNegativeClick; the one-button form (a message to
 * acknowledge) answers onNegativeClick. Cancelling answers onNegativeClick.
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String TAG = AlertDialogFragment.class.toString();

    public interface AlertDialog2Activity {
        void onPositiveClick(String tag);

        void onNegativeClick(String tag);
    }

    /**
     * A message with one button; the button and cancelling answer onNegativeClick(tag).
     */
    public static AlertDialogFragment newInstance(String tag, int titleId, String message, int positiveId) {
        Bundle arguments = new Bundle();
        arguments.putString(Keys.DIALOG_TAG, tag);
        arguments.putInt(Keys.TITLE_ID, titleId);
        arguments.putString(Keys.MESSAGE, message);
        arguments.putBoolean(Keys.CANCELABLE, true);
        arguments.putInt(Keys.POSITIVE_ID, positiveId);
        return newInstance(arguments);
    }

    /**
     * A question with a positive and a negative button.
     *
     * @param iconId the title's icon, 0 for none
     */
    public static AlertDialogFragment newInstance(String tag, int titleId, int messageId, boolean cancelable, int iconId,
                                                  int positiveId, int negativeId) {
        Bundle arguments = new Bundle();
        arguments.putString(Keys.DIALOG_TAG, tag);
        arguments.putInt(Keys.TITLE_ID, titleId);
        arguments.putInt(Keys.MESSAGE_ID, messageId);
        arguments.putBoolean(Keys.CANCELABLE, cancelable);
        arguments.putInt(Keys.ICON_ID, iconId);
        arguments.putInt(Keys.POSITIVE_ID, positiveId);
        arguments.putInt(Keys.NEGATIVE_ID, negativeId);
        return newInstance(arguments);
    }

    private static AlertDialogFragment newInstance(Bundle arguments) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(arguments);
        fragment.setCancelable(arguments.getBoolean(Keys.CANCELABLE));
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(arguments.getInt(Keys.TITLE_ID));
        if (arguments.containsKey(Keys.MESSAGE)) {
            builder.setMessage(arguments.getString(Keys.MESSAGE));
        } else {
            builder.setMessage(arguments.getInt(Keys.MESSAGE_ID));
        }
        if (arguments.getInt(Keys.ICON_ID) != 0) {
            builder.setIcon(arguments.getInt(Keys.ICON_ID));
        }
        if (arguments.containsKey(Keys.NEGATIVE_ID)) {
            builder.setPositiveButton(arguments.getInt(Keys.POSITIVE_ID), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialog2Activity activity = getAlertDialog2Activity();
                    if (activity != null) {
                        activity.onPositiveClick(getDialogTag());
                    }
                }
            });
            builder.setNegativeButton(arguments.getInt(Keys.NEGATIVE_ID), new NegativeClickListener());
        } else {
            // The only button acknowledges the message, which is a negative answer.
            builder.setPositiveButton(arguments.getInt(Keys.POSITIVE_ID), new NegativeClickListener());
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        AlertDialog2Activity activity = getAlertDialog2Activity();
        if (activity != null) {
            activity.onNegativeClick(getDialogTag());
        }
    }

    private String getDialogTag() {
        return getArguments().getString(Keys.DIALOG_TAG);
    }

    private AlertDialog2Activity getAlertDialog2Activity() {
        Activity activity = getActivity();
        return activity instanceof AlertDialog2Activity ? (AlertDialog2Activity) activity : null;
    }

    private class NegativeClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            AlertDialog2Activity activity = getAlertDialog2Activity();
            if (activity != null) {
                activity.onNegativeClick(getDialogTag());
            }
        }
    }
}
