/*
 * Reuses AlertDialogFragment's init, click and cancel handling but builds its own dialog: a custom
 * title layout, a checkbox labelled from MESSAGE_ID and fixed yes/no buttons. Checkbox changes go
 * to the activity at once, whichever button later ends the dialog.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.Keys;

/**
 * A yes/no AlertDialogFragment with a custom title and a checkbox for the activity's CheckboxDialogCallback.
 */
public class CheckboxFragmentDialog extends AlertDialogFragment {

    private static final String TAG = CheckboxFragmentDialog.class.toString();

    public interface CheckboxDialogCallback {
        void setChecked(int which, boolean checked);
    }

    public static CheckboxFragmentDialog newInstance(int titleLayoutId, int checkboxTextId) {
        Bundle arguments = new Bundle();
        arguments.putInt(Keys.TITLE_VIEW_ID, titleLayoutId);
        arguments.putInt(Keys.MESSAGE_ID, checkboxTextId);
        // Because NEGATIVE_ID is present, the inherited onClick treats yes as a positive answer
        // instead of an acknowledgement.
        arguments.putInt(Keys.NEGATIVE_ID, R.string.mobile_network_dialog_no);
        return init(new CheckboxFragmentDialog(), arguments, true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View content = inflater.inflate(R.layout.checkbox_dialog, null);
        CheckBox checkBox = (CheckBox) content.findViewById(R.id.checkbox_dialog_checkbox);
        checkBox.setText(arguments.getInt(Keys.MESSAGE_ID));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is reported at once with index 0. Without a callback activity the
                // change is dropped.
                if (getActivity() instanceof CheckboxDialogCallback) {
                    ((CheckboxDialogCallback) getActivity()).setChecked(0, isChecked);
                }
            }
        });
        // Both buttons use this fragment as listener, so answers reach the activity through
        // answer. No DIALOG_TAG is set, so answer passes the fragment's own tag.
        return new AlertDialog.Builder(getActivity())
                .setCustomTitle(inflater.inflate(arguments.getInt(Keys.TITLE_VIEW_ID), null))
                .setView(content)
                .setPositiveButton(R.string.mobile_network_dialog_yes, this)
                .setNegativeButton(arguments.getInt(Keys.NEGATIVE_ID), this)
                .create();
    }
}
