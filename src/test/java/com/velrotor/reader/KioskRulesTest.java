/*
 * Checks three kiosk rules directly on one created and started KioskActivity: how filterAndSort
 * narrows and orders a list of issues, which gallery position provisionalsReady selects for a
 * date, and what Storage.writeFile returns. The issues helper builds Provisional objects from
 * compact strings, and catalogs reads back their catalog numbers in list order.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;

import com.velrotor.reader.fragments.ImageGalleryFragment;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.storage.Storage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/** The rules the kiosk rests on. */
@RunWith(RobolectricTestRunner.class)
public class KioskRulesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, created and
     * started but not resumed.
     */
    private final KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).create().start().get();

    /** Filter and sort: empty/null filters keep all; newest, then highest catalog, first. */
    @Test
    public void filterAndSort() throws Exception {
        List<Provisional> all = issues("south news 2 07", "north news 1 05", "north sport 3 07");
        kiosk.setCustomer("");
        kiosk.setFolderId(null);
        // filterAndSort changes the list it is given, so each later call filters what the previous
        // call left. Two issues share day 07, so the higher catalog 3 goes before 2, and day 05's
        // catalog 1 comes last.
        kiosk.filterAndSort(all);
        assertEquals(List.of(3, 2, 1), catalogs(all));
        kiosk.setCustomer("north");
        kiosk.filterAndSort(all);
        assertEquals(List.of(3, 1), catalogs(all));
        kiosk.setFolderId("news");
        kiosk.filterAndSort(all);
        assertEquals(List.of(1), catalogs(all));
    }

    /** Date selection: an exact date match, else the last issue after the date, is selected. */
    @Test
    public void dateSelection() throws Exception {
        // Runs the main looper's pending tasks so the gallery fragment is added before it is
        // looked up by tag.
        ShadowLooper.idleMainLooper();
        ImageGalleryFragment gallery = (ImageGalleryFragment) kiosk.getSupportFragmentManager()
                .findFragmentByTag("com.reader.velrotor.gallery_fragment");
        // Day 05 matches the issue at index 0 exactly, so position 0 is expected.
        kiosk.provisionalsReady(issues("a b 1 05", "a b 2 06", "a b 3 04"), "2026-12-05");
        ShadowLooper.idleMainLooper();
        assertEquals(0, gallery.getSelectedItemPosition());
        // No issue is on day 03. Of the issues after it (days 09, 08 and 07), the last in the list
        // is at index 2; day 02 at index 3 is before it.
        kiosk.provisionalsReady(issues("a b 1 09", "a b 2 08", "a b 3 07", "a b 4 02"), "2026-12-03");
        ShadowLooper.idleMainLooper();
        assertEquals(2, gallery.getSelectedItemPosition());
    }

    /** Storage writes: the bytes written, -1 when it cannot write there. */
    @Test
    public void storageWrites() throws Exception {
        Storage storage = Storage.getStorage(kiosk);
        // Three bytes in, three counted. The next call then needs "x" as a directory, but "x" was
        // just written as a file, so that write returns -1.
        assertEquals(3, storage.writeFile(new ByteArrayInputStream(new byte[3]), "x"));
        assertEquals(-1, storage.writeFile(new ByteArrayInputStream(new byte[3]), "x/y"));
    }

    /**
     * Each string holds customer, folder, catalog and day, separated by single spaces. The day is
     * appended to the year and month prefix, so it needs two digits.
     */
    private static List<Provisional> issues(String... customerFolderCatalogDay) throws Exception {
        List<Provisional> issues = new ArrayList<>();
        for (String issue : customerFolderCatalogDay) {
            String[] fields = issue.split(" ");
            issues.add(new Provisional(new JSONObject().put("customer", fields[0]).put("folderID", fields[1])
                    .put("catalog", fields[2]).put("published", "2026-12-" + fields[3])));
        }
        return issues;
    }

    private static List<Integer> catalogs(List<Provisional> issues) {
        return issues.stream().map(Provisional::getCatalog).toList();
    }
}
