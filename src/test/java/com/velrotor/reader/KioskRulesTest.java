package com.velrotor.reader;

import static org.junit.Assert.*;

import com.velrotor.reader.fragments.ImageGalleryFragment;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.storage.Storage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.*;

/** The rules the kiosk's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class KioskRulesTest {

    private final KioskActivity k = Robolectric.buildActivity(KioskActivity.class).create().start().get();

    /** Empty/null filters keep all; newest, then highest catalog, first. */
    @Test
    public void filterAndSort() throws Exception {
        List<Provisional> all = list("south news 2 07", "north news 1 05", "north sport 3 07");
        k.setCustomer("");
        k.setFolderId(null);
        k.filterAndSort(all);
        assertEquals(List.of(3, 2, 1), catalogs(all));
        k.setCustomer("north");
        k.filterAndSort(all);
        assertEquals(List.of(3, 1), catalogs(all));
        k.setFolderId("news");
        k.filterAndSort(all);
        assertEquals(List.of(1), catalogs(all));
    }

    /** An exact date match, else the last issue after the date, is selected. */
    @Test
    public void dateSelection() throws Exception {
        ShadowLooper.idleMainLooper();
        ImageGalleryFragment gallery = (ImageGalleryFragment) k.getSupportFragmentManager().findFragmentByTag("com.reader.velrotor.gallery_fragment");
        k.provisionalsReady(list("a b 1 05", "a b 2 06", "a b 3 04"), "2026-12-05");
        assertEquals(0, gallery.getSelectedItemPosition());
        k.provisionalsReady(list("a b 1 09", "a b 2 08", "a b 3 07", "a b 4 02"), "2026-12-03");
        assertEquals(2, gallery.getSelectedItemPosition());
    }

    /** Storage gives the bytes written, -1 when it cannot write there. */
    @Test
    public void storageWrites() throws Exception {
        Storage storage = Storage.getStorage(k);
        assertEquals(3, storage.writeFile(new ByteArrayInputStream(new byte[3]), "x"));
        assertEquals(-1, storage.writeFile(new ByteArrayInputStream(new byte[3]), "x/y"));
    }

    private static List<Provisional> list(String... issues) throws Exception {
        List<Provisional> list = new ArrayList<>();
        for (String issue : issues) {
            String[] f = issue.split(" ");
            list.add(new Provisional(new JSONObject().put("customer", f[0]).put("folderID", f[1])
                    .put("catalog", f[2]).put("published", "2026-12-" + f[3])));
        }
        return list;
    }

    private static List<Integer> catalogs(List<Provisional> list) {
        return list.stream().map(Provisional::getCatalog).toList();
    }
}
