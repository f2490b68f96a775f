/*
 * Streams one JSON value from a Jackson parser into GenXDM content events in JSONx form. Each
 * object, array, string, number, boolean and null becomes an element of that kind in the JSONx
 * namespace, and an object key becomes a name attribute on the element of its value. write drives
 * the pass: handleRootToken opens the document and the root element, and handleToken maps each
 * later token, carrying a pending key from one call to the next. writeValue emits the scalar
 * elements. The parser is read forward in place, and reading stops at the token that closes the
 * root value, so any later input is left unread.
 */
package com.tibco.json.xml.runtime.datamodel;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import org.genxdm.exceptions.GenXDMException;
import org.genxdm.exceptions.PreCondition;
import org.genxdm.io.ContentGenerator;
import org.genxdm.io.ContentHandler;
import org.genxdm.io.DtdAttributeKind;

public class JsonxContentGenerator implements ContentGenerator, JsonxConstants {
    /**
     * Read forward in place; write consumes tokens from its current position through the end of
     * the root value.
     */
    private final JsonParser parser;

    public JsonxContentGenerator(JsonParser parser) {
        // Only the parser is required, and a null one is rejected here through PreCondition.
        this.parser = PreCondition.assertNotNull(parser, "parser");
    }

    @Override
    public boolean isElement() {
        // Returns true whatever the parser holds; write emits one root object or array element or
        // throws.
        return true;
    }

    @Override
    public void write(ContentHandler handler) throws GenXDMException {
        try {
            // The first token may be a field name that precedes the root value; together with the
            // root value it decides the root element.
            JsonToken token = parser.nextToken();
            handleRootToken(handler, token);
            token = parser.nextToken();
            // Holds the key from a FIELD_NAME token until the next value or container element uses
            // it as its name attribute.
            String lastFieldName = null;
            // Containers open below the root; the root itself counts as one.
            int depth = 1;
            // The loop stops where the root's value ends, at end of input (null) or when a
            // non-blocking parser has no more data yet (NOT_AVAILABLE).
            while (token != null && token != JsonToken.NOT_AVAILABLE) {
                lastFieldName = handleToken(handler, token, lastFieldName);
                // Example: for [1,[2]] depth goes to 2 at the inner START_ARRAY, back to 1 at its
                // END_ARRAY, then to 0 at the outer END_ARRAY, whose endElement was just emitted,
                // so the loop ends without reading further.
                depth += token.isStructStart() ? 1 : token.isStructEnd() ? -1 : 0;
                if (depth == 0) {
                    break;
                }
                token = parser.nextToken();
            }
            // Called on both exits from the loop; when input ends before the root closes, no
            // endElement is issued here for elements still open.
            handler.endDocument();
        } catch (JsonParseException e) {
            throw new GenXDMException(e);
        } catch (IOException e) {
            throw new GenXDMException(e);
        }
    }

    /**
     * Maps one non-root token to handler calls and returns the key still waiting for a value: the
     * name read from a FIELD_NAME, or null once an element has used it or a container has closed.
     */
    private String handleToken(ContentHandler handler, JsonToken token, String lastFieldName) throws IOException, JsonParseException {
        switch (token) {
        case START_OBJECT:
            handler.startElement(JSONX_URI, JSONX_OBJECT, JSONX_PREFIX);
            // The key read just before this container names it; inside an array the key is null,
            // so no attribute is written.
            writeNameAttribute(handler, lastFieldName);
            lastFieldName = null;
            break;
        case END_OBJECT:
            handler.endElement();
            lastFieldName = null;
            break;
        case START_ARRAY:
            handler.startElement(JSONX_URI, JSONX_ARRAY, JSONX_PREFIX);
            writeNameAttribute(handler, lastFieldName);
            lastFieldName = null;
            break;
        case END_ARRAY:
            handler.endElement();
            lastFieldName = null;
            break;
        case FIELD_NAME:
            // A second key before any value would lose the first one, so it is rejected.
            if (lastFieldName == null) {
                lastFieldName = parser.getCurrentName();
            } else {
                throw new IllegalStateException("Sequential field name tokens: " + lastFieldName + " / " + parser.getCurrentName());
            }
            break;
        case VALUE_STRING:
        case VALUE_NUMBER_INT:
        case VALUE_NUMBER_FLOAT:
        case VALUE_TRUE:
        case VALUE_FALSE:
        case VALUE_NULL:
            writeValue(handler, token, lastFieldName);
            lastFieldName = null;
            break;
        default:
            // Tokens outside the cases above, such as VALUE_EMBEDDED_OBJECT, have no JSONx
            // element.
            throw new GenXDMException("Unexpected token from JsonParser: " + token.toString());
        }
        return lastFieldName;
    }

    /**
     * Starts the document and then the root element; a scalar root is refused because the root
     * must be an object or an array.
     */
    private void handleRootToken(ContentHandler handler, JsonToken token) throws IOException, JsonParseException {
        handler.startDocument(null, null);
        String elementName = null;
        String nameAttribute = null;
        // A leading key, as when the parser sits inside an enclosing object, becomes the root's
        // name attribute, and the token after it is taken as the root value.
        if (token == JsonToken.FIELD_NAME) {
            nameAttribute = parser.getCurrentName();
            token = parser.nextToken();
        }
        // Null here means input ended before any root value, for example empty input.
        if (token == null) {
            throw new GenXDMException("Unexpected end of JSON input at root");
        }
        switch (token) {
        case START_OBJECT:
            elementName = JSONX_OBJECT;
            break;
        case START_ARRAY:
            elementName = JSONX_ARRAY;
            break;
        default:
            throw new GenXDMException("Unexpected JsonToken at root: " + token.toString());
        }
        handler.startElement(JSONX_URI, elementName, JSONX_PREFIX);
        // The namespace declaration and the name attribute come right after startElement so that
        // they belong to the root element, which all later elements nest in.
        handler.namespace(JSONX_PREFIX, JSONX_URI);
        writeNameAttribute(handler, nameAttribute);
    }

    private void writeValue(ContentHandler handler, JsonToken token, String nameAttribute) throws IOException, JsonParseException {
        // Null has no text, so its element is left empty; other values use the parser's text for
        // the current token.
        String text = (token == JsonToken.VALUE_NULL) ? null : parser.getText();
        String elementName;
        switch (token) {
        case VALUE_STRING:
            elementName = JSONX_STRING;
            break;
        case VALUE_NUMBER_INT:
        case VALUE_NUMBER_FLOAT:
            elementName = JSONX_NUMBER;
            break;
        case VALUE_TRUE:
        case VALUE_FALSE:
            elementName = JSONX_BOOLEAN;
            break;
        case VALUE_NULL:
            elementName = JSONX_NULL;
            break;
        default:
            throw new IllegalStateException("Unknown token type; expecting value node.");
        }
        handler.startElement(JSONX_URI, elementName, JSONX_PREFIX);
        writeNameAttribute(handler, nameAttribute);
        // An empty JSON string still has non-null text, so it gets a text event; only null is
        // skipped.
        if (text != null) {
            handler.text(text);
        }
        handler.endElement();
    }

    private void writeNameAttribute(ContentHandler handler, String nameAttribute) {
        // Null means the value has no key, as for array items and an unnamed root, so no attribute
        // is written.
        if (nameAttribute != null) {
            handler.attribute(JSONX_EMPTY, JSONX_NAME, JSONX_EMPTY, nameAttribute, DtdAttributeKind.CDATA);
        }
    }
}
