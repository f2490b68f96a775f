package com.tibco.json.xml.runtime.partialresponse;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds an XSLT 2.0 stylesheet that keeps only the parts of a document named by the requested
 * fields.
 */
public class JSONPRGenImpl implements JSONPartialResponseGenerator
{

    /**
     * BasicFSP is always first. Parsers registered later are consulted when every earlier one
     * returns null or rejects the fields with an IOException.
     */
    public JSONPRGenImpl()
    {
        // Register default syntax parser
        this.parsers.add(new BasicFSP());
    }

    @Override
    public Reader generateXSLT(Iterable<String> fields, String targetNamespace) throws IOException
    {
        // A nil set of parsers is problematic
        if (this.parsers.isEmpty())
        {
            throw new IllegalStateException("No registered field syntax parsers");
        }
        
        StringWriter writer = new StringWriter();
        
        // Header
        writer.write(stylesheetHeader + targetNamespace + "\">\n");
        
        // Generic matching rule
        writer.write(defaultTemplate);

        // Use registered parsers to generate an XPath QL expression
        XPathSet pathSet = null;
        IOException rejection = null;
        for (FieldSyntaxParser parser : this.parsers)
        {
            try
            {
                pathSet = parser.generateXPath(fields);
            }
            catch (IOException e)
            {
                // This parser's syntax does not fit the fields, so the next one is tried
                rejection = e;
                continue;
            }
            if (pathSet != null)
            {
                // Stop - the first field syntax parser sets the required syntax for the filtering
                break;
            }
        }

        // No parser gave selectors, and one of them rejected the fields
        if (pathSet == null && rejection != null)
        {
            throw rejection;
        }

        // This also happens for an empty field list. The header already written is discarded, and
        // the caller gets an empty reader rather than a stylesheet.
        if (pathSet == null)
        {
            // No fields to filter
            return new StringReader("");
        }
        
        // Print out transformation rules
        this.writeRules(writer, pathSet);
        
        // Finalize XSL
        writer.write(stylesheetClose);
        return new StringReader(writer.toString());
    }
    
    @Override
    public void registerFieldSyntaxParser(FieldSyntaxParser parser)
    {
        // Parsers equal to one already held are ignored. New parsers go after existing ones.
        if (!this.parsers.contains(parser))
        {
            this.parsers.add(parser);
        }
    }
    
    /**
     * Matched elements are copied shallowly and their content is processed again. Matched leaf
     * nodes are copied whole.
     */
    private void writeRules(Writer writer, XPathSet paths) throws IOException
    {
        // Print out transformation rules
        writer.write(templateOpen + paths.elementSelector + templateOpenEnd);
        writer.write(copyOpen + applyTemplatesAll + copyClose);
        writer.write(templateClose);
        
        // Attribute rules
        writer.write(templateOpen + paths.leafnodeSelector + templateOpenEnd);
        writer.write(copyOfSelf);
        writer.write(templateClose);
    }

    private final List<FieldSyntaxParser> parsers = new ArrayList<FieldSyntaxParser>();

    private static final String stylesheetHeader =
            "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"";
    private static final String templateOpen = "<xsl:template match='";
    private static final String templateOpenEnd = "'>\n";
    private static final String allNodesSelector = "* | text() | @*";
    private static final String applyTemplatesAll = "<xsl:apply-templates select='" + allNodesSelector + "' />\n";
    private static final String copyOpen = "<xsl:copy>\n";
    private static final String copyClose = "</xsl:copy>\n";
    private static final String copyOfSelf = "<xsl:copy-of select='.' />\n";
    private static final String templateClose = "</xsl:template>\n";
    /**
     * Matches every element, text node and attribute but copies none of them. Unmatched nodes are
     * therefore dropped while their children are still visited. Field patterns carry names or
     * predicates, so they get a higher default priority and win.
     */
    private static final String defaultTemplate =
            templateOpen + allNodesSelector + templateOpenEnd + applyTemplatesAll + templateClose;
    private static final String stylesheetClose = "\n</xsl:stylesheet>\n";
    
}
