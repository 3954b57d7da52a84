package com.velrotor.reader.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velrotor.reader.KioskActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.StringHelper;

/**
 * Lists the regions (R.array.region_names, customer prefixes in R.array.region_prefixes, index for
 * index). The chosen one becomes the stored customer prefix and the kiosk's customer, and the
 * kiosk reloads its issues.
 */
public class RegionSelectorFragment extends DialogFragment {

    private static final String TAG = RegionSelectorFragment.class.toString();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.region_slider_title);
        builder.setItems(R.array.region_names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectRegion(which);
            }
        });
        return builder.create();
    }

    private void selectRegion(int which) {
        Activity activity = getActivity();
        if (activity != null) {
            String prefix = activity.getResources().getStringArray(R.array.region_prefixes)[which];
            StringHelper.setCustomerPrefix(activity.getApplicationContext(), prefix);
            if (activity instanceof KioskActivity) {
                KioskActivity kioskActivity = (KioskActivity) activity;
                kioskActivity.setCustomer(prefix);
                kioskActivity.triggerProvisionalDownload();
            }
        }
        dismiss();
    }
}
