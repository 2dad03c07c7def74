/*
 * Runs SolrHelper's main against the started services and expects it to report 8 images in 3
 * records of the sample index, with getProcesses(null) returning those 3.
 */
package de.galletix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.galletix.viewer.cache.Services;

import org.junit.Test;

public class SolrHelperTest {

    @Test
    public void mainCountsTheIndexedImages() throws Exception {
        Services.start();
        String printed = Services.printed(() -> SolrHelper.main(new String[0]));
        assertTrue(printed, printed.contains("Found 8 images in 3 processes."));
        assertEquals(3, SolrHelper.getInstance().getProcesses(null).size());
    }
}
