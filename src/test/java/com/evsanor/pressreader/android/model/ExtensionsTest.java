package com.evsanor.pressreader.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.testing.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ExtensionsTest {

    @Test
    public void numbersFallBackToTheDefaultAndBlankTextIsEmpty() {
        assertEquals(12, Extensions.tryParse("12", 3));
        assertEquals(3, Extensions.tryParse("twelve", 3));
        assertEquals(3, Extensions.tryParse(null, 3));
        assertFalse(Extensions.tryParse("yes", true));
        assertTrue(Extensions.isNullOrEmpty("  "));
        assertFalse(Extensions.isNullOrEmpty(" a "));
    }
}
