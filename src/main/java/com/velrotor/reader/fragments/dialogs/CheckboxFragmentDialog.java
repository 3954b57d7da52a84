package com.velrotor.reader.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.Keys;

/**
 * A yes/no question with a custom title and a checkbox (e.g. "remember my choice"). The checkbox
 * goes to the activity's CheckboxDialogCallback, the answers to its AlertDialog2Activity with this
 * dialog's tag; cancelling answers no.
 */
public class CheckboxFragmentDialog extends DialogFragment {

    private static final String TAG = CheckboxFragmentDialog.class.toString();

    private static final String CHECKBOX_TEXT_ID = "com.velrotor.reader.checkbox_text_id";

    public interface CheckboxDialogCallback {
        void setChecked(int which, boolean checked);
    }

    public static CheckboxFragmentDialog newInstance(int titleLayoutId, int checkboxTextId) {
        Bundle arguments = new Bundle();
        arguments.putInt(Keys.TITLE_VIEW_ID, titleLayoutId);
        arguments.putInt(CHECKBOX_TEXT_ID, checkboxTextId);
        CheckboxFragmentDialog fragment = new CheckboxFragmentDialog();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View titleView = inflater.inflate(arguments.getInt(Keys.TITLE_VIEW_ID), null);
        View content = inflater.inflate(R.layout.checkbox_dialog, null);
        CheckBox checkBox = (CheckBox) content.findViewById(R.id.checkbox_dialog_checkbox);
        checkBox.setText(arguments.getInt(CHECKBOX_TEXT_ID));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Activity activity = getActivity();
                if (activity instanceof CheckboxDialogCallback) {
                    ((CheckboxDialogCallback) activity).setChecked(0, isChecked);
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(titleView);
        builder.setView(content);
        builder.setPositiveButton(R.string.mobile_network_dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialogFragment.AlertDialog2Activity activity = getAlertDialog2Activity();
                if (activity != null) {
                    activity.onPositiveClick(getTag());
                }
            }
        });
        builder.setNegativeButton(R.string.mobile_network_dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answerNo();
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        answerNo();
    }

    private void answerNo() {
        AlertDialogFragment.AlertDialog2Activity activity = getAlertDialog2Activity();
        if (activity != null) {
            activity.onNegativeClick(getTag());
        }
    }

    private AlertDialogFragment.AlertDialog2Activity getAlertDialog2Activity() {
        Activity activity = getActivity();
        return activity instanceof AlertDialogFragment.AlertDialog2Activity ? (AlertDialogFragment.AlertDialog2Activity) activity : null;
    }
}
