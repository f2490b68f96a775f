package com.tibco.json.xml.runtime.datamodel;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import org.genxdm.io.ContentGenerator;
import org.genxdm.io.ContentHandler;
import org.genxdm.standin.Schemas;
import org.genxdm.standin.XmlEvents;
import org.genxdm.standin.XmlTextWriter;
import org.genxdm.xs.components.ElementDefinition;

/**
 * The test schemas under src/test/resources, read by the GenXDM stand-in, and the two ways in and
 * out of the converters: XML text to events, and events to XML text.
 */
final class TestSchemas {
    static final String XSI = " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";

    /** The end of an empty element that the converters nil. */
    static final String NIL = XSI + " xsi:nil=\"true\"/>";

    private TestSchemas() {
    }

    static Schemas load(String resource) throws Exception {
        return Schemas.load(new File(TestSchemas.class.getResource("/" + resource).toURI()));
    }

    static ElementDefinition order() throws Exception {
        return load("order.xsd").element("urn:shop", "order");
    }

    static ElementDefinition test(String name) throws Exception {
        return load("test.xsd").element("urn:test", name);
    }

    static <H extends ContentHandler> H parse(String xml, H handler) {
        XmlEvents.parse(new StringReader(xml), handler);
        return handler;
    }

    static String write(ContentGenerator generator) {
        StringWriter out = new StringWriter();
        generator.write(new XmlTextWriter(out));
        return out.toString();
    }
}
