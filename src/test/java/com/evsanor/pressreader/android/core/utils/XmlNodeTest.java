package com.evsanor.pressreader.android.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.testing.AppTestRunner;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class XmlNodeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void absentChildrenAreEmptyNodesAllTheWayDown() throws Exception {
        File file = tmp.newFile("config.xml");
        FileWriter w = new FileWriter(file);
        w.write("<root><store><title>Kiosk</title><cids/></store><string name=\"a\">1</string></root>");
        w.close();
        XmlNode root = new XmlNode(file);

        XmlNode store = root.getChild("store");
        assertEquals("Kiosk", store.getChildValue("title"));
        assertTrue(store.hasChild("cids"));
        assertEquals("a", root.getChildren().get(1).getAttribute("name"));

        XmlNode missing = root.getChild("store").getChild("toolbar").getChild("button");
        assertTrue(missing.isNullNode());
        assertFalse(store.isNullNode());
        assertFalse(store.hasChild("toolbar"));
        assertEquals("", missing.getChildValue("title"));
        assertEquals("", missing.getValue());
        assertEquals("", missing.getAttribute("name"));
        assertEquals(0, missing.getChildren().size());
        assertEquals(1, store.getChildValue("categories").split(",").length);
    }
}
