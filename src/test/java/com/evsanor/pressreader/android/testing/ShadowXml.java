/*
 * Shadows android.util.Xml's three parse overloads. Each one wraps its input in an InputSource and
 * hands it to one private method, which runs a new namespace-aware JDK SAX parser with the
 * caller's handler.
 */
package com.evsanor.pressreader.android.testing;

import android.util.Xml;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Robolectric has no native Expat, which android.util.Xml.parse needs: the JDK's namespace-aware
 * SAX parser does the parsing instead, so android.sax handlers get the same events.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler handler) throws Exception {
        parse(new InputSource(new StringReader(xml)), handler);
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler handler) throws Exception {
        parse(new InputSource(in), handler);
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
        InputSource source = new InputSource(in);
        // Xml.Encoding constants use underscores, so UTF_8 becomes "UTF-8" and ISO_8859_1 becomes
        // "ISO-8859-1", the names that SAX expects.
        source.setEncoding(encoding.name().replace('_', '-'));
        parse(source, handler);
    }

    private static void parse(InputSource source, ContentHandler handler) throws Exception {
        // A new factory and parser are made for every call, so no parser state carries over
        // between parses; parse errors reach the caller unchanged.
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(source);
    }
}
