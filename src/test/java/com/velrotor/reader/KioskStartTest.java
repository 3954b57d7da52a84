package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Gallery;

import com.velrotor.reader.model.content.Provisional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher intent starts the kiosk, which lists the stand-in server's newest issues. */
@RunWith(RobolectricTestRunner.class)
public class KioskStartTest {

    @Test
    public void launcherShowsTheStandInsIssues() throws Exception {
        Host host = new Host(true);
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        host.startActivity(launcher);
        KioskActivity kiosk = host.top();
        assertTrue(host.runUntil(() -> gallery(kiosk).getCount() > 0, 10000));
        // no customer chosen yet: the newest ten issues of every region, newest first
        Gallery gallery = gallery(kiosk);
        assertEquals(10, gallery.getCount());
        Provisional first = (Provisional) gallery.getAdapter().getItem(0);
        assertEquals("2026-12-12", first.getPublished());
    }

    static Gallery gallery(KioskActivity kiosk) {
        return (Gallery) kiosk.findViewById(R.id.image_gallery_view);
    }
}
