package com.tibco.json.xml.runtime.partialresponse;

import java.io.IOException;

/**
 * Interface through which different syntaxes can be implemented for
 * describing fields in a partial response.
 */
public interface FieldSyntaxParser {
    /**
     * Generates XPath selectors for the given field selections.  The strings in
     * the fields list follow a syntax defined by the FieldSyntaxParser.
     * @param fields    A list of fields in a partial response.
     * @return          A set of XPath selectors describing which parts of an XML
     *                  document to include in the partial response, or null
     *                  if the fields list yields no selectors.
     * @throws IOException if a field in the list is malformed or
     *                     problematic for the syntax of this parser.
     */
    XPathSet generateXPath(Iterable<String> fields) throws IOException;
}
