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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.genxdm.exceptions.GenXDMException;
import org.genxdm.exceptions.PreCondition;
import org.genxdm.io.DtdAttributeKind;
import org.genxdm.io.FragmentBuilder;
import org.genxdm.xs.components.ElementDefinition;
import org.genxdm.xs.types.ComplexType;
import org.genxdm.xs.types.NativeType;
import org.genxdm.xs.types.SimpleType;
import org.genxdm.xs.types.Type;

/**
 * A FragmentBuilder based on Jackson tree model. Use this builder if you intend to
 * transform your in memory XML document to JSON Document using Jackson and perform further customization 
 * on the output if necessary.
 * <p>
 * This class will use schema information to determine the type of JSON node (text, boolean, numeric, null) for XML element 
 * and attribute kind of values.
 * <p>
 * The schema is implemented by passing a ComplexType or ElementDefinition schema type descriptor to a 
 * suitable constructor.
 */

public class JsonNodeBuilder implements FragmentBuilder<JsonNode> {
    private static final String XMLNS_KEY = "xmlns";
    
    private Map<String, Boolean> nilArrayItems = new HashMap<String, Boolean>();
    
    private boolean inArrayElement;
    
    public JsonNodeBuilder(
            final ComplexType schemaType,
            final boolean validateNamespace,
            final boolean isContainer, final boolean isArray, final boolean nillableArrayItems) {

        this.validateNamespace = validateNamespace;
        this.schema = new SimpleSchemaModel(
                PreCondition.assertNotNull(schemaType));
        this.rootNamespace = null;
        this.wrapInContainer = isContainer;
        this.topLevelArray = isArray;
        this.nillableArrayItems = nillableArrayItems;
        
        final Map<String, SimpleSchemaModel> children = schema
                .getChildren();
        if (children.size() == 0) {
            throw new IllegalArgumentException("Improper Invocation: Schema is not supported,No elements found.");
        }
        if (isArray) {
            if (isContainer) {
                throw new IllegalArgumentException("Improper Invocation: Cannot have both Container and Array.");
            }

            final String theKey = (String) children.keySet().toArray()[0];
            if (children.size() != 1
                    && children.get(theKey).isArrayType()) {
                throw new IllegalArgumentException("Improper Invocation: Schema with more than 1 child cannot be Top level array.");
            }
            if (!(children.get(theKey).isArrayType())) {
                throw new IllegalArgumentException("Improper Invocation: Schema doesn't have Top level array.");
            }
        }
    }

    public JsonNodeBuilder(
            final ElementDefinition documentElement, final boolean validateNamespace, final boolean isContainer, final boolean isArray, final boolean nillableArrayItems) {

        PreCondition.assertNotNull(documentElement, "element");
        final Type type = documentElement.getType();
        if (type instanceof ComplexType) {
            schema = new SimpleSchemaModel((ComplexType) type);
            rootNamespace = documentElement.getName().getNamespaceURI();
            this.validateNamespace = validateNamespace;
        } else {
            throw new IllegalArgumentException("Improper invocation: element does not contain an anonymous complex type.");
        }
        this.wrapInContainer = isContainer;
        this.topLevelArray = isArray;
        this.nillableArrayItems = nillableArrayItems;
        
        final Map<String, SimpleSchemaModel> children = schema
                .getChildren();
        if (children.size() == 0) {
            throw new IllegalArgumentException("Improper Invocation: Schema is not supported,No elements found.");
        }
        if (isArray) {
            if (isContainer) {
                throw new IllegalArgumentException("Improper Invocation: Cannot have both Container and Array.");
            }

            final String theKey = (String) children.keySet().toArray()[0];
            if (children.size() != 1 && children.get(theKey).isArrayType()) {
                throw new IllegalArgumentException("Improper Invocation: Schema with more than 1 child cannot be Top level array.");
            }
            if (!(children.get(theKey).isArrayType())) {
                throw new IllegalArgumentException("Improper Invocation: Schema doesn't have Top level array.");
            }
        }
    }

