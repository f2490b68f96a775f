/*
 * Streams a Jackson JSON tree into XML events on a genxdm ContentHandler. A SimpleSchemaModel
 * built from a complex type decides which JSON members become attributes, which become child
 * elements, in what order, and in which namespace. A constructor checks the flag combination and,
 * for a top-level JSON array, records the name of the single array item. write then emits the root
 * element, optionally steps into a root member, and, when qualification is on, walks the whole
 * tree once through collectNamespaces and declareMember to assign ns1, ns2, ... prefixes. Only
 * after that do writeObject and writeItems recurse through objects and arrays, reading those
 * prefixes from the shared namespacePrefixes map, so collection must finish before writing starts.
 * JSON nulls, and with the nil flag empty arrays, become xsi:nil elements, and unknown members
 * throw unless they are ignored.
 */
package com.tibco.json.xml.runtime.datamodel;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;

import org.genxdm.bridgekit.xs.BuiltInSchema;
import org.genxdm.exceptions.GenXDMException;
import org.genxdm.exceptions.PreCondition;
import org.genxdm.io.ContentGenerator;
import org.genxdm.io.ContentHandler;
import org.genxdm.io.DtdAttributeKind;
import org.genxdm.xs.components.ElementDefinition;
import org.genxdm.xs.types.ComplexType;
import org.genxdm.xs.types.Type;

public class JsonNodeContentGenerator implements ContentGenerator
{
    // Base constructor
    public JsonNodeContentGenerator(JsonNode source,
                                    ComplexType schema,
                                    String elementNamespace,
                                    String elementName,
                                    boolean isJsonWithRoot,
                                    boolean isJsonWithTopLevelArray,
                                    boolean shouldElementsBeQualified,
                                    boolean isInputWithEmptyArraysIndicatingNil,
                                    boolean ignoreUnknownElements)
    {
        // Source, schema and local name are required; the element namespace is taken as given
        // without a null check.
        this.source = PreCondition.assertNotNull(source, "source");
        // The wrapper is built once here and is the root model that write and both recursive
        // writers start from.
        this.schemaModel = new SimpleSchemaModel(PreCondition.assertNotNull(schema, "schema"));
        this.namespaceUri = elementNamespace;
        this.localName = PreCondition.assertNotNull(elementName, "name");
        this.rootWrapped = isJsonWithRoot;
        this.topLevelArray = isJsonWithTopLevelArray;

        Map<String, SimpleSchemaModel> children = this.schemaModel.getChildren();

        // Top-level-array mode needs three things: no root wrapper, an array as input, and a
        // schema whose only child is an array-typed element. Each failing check throws
        // IllegalArgumentException before the remaining fields are set.
        if (topLevelArray)
        {
            if (rootWrapped)
            {
                throw new IllegalArgumentException("Improper Invocation: Cannot have both Container and Array.");
            }
            
            if (source.isArray() == false)
            {
                throw new IllegalArgumentException("Improper invocation: Input Source should be a top level array.");
            }
            
            // Exactly one child is required because every JSON array entry is written under that
            // one child's name; with zero or two children there is no single item name.
            if (children.size() != 1)
            {
                throw new IllegalArgumentException("Improper Invocation: Schema for top level array should have exactly 1 child.");
            }

            // With a single key, the set's iteration order cannot matter. For example, a schema
            // whose only child is 'item' makes every array entry an item element.
            this.arrayItemName = (String)children.keySet().toArray()[0];

            // The child must report isArrayType, otherwise the schema cannot hold a list of items.
            if (children.get(arrayItemName).isArrayType() == false)
            {
                throw new IllegalArgumentException("Improper invocation: Schema should have top level array.");
            }
        }

        this.qualifyElements = shouldElementsBeQualified;
        
        // Starts empty and is filled during write by declareMember, mapping a namespace URI to its
        // generated prefix.
        this.namespacePrefixes = new HashMap<String, String>();

        this.nilEmptyArrays = isInputWithEmptyArraysIndicatingNil;
        
        this.ignoreUnknown = ignoreUnknownElements;
    }

