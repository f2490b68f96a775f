/*
 * Round-trips JSON through JSONx, an XML form in which each value is an element named after its
 * JSON kind and each object member carries its key in a name attribute. JsonxContentGenerator
 * reads a Jackson parser and sends events that TestSchemas.write turns into text. JsonxNodeBuilder
 * takes events back to a Jackson tree, and that tree's toString is compared with the original JSON
 * string.
 */
package com.tibco.json.xml.runtime.datamodel;

import static com.tibco.json.xml.runtime.datamodel.TestSchemas.parse;
import static com.tibco.json.xml.runtime.datamodel.TestSchemas.write;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

/** JSON to JSONx text and back. */
public class JsonxTest {
    static final ObjectMapper MAPPER = new ObjectMapper();

    static String toJsonx(String json) throws Exception {
        return write(new JsonxContentGenerator(MAPPER.getFactory().createParser(json)));
    }

    static String roundTrip(String json) throws Exception {
        return parse(toJsonx(json), new JsonxNodeBuilder()).getNode().toString();
    }

    @Test
    public void jsonToJsonxAndBack() throws Exception {
        // 1.50 must come back as 1.50, so number text passes unchanged in both directions, and key
        // order survives as well.
        String json = "{\"a\":1,\"b\":[true,null,\"x\"],\"c\":{\"d\":1.50}}";
        assertEquals("<json:object xmlns:json=\"http://www.ibm.com/xmlns/prod/2009/jsonx\"><json:number name=\"a\">1</json:number>"
                + "<json:array name=\"b\"><json:boolean>true</json:boolean><json:null/><json:string>x</json:string></json:array>"
                + "<json:object name=\"c\"><json:number name=\"d\">1.50</json:number></json:object></json:object>", toJsonx(json));
        assertEquals(json, roundTrip(json));
    }

    @Test
    public void blankStringsAndPaddedValues() throws Exception {
        // Empty and blank strings, including those inside an array, must survive the trip exactly.
        String json = "{\"a\":\"\",\"b\":\"   \",\"c\":[\"\",\"   \",1],\"d\":1}";
        assertEquals(json, roundTrip(json));
        // Whitespace around number and boolean text is dropped when reading, while an empty
        // json:string gives "" rather than null.
        assertEquals("{\"a\":\"\",\"b\":1,\"c\":true}", parse("<json:object xmlns:json=\"http://www.ibm.com/xmlns/prod/2009/jsonx\">\n"
                + "  <json:string name=\"a\"/>\n  <json:number name=\"b\">\n    1\n  </json:number>\n  <json:boolean name=\"c\"> true </json:boolean>\n</json:object>",
                new JsonxNodeBuilder()).getNode().toString());
    }

    @Test
    public void parserAtFieldNameWritesOnlyThatValue() throws Exception {
        JsonParser parser = MAPPER.getFactory().createParser("{\"a\":{\"x\":1},\"b\":2}");
        parser.nextToken();
        // After one nextToken the expected output holds only member a's object, with its key as
        // the name attribute on the outer element, and member b is not written.
        assertEquals("<json:object xmlns:json=\"http://www.ibm.com/xmlns/prod/2009/jsonx\" name=\"a\"><json:number name=\"x\">1</json:number></json:object>",
                write(new JsonxContentGenerator(parser)));
    }
}
