/*
 * Checks the record rules of the panoramic-info and original-picture data sources against SQLite
 * under Robolectric. Creating an id that already exists hands back the stored record. Panoramas
 * and portraits come back as separate lists, newest first. Originals are looked up by their
 * panorama's id. A closed source opens itself again on its next use. Both sources are opened on
 * the application context before every test and closed after it.
 */
package com.bratatra.dao.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.bratatra.dao.OriginalPicture;
import com.bratatra.dao.PanoramicInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The record rules of bratatra.db that the galleries rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {

    private PanoramicInfoDataSource infos;
    private OriginalPictureDataSource originals;

    @Before
    public void open() {
        // Both sources take the same application context, so the rows one writes are the rows the
        // other reads.
        infos = new PanoramicInfoDataSource(RuntimeEnvironment.getApplication());
        infos.open();
        originals = new OriginalPictureDataSource(RuntimeEnvironment.getApplication());
        originals.open();
    }

    @After
    public void close() {
        infos.close();
        originals.close();
    }

    @Test
    public void aSecondCreateReturnsTheFirstRecordUnchanged() throws Exception {
        PanoramicInfo first = infos.createPanoramicInfo("a", true, 3);
        // The pause gives a second insert a later date, so the equal dates below show that the
        // first record came back and was not rewritten.
        Thread.sleep(5);
        PanoramicInfo second = infos.createPanoramicInfo("a", false, 7);

        assertEquals(first.getId(), second.getId());
        assertEquals(first.getDate(), second.getDate());
        // The second call's count of 7 and its false panorama flag are both dropped: the stored
        // values 3 and true stay.
        assertEquals(3, second.getOriginalCount());
        assertTrue(second.isPanorama());
        // A single id in the list shows that no duplicate row was added.
        assertEquals(Arrays.asList("a"), infos.getAllPanoramaIds());
    }

    @Test
    public void panoramasAndPortraitsAreListedApartNewestFirst() throws Exception {
        for (String id : new String[] { "p1", "q1", "p2", "q2", "p3" }) {
            // The flag comes from the prefix, so p1, p2 and p3 are panoramas and q1 and q2 are
            // portraits.
            infos.createPanoramicInfo(id, id.startsWith("p"), 0);
            // Without the 5 ms gap, several rows could share a creation time and the newest-first
            // order would be undefined.
            Thread.sleep(5);
        }
        assertEquals(Arrays.asList("p3", "p2", "p1"), infos.getAllPanoramaIds());
        assertEquals(Arrays.asList("q2", "q1"), infos.getAllPortraitIds());
    }

    @Test
    public void originalsAreFoundByTheirPanorama() {
        originals.createOriginalPicture("a", "pano1");
        originals.createOriginalPicture("b", "pano1");
        originals.createOriginalPicture("c", "pano2");

        List<OriginalPicture> ofPano1 = originals.getOriginalPicturesForPanoramicInfo("pano1");
        assertEquals(2, ofPano1.size());
        // Originals of one panorama come back in the order they were created: a, then b.
        assertEquals("a", ofPano1.get(0).getPictureId());
        assertEquals("b", ofPano1.get(1).getPictureId());
        List<OriginalPicture> ofPano2 = originals.getOriginalPicturesForPanoramicInfo("pano2");
        assertEquals(1, ofPano2.size());
        assertEquals("pano2", ofPano2.get(0).getPanoramicInfoId());
        // An unknown picture id yields null rather than an exception.
        assertNull(originals.getOriginalPicture("none"));
    }

    @Test
    public void aClosedSourceReopensItself() {
        infos.close();
        // Creating a record right after close() has to work, so the source reopens its database on
        // demand.
        infos.createPanoramicInfo("a", true, 0);
        assertEquals(Arrays.asList("a"), infos.getAllPanoramaIds());
    }
}
