/*
 * A tab-bar button fragment that opens the kiosk screen and marks itself when it is the current
 * tab. onInflate reads the customer, folder id, tab number and title from layout attributes, after
 * the base class has read the button's label, icon, line limit and layout. onCreateView builds the
 * button, wires its click to start KioskActivity and applies the selected state, and onResume
 * applies that state again. The state is changed only while the host activity is a KioskActivity.
 */
package com.velrotor.reader.fragments.tabbar;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.KioskActivity;
import com.velrotor.reader.R;

public class KioskTabBarItem extends VelrotorTabBarItem {

    private static final String TAG = KioskTabBarItem.class.toString();

    private View view;

    private String customer, folderId, kioskTabTitle;
    private Integer kioskTabNumber;

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        TypedArray attributes = activity.obtainStyledAttributes(attrs, R.styleable.KioskTabBarItemArguments);
        customer = (String) attributes.getText(R.styleable.KioskTabBarItemArguments_kioskTabCustomer);
        folderId = (String) attributes.getText(R.styleable.KioskTabBarItemArguments_kioskTabFolderId);
        // Without this attribute the tab number is 0, so such an item matches a kiosk activity
        // that reports tab 0.
        kioskTabNumber = attributes.getInteger(R.styleable.KioskTabBarItemArguments_kioskTabNumber, 0);
        kioskTabTitle = attributes.getString(R.styleable.KioskTabBarItemArguments_kioskTabTitle);
        attributes.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = super.onCreateView(inflater, container, savedInstanceState);
        toggleView(getActivity());
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With neither customer nor folder id set, the kiosk starts with a single null
                // argument; if either is set, all four values are passed, so the other one may
                // still be null.
                if (customer == null && folderId == null) {
                    KioskActivity.start(getActivity(), null);
                } else {
                    KioskActivity.start(getActivity(), customer, folderId, kioskTabNumber, kioskTabTitle);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again on resume so the state follows the activity's current tab number when the
        // user comes back to it.
        toggleView(getActivity());
    }

    private boolean isSelected(KioskActivity kioskActivity) {
        return kioskTabNumber.equals(kioskActivity.getKioskTabNumber());
    }

    /**
     * Relies on view from onCreateView. The current tab is shown selected and disabled, so it
     * takes no clicks; every other tab is enabled and not selected.
     */
    private void toggleView(Activity activity) {
        if (activity instanceof KioskActivity) {
            boolean isSelected = isSelected((KioskActivity) activity);
            view.setEnabled(!isSelected);
            view.setSelected(isSelected);
        }
    }
}
