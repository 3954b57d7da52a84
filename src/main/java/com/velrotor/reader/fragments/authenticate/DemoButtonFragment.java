/*
 * Authentication button that starts the demo flow. onInflate reads an optional customer from the
 * layout attributes. onCreateView inflates the inherited layoutID and attaches a
 * DemoButtonClickListener built from the host activity and that customer. A fragment that is not
 * inflated from XML never runs onInflate, so it passes a null customer.
 */
package com.velrotor.reader.fragments.authenticate;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.R;
import com.velrotor.reader.listener.DemoButtonClickListener;
import com.velrotor.reader.utilities.AbstractServerActivity;

public class DemoButtonFragment extends VelrotorAuthenticateButtonFragment {

    private static final String TAG = DemoButtonFragment.class.toString();
    private String customer;

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        TypedArray attributes = activity.obtainStyledAttributes(attrs, R.styleable.DemoItemFragmentArguments);
        // The customer is null when the attribute is not set.
        customer = (String) attributes.getText(R.styleable.DemoItemFragmentArguments_demoCustomer);
        attributes.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The whole inflated view is the click target.
        View view = layoutInflater.inflate(layoutID, viewGroup, false);
        // The host activity must be an AbstractServerActivity, or this cast throws.
        AbstractServerActivity activity = (AbstractServerActivity) getActivity();
        view.setOnClickListener(new DemoButtonClickListener(activity, customer));
        return view;
    }
}
