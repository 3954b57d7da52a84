package com.velrotor.reader.fragments;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A fragment showing one piece of content (setContent) in a host that switches to the previous or
 * next piece through the callback.
 */
public abstract class GenericContentFragment extends Fragment {

    /**
     * direction -1: previous piece, 1: next, 0: none; true when the host switched.
     */
    public interface Callback {
        boolean select(int direction);
    }

    protected View rootView;

    /**
     * Bound to the main looper, so posted work always runs on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    protected Callback callback;

    private float downX;
    private float downY;
    /**
     * This is false outside a gesture, so an up with no recorded down still counts as a tap.
     */
    private boolean down = false;

    /**
     * Passes taps (a finger lifted near where it went down, or an up without a down) to
     * handleClickEvent; moves and scrolls are left to the view.
     */
    protected View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                down = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                // It is a tap when the finger moved no more than the scaled touch slop on both
                // axes.
                boolean tap = !down || (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop);
                down = false;
                return tap && handleClickEvent(event);
            }
            // Down and move are never consumed, so the view keeps scrolling.
            return false;
        }
    };

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public abstract void setContent(Context context, Object data);

    /**
     * A tap on the content; true when it was consumed.
     */
    public abstract boolean handleClickEvent(MotionEvent event);
}