    public JsonNodeBuilder(
            final ComplexType schemaType,
            final boolean validateNamespace, final boolean isContainer, final boolean isArray) {
        this(schemaType, validateNamespace,isContainer,isArray,false);

    }

    public JsonNodeBuilder(
            final ElementDefinition documentElement, final boolean validateNamespace, final boolean isContainer, final boolean isArray) {
        this(documentElement, validateNamespace,isContainer,isArray,false);

    }

    public JsonNodeBuilder(
            final ComplexType schemaType,
            final boolean validateNamespace) {
        this(schemaType, validateNamespace, false, false);
    }

    public JsonNodeBuilder(
            final ElementDefinition documentElement, final boolean validateNamespace) {
        this(documentElement, validateNamespace, false, false);
    }

    @Override
    public void attribute(final String namespaceURI, final String localName, final String prefix,
            final String value, final DtdAttributeKind type) throws GenXDMException {
        // handles nillable arrays with one element
        if ("nil".equalsIgnoreCase(localName)) {
            // A nil attribute counts only when the schema declares "nil" on the pending child, or
            // on the array item model when inside an array element.
            if ((pendingChild && !inArrayElement && current != null	&& current
                        .getModel().getChildren().get(pendingChildName)
                        .getAttributes().get("nil") != null) || (pendingChild && inArrayElement && current != null && current.getModel().getAttributes().get("nil") != null)) {
                pendingName = pendingChildName;
                // Outside an array the nil element is written as null whether or not nil array
                // items are processed.
                if (!nillableArrayItems || !inArrayElement) {
                    writeValue(JSONType.NULL, "");
                }else if (inArrayElement && pendingChild) {// case for nillable array item enabled and nillable element 
                	// A non-empty array, or the root array itself, gets a fresh object pushed for
                	// the nil item; otherwise the item is only recorded in nilArrayItems and
                	// written when the next element starts.
                	if ((current.node.isArray() && current.node.size() != 0) || root == current.node) {
                		pushObject();
                	}else {
                		nilArrayItems.put(current.model.getElement().getName().getLocalPart(), true);
                	}
                }
                // Both flags are cleared so the following endElement does not push an object for
                // this nil element.
                pendingChild = false;
                inArrayElement = false;
                return;

            }else if ( current != null && current.getModel().getChildren() != null && current.getModel().getChildren().get(pendingName).hasAttributes()
                    && current.getModel().getChildren().get(pendingName).getAttributes().get("nil") != null 
                    || current != null && !pendingChild && !inArrayElement && !nillableArrayItems && current.node.isArray() &&
                    		current.model.hasAttributes()&& current.getModel().getAttributes().get("nil") != null) {
               writeValue(JSONType.NULL, "");
               return;
            }
            
            else if (topLevelArray && current == null && root == null) {
                root = factory.arrayNode();
                final String theKey = (String) schema.getChildren().keySet().toArray()[0];
                final SimpleSchemaModel nodeSchema = schema.getChildren().get(theKey);
                if (nodeSchema == null) {
                    throw new GenXDMException("The schema for the node named \"" + schema.getName() + "\" contains no child named \"" + localName + "\".");
                }
                current = new NodeContext(root, nodeSchema);
                stack.push(current);
                return;
            }
            else if (nillableArrayItems && current.model != null && current.model.isArrayType()) {
                    // The top-level array takes its nil item at once: its endElement must pop the
                    // item and not the root array.
                    if (root != current.node && (current.node == null || !current.node.isArray() || current.getNode().size() == 0)) {
                        if (nilArrayItems.get(current.model.getElement().getName().getLocalPart()) == null || !nilArrayItems.get(current.model.getElement().getName().getLocalPart())) {
                        	nilArrayItems.put(current.model.getElement().getLocalName(), true);
                        }
                        skipNextText = true;
                    } else {
                        // The attribute value is passed as the text of the null; writeValue
                        // ignores it for NULL.
                        writeValue(JSONType.NULL, value);
                    }
                return;
            }
        }

        if (pendingChild) {
            pushObject();
        }

        // Attributes are written only into object nodes whose schema declares attributes; anything
        // else is rejected.
        if (current != null && current.getModel().hasAttributes() && current.getNode().isObject()) {
            final JSONType theJsonType = toJsonType(current.getModel()
                    .getAttributes().get(localName));
            pendingTextModel = null; // attributes don't contain child elements
            pendingName = localName;
            writeValue(theJsonType, value);
            pendingName = null;
            // writeValue pushed a context for the attribute value; popping it keeps the element
            // object on top for later attributes and children.
            stack.pop();    // Need to do this so that children above the attribute can be added to this node
        } else {
            throw new IllegalStateException("Unexpected attribute " + localName);
        }

    }

