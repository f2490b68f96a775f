package com.tibco.json.xml.runtime.partialresponse;

/**
 * A small class that holds two XPath selector strings.  These strings can
 * be used to produce a partial response via a pair of XSLT templates.
 * For example, given a list of fields in a partial response, in which
 * the field "foo" is supposed to be included along with its descendants,
 * the generated XPath selectors and corresponding XSLT templates may
 * look like this:
 * <p>
 * elementSelector = "*[descendant-or-self::tns:foo]"
 * <p><xsl:template match="*[descendant-or-self::tns:foo]">
 * <p><xsl:copy>
 * <p><xsl:apply-templates select='* | text() | @*' />
 * <p></xsl:copy>
 * <p></xsl:template>
 * <p>
 * leafnodeSelector = "text()[ancestor::tns:foo]"
 * <p><xsl:template match="text()[ancestor::tns:foo]">
 * <p><xsl:copy-of select='.' />
 * <p></xsl:template>
 */
public class XPathSet {
    /**
     * Joined with " | " into one XPath union, used as the match pattern of the template that
     * copies an element and applies templates to its children.
     */
    public String elementSelector;
    /**
     * Used as the match pattern of the template that copies a leaf node with copy-of; holds
     * attribute and text() patterns.
     */
    public String leafnodeSelector;
}
