/*
 * Builds a Jackson JsonNode tree from GenXDM content events that describe JSONx. Object and array
 * elements become container nodes, scalar and null elements become leaf values, and name
 * attributes supply the object keys. current is the container being filled, and nodeStack gets one
 * entry per element once its node exists; endElement pops it, so current falls back to the parent
 * when a container closes. Inside an object the key arrives after startElement, so startElement
 * only records a pending kind: attribute then creates object, array and null members, and text
 * creates scalars. reset clears all state for reuse.
 */
package com.tibco.json.xml.runtime.datamodel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.genxdm.exceptions.GenXDMException;
import org.genxdm.io.DtdAttributeKind;
import org.genxdm.io.FragmentBuilder;

public class JsonxNodeBuilder implements FragmentBuilder<JsonNode>, JsonxConstants {

    /**
     * The innermost open object or array; null before the root element starts and again after the
     * root closes.
     */
    private JsonNode current;
    /**
     * Kept so getNode and getNodes can return the tree once building ends.
     */
    private JsonNode root;
    /**
     * Set by startElement for an element whose node is not made yet, and cleared when that node is
     * created.
     */
    private JsonNodeKind pendingValueKind = null;
    /**
     * Key from the latest name attribute; attribute and text use it to place object members, and
     * text clears it after storing a scalar.
     */
    private String currentName = null;
    private final JsonNodeFactory nodeFactory = JsonNodeFactory.instance;
    /**
     * Used as a stack: push and pop work at the head, and peek returns null when it is empty,
     * which resets current after the root closes.
     */
    private final Deque<JsonNode> nodeStack = new LinkedList<>();

    @Override
    public void attribute(String ns, String localName, String prefix, String value, DtdAttributeKind kind) throws GenXDMException {
        // Only a name attribute whose namespace is JSONX_EMPTY changes the key.
        if (localName.equals(JSONX_NAME) && ns.equals(JSONX_EMPTY)) {
            currentName = value;
        }
        // Object, array and null members of an object are created here, once the key is known, and
        // the pending kind is cleared. Scalar members are created later, in text().
        if (pendingValueKind != null && current.isObject()) {
            ObjectNode parent = (ObjectNode)current;
            switch (pendingValueKind) {
            case OBJECT:
                current = parent.putObject(currentName);
                // The new member becomes current so its children go into it; the matching
                // endElement pops its stack entry.
                nodeStack.push(current);
                pendingValueKind = null;
                break;
            case ARRAY:
                current = parent.putArray(currentName);
                nodeStack.push(current);
                pendingValueKind = null;
                break;
            case NULL:
                parent.putNull(currentName);
                // A null member is a leaf: it gets a stack entry so endElement stays balanced, but
                // current stays the parent object.
                nodeStack.push(parent.get(currentName));
                pendingValueKind = null;
                break;
            // NUMBER, BOOLEAN and STRING stay pending until text arrives.
            default:
                break;
            }
        }
    }

    @Override
    public void comment(String content) throws GenXDMException {

    }

    @Override
    public void endDocument() throws GenXDMException {

    }

    @Override
    public void endElement() throws GenXDMException {
        // A string element with no text is the empty string.
        if (pendingValueKind == JsonNodeKind.STRING) {
            text(JSONX_EMPTY);
        }
        // Only a closing container equals current, so leaf entries are popped without changing it.
        // Example: in [true], the boolean's endElement pops its BooleanNode and current stays the
        // array; the array's own endElement pops it, and current becomes the enclosing node, or
        // null at the root.
        if (nodeStack.pop() == current) {
            current = nodeStack.peek();
        }
    }

    @Override
    public void namespace(String prefix, String namespaceUri) throws GenXDMException {
        // Namespace declarations carry no JSON data, so nothing is recorded either way.
        if (namespaceUri.equals(JSONX_URI)) {
            // Ignore assumed namespace declaration
        }
    }

    @Override
    public void processingInstruction(String target, String data) throws GenXDMException {

    }

    @Override
    public void startDocument(URI documentURI, String baseURI) throws GenXDMException {

    }

