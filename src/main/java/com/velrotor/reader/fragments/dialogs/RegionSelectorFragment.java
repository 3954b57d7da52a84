/*
 * Offers the regions as a list dialog. A tap stores that region's prefix, and when the host is the
 * kiosk activity it also sets the kiosk's customer and starts a new provisional download. The
 * names and prefixes arrays are matched by index.
 */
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
 * Lists the regions (R.array.region_names; prefixes in R.array.region_prefixes). The chosen one
 * becomes the stored customer prefix and the kiosk's customer, and the kiosk reloads.
 */
public class RegionSelectorFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = RegionSelectorFragment.class.toString();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.region_slider_title)
                .setItems(R.array.region_names, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Activity activity = getActivity();
        // A tap after the fragment is detached does nothing but dismiss.
        if (activity != null) {
            // which is the tapped row, so the prefix array needs at least as many entries as the
            // names array. Example: the third name maps to the prefix at index 2.
            String prefix = activity.getResources().getStringArray(R.array.region_prefixes)[which];
            StringHelper.setCustomerPrefix(activity.getApplicationContext(), prefix);
            if (activity instanceof KioskActivity) {
                ((KioskActivity) activity).setCustomer(prefix);
                ((KioskActivity) activity).triggerProvisionalDownload();
            }
        }
        dismiss();
    }
}
