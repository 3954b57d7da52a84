/*
 * Base fragment for a tab-bar entry declared in a layout. onInflate reads the label, icon, maximum
 * line count and item layout from the TabBarFragmentArguments attributes, and onCreateView turns
 * them into a button. Subclasses that call super in both methods get these fields filled before
 * the view is built.
 */
package com.velrotor.reader.fragments.tabbar;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velrotor.reader.R;

public abstract class VelrotorTabBarItem extends Fragment {

    private static final String TAG = VelrotorTabBarItem.class.toString();

    private String name;
    private int icon, layout;
    private int maxLines;

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        TypedArray attributes = activity.obtainStyledAttributes(attrs, R.styleable.TabBarFragmentArguments);
        name = (String) attributes.getText(R.styleable.TabBarFragmentArguments_tabBarName);
        // An icon id of 0 means no icon; maxLines defaults to 1 and the layout to
        // R.layout.tab_bar_item.
        icon = attributes.getResourceId(R.styleable.TabBarFragmentArguments_tabBarIcon, 0);
        maxLines = attributes.getInt(R.styleable.TabBarFragmentArguments_tabBarMaxLines, 1);
        layout = attributes.getResourceId(R.styleable.TabBarFragmentArguments_tabBarLayout, R.layout.tab_bar_item);
        attributes.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout's root must be a Button, otherwise this cast throws ClassCastException.
        Button view = (Button) inflater.inflate(layout, container, false);
        if (icon != 0) {
            // The icon is drawn above the label at its intrinsic size.
            view.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(icon), null, null);
        }
        view.setMaxLines(maxLines);
        view.setText(name);
        return view;
    }
}