    @Override
    public void startElement(String namespaceURI, String localName, String prefix) throws GenXDMException {
        // The first element is the root and must be an object or an array; its node is created at
        // once because it needs no key.
        if (current == null) { // root node
            if (localName.equals(JSONX_OBJECT)) {
                current = nodeFactory.objectNode();
            } else if (localName.equals(JSONX_ARRAY)) {
                current = nodeFactory.arrayNode();
            } else {
                throw new IllegalArgumentException("Unexpected root node type: " + localName);
            }
            root = current;
            nodeStack.push(current);
        } else if (current.isArray()) {
            if (localName.equals(JSONX_OBJECT)) {
                current = ((ArrayNode)current).addObject();
                nodeStack.push(current);
            } else if (localName.equals(JSONX_ARRAY)) {
                current = ((ArrayNode)current).addArray();
                nodeStack.push(current);
            } else if (localName.equals(JSONX_NULL)) {
                ArrayNode parent = ((ArrayNode)current);
                parent.addNull();
                nodeStack.push(parent.get(parent.size()-1));
            } else if (localName.equals(JSONX_NUMBER)) {
                pendingValueKind = JsonNodeKind.NUMBER;
            } else if (localName.equals(JSONX_BOOLEAN)) {
                pendingValueKind = JsonNodeKind.BOOLEAN;
            } else if (localName.equals(JSONX_STRING)) {
                pendingValueKind = JsonNodeKind.STRING;
            }
        } else if (current.isObject()) {
            if (localName.equals(JSONX_OBJECT)) {
                pendingValueKind = JsonNodeKind.OBJECT;
            } else if (localName.equals(JSONX_ARRAY)) {
                pendingValueKind = JsonNodeKind.ARRAY;
            } else if (localName.equals(JSONX_NUMBER)) {
                pendingValueKind = JsonNodeKind.NUMBER;
            } else if (localName.equals(JSONX_BOOLEAN)) {
                pendingValueKind = JsonNodeKind.BOOLEAN;
            } else if (localName.equals(JSONX_STRING)) {
                pendingValueKind = JsonNodeKind.STRING;
            } else if (localName.equals(JSONX_NULL)) {
                pendingValueKind = JsonNodeKind.NULL;
            }
        }
    }

    @Override
    public void text(String content) throws GenXDMException {
        // Whitespace-only text is skipped, so indentation does not create values; a string element
        // keeps it, so a blank string stays that string.
        if (content.trim().isEmpty() && pendingValueKind != JsonNodeKind.STRING) {
            return;
        }
        // current is always an object or an array here, so exactly one of the two casts is set.
        ArrayNode arrayCast = null;
        ObjectNode objectCast = null;
        if (current.isArray()) {
            arrayCast = (ArrayNode)current;
        }
        if (current.isObject()) {
            objectCast = (ObjectNode)current;
        }
        // Example: " 42 " under a number element is trimmed and stored as BigDecimal 42, appended
        // when current is an array or put under currentName when it is an object.
        if (pendingValueKind == JsonNodeKind.NUMBER) {
            if (arrayCast != null) {
                addNumber(arrayCast, content);
            } else {
                putNumber(objectCast, content);
            }
        } else if (pendingValueKind == JsonNodeKind.BOOLEAN) {
            if (arrayCast != null) {
                // Boolean.valueOf gives true only for "true" in any case, once trimmed; any other
                // text gives false.
                arrayCast.add(Boolean.valueOf(content.trim()));
            } else {
                objectCast.put(currentName, Boolean.valueOf(content.trim()));
            }
        } else if (pendingValueKind == JsonNodeKind.STRING) {
            if (arrayCast != null) {
                arrayCast.add(content);
            } else {
                // String content is stored untrimmed, so surrounding spaces survive.
                objectCast.put(currentName, content);
            }
        }
        // The new leaf is pushed so the element's endElement has an entry to pop: in an array it
        // is the item just added, and in an object it is the member under currentName.
        if (arrayCast != null) {
            nodeStack.push(arrayCast.get(arrayCast.size()-1));
        } else {
            nodeStack.push(objectCast.get(currentName));
        }
        // Clearing both makes the key single-use, so the next member needs its own name attribute.
        currentName = null;
        pendingValueKind = null;
    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public void flush() throws IOException {

    }

    @Override
    public List<JsonNode> getNodes() {
        // Always holds exactly one entry, the root, which is null if no root element has started
        // since the last reset.
        List<JsonNode> nodes = new ArrayList<>();
        nodes.add(root);
        return nodes;
    }

    @Override
    public JsonNode getNode() {
        return root;
    }

    @Override
    public void reset() {
        // Only references are dropped, so a tree returned earlier stays intact while a new one is
        // built.
        current = null;
        root = null;
        nodeStack.clear();
        pendingValueKind = null;
        currentName = null;
    }

    private void addNumber(ArrayNode arrayCast, String content) {
        // BigDecimal keeps every written digit and the scale, so 1.50 stays 1.50; text that is not
        // a decimal number makes the constructor throw NumberFormatException.
        BigDecimal value = new BigDecimal(content.trim());
        arrayCast.add(value);
    }

    private void putNumber(ObjectNode objectCast, String content) {
        // Same conversion as addNumber; put replaces any member already stored under currentName.
        BigDecimal value = new BigDecimal(content.trim());
        objectCast.put(currentName, value);
    }

    /**
     * Kind of an element seen by startElement whose node is still to be created.
     */
    private static enum JsonNodeKind {
        OBJECT,
        ARRAY,
        NUMBER,
        BOOLEAN,
        STRING,
        NULL
    }
}
