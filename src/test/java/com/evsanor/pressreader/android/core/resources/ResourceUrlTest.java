package com.evsanor.pressreader.android.core.resources;

import static org.junit.Assert.assertEquals;

import com.evsanor.pressreader.android.testing.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ResourceUrlTest {

    /** A bundle is downloaded again only when the server's version is newer, part by part. */
    @Test
    public void versionsCompareByNumericParts() {
        // Parts compare as numbers: 9 is below 10, and 1.10 is above 1.9, which a string
        // comparison gets wrong.
        assertEquals(-1, ResourceUrl.compareVersions("9", "10"));
        assertEquals(1, ResourceUrl.compareVersions("1.10", "1.9"));
        assertEquals(0, ResourceUrl.compareVersions("2.0", "2.0"));
        // When the shared parts are equal, the version with fewer parts is the older one.
        assertEquals(-1, ResourceUrl.compareVersions("2", "2.1"));
    }
}
