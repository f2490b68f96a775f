package com.tibco.json.xml.runtime.partialresponse;

import java.io.IOException;
import java.io.Reader;

/**
 * Builds an XSLT stylesheet from partial-response field lists, delegating field syntax to
 * registered FieldSyntaxParser instances.
 */
public interface JSONPartialResponseGenerator {
    /**
     * Generates an XSLT transform that can be used to implement a partial
     * response.  The output of this generator is a stylesheet with
     * XSLT templates that match and apply descendants of list items in the
     * fields list.
     * @param fields        A list of fields in the partial response.
     * @param namespace     The namespace of the operation being called.  This
     *                      is used as the replacement for the "tns" prefix in
     *                      the stylesheet.
     * @return              A Reader (contents are a stylesheet) that may be
     *                      passed to the XSLT transform to implement a partial
     *                      response for the given field selections.
     */
    Reader generateXSLT(Iterable<String> fields, String namespace)
            throws IOException;

    /**
     * Adds a parser to the set tried by generateXSLT; in JSONPRGenImpl, parsers are
     * tried in registration order, a parser that rejects the fields passes them on to the next,
     * and duplicates are ignored.
     */
    void registerFieldSyntaxParser(FieldSyntaxParser parser);
}
