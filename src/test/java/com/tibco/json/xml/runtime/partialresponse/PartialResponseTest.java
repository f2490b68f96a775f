/*
 * Checks that a JSONPartialResponseGenerator turns a list of field selectors into an XSLT
 * stylesheet that keeps only the selected elements under the root. The stylesheet is run by the
 * JDK's XSLT processor over a fixed order document. JSONPRGenImpl on its own accepts plain names.
 * A path such as customer/name needs a FieldSyntaxParser registered on it, and the tests expect a
 * rejecting parser registered twice to run once before GoogFSP handles the path.
 */
package com.tibco.json.xml.runtime.partialresponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/** Stylesheets for partial responses, applied with the JDK's XSLT processor. */
public class PartialResponseTest {
    /**
     * The root's id attribute is missing from every expected output, so unselected attributes are
     * dropped along with unselected elements.
     */
    static final String ORDER = "<order xmlns=\"urn:shop\" id=\"7\"><customer><name>Ann</name><email>a@x</email></customer>"
            + "<total>9.5</total></order>";

    static String apply(JSONPartialResponseGenerator generator, String... fields) throws Exception {
        // generateXSLT returns a stream that is read as the stylesheet source. The XML declaration
        // is turned off so results compare as bare element text.
        Transformer transformer = TransformerFactory.newInstance()
                .newTransformer(new StreamSource(generator.generateXSLT(Arrays.asList(fields), "urn:shop")));
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new StreamSource(new StringReader(ORDER)), new StreamResult(out));
        return out.toString();
    }

    @Test
    public void plainFieldsKeepWhatTheyName() throws Exception {
        assertEquals("<order xmlns=\"urn:shop\"><customer><name>Ann</name><email>a@x</email></customer></order>",
                apply(new JSONPRGenImpl(), "customer"));
        // The leading space in " total" is tolerated, and the selected elements appear in the same
        // order as in the document.
        assertEquals("<order xmlns=\"urn:shop\"><customer><name>Ann</name><email>a@x</email></customer><total>9.5</total></order>",
                apply(new JSONPRGenImpl(), "customer", " total"));
        // A hyphen in a plain name is rejected with IOException. An empty field list yields an
        // empty stream, so its first read returns -1.
        assertThrows(IOException.class, () -> new JSONPRGenImpl().generateXSLT(Arrays.asList("cust-omer"), "urn:shop"));
        assertEquals(-1, new JSONPRGenImpl().generateXSLT(Collections.<String>emptyList(), "urn:shop").read());
    }

    @Test
    public void registeredParsersAreTriedInOrderOnce() throws Exception {
        JSONPRGenImpl generator = new JSONPRGenImpl();
        // Before any parser is registered, a slash path fails.
        assertThrows(IOException.class, () -> generator.generateXSLT(Arrays.asList("customer/name"), "urn:shop"));
        // A one-element array lets the lambda count its calls, because a captured local int cannot
        // be reassigned.
        int[] calls = {0};
        FieldSyntaxParser rejecting = fields -> {
            calls[0]++;
            throw new IOException("rejected");
        };
        generator.registerFieldSyntaxParser(rejecting);
        generator.registerFieldSyntaxParser(rejecting);
        generator.registerFieldSyntaxParser(new GoogFSP());
        assertEquals("<order xmlns=\"urn:shop\"><customer><name>Ann</name></customer></order>", apply(generator, "customer/name"));
        // Although rejecting was registered twice, it ran once in total; the later applies do not
        // check the count again.
        assertEquals(1, calls[0]);
        assertEquals("<order xmlns=\"urn:shop\"><customer><name>Ann</name></customer><total>9.5</total></order>",
                apply(generator, "customer/name", "total"));
        assertEquals("<order xmlns=\"urn:shop\"><customer><name>Ann</name><email>a@x</email></customer></order>",
                apply(generator, "customer/*"));
    }

    @Test
    public void unsupportedPathsAreRejected() {
        JSONPRGenImpl generator = new JSONPRGenImpl();
        generator.registerFieldSyntaxParser(new GoogFSP());
        // Each of these shapes must be rejected: a path deeper than two steps, a * before a name,
        // and a * inside a name. Each sits beside the valid total to show that one bad field fails
        // the whole list.
        for (String path : new String[] {"customer/name/x", "customer/*/name", "cust*", "cust*/name/*"}) {
            assertThrows(path, IOException.class, () -> generator.generateXSLT(Arrays.asList("total", path), "urn:shop"));
        }
    }
}