    // The following constructor is useful if a particular ElementDefinition can
    // be fetched directly by other means from the object model.
    public JsonNodeContentGenerator(JsonNode source,
                                    ElementDefinition element,
                                    boolean isJsonWithRoot,
                                    boolean isJsonWithTopLevelArray,
                                    boolean shouldElementsBeQualified,
                                    boolean isInputWithEmptyArraysIndicatingNil,
                                    boolean ignoreUnknownElements)
    {
        this.source = PreCondition.assertNotNull(source, "source");
        // Unlike the schema-based constructor, the name and namespace come from the element's
        // QName and the type comes from the element itself.
        PreCondition.assertNotNull(element, "element");

        // We want to support parsing of Json by "using" anonymous complex element(s) in the model.
        // So, for now, we have to drill down to the schema model to fetch the complex type.

        Type elementType = element.getType();
        // Only an element whose type is complex can be modelled; a simple-typed element throws
        // here.
        if (elementType instanceof ComplexType ==false)
        {
            throw new IllegalArgumentException("Improper invocation: element does not contain an anonymous complex type.");
        }

        this.schemaModel = new SimpleSchemaModel((ComplexType)elementType);
        this.namespaceUri = element.getName().getNamespaceURI();
        this.localName = element.getName().getLocalPart();
        this.rootWrapped = isJsonWithRoot;
        this.topLevelArray = isJsonWithTopLevelArray;

        Map<String, SimpleSchemaModel> children = this.schemaModel.getChildren();

        // These are the same top-level-array checks as in the schema-based constructor, applied to
        // the element's type.
        if (topLevelArray)
        {
            if (rootWrapped)
            {
                throw new IllegalArgumentException("Improper Invocation: Cannot have both Container and Array.");
            }
            
            if (source.isArray() == false)
            {
                throw new IllegalArgumentException("Improper invocation: Input Source should be a top level array.");
            }

            if (children.size() != 1)
            {
                throw new IllegalArgumentException("Improper Invocation: Schema for top level array should have exactly 1 child.");
            }

            this.arrayItemName = (String)children.keySet().toArray()[0];

            if (children.get(arrayItemName).isArrayType() == false)
            {
                throw new IllegalArgumentException("Improper invocation: Schema should have top level array.");
            }
        }
        
        this.qualifyElements = shouldElementsBeQualified;
        
        this.namespacePrefixes = new HashMap<String, String>();

        this.nilEmptyArrays = isInputWithEmptyArraysIndicatingNil;
        
        this.ignoreUnknown = ignoreUnknownElements;
    }
    
    // Omit ignoreUnknownElements (defaults to false)
    public JsonNodeContentGenerator(JsonNode source, ElementDefinition element,
        boolean isJsonWithRoot, boolean isJsonWithTopLevelArray,
        boolean shouldElementsBeQualified, boolean isInputWithEmptyArraysIndicatingNil)
    {
        this(source, element, isJsonWithRoot, isJsonWithTopLevelArray, shouldElementsBeQualified, isInputWithEmptyArraysIndicatingNil, false);
    }
    
    // Omit ignoreUnknownElements (defaults to false)
    public JsonNodeContentGenerator(JsonNode source, ComplexType schema, String elementNamespace, String elementName,
        boolean isJsonWithRoot, boolean isJsonWithTopLevelArray, boolean shouldElementsBeQualified, boolean isInputWithEmptyArraysIndicatingNil)
    {
        this(source, schema, elementNamespace, elementName, isJsonWithRoot, isJsonWithTopLevelArray, shouldElementsBeQualified, isInputWithEmptyArraysIndicatingNil, false);
    }

    // Omit isInputWithEmptyArraysIndicatingNil and ignoreUnknownElements (both default to false)
    public JsonNodeContentGenerator(JsonNode source, ComplexType schema, String elementNamespace, String elementName,
        boolean isJsonWithRoot, boolean isJsonWithTopLevelArray, boolean shouldElementsBeQualified)
    {
        this(source, schema, elementNamespace, elementName, isJsonWithRoot, isJsonWithTopLevelArray, shouldElementsBeQualified, false);
    }
    
