/*
 * Builds an alert from the resource ids and strings held in its arguments and reports each outcome
 * to the host activity as a positive or negative answer with a tag. Both factories and all
 * subclasses set up the fragment through init. onCreateDialog rebuilds the dialog from the
 * arguments alone, so it survives recreation. Button clicks and cancelling both end in answer.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velrotor.reader.activityhelper.Keys;

/**
 * An alert whose answers go to the activity (an AlertDialog2Activity) with the dialog's tag.
 */
public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = AlertDialogFragment.class.toString();

    public interface AlertDialog2Activity {
        void onPositiveClick(String tag);

        void onNegativeClick(String tag);
    }

    public static AlertDialogFragment newInstance(String tag, int titleId, String message, int positiveId) {
        Bundle arguments = new Bundle();
        arguments.putString(Keys.DIALOG_TAG, tag);
        arguments.putInt(Keys.TITLE_ID, titleId);
        arguments.putString(Keys.MESSAGE, message);
        arguments.putInt(Keys.POSITIVE_ID, positiveId);
        // This string-message form is always cancelable and has no icon and no negative button.
        return init(new AlertDialogFragment(), arguments, true);
    }

    /** @param iconId the title's icon, 0 for none */
    public static AlertDialogFragment newInstance(String tag, int titleId, int messageId, boolean cancelable, int iconId,
                                                  int positiveId, int negativeId) {
        Bundle arguments = new Bundle();
        arguments.putString(Keys.DIALOG_TAG, tag);
        arguments.putInt(Keys.TITLE_ID, titleId);
        arguments.putInt(Keys.MESSAGE_ID, messageId);
        arguments.putInt(Keys.ICON_ID, iconId);
        arguments.putInt(Keys.POSITIVE_ID, positiveId);
        arguments.putInt(Keys.NEGATIVE_ID, negativeId);
        return init(new AlertDialogFragment(), arguments, cancelable);
    }

    static <T extends AlertDialogFragment> T init(T fragment, Bundle arguments, boolean cancelable) {
        fragment.setArguments(arguments);
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(arguments.getInt(Keys.TITLE_ID));
        // A message string wins. Otherwise MESSAGE_ID must name a real string resource, because an
        // absent key reads as 0 and getString fails on that id.
        builder.setMessage(arguments.containsKey(Keys.MESSAGE) ? arguments.getString(Keys.MESSAGE) : getString(arguments.getInt(Keys.MESSAGE_ID)));
        // An absent ICON_ID also reads as 0, which means no icon.
        if (arguments.getInt(Keys.ICON_ID) != 0) {
            builder.setIcon(arguments.getInt(Keys.ICON_ID));
        }
        builder.setPositiveButton(arguments.getInt(Keys.POSITIVE_ID), this);
        // The seven-argument factory and CheckboxFragmentDialog put NEGATIVE_ID; the
        // string-message form therefore shows a single button.
        if (arguments.containsKey(Keys.NEGATIVE_ID)) {
            builder.setNegativeButton(arguments.getInt(Keys.NEGATIVE_ID), this);
        }
        return builder.create();
    }

    /** A positive button without a negative one only acknowledges a message: a negative answer, as cancelling. */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Example: with NEGATIVE_ID present, the positive button gives onPositiveClick and the
        // negative one onNegativeClick. Without it, the single positive button gives
        // onNegativeClick.
        answer(which == DialogInterface.BUTTON_POSITIVE && getArguments().containsKey(Keys.NEGATIVE_ID));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling counts as a negative answer, so the activity hears onNegativeClick both when
        // the dialog is declined and when it is cancelled.
        answer(false);
    }

    private void answer(boolean positive) {
        // The answer is dropped when the activity does not implement the interface.
        if (getActivity() instanceof AlertDialog2Activity) {
            AlertDialog2Activity activity = (AlertDialog2Activity) getActivity();
            // The tag given to newInstance, else the fragment's own (CheckboxFragmentDialog).
            String tag = getArguments().getString(Keys.DIALOG_TAG, getTag());
            if (positive) {
                activity.onPositiveClick(tag);
            } else {
                activity.onNegativeClick(tag);
            }
        }
    }
}
