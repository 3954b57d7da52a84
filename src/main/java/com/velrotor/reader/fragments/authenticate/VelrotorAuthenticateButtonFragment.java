package com.velrotor.reader.fragments.authenticate;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;

import com.velrotor.reader.R;

/**
 * A button fragment declared in a layout; the button's layout comes from the attribute
 * authenticateButtonLayout (AuthenticateButtonArguments), by default a plain button.
 */
public abstract class VelrotorAuthenticateButtonFragment extends Fragment {

    private static final String TAG = VelrotorAuthenticateButtonFragment.class.toString();

    protected int layoutID = R.layout.authenticate_button;

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.AuthenticateButtonArguments);
        layoutID = a.getResourceId(R.styleable.AuthenticateButtonArguments_authenticateButtonLayout, R.layout.authenticate_button);
        a.recycle();
    }
}