    // Omit isInputWithEmptyArraysIndicatingNil and ignoreUnknownElements (both default to false)
    public JsonNodeContentGenerator(JsonNode source, ElementDefinition element,
            boolean isJsonWithRoot, boolean isJsonWithTopLevelArray, boolean shouldElementsBeQualified)
    {
        this(source, element, isJsonWithRoot, isJsonWithTopLevelArray, shouldElementsBeQualified, false);
    }
    
    // Omit ElementQualifications and other legacy parameters
    public JsonNodeContentGenerator(JsonNode source, ComplexType schema, String elementName, boolean isJsonWithRoot, boolean isJsonWithTopLevelArray)
    {
        // Delegates with the schema's target namespace as the element namespace and with
        // qualification off.
        this(source, schema, schema.getTargetNamespace(), elementName, isJsonWithRoot, isJsonWithTopLevelArray, false);
    }

    // Omit ElementQualifications and other legacy parameters
    public JsonNodeContentGenerator(JsonNode source, ElementDefinition element,
            boolean isJsonWithRoot, boolean isJsonWithTopLevelArray)
    {
        this(source, element, isJsonWithRoot, isJsonWithTopLevelArray, false);
    }
    
    // Used for given unqualified ComplexType, and Json without root wrapper element, and input is not Json array.
    public JsonNodeContentGenerator(JsonNode source, ComplexType schema, String elementName)
    {
        this(source, schema, elementName, false, false);
    }

    // Used for given element, and Json without root wrapper element, and input is not Json array.
    public JsonNodeContentGenerator(JsonNode source, ElementDefinition element)
    {
        this(source, element, false, false);
    }

