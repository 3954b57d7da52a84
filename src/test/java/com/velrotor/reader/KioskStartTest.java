package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Gallery;
import android.widget.GridView;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Provisional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The launcher starts the edition tree; a tap on its top edition, which has no folder, opens the kiosk of the saved default folder. */
@RunWith(RobolectricTestRunner.class)
public class KioskStartTest {

    @Test
    public void launcherTreeOpensKioskOfDefaultFolder() throws Exception {
        Host host = new Host(true);
        // Set before launch, so the top edition, which has no folder, opens the "sport" kiosk.
        ReaderPreferenceUtilities.setPreferenceValue(host.app, "com.velrotor.reader.default_folder_id", "sport");
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        host.startActivity(launcher);
        StructureEditionActivity tree = host.top();
        // The edition grid fills asynchronously; tapping before it has items would open nothing.
        assertTrue(host.runUntil(() -> ((GridView) tree.findViewById(R.id.edition_grid)).getCount() > 0, 10000));
        tree.findViewById(R.id.image).performClick();
        // Waits for the gallery too, since the kiosk loads its issues after it starts.
        assertTrue(host.runUntil(() -> host.top() instanceof KioskActivity && gallery(host.top()).getCount() > 0, 10000));
        // no customer chosen yet: the sport issues of every region, newest first
        List<Integer> catalogs = new ArrayList<>();
        for (int position = 0; position < gallery(host.top()).getCount(); position++) {
            catalogs.add(((Provisional) gallery(host.top()).getItemAtPosition(position)).getCatalog());
        }
        // With no customer set, all three regions' sport issues are listed, newest first.
        assertEquals(List.of(203, 104, 303), catalogs);
    }

    static Gallery gallery(KioskActivity kiosk) {
        return (Gallery) kiosk.findViewById(R.id.image_gallery_view);
    }
}
