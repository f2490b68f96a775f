/*
 * Checks the converters for a single element of simple type. JsonSimpleNodeBuilder, built from one
 * built-in XML Schema type, turns the element's text into a JSON number, boolean, string or null.
 * JsonSimpleNodeContentGenerator writes a JSON value back as one element with a given namespace
 * and name.
 */
package com.tibco.json.xml.runtime.datamodel;

import static com.tibco.json.xml.runtime.datamodel.TestSchemas.NIL;
import static com.tibco.json.xml.runtime.datamodel.TestSchemas.XSI;
import static com.tibco.json.xml.runtime.datamodel.TestSchemas.parse;
import static com.tibco.json.xml.runtime.datamodel.TestSchemas.write;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.math.BigDecimal;

import javax.xml.XMLConstants;

import org.genxdm.standin.Schemas;
import org.junit.Test;

/** A simple-typed element to a JSON value, and back. */
public class SimpleNodeTest {
    static String toJson(String type, String xml) throws Exception {
        // test.xsd is loaded only to get a Xerces model; the names asked for are built-in types of
        // the XML Schema namespace, which that model also answers for.
        Schemas schemas = TestSchemas.load("test.xsd");
        return parse(xml, new JsonSimpleNodeBuilder(schemas.simpleType(XMLConstants.W3C_XML_SCHEMA_NS_URI, type))).getNode().toString();
    }

    @Test
    public void simpleElementBecomesTypedValue() throws Exception {
        assertEquals("42", toJson("int", "<v>42</v>"));
        assertEquals("true", toJson("boolean", "<v>true</v>"));
        // The same text 42 is a number for int but a quoted string for string, and nil gives JSON
        // null whatever the type.
        assertEquals("\"42\"", toJson("string", "<v>42</v>"));
        assertEquals("null", toJson("int", "<v" + XSI + " xsi:nil=\"true\"/>"));
    }

    @Test
    public void lexicalFormsNilFalseAndSplitText() throws Exception {
        // Whitespace around the value is trimmed before typing, and boolean's lexical form 1 maps
        // to true.
        assertEquals("42", toJson("int", "<v>\n  42\n</v>"));
        assertEquals("true", toJson("boolean", "<v> 1 </v>"));
        // xsi:nil="false" on an empty string element gives the empty string, not null.
        assertEquals("\"\"", toJson("string", "<v" + XSI + " xsi:nil=\"false\"/>"));
        JsonSimpleNodeBuilder builder = new JsonSimpleNodeBuilder(TestSchemas.load("test.xsd").simpleType(XMLConstants.W3C_XML_SCHEMA_NS_URI, "int"));
        // Here the builder is fed events directly without a document start. Two text events for
        // one element are joined before conversion, so 12 and 34 give 1234.
        builder.startElement("", "v", "");
        builder.text("12");
        builder.text("34");
        assertEquals("1234", builder.getNode().toString());
    }

    @Test
    public void valueBecomesSimpleElement() {
        JsonNodeFactory nodes = JsonNodeFactory.instance;
        // The number keeps its scale, so 1.50 is written as 1.50. A null node becomes a nil
        // element, and the text NULL stays text.
        assertEquals("<v xmlns=\"urn:test\">1.50</v>",
                write(new JsonSimpleNodeContentGenerator(nodes.numberNode(new BigDecimal("1.50")), "urn:test", "v")));
        assertEquals("<v xmlns=\"urn:test\"" + NIL,
                write(new JsonSimpleNodeContentGenerator(nodes.nullNode(), "urn:test", "v")));
        assertEquals("<v xmlns=\"urn:test\">NULL</v>",
                write(new JsonSimpleNodeContentGenerator(nodes.textNode("NULL"), "urn:test", "v")));
    }
}