    @Override
    public boolean isElement()
    {
        // Only a JSON object or array counts as element content; a scalar or null source yields
        // false.
        if ( (source.isObject() || source.isArray()) == false)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public void write(ContentHandler handler) throws GenXDMException
    {
        // Use given start element as the start element
        handler.startElement(namespaceUri, localName, emptyString);

        // Binding the empty prefix to the root namespace puts every element written with an empty
        // prefix into that namespace, including all children when qualification is off.
        handler.namespace(emptyString, namespaceUri);
        
        // currentNode is the tree actually written. It starts as the whole source and may be
        // narrowed to the root member.
        this.currentNode = source;

        // If isJsonWithRoot is set, then use the root element within the Json as the starting point.
        // If there is no matching element found, this throws.
        if (rootWrapped)
        {
            // For example, localName 'Order' and input {"Order":{"id":1}} continue with {"id":1}.
            // If the member is absent, or the source is an array so get returns null, this throws.
            this.currentNode = currentNode.get(localName);
            if (this.currentNode == null)
            {
                throw new IllegalStateException("JSON with root has no member named " + localName);
            }
        }

        // Prefixes must be collected and declared on the root before any child element starts,
        // since writeObject and writeItems only look them up.
        if (this.qualifyElements)
        {        
            if (topLevelArray)
            {
                // For a top-level array the walk starts at the item model, because the array's
                // entries are instances of that item element.
                collectNamespaces(this.currentNode, schemaModel.getChildren().get(this.arrayItemName));
            }
            else
            {
                collectNamespaces(this.currentNode, this.schemaModel);
            }

            
            // Each collected non-root namespace is declared once on the root element, for example
            // urn:b as ns1.
            for (String ns : this.namespacePrefixes.keySet())
            {
                handler.namespace(namespacePrefixes.get(ns), ns);
            }
        }

        
        // Both writers emit only the content of the root, and the root's end event follows them.
        if (topLevelArray)
        {
            writeItems(this.currentNode, schemaModel, handler);
        }
        else
        {
            writeObject(this.currentNode, schemaModel, handler);
        }
        handler.endElement();
    }
    
    /**
     * Checks one JSON member against its schema model during namespace collection, before anything
     * is written. An unknown member (null model) is accepted only when unknowns are ignored or the
     * parent lists an attribute of that name; otherwise it throws ahead of any output. A known
     * member whose namespace differs from the root's and has no prefix yet gets the next one. For
     * example, with root urn:a, the first child in urn:b gets ns1, a child in urn:c gets ns2, and
     * a later urn:b child reuses ns1. Members with children are then walked recursively.
     */
    private void declareMember(JsonNode node, SimpleSchemaModel childModel, SimpleSchemaModel parentModel, String key)
    {
        if (childModel == null)
        {
            // if ignoreUnknown .. do nothing
            // else check that it is an attribute
            // if attribute keep going, else throw error.
            if (ignoreUnknown == false)
            {
                boolean isAnyAttributeDefined = (parentModel.getAttributes() != null);
                if (isAnyAttributeDefined)
                {
                    Object attr = parentModel.getAttributes().get(key);
                    if (attr == null)
                    {
                        throw new IllegalStateException("Json has Unexpected member '" + key + "'.");
                    }
                }
                else
                {
                    throw new IllegalStateException("Json has Unexpected member '" + key + "'.");
                }
            }
        }
        else 
        {
            if ( (childModel.getNamespace().equals(namespaceUri) == false) &&
                (namespacePrefixes.get(childModel.getNamespace()) == null))
            {
                namespacePrefixes.put(childModel.getNamespace(), namespacePrefixBase + nextPrefixIndex);
                nextPrefixIndex++;
            }

            // The member's node may be an object or an array of objects; a scalar node yields no
            // further prefixes.
            if (childModel.hasChildren())
            {
                collectNamespaces(node, childModel);
            }
        }
    }

    /**
     * Walks a JSON object, or each object entry of an array, in model order and hands every member
     * to declareMember. Scalar sources and scalar or nested-array entries are skipped. Keys are
     * gathered into a set so that the model's orderChildSet can order them. Nothing is emitted:
     * only namespacePrefixes and nextPrefixIndex change, or an exception is thrown for an
     * unexpected member.
     */
    private void collectNamespaces(JsonNode source, SimpleSchemaModel parentModel)
    {
        if (source.isObject())
        {
            Set<String> keys = new HashSet<String>();
            Iterator<String> fieldNames = source.fieldNames();
            while (fieldNames.hasNext())
            {
                final String key = fieldNames.next();
                keys.add(key);
            }
            
            // A model without children contributes nothing, so members of such an object are not
            // checked here.
            if (parentModel.hasChildren())
            {
                final Iterable<String> sortedKeys = parentModel.orderChildSet(keys);
                for (String key : sortedKeys)
                {
                    JsonNode child = source.get(key);
                    // A key that is not in the model gives a null childModel, which declareMember
                    // treats as an unknown member or an attribute.
                    SimpleSchemaModel childModel = parentModel.getChildren().get(key);
                    declareMember(child, childModel, parentModel, key);
                }
            }
        }
        else if (source.isArray())
        {
            final Iterator<JsonNode> elements = source.iterator();
            while (elements.hasNext())
            {
                JsonNode child = elements.next();

                // Array entries that are not objects carry no member names and need no prefixes.
                if (child.isObject())
                {
                    // If an Object, subject its keys to sorting.
                    Iterator<String> fieldNames = child.fieldNames();
                    Set<String> keys = new HashSet<String>();
                    while (fieldNames.hasNext())
                    {
                        final String key = fieldNames.next();
                        keys.add(key);
                    }

                    if (parentModel.hasChildren())
                    {
                        final Iterable<String> sortedKeys = parentModel.orderChildSet(keys);
                        for (String key : sortedKeys)
                        {
                            JsonNode keyChild = child.get(key);
                            SimpleSchemaModel childModel = parentModel.getChildren().get(key);
                            declareMember(keyChild, childModel, parentModel, key);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Writes each entry of a top-level JSON array as one element named by the schema's single item
     * child, inside the already started root element. Scalars become text, nulls become xsi:nil,
     * objects recurse through writeObject with the item model, and nested arrays throw.
     */
    private void writeItems(JsonNode source, SimpleSchemaModel container, ContentHandler handler)
    {
        // Handle only arrays
        final Iterator<JsonNode> elements = source.elements();
        SimpleSchemaModel arrayItem = container.getChildren().get(this.arrayItemName);

        // If an empty array case, then nil the enclosing element
        if (elements.hasNext() == false)
        {
            // An empty array puts xsi:nil on the still-open root, but the nillable check reads the
            // item element's declaration. For example, [] with a nillable item gives an empty root
            // carrying xsi:nil="true".
            if (arrayItem.getElement().isNillable() == false)
            {
                throw new IllegalStateException("Target element '" + arrayItem.getElement().getLocalName() + "' " + "is not nillable, but input member/item in JSON has value 'null'");
            }
            // The xsi prefix is declared on the same element that carries the nil attribute, so
            // the prefix resolves wherever the element ends up.
            handler.namespace("xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
            handler.attribute(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "nil", "xsi", "true", DtdAttributeKind.CDATA);
        }
        
        // For an empty array this loop does not run, so no item elements follow the nil marker.
        while (elements.hasNext())
        {
            JsonNode child = elements.next();

            // With qualification on and an item namespace other than the root's, the collected
            // prefix is used; otherwise the item is written in the root namespace with the empty
            // prefix.
            if (qualifyElements && (arrayItem.getNamespace().equals(namespaceUri) == false))
            {
                handler.startElement(arrayItem.getNamespace(), arrayItemName, namespacePrefixes.get(arrayItem.getNamespace()));
            }
            else
            {
                handler.startElement(namespaceUri, arrayItemName, emptyString);
            }
            
            if (child.isValueNode())
            {
                // Detect and emit a nilled element
                if (child.isNull())
                {
                    // A JSON null item needs a nillable item declaration, otherwise this throws
                    // before any text is written.
                    if (arrayItem.getElement().isNillable() == false)
                    {
                        throw new IllegalStateException("Target element '" + arrayItem.getElement().getLocalName() + "' " + "is not nillable, but input member/item in JSON has value 'null'");
                    }
                    handler.namespace("xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
                    handler.attribute(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "nil", "xsi", "true", DtdAttributeKind.CDATA);
                }
                else
                // Scientific notation is written out as a plain decimal for decimal-typed elements.
                if ((child.toString().contains("E")) && (arrayItem.getElement().getType() != null) && (arrayItem.getElement().getType().getBaseType()!= null) 
                    && (arrayItem.getElement().getType().getBaseType().equals(BuiltInSchema.SINGLETON.DECIMAL)))
                {
                    // This applies when the node's JSON text contains an uppercase E and the
                    // element's immediate base type is xs:decimal. For example, 1.5E10 is written
                    // as 15000000000 instead of the scientific form that asText would give.
                    handler.text(child.decimalValue().toPlainString());
                }
                else
                {
                    // asText gives the plain text of strings, numbers and booleans; for example,
                    // true becomes 'true'.
                    handler.text(child.asText());
                }
            }
            else if (child.isObject())
            {
                // The item element stays open while writeObject adds its attributes and children,
                // and it is closed after this call.
                writeObject(child, arrayItem, handler);
            }
            else
            {
                // An array nested in the top-level array has no element name to map to.
                throw new IllegalStateException("Content of array " + arrayItemName + " unrepresentable as XML.");
            }
            handler.endElement();
        }
    }
    
    /**
     * Generated prefixes are this base followed by a counter, giving ns1, ns2 and so on.
     */
    private final String namespacePrefixBase = "ns";
    /**
     * Starts at 1 and only grows, so each distinct namespace gets its own prefix.
     */
    private int nextPrefixIndex = 1;
    /**
     * Maps a namespace URI to its prefix. declareMember writes it, and write, writeItems and
     * writeObject read it.
     */
    private HashMap<String, String> namespacePrefixes;
    
    /**
     * Writes the attributes and child elements of one JSON object inside an element the caller has
     * already started. Schema attributes present in the JSON are emitted first, as unqualified
     * CDATA attributes, because attributes must come before child content. The remaining keys are
     * then ordered by the model, and each becomes one element, a run of sibling elements for an
     * array, or a recursively filled element for an object.
     */
    private void writeObject(JsonNode source, SimpleSchemaModel container, ContentHandler handler)
    {
        Set<String> keys = new HashSet<String>();
        Iterator<String> fieldNames = source.fieldNames();
        while (fieldNames.hasNext())
        {
            final String key = fieldNames.next();
            keys.add(key);
        }
        
        // Write out any attributes
        if (container.hasAttributes())
        {
            for (String attributeName : container.getAttributes().keySet())
            {
                JsonNode attr = source.get(attributeName);
                // A member named nil, in any letter case, is never copied as an attribute. For
                // example, {"code":"A","nil":true} with attributes code and nil writes only
                // code="A".
                if (attr != null && (!"nil".equalsIgnoreCase(attributeName)))
                {
                    handler.attribute(emptyString, attributeName, emptyString, attr.asText(), DtdAttributeKind.CDATA);
                }
                // Every schema attribute name is removed from the key set, whether it was written
                // or not, so it is not handled again as a child element.
                keys.remove(attributeName);
            }
        }
        
        // If the model has no children, keys left after the attributes are neither written nor
        // reported.
        if (container.hasChildren())
        {
            // The model's orderChildSet decides the order in which members are written,
            // independent of the JSON's own key order.
            final Iterable<String> sortedKeys = container.orderChildSet(keys);

            for (String key : sortedKeys)
            {
                final JsonNode child = source.get(key);
                final SimpleSchemaModel member = container.getChildren().get(key);
                
                // Unknown members are skipped when ignoreUnknown is set. Because this check runs
                // while writing, an unknown member still fails here with the flag off even when
                // qualification is off and no namespace collection ran.
                if (member == null && ignoreUnknown)
                {
                    // Members unknown to the schema are skipped when tolerated.
                    continue;
                }
                else if (member == null)
                {
                    // A member named like the root element indicates root-wrapped JSON without the flag set
                    if ( (key.equalsIgnoreCase(localName)) && (rootWrapped == false) )
                    {
                        // For example, localName 'Order' with input {"Order":{...}} and
                        // rootWrapped false reaches here with key 'Order' and gets the hint to set
                        // the root flag.
                        throw new IllegalStateException("JSON object with prefixed member name '" + key + "'" + 
                            "as root only supported via the 'Json with Root' flag." +
                            " Please set the flag appropriately when receiving or sending messages of this type.");
                    }
                    throw new IllegalStateException("Json has Unexpected member '" + key + "'.");
                }

                if (child.isValueNode())
                {
                    // This is the same prefix choice as for array items: a namespace other than
                    // the root's uses its collected prefix only when qualification is on.
                    if (qualifyElements && (member.getNamespace().equals(namespaceUri) == false))
                    {
                        handler.startElement(member.getNamespace(), key, namespacePrefixes.get(member.getNamespace()));
                    }
                    else
                    {
                        handler.startElement(namespaceUri, key, emptyString);
                    }
                    // Detect and emit a nilled element
                    if (child.isNull())
                    {
                        // A JSON null requires the member's element to be nillable, otherwise this
                        // throws.
                        if (member.getElement().isNillable() == false)
                        {
                            throw new IllegalStateException("Target element '" + member.getElement().getLocalName() + "' " + "is not nillable, but input member/item in JSON has value 'null'");
                        }
                        handler.namespace("xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
                        handler.attribute(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "nil", "xsi", "true", DtdAttributeKind.CDATA);
                    }
                    else
                    // Scientific notation is written out as a plain decimal for decimal-typed elements.
                    if ((child.toString().contains("E")) && (member.getElement().getType() != null) && (member.getElement().getType().getBaseType()!= null) 
                        && (member.getElement().getType().getBaseType().equals(BuiltInSchema.SINGLETON.DECIMAL)))
                    {
                        // This is the same plain-decimal rule as for array items, applied to a
                        // scalar member.
                        handler.text(child.decimalValue().toPlainString());
                    }
                    else
                    {
                        handler.text(child.asText());
                    }
                    handler.endElement();
                }
                else if (child.isArray())
                {
                    // With nilEmptyArrays on, [] becomes one element carrying xsi:nil; with it
                    // off, an empty array writes nothing. Non-empty arrays are not affected by the
                    // flag.
                    if (nilEmptyArrays)
                    {
                        if (child.size() == 0)
                        {
                            if (qualifyElements && (member.getNamespace().equals(namespaceUri) == false))
                            {
                                handler.startElement(member.getNamespace(), key, namespacePrefixes.get(member.getNamespace()));
                            }
                            else
                            {
                                handler.startElement(namespaceUri, key, emptyString);
                            }
                            handler.namespace("xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
                            handler.attribute(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "nil", "xsi", "true", DtdAttributeKind.CDATA);
                            handler.endElement();
                        }
                    }
                    // Each entry becomes its own sibling element named after the key, with no
                    // wrapper element. For example, {"tag":["a","b"]} writes two tag elements
                    // holding a and b.
                    Iterator<JsonNode> elements = child.iterator();
                    while (elements.hasNext())
                    {
                        JsonNode element = elements.next();
                        if (element.isValueNode())
                        {
                            if (qualifyElements && (member.getNamespace().equals(namespaceUri) == false))
                            {
                                handler.startElement(member.getNamespace(), key, namespacePrefixes.get(member.getNamespace()));
                            }
                            else
                            {
                                handler.startElement(namespaceUri, key, emptyString);
                            }
                            // Detect and emit a nilled element
                            if (element.isNull())
                            {
                                if (member.getElement().isNillable() == false)
                                {
                                    throw new IllegalStateException("Target element '" + member.getElement().getLocalName() + "' " + "is not nillable, but input member/item in JSON has value 'null'");
                                }
                                handler.namespace("xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
                                handler.attribute(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "nil", "xsi", "true", DtdAttributeKind.CDATA);
                            }
                            else
                            // Scientific notation is written out as a plain decimal for decimal-typed elements.
                            if ((element.toString().contains("E")) && (member.getElement().getType() != null) && (member.getElement().getType().getBaseType()!= null) 
                                && (member.getElement().getType().getBaseType().equals(BuiltInSchema.SINGLETON.DECIMAL)))
                            {
                                handler.text(element.decimalValue().toPlainString());
                            }
                            else
                            {
                                handler.text(element.asText());
                            }
                            handler.endElement();
                        }
                        else if (element.isObject())
                        {
                            if (qualifyElements && (member.getNamespace().equals(namespaceUri) == false))
                            {
                                handler.startElement(member.getNamespace(), key, namespacePrefixes.get(member.getNamespace()));
                            }
                            else
                            {
                                handler.startElement(namespaceUri, key, emptyString);
                            }
                            // An object entry recurses with the same member model, since every
                            // entry is an instance of that element.
                            writeObject(element, member, handler);
                            handler.endElement();
                        }
                        else
                        {
                            // Nested arrays such as [[1,2]] throw here because an inner array has
                            // no element name.
                            throw new IllegalStateException("Content of array " + key + " unrepresentable as XML.");
                        }
                    }
                }
                else if (child.isObject())
                {
                    if (qualifyElements && (member.getNamespace().equals(namespaceUri) == false))
                    {
                        handler.startElement(member.getNamespace(), key, namespacePrefixes.get(member.getNamespace()));
                    }
                    else
                    {
                        handler.startElement(namespaceUri, key, emptyString);
                    }
                    // A nested object is written as one element whose content writeObject fills
                    // from the member's own model.
                    writeObject(child, member, handler);
                    handler.endElement();
                }
                else
                {
                    // Reached only by a node that is neither a value node, an array nor an object.
                    throw new IllegalStateException("Unknown node kind for " + key);
                }
            }
        }
    }
    
    /**
     * This is the root model; top-level-array writing looks up the item model in it by
     * arrayItemName.
     */
    private final SimpleSchemaModel schemaModel;
    private final String namespaceUri;
    private final String localName;
    private final JsonNode source;
    /**
     * Set by write to the tree being written; only write reads it.
     */
    private JsonNode currentNode;
    private static final String emptyString = "";
    private final boolean rootWrapped; 
    private final boolean topLevelArray;
    /**
     * Set only in top-level-array mode. Otherwise it stays null, and no code reads it in that
     * case.
     */
    private String arrayItemName;
    /**
     * When true, an empty JSON array member is written as one nil element instead of nothing.
     */
    private final boolean nilEmptyArrays;
    private final boolean ignoreUnknown;

    // Whether to construct other namespaces etc. properly or not.
    private final boolean qualifyElements;
}