    @Override
    public void comment(final String text) throws GenXDMException {
        // Do nothing
    }
    
    /**
     * Creates the object for a pending child element, either as a new array item or as a named
     * property, and makes it current.
     */
    private void pushObject() {
        final ObjectNode obj;
        final SimpleSchemaModel nodeModel;
        if (inArrayElement) {
            // Container is an array, so add a new object to it
            obj = ((ArrayNode) current.getNode()).addObject();
            nodeModel = current.getModel();
            // Both flags are cleared so that later events cannot push the same pending object a
            // second time.
            pendingChild = false;
            inArrayElement = false;
        } else {
            obj = ((ObjectNode) current.getNode()).putObject(pendingChildName);
            nodeModel = current.getModel().getChildren().get(pendingChildName);
            // A child name the schema does not know is rejected instead of producing an object
            // with no model.
            if (nodeModel == null) {
                throw new GenXDMException("The schema for the node named \"" + current.getModel().getName() + "\" contains no child named \"" + pendingChildName + "\".");
            }
            pendingChild = false;
        }
        current =  new NodeContext(obj, nodeModel);
        stack.push(current);
    }

    @Override
    public void endDocument() throws GenXDMException {
        // Do nothing
    }

    @Override
    public void endElement() throws GenXDMException {

        if (pendingChild) {
            pushObject();
        }

        // An empty top-level array has no item that creates the root, so it is created here.
        if (topLevelArray && root == null) {
            root = factory.arrayNode();
            rootStarted = false;
            return;
        }

        // A null node (i.e. no text content emitted by the parser) pending,
        // so emit a null, then pop the stack
        if (pendingName != null) { // Empty element
            // An element with no text still owes a value, so empty text is written; for typed
            // models this yields a string "", and for numeric types BigDecimal rejects the empty
            // value.
            text("");
        }

        // Pop to leave the current context as the parent
        final NodeContext elem = stack.pop();
        if (stack.isEmpty()) {
            // Once the stack is empty the document root has closed, so the next startElement
            // creates a new root.
            rootStarted = false;
        }
        if (elem == current) {
            current = stack.peek();
        }
        // A count above zero means the element that just closed followed an array item, so this
        // end belongs to the wrapping array element and one more context must be popped.
        if (arrayItemCount > 0) {
            // End the wrapping array element of a repeating XML element
            if (rootStarted) {
                stack.pop();
            }
            current = stack.peek();
            arrayItemCount = 0;
        }
        // When an array is current after the pop, the next end is counted as ending an array item.
        if (current != null && current.getNode().isArray()) {
            arrayItemCount++;
        }
        
    }

    @Override
    public void namespace(final String prefix, final String namespaceURI)
            throws GenXDMException {
        // Do nothing
    }

    @Override
    public void processingInstruction(final String target, final String data)
            throws GenXDMException {
        // Do nothing
    }

    @Override
    public void startDocument(final URI documentUri, final String xmlEncoding)
            throws GenXDMException {
        // Do nothing
    }

