package com.velrotor.reader.fragments;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A fragment showing one piece of content (set with setContent) inside a host that can switch to
 * the previous or next piece through the callback.
 */
public abstract class GenericContentFragment extends Fragment {

    private static final String TAG = GenericContentFragment.class.toString();

    /**
     * Set by the host. select(-1) asks for the previous piece, select(1) for the next one, and
     * select(0) for none; it returns true when the host switched.
     */
    public interface Callback {
        boolean select(int direction);
    }

    protected View rootView;

    protected Handler handler = new Handler(Looper.getMainLooper());

    protected Callback callback;

    private float downX;
    private float downY;
    private boolean down = false;

    /**
     * Passes taps (a finger lifted near where it went down) to handleClickEvent; moves and scrolls
     * are left to the view.
     */
    protected View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean handled = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                down = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                // An up without a recorded down counts as a tap.
                boolean tap = !down || (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop);
                down = false;
                if (tap) {
                    handled = handleClickEvent(event);
                }
            }
            return handled;
        }
    };

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Sets the content to show; data is the content item (for example an Article).
     */
    public abstract void setContent(Context context, Object data);

    /**
     * Called for a tap on the content; returns true when the tap was consumed.
     */
    public abstract boolean handleClickEvent(MotionEvent event);
}
