/*
 * Checks JsonNodeBuilder, which receives the parse events of an XML document and builds a Jackson
 * tree shaped by the schema element it was given. Values are typed from the schema: numbers,
 * booleans, and null for nil. Repeated elements become arrays, and item's line becomes a member
 * beside its children. Each case compares the tree's full toString, so member order is checked as
 * well.
 */
package com.tibco.json.xml.runtime.datamodel;

import static com.tibco.json.xml.runtime.datamodel.TestSchemas.XSI;
import static com.tibco.json.xml.runtime.datamodel.TestSchemas.order;
import static com.tibco.json.xml.runtime.datamodel.TestSchemas.parse;
import static com.tibco.json.xml.runtime.datamodel.TestSchemas.test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.genxdm.exceptions.GenXDMException;
import org.junit.Test;

/** XML to JSON with a schema, through JsonNodeBuilder fed by the stand-in's parser. */
public class XmlToJsonTest {
    /**
     * The expected tree for order.xml: note is null and total keeps the scale of 1.50, so nil
     * handling and decimal text are both checked. item is an array of objects, one per item
     * element.
     */
    static final String ORDER_JSON = "{\"id\":\"A-7\",\"customer\":{\"name\":\"Ann\",\"email\":\"ann@example.com\"},"
            + "\"item\":[{\"line\":1,\"sku\":\"P-1\",\"quantity\":2},{\"line\":2,\"sku\":\"P-2\",\"quantity\":1}],"
            + "\"note\":null,\"total\":1.50,\"paid\":true}";

    static String orderXml() throws Exception {
        return Files.readString(Paths.get(XmlToJsonTest.class.getResource("/order.xml").toURI()));
    }

    @Test
    public void orderDocumentBecomesTypedJson() throws Exception {
        JsonNodeBuilder builder = parse(orderXml(), new JsonNodeBuilder(order(), false));
        assertEquals(ORDER_JSON, builder.getNode().toString());
    }

    @Test
    public void booleanOneAndPaddedNumber() throws Exception {
        // Swapping paid for its lexical 1 and padding total with newlines and spaces must give the
        // identical tree, so output values do not depend on the lexical form.
        String xml = orderXml().replace("<paid>true</paid>", "<paid>1</paid>").replace("<total>1.50</total>", "<total>\n    1.50\n  </total>");
        assertEquals(ORDER_JSON, parse(xml, new JsonNodeBuilder(order(), false)).getNode().toString());
    }

    @Test
    public void containerAndNamespaceCheck() throws Exception {
        String xml = "<visit xmlns=\"urn:test\"><cust><n>x</n></cust><after>z</after></visit>";
        // With these flags the tree is wrapped under the root's name and gains an xmlns member
        // holding the root's namespace; cust and its child n become nested objects.
        assertEquals("{\"visit\":{\"cust\":{\"n\":\"x\"},\"after\":\"z\"},\"xmlns\":\"urn:test\"}",
                parse(xml, new JsonNodeBuilder(test("visit"), true, true, false)).getNode().toString());
        // The same document moved to another namespace is expected to be rejected with
        // IllegalStateException rather than converted.
        assertThrows(IllegalStateException.class,
                () -> parse(xml.replace("urn:test", "urn:other"), new JsonNodeBuilder(test("visit"), true)));
    }

    @Test
    public void topLevelArray() throws Exception {
        String xml = "<codes xmlns=\"urn:test\">\n  <code>a</code>\n  <code>b</code>\n</codes>";
        // With the fourth flag a root holding one repeated child yields a bare array, and the
        // indentation between code elements adds no entries.
        assertEquals("[\"a\",\"b\"]", parse(xml, new JsonNodeBuilder(test("codes"), false, false, true)).getNode().toString());
        // With that flag, visit is refused at construction, and an undeclared child under codes
        // fails during parsing with GenXDMException.
        assertThrows(IllegalArgumentException.class, () -> new JsonNodeBuilder(test("visit"), false, false, true));
        assertThrows(GenXDMException.class,
                () -> parse("<codes xmlns=\"urn:test\"><bogus/></codes>", new JsonNodeBuilder(test("codes"), false, false, true)));
    }

    @Test
    public void nilAndEmptyUnderArrayOptions() throws Exception {
        // The fifth flag keeps a nil cust as null, and a nil array entry becomes null in place; an
        // empty codes root gives an empty array.
        assertEquals("{\"cust\":null,\"after\":\"z\"}", parse("<visit xmlns=\"urn:test\"" + XSI
                + "><cust xsi:nil=\"true\"/><after>z</after></visit>", new JsonNodeBuilder(test("visit"), false, false, false, true)).getNode().toString());
        assertEquals("[null,\"b\"]", parse("<codes xmlns=\"urn:test\"" + XSI + "><code xsi:nil=\"true\"/><code>b</code></codes>",
                new JsonNodeBuilder(test("codes"), false, false, true, true)).getNode().toString());
        assertEquals("[]", parse("<codes xmlns=\"urn:test\"/>", new JsonNodeBuilder(test("codes"), false, false, true)).getNode().toString());
    }
}
