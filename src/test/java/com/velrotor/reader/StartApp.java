/*
 * A Host starts the first intent, and runUntil drives it while its condition echoes each new
 * toast, until the stack empties or the time runs out. If an activity remains, printScreen walks
 * its decor view with print, which lists texts and expands list views item by item through
 * describe and collectTexts. It then does the same for each shown dialog that belongs to that
 * activity. screenshot draws the window and those dialogs into one bitmap, using layout to give
 * size to views that were never laid out.
 */
package com.velrotor.reader;


import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.stubs.PublisherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start program, not a test (the test command does not run it): it starts the publisher's server
 * stand-in and launches the manifest's launcher activity in Robolectric, or, when the system property
 * {@code start.uri} is set, delivers that deep link as a VIEW intent. For {@code start.seconds}
 * (default 8) it then does only the host's part that Android would do on a device on Wi-Fi ({@link Host}).
 * At the end it prints the screen (activity, visible texts, list items, open
 * dialogs) and saves a screenshot to target/start-screen.png.
 * <p>
 * {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.uri=velrotor://open?catalog=101]}
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Throwable {
        Host host = new Host(true);
        System.out.println("[host] publisher server stand-in on " + PublisherServer.BASE);
        // An empty start.uri selects the manifest's launcher intent; any other value is sent as a
        // VIEW intent with that URI.
        String uri = System.getProperty("start.uri", "");
        Intent first = uri.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        host.startActivity(first);
        // A one-element array, because the lambda can only capture effectively final locals; it
        // holds how many toasts have already been printed.
        int[] toasts = {0};
        host.runUntil(() -> {
            if (ShadowToast.shownToastCount() > toasts[0]) {
                toasts[0] = ShadowToast.shownToastCount();
                // Only the latest toast is printed, so if several appear between two checks, the
                // earlier ones are skipped.
                System.out.println("[host] toast: " + ShadowToast.getTextOfLatestToast());
            }
            return host.stack.isEmpty();
        }, 1000L * Long.getLong("start.seconds", 8));
        // The result of runUntil is not used, so the stack is checked again to tell a finished app
        // from a timeout.
        if (host.stack.isEmpty()) {
            System.out.println("[host] the app finished its last activity");
        } else {
            printScreen(host.top());
        }
    }

    // ------------------------------------------------------------------ the screen

    private void printScreen(Activity activity) throws Exception {
        System.out.println();
        System.out.println("=== Screen: " + activity.getClass().getName() + " (title \"" + activity.getTitle() + "\")");
        View decor = activity.getWindow().getDecorView();
        print(activity, decor, "  ");
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also returns dismissed dialogs and dialogs of other activities, so
            // only showing dialogs owned by this activity are kept.
            if (dialog.isShowing() && owner(dialog.getContext()) == activity) {
                dialogs.add(dialog);
                System.out.println("--- open dialog " + dialog.getClass().getSimpleName() + ":");
                print(activity, dialog.getWindow().getDecorView(), "  ");
            }
        }
        System.out.println("=== Screenshot: " + screenshot(decor, dialogs).getAbsolutePath());
    }

    /** The activity a dialog belongs to: its window is shown only while that activity is. */
    private static Activity owner(Context context) {
        // Unwraps ContextWrapper layers, such as a theme wrapper, until an Activity is reached;
        // this gives null if the chain ends without one.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** Prints the shown texts and buttons of a view tree, and the items of its lists. */
    private void print(Activity activity, View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Buttons are TextView subclasses, so their labels print here as well.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text.toString().trim());
            }
        } else if (view instanceof AdapterView) {
            // The list's child views are not walked; every adapter item is described instead,
            // including items that are not on screen.
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            System.out.println(indent + view.getClass().getSimpleName() + " with " + count + " items:");
            for (int i = 0; i < count; i++) {
                System.out.println(indent + "  " + (i + 1) + ". " + describe(activity, adapter, i, (ViewGroup) view));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(activity, group.getChildAt(i), indent);
            }
        }
    }

    private String describe(Activity activity, Adapter adapter, int position, ViewGroup parent) {
        Object item = adapter.getItem(position);
        // An ImageContainer prints its title, and a CharSequence prints as itself; any other item
        // gets a fresh row from getView with no recycled view, and the row's texts are joined with
        // " | ". When no text is found, String.valueOf(item) is used.
        if (item instanceof ImageContainer) {
            return ((ImageContainer) item).getTitle(activity);
        }
        if (item instanceof CharSequence) {
            return item.toString();
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(adapter.getView(position, null, parent), texts);
        return texts.length() > 0 ? texts.toString() : String.valueOf(item);
    }

    /**
     * Depth-first search; unlike print, it does not check visibility.
     */
    private void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText().toString().trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window and, dimmed over it, the open dialogs into target/start-screen.png. */
    private File screenshot(View decor, List<Dialog> dialogs) throws Exception {
        int width = decor.getWidth(), height = decor.getHeight();
        // A window that was never laid out has size 0, so it is measured exactly to the display
        // size before drawing.
        if (width == 0 || height == 0) {
            width = app.getResources().getDisplayMetrics().widthPixels;
            height = app.getResources().getDisplayMetrics().heightPixels;
            layout(decor, width, height, View.MeasureSpec.EXACTLY);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : dialogs) {
            View view = dialog.getWindow().getDecorView();
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                // An unsized dialog is measured to at most nine tenths of the width, for example
                // 972 of 1080 pixels.
                layout(view, width * 9 / 10, height, View.MeasureSpec.AT_MOST);
            }
            // Semi-transparent black is drawn again for each dialog, so the earlier dialogs end up
            // dimmed under the later ones.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog; the offset becomes negative when the dialog is larger than the
            // window.
            canvas.translate((width - view.getWidth()) / 2f, (height - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/start-screen.png");
        // The relative path is resolved against the working directory; mkdirs creates target if it
        // is missing.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void layout(View view, int width, int height, int mode) {
        // The width uses the given mode, and the height is always at most the given height; the
        // view is then placed at the origin with its measured size.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, mode), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
