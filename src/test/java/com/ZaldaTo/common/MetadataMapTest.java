/*
 * Checks that MetadataMap saves entries to a per-package file and reads them back, and that
 * reading refuses a file whose values include a class such as BigInteger.
 */
package com.ZaldaTo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataMapTest {

    @Test
    public void savedMapIsReadBackForItsOwnPackageOnly() {
        MetadataMap<String, List<Metadata>> map = new MetadataMap<>("com.a");
        // put alone is expected to save, since getMap then reads a separate map back from disk.
        map.put("v1.mp4", new ArrayList<>(Arrays.asList(new Metadata("level", 3), new Metadata("name", "x"))));
        map.put("v2.mp4", new ArrayList<>(Arrays.asList(new Metadata("score", 7L))));

        MetadataMap<String, List<Metadata>> read = MetadataMap.getMap("com.a");
        assertEquals(2, read.size());
        List<Metadata> v1 = read.get("v1.mp4");
        assertEquals("level", v1.get(0).getKey());
        // 3 is boxed to Integer, so this checks that both the value and the type survive the round
        // trip.
        assertEquals(3, v1.get(0).getValue());
        assertEquals("x", v1.get(1).getValue());
        // 7L must come back as a Long, not an Integer.
        assertEquals(7L, read.get("v2.mp4").get(0).getValue());
        // A package that was never written reads as an empty map, not null.
        assertTrue(MetadataMap.getMap("com.b").isEmpty());
    }

    @Test
    public void aFileHoldingAForeignClassIsRefused() {
        MetadataMap<String, List<Metadata>> map = new MetadataMap<>("com.c");
        map.put("v.mp4", new ArrayList<>(Arrays.asList(new Metadata("n", new BigInteger("5")))));
        // The file is not empty, so the empty result below comes from refusing its content, not
        // from nothing having been saved.
        assertTrue(new File(MetadataMap.UPLOAD_SAVE_PATH, "com.c/metadata.tmp").length() > 0);
        assertTrue(MetadataMap.getMap("com.c").isEmpty());
    }
}