    @Override
    public void startElement(final String namespaceURI, final String localName,
            final String qname) throws GenXDMException {
    	
        // A nil marker recorded for another element name is cleared when a differently named
        // element starts, so a stale marker does not add a null to the wrong array.
        if (nillableArrayItems && currentElementName != null && !currentElementName.equalsIgnoreCase(localName) && nilArrayItems.get(localName) != null && nilArrayItems.get(localName)) {
        	nilArrayItems.put(localName, false);
        }
        
        currentElementName = localName;
        // A new element starts, so no array items have ended yet
        arrayItemCount = 0;
        // Runs once per root: rootStarted stays true until endElement empties the stack.
        if (!rootStarted) { // This will only be executed once per document
            rootStarted = true;
            if (!topLevelArray) {
                root = factory.objectNode();
                
                // With a container, the root object holds a single property named after the root
                // element, and the schema applies to that inner object.
                if (wrapInContainer) {
                    final ObjectNode obj =
                            ((ObjectNode)root).putObject(localName);
                    current = new NodeContext(obj, schema);
                    stack.push(current);
                    
                } else {
                    current = new NodeContext(root, schema);
                }
                
                if (validateNamespace) {
                
                final String rootNS = rootNamespace == null ? schema
                        .getNamespace() : rootNamespace;
                // The root namespace, or the schema namespace when none was given, must match
                // exactly; it is then written as the "xmlns" property.
                if (namespaceURI.equals(rootNS)) {
                    ((ObjectNode) root)
                            .put(XMLNS_KEY, namespaceURI);
                } else {
                    throw new IllegalStateException(
                            "Unexpected namespace for root node: "
                                    + namespaceURI + " (expected "
                                    + rootNS + ")");
                }
            }
                // The root context is pushed here even when a container was pushed above, so the
                // container context sits on the stack twice.
                stack.push(current);
            }
            
        } else {
            // root is still null after the first element only for a top-level array, so the array
            // root is created lazily from the child's schema.
            if (root == null) {
                root = factory.arrayNode();
                final SimpleSchemaModel nodeSchema = schema.getChildren().get(localName);
                if (nodeSchema == null) {
                    throw new GenXDMException("The schema for the node named \"" + schema.getName() + "\" contains no child named \"" + localName + "\".");
                }
                current = new NodeContext(root, nodeSchema);
                stack.push(current);
                
            }else {
	            if (pendingChild) {
	                pushObject();
	            }
	            // Node we're looking at is an array, but tag name isn't array element name, so pop one
	            if (current.getNode().isArray() && !localName.equals(current.getModel().getName())) {// this is required in the case that the current element is an object followed by a new parent element
	                stack.pop();
	                current = stack.peek();
	            }
	            if (current.getNode().isObject()) {
		            final ObjectNode theObjectNode = (ObjectNode) current.getNode();
		            final SimpleSchemaModel childSchema;
		            if (current.getModel().hasChildren()) {
		                childSchema = current.getModel().getChildren().get(localName);
		                if (childSchema == null) {
		                    throw new GenXDMException("The schema for the node named \"" + current.getModel().getName() + "\" contains no child named \"" + localName + "\".");
		                }
		            } else {
		                throw new IllegalStateException("Unexpected child content " + localName);
		            }
		            if (childSchema.isArrayType()) {
		                final ArrayNode arr = theObjectNode.putArray(localName);
		                current = new NodeContext(arr, childSchema);
		                stack.push(current);
		            } else if (childSchema.hasAttributes() || childSchema.hasChildren()) {
		                // Objects are deferred as pending children so that a later nil attribute
		                // can still turn them into null; an element whose only attributes include
		                // "nil" is treated as a nillable value instead.
		                if (childSchema.hasChildren()
                                || !childSchema.hasAttributes()
		                        || childSchema.getAttributes().get("nil") == null) {
		                    pendingChildName = localName;
		                    pendingChild = true;
		                } else {
		                    pendingName = localName; // A nillable element detected
		                    pendingTextModel = childSchema;
		                }
		                
		            } else if (childSchema.hasText()) {
                        pendingName = localName;
                        pendingTextModel = childSchema;
		            } 
		            
	            } 
            
            }
        }
            
        // Handling arrays or repeating elements is a little bit tricky until you validate against a schema.
        // This is because the only way to tell whether the parent contains an array is whether it occurs more than once.
        // The first occurrence does not know if there will be another one until the second child is introduced.
        // Now that we have a schema, we know whether the parent contains an array on the first occurrence.
        if ( root != null && current.getNode().isArray()) {
        	
        	// A nil item recorded earlier is now written before the new item: null for text or
        	// nil-only models, otherwise an empty object.
        	if (nillableArrayItems && nilArrayItems.get(localName) != null && nilArrayItems.get(localName)) { 
        		if (current.getModel().hasChildren() || current.getModel().hasAttributes()) {
        			if (!current.getModel().hasChildren() && current.getModel().getAttributes().size() <= 1 && current.getModel().getAttributes().get("nil") != null) {
                        ((ArrayNode) current.getNode()).addNull();
                        nilArrayItems.put(localName, false);
        			}else {
                        ((ArrayNode) current.getNode()).addObject();
                        nilArrayItems.put(localName, false);
        			}
        		}else if (current.getModel().hasText()) {
                    ((ArrayNode) current.getNode()).addNull();
                    nilArrayItems.put(localName, false);
            	}
        	}
            if (current.getModel().hasText()) {
                if (localName.equals(current.getModel().getName())) {
                    // Only elements named like the array model set the pending name, so an empty
                    // item still produces an entry at endElement.
                    pendingName = localName; // Need to handle an empty element inside of an array, so set the pending name
                }
            pendingTextModel = current.getModel();
            } else if (current.getModel().hasChildren() || current.getModel().hasAttributes()){
            	// Complex array items become pending objects appended to the array by pushObject
            	// instead of being added as a named property.
            	inArrayElement = true;
            	pendingChildName = localName;
                pendingChild = true;
        	} 
        }
    }

