/*
 * Writes a single JSON scalar as one XML element in the given namespace. The element is started,
 * its namespace is bound as the default, and the value becomes either its text or, for a JSON
 * null, an xsi:nil="true" attribute. Objects and arrays are rejected after the element has already
 * been started.
 */
package com.tibco.json.xml.runtime.datamodel;

import com.fasterxml.jackson.databind.JsonNode;

import javax.xml.XMLConstants;

import org.genxdm.exceptions.GenXDMException;
import org.genxdm.exceptions.PreCondition;
import org.genxdm.io.ContentGenerator;
import org.genxdm.io.ContentHandler;
import org.genxdm.io.DtdAttributeKind;

/**
 * A class for writing a simple json node as a simple type element.
 */
public class JsonSimpleNodeContentGenerator implements ContentGenerator
{
    private final static String emptyString = "";

    public JsonSimpleNodeContentGenerator(final JsonNode source, final String namespaceUri, final String localName)
    {
        this.source = PreCondition.assertNotNull(source, "source");
        this.namespaceUri = PreCondition.assertNotNull(namespaceUri, "namespace");
        this.localName = PreCondition.assertNotNull(localName, "name");
    }

    @Override
    public boolean isElement()
    {
        // The output is always exactly one element, even for a null value.
        return true;
    }

    @Override
    public void write(final ContentHandler handler) throws GenXDMException
    {
        handler.startElement(namespaceUri, localName, emptyString);

        handler.namespace(emptyString, namespaceUri);

        // This check runs after startElement, so the handler has already received the start event
        // when it throws.
        if (!source.isValueNode())
            throw new RuntimeException("Unexpected JSON container node.");
        // A JSON null is written as an empty element with xsi:nil="true".
        if (source.isNull())
        {
            handler.namespace("xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
            handler.attribute(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "nil", "xsi", "true", DtdAttributeKind.CDATA);
        }
        else
            handler.text(source.asText());
        handler.endElement();
    }

    private final JsonNode source;
    private final String namespaceUri;
    private final String localName;
}
