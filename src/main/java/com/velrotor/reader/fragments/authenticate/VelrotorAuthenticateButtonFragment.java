/*
 * Reads the button's layout resource from the XML attributes when the fragment is inflated from a
 * layout and leaves it in layoutID for subclasses. A fragment created in code never passes through
 * onInflate, so its layoutID stays 0.
 */
package com.velrotor.reader.fragments.authenticate;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;

import com.velrotor.reader.R;

/**
 * A button fragment declared in a layout, which names the button's layout in the attribute
 * authenticateButtonLayout (AuthenticateButtonArguments).
 */
public abstract class VelrotorAuthenticateButtonFragment extends Fragment {

    protected int layoutID;

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        TypedArray attributes = activity.obtainStyledAttributes(attrs, R.styleable.AuthenticateButtonArguments);
        // Gives 0 when the attribute is absent. After recycle the TypedArray must not be used
        // again.
        layoutID = attributes.getResourceId(R.styleable.AuthenticateButtonArguments_authenticateButtonLayout, 0);
        attributes.recycle();
    }
}