    @Override
    public void text(final String text) throws GenXDMException {
        JSONType theJsonType = null;

        if (pendingTextModel != null) {
            theJsonType = toJsonType(pendingTextModel.getTextType());
        }
        
        // Whitespace between elements is dropped when no text type is expected; typed text, even
        // if blank, is still written.
        if (theJsonType == null && text.trim().isEmpty()) {
            return;
        }

        // The flag covers only the next text event and is cleared afterwards, whether or not that
        // text was skipped.
        if (!skipNextText) {
            // Text is being written into a node, so wrap the text appropriately if necessary
            writeValue(theJsonType, text);
        }
        skipNextText = false;
    }

    @Override
    public void close() throws IOException {
        // nothing 
    }

    @Override
    public void flush() throws IOException {
        // nothing 
    }

    public List<JsonNode> getNodes() {
        // Return the node representing the root as an array
        final List<JsonNode> theResult = new ArrayList<JsonNode>();
        // The result always holds exactly one entry, even when root is null.
        theResult.add(root);
        return theResult;
    }

    @Override
    public JsonNode getNode() {
        return root;
    }

    /**
     * pendingName, pendingChild, the stack and nilArrayItems are not cleared here.
     */
    public void reset() {
        current = null;
        root = null;
    }

    /**
     * Maps a schema simple type to the kind of JSON value it is written as.
     */
    private JSONType toJsonType(final SimpleType simpleType) {
        if (simpleType == null) {
            return null;
        }
        final NativeType nativeType = simpleType.getNativeType();
        // NOTATION values have no JSON form, so they are rejected instead of being written as
        // strings.
        if (nativeType == NativeType.NOTATION) {
            throw new IllegalStateException(simpleType.getLocalName() + " is or is derived from NOTATION");
        }
        if (nativeType.isNumeric()) {
            return JSONType.NUMBER;
        }
        if (nativeType == NativeType.BOOLEAN) {
            return JSONType.BOOLEAN;
        }
        return JSONType.STRING;
    }

