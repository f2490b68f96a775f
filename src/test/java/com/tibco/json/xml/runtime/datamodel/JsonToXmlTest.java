/*
 * Checks that JsonNodeContentGenerator, given a Jackson tree and a schema element, writes the XML
 * the schema calls for. Members come out in the order the content model declares rather than in
 * JSON order, declared attributes become attributes, nulls become xsi:nil elements and numbers
 * keep their text. Each case builds its tree with json(), turns it into text with
 * TestSchemas.write and compares the whole string, so any change to namespace declarations or
 * prefixes shows as a mismatch. The trailing boolean arguments select options, and each case sets
 * at most one of them.
 */
package com.tibco.json.xml.runtime.datamodel;

import static com.tibco.json.xml.runtime.datamodel.TestSchemas.NIL;
import static com.tibco.json.xml.runtime.datamodel.TestSchemas.order;
import static com.tibco.json.xml.runtime.datamodel.TestSchemas.test;
import static com.tibco.json.xml.runtime.datamodel.TestSchemas.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.List;
import java.util.TreeSet;

import org.genxdm.xs.types.ComplexType;
import org.junit.Test;

/** JSON to XML with a schema, through JsonNodeContentGenerator into the stand-in's writer. */
public class JsonToXmlTest {
    /**
     * Single quotes are swapped for double quotes so the JSON can be written inline, which means
     * no test value may contain an apostrophe. Exact BigDecimals keep 1.50 with scale 2 instead of
     * 1.5, and the expected <total>1.50</total> depends on that.
     */
    static JsonNode json(String text) throws Exception {
        return new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
                .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true)).readTree(text.replace('\'', '"'));
    }

    @Test
    public void orderJsonBecomesXmlInSchemaOrder() throws Exception {
        // The members arrive roughly reversed and line sits inside the item object, yet the
        // expected XML runs id, customer, item, note, total, paid, with line as an attribute of
        // item and the null note as an empty nil element.
        JsonNode json = json("{'paid':true,'total':1.50,'note':null,'item':[{'quantity':2,'sku':'P-1','line':1}],"
                + "'customer':{'email':'a@x','name':'Ann'},'id':'A-7'}");
        assertEquals("<order xmlns=\"urn:shop\"><id>A-7</id><customer><name>Ann</name><email>a@x</email></customer>"
                + "<item line=\"1\"><sku>P-1</sku><quantity>2</quantity></item><note" + NIL
                + "<total>1.50</total><paid>true</paid></order>",
                write(new JsonNodeContentGenerator(json, order())));
    }

    @Test
    public void rootTopLevelArrayAndQualifiedElements() throws Exception {
        // With the third argument true the JSON names the root, {'codes':{...}}, and the generator
        // looks inside that member; the array under code becomes one element per entry.
        assertEquals("<codes xmlns=\"urn:test\"><code>a</code><code>b</code></codes>",
                write(new JsonNodeContentGenerator(json("{'codes':{'code':['a','b']}}"), test("codes"), true, false)));
        // With the fourth argument true the JSON is the bare array of the root's repeated child;
        // its null entry becomes a nil code element in place.
        assertEquals("<codes xmlns=\"urn:test\"><code>a</code><code" + NIL + "</codes>",
                write(new JsonNodeContentGenerator(json("['a',null]"), test("codes"), false, true)));
        // With the fifth argument true, tag, which the expected output places in urn:extra, gets
        // the generated prefix ns1 declared on the root, while label stays in the default
        // namespace.
        assertEquals("<parcel xmlns=\"urn:test\" xmlns:ns1=\"urn:extra\"><label>L</label><ns1:tag>T</ns1:tag></parcel>",
                write(new JsonNodeContentGenerator(json("{'tag':'T','label':'L'}"), test("parcel"), false, false, true)));
    }

    @Test
    public void emptyArrayAsNilAndUnknownMembers() throws Exception {
        // With the sixth argument true an empty array still yields one nil element; with it false
        // the array writes nothing, leaving the self-closed <codes/>.
        assertEquals("<codes xmlns=\"urn:test\"><code" + NIL + "</codes>",
                write(new JsonNodeContentGenerator(json("{'code':[]}"), test("codes"), false, false, false, true)));
        assertEquals("<codes xmlns=\"urn:test\"/>",
                write(new JsonNodeContentGenerator(json("{'code':[]}"), test("codes"), false, false, false, false)));
        // With the seventh argument true the undeclared member bogus is skipped. Without it the
        // same input throws IllegalStateException, and so does a null for after.
        assertEquals("<visit xmlns=\"urn:test\"><after>z</after></visit>",
                write(new JsonNodeContentGenerator(json("{'after':'z','bogus':1}"), test("visit"), false, false, false, false, true)));
        assertThrows(IllegalStateException.class,
                () -> write(new JsonNodeContentGenerator(json("{'after':'z','bogus':1}"), test("visit"))));
        assertThrows(IllegalStateException.class,
                () -> write(new JsonNodeContentGenerator(json("{'after':null}"), test("visit"))));
    }

    @Test
    public void exponentOnDecimalDerivedTypeIsWrittenPlain() throws Exception {
        // BigDecimal reads 1E+3 as unscaled 1 with scale -3; the expected text is the plain 1000,
        // not the exponent form.
        assertEquals("<parcel xmlns=\"urn:test\" xmlns:ns1=\"urn:extra\"><label>L</label><ns1:tag>T</ns1:tag><weight>1000</weight></parcel>",
                write(new JsonNodeContentGenerator(json("{'label':'L','tag':'T','weight':1E+3}"), test("parcel"), false, false, true)));
    }

    @Test
    public void nullTextIsWrittenAsText() throws Exception {
        // The string "null" must stay text and not be mistaken for JSON null, which would give
        // xsi:nil; the second assertion checks the same for an array entry.
        assertEquals("<visit xmlns=\"urn:test\"><after>null</after></visit>",
                write(new JsonNodeContentGenerator(json("{'after':'null'}"), test("visit"))));
        assertEquals("<codes xmlns=\"urn:test\"><code>null</code></codes>",
                write(new JsonNodeContentGenerator(json("{'code':['null']}"), test("codes"))));
    }

    /** The schema view orders members through a choice nested in a sequence. */
    @Test
    public void choiceInSequenceKeepsSchemaOrder() throws Exception {
        // Members d, c, a arrive backwards and come out a, c, d, so c, taken from the choice,
        // keeps its place between a and d.
        assertEquals("<pick xmlns=\"urn:test\"><a>1</a><c>2</c><d>3</d></pick>",
                write(new JsonNodeContentGenerator(json("{'d':'3','c':'2','a':'1'}"), test("pick"))));
    }

    @Test
    public void wildcardAndEmptyContentDoNotStopOrdering() throws Exception {
        // memo's content includes a wildcard, yet a and b declared around it still come out in
        // schema order.
        assertEquals("<memo xmlns=\"urn:test\"><a>x</a><b>y</b></memo>",
                write(new JsonNodeContentGenerator(json("{'b':'y','a':'x'}"), test("memo"))));
        // The model is driven directly here. A TreeSet already iterates p before q, so the check
        // is that ordering over mark's content returns both names rather than dropping any.
        SimpleSchemaModel mark = new SimpleSchemaModel((ComplexType) test("mark").getType());
        assertEquals("[p, q]", mark.orderChildSet(new TreeSet<String>(List.of("q", "p"))).toString());
    }
}
