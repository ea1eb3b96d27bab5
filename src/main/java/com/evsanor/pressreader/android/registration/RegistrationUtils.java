/*
 * Builds registration field descriptions from an XML raw resource, and later copies the values
 * currently shown on screen back into them. readConfig fills a caller-owned map keyed by resolved
 * view id, and preserveCurrentFields walks that same map against a view.
 */
package com.evsanor.pressreader.android.registration;

import android.util.Log;
import android.view.View;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.utils.UIUtils;
import com.evsanor.pressreader.android.settings.RegistrationFieldData;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RegistrationUtils {

    public static void readConfig(HashMap<Integer, RegistrationFieldData> registrationFieldsMapping, int resId) {
        // A zero resource id skips loading and leaves the map untouched.
        if (resId != 0) {
            try {
                InputStream config = GApp.sInstance.getResources().openRawResource(resId);


                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(config);
                doc.getDocumentElement().normalize();

                NodeList items = doc.getElementsByTagName("item");
                for (int i = 0, size = items.getLength(); i < size; i++) {
                    Element item = (Element) items.item(i);
                    String layoutId = item.getAttribute("layout_id");
                    String dependsOnId = item.getAttribute("depends_on");
                    // Boolean.parseBoolean yields true only for "true" in any letter case, so any
                    // other value makes the field required.
                    boolean optional = Boolean.parseBoolean(item.getAttribute("optional"));
                    String errorStr = item.getAttribute("error_str");
                    String xmlId = item.getAttribute("xml_id");
                    String defaultValue = item.getAttribute("default_value");

                    // layout_id and depends_on are turned into view ids by name, and error_str
                    // into a string resource id.
                    RegistrationFieldData data = new RegistrationFieldData(UIUtils.getResourcesId("id", layoutId), layoutId, UIUtils.getResourcesId("string", errorStr), !optional, xmlId, defaultValue, UIUtils.getResourcesId("id", dependsOnId));
                    // Items sharing a layout_id overwrite each other, and the last one in document
                    // order wins.
                    registrationFieldsMapping.put(UIUtils.getResourcesId("id", layoutId), data);
                }

            } catch (Exception e) {
                // Any parse or lookup failure is logged and swallowed; items put before the
                // failure stay in the map.
                Log.d("RegistrationActivity :: ", "no extra registration config");
                e.printStackTrace();

            }
        }
    }

    /**
     * Entries whose field yields null keep their previous value; a null map does nothing.
     */
    public static void preserveCurrentFields(HashMap<Integer, RegistrationFieldData> registrationFieldsMapping,  View view) {
        if (registrationFieldsMapping != null) {
            for (Integer key: registrationFieldsMapping.keySet()) {
                RegistrationFieldData regField = registrationFieldsMapping.get(key);
                String val = regField.readFieldValue(view);

                if (val != null) {
                    regField.setXmlEntryValue(val);
                }
            }
        }
    }
}