    /**
     * Writes a value into the current object (under the pending name) or array,
     * then pushes a context for the written value.
     */
    private void writeValue(final JSONType jsonType, final String value) {
        if (current.getNode().isObject()) {
            final ObjectNode obj = (ObjectNode) current.getNode();
            if (jsonType == JSONType.NULL) {
                obj.putNull(pendingName);
            } else if (jsonType == JSONType.BOOLEAN) {
                obj.put(pendingName, JsonSimpleNodeBuilder.booleanOf(value));
            } else if (jsonType == JSONType.NUMBER) {
                // Numbers go through BigDecimal, trimmed, and the factory keeps exact decimals, so
                // "1.50" stays 1.50; text that is not numeric throws NumberFormatException.
                obj.put(pendingName, new BigDecimal(value.trim()));
            } else {
                obj.put(pendingName, value);
            }
            // A context is pushed for each written value so that the matching endElement pops it
            // and not its parent.
            stack.push(new NodeContext(obj.get(pendingName), pendingTextModel));
        } else {
            if (!current.getNode().isArray()) {
                throw new RuntimeException("this shouldn't happen.");
            }
            final ArrayNode arr = (ArrayNode) current.getNode();
            if (jsonType == JSONType.NULL) {
                arr.addNull();
            } else if (jsonType == JSONType.BOOLEAN) {
                arr.add(JsonSimpleNodeBuilder.booleanOf(value));
            } else if (jsonType == JSONType.NUMBER) {
                arr.add(new BigDecimal(value.trim()));
            } else {
                arr.add(value);
            }
            stack.push(new NodeContext(arr.get(arr.size() - 1), pendingTextModel));
        }
        // The pending state is cleared so the next text or endElement does not write the same
        // property again.
        pendingName = null;
        pendingTextModel = null;
    }

    private enum JSONType {
        NULL,
        BOOLEAN,
        NUMBER,
        STRING
    }

    private class NodeContext {
        private final JsonNode node;

        private final SimpleSchemaModel model;

        NodeContext(final JsonNode node,
                final SimpleSchemaModel model) {
            this.node = node;
            this.model = model;
        }

        JsonNode getNode() {
            return node;
        }

        SimpleSchemaModel getModel() {
            return model;
        }
    }

    /**
     * Exact BigDecimals keep the scale of trailing zeros instead of normalising them, so 1.50 is
     * not turned into 1.5.
     */
    private final JsonNodeFactory factory = JsonNodeFactory
            .withExactBigDecimals(true);

    /**
     * The root of the resulting JsonNode tree.
     */
    private JsonNode root;

    /**
     * If validation of namespaces is configured, then validate the XML namespace. 
     * Do not enable, if you don't have a namespace or do not want namespace validation.
     */
    private final boolean validateNamespace;

    /**
     * Namespace to use for the root element. Might be different than the
     * targetNamespace of the schema in the case of a root reference.
     */
    private final String rootNamespace;

    /**
     * The schema of the XML document.
     */
    private final SimpleSchemaModel schema;

    /**
     * The contexts for the current tree.
     */
    private final Deque<NodeContext> stack = new LinkedList<NodeContext>();

    /**
     * The current context.
     */
    private NodeContext current;
   
    /**
     * Schema model of the text value expected for the pending element.
     */
    private SimpleSchemaModel pendingTextModel;

    /**
     * JSON property name to use for a pending value.
     */
    private String pendingName;

    /**
     * Number of array items ended since the last element start.
     */
    private int arrayItemCount = 0;

    /**
     * True when the root element has been started.
     */
    private boolean rootStarted = false;

    /** Whether the root element is wrapped in an object named after it */
    private final boolean wrapInContainer;
    /** Whether the output is a top level JSON array */
    private final boolean topLevelArray;
    
    /** Whether nil items of arrays are written as null or empty entries **/
    private final boolean nillableArrayItems;
    
    /** keeps track of whether we are dealing with an XML element that will correspond to a child JSON node **/
    private boolean pendingChild = false;
    /**
     * The element name used for the next pushObject when pendingChild is set.
     */
    private String pendingChildName;
    
    /**
     * Set when a nil item of an empty array has been recorded, so its text is not added to the
     * array as a value.
     */
    private boolean skipNextText;
    /**hold the current element name**/
    private String currentElementName = null;
}
