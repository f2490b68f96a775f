package com.tibco.json.xml.runtime.datamodel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.genxdm.exceptions.GenXDMException;
import org.genxdm.exceptions.PreCondition;
import org.genxdm.io.DtdAttributeKind;
import org.genxdm.io.FragmentBuilder;
import org.genxdm.xs.types.NativeType;
import org.genxdm.xs.types.SimpleType;

/**
 * A class that builds a JSON node for a simple type element.
 */
public class JsonSimpleNodeBuilder implements FragmentBuilder<JsonNode>
{
    private enum JSONType
    {
        NULL, BOOLEAN, NUMBER, STRING;
    }

    public JsonSimpleNodeBuilder(final SimpleType simpleType)
    {
        // The simple type fixes how all later text is converted to JSON.
        this.simpleType = PreCondition.assertNotNull(simpleType);
    }

    @Override
    public void attribute(final String namespaceUri, final String localName, final String prefix, final String text, final DtdAttributeKind attrType) throws GenXDMException
    {
        // Any attribute named nil, in any namespace, yields a JSON null when it is true or 1, and
        // otherwise an empty string that later text replaces; every other attribute throws.
        if("nil".equalsIgnoreCase(localName)) // Only attribute allowed is nil
        {
            createNode(text.trim().equals("true") || text.trim().equals("1") ? JSONType.NULL : JSONType.STRING, "");
            return;
        }
        throw new IllegalStateException("Unexpected attribute " + localName);
    }

    @Override
    public void comment(final String text) throws GenXDMException
    {
        // ignored
    }

    @Override
    public void endDocument() throws GenXDMException
    {
        // doesn't have to do anything
    }

    @Override
    public void endElement() throws GenXDMException
    {
        // doesn't have to do anything
    }

    @Override
    public void namespace(String prefix, String namespaceUri) throws GenXDMException
    {
        // ignored
    }

    @Override
    public void processingInstruction(String target, String data) throws GenXDMException
    {
        // ignored
    }

    @Override
    public void startDocument(URI location, String textEncoding) throws GenXDMException
    {
        // doesn't need to do anything
    }

    @Override
    public void startElement(String namespaceUri, String localName, String prefix) throws GenXDMException
    {
        // the assumption is that at any given time we should have only one level deep simpleNode
        if (node != null) // otherwise multiple elements incoming
            throw new RuntimeException("Unexpected content");
    }

    @Override
    public void text(final String text) throws GenXDMException
    {
        // Whitespace-only text, such as indentation, produces no node; other text is converted
        // untrimmed, except that numbers and booleans are trimmed.
        content.append(text);
        final String allText = content.toString();
        if (allText.trim().isEmpty()) // Blank or whitespace alone is ignored
            return;
        // Each text call rebuilds the node from all the text so far, so split text is joined.
        createNode(jsonTypeOf(this.simpleType), allText);
    }

    @Override
    public void close() throws IOException
    {
        // nothing to do
    }

    @Override
    public void flush() throws IOException
    {
        // nothing to do
    }

    @Override
    public List<JsonNode> getNodes()
    {
        List<JsonNode> list = new ArrayList<JsonNode>();
        // Always a one-element list, holding null if nothing was built.
        list.add(node);
        return list;
    }

    @Override
    public JsonNode getNode()
    {
        return node;
    }

    @Override
    public void reset()
    {
        // Clears the built node and its text so the builder can take another element.
        node = null;
        content.setLength(0);
    }

    private JSONType jsonTypeOf(final SimpleType simpleType)
    {
        final NativeType primitiveType = simpleType.getNativeType();
        // NOTATION values have no JSON form and are rejected.
        if (primitiveType == NativeType.NOTATION)
            throw new IllegalStateException(simpleType.getLocalName() + " is or is derived from NOTATION");
        // Every numeric native type maps to a JSON number.
        if (primitiveType.isNumeric())
            return JSONType.NUMBER;
        if (primitiveType == NativeType.BOOLEAN)
            return JSONType.BOOLEAN;
        return JSONType.STRING;
    }

    private void createNode(final JSONType jsonType, final String text)
    {
        if (jsonType == JSONType.NULL)
            node = nodeFactory.nullNode();
        else if (jsonType == JSONType.BOOLEAN)
            node = nodeFactory.booleanNode(booleanOf(text));
        else if (jsonType == JSONType.NUMBER)
            node = nodeFactory.numberNode(new BigDecimal(text.trim()));
        else
            node = nodeFactory.textNode(text);
    }

    /**
     * Reads an xs:boolean value: "true" in any case, or "1", surrounding whitespace aside.
     */
    static boolean booleanOf(final String text)
    {
        return Boolean.valueOf(text.trim()) || text.trim().equals("1");
    }

    private final JsonNodeFactory nodeFactory = JsonNodeFactory.instance;
    private final SimpleType simpleType;
    private JsonNode node;
    private final StringBuilder content = new StringBuilder();
}
