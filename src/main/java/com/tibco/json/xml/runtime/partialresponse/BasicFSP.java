/*
 * Turns plain field names into two XPath union patterns. generateXPath trims each field, and
 * appendSelectors checks it through isValidNameStart, isValidNameTail and isNameChar before
 * appending its patterns to both builders. The generator uses the element pattern as the match of
 * a template that copies the element and recurses, and the leaf pattern as the match of one that
 * copies the node whole. A field with a slash, a wildcard or any other refused character makes the
 * whole call throw IOException, and the generator then moves on to its next parser.
 */
package com.tibco.json.xml.runtime.partialresponse;

import java.io.IOException;

class BasicFSP implements FieldSyntaxParser
{

    @Override
    public XPathSet generateXPath(Iterable<String> fields) throws IOException
    {
        // XPath queries constructed during looping
        StringBuilder elementSelector = new StringBuilder();
        StringBuilder leafnodeSelector = new StringBuilder();

        String fieldTrim;
        // An empty iterable leaves elementSelector empty, so the method returns null. A null field
        // fails at trim with NullPointerException, and a blank field is rejected by
        // appendSelectors.
        for (String field : fields)
        {
            // Trim space
            fieldTrim = field.trim();

            // Generate fully-qualified namespace field XPath expressions.
            // NOTE: No wildcards or slashes can be used in this parser
            if (!this.appendSelectors(fieldTrim, elementSelector, leafnodeSelector))
            {
                elementSelector.delete(0, elementSelector.length());
                throw new IOException("Invalid character(s) in field: " + field);
            }
        }

        if (elementSelector.length() > 0)
        {
            XPathSet pathSet = new XPathSet();
            pathSet.elementSelector = elementSelector.toString();
            pathSet.leafnodeSelector = leafnodeSelector.toString();
            return pathSet;
        }

        return null;
    }
    
    private boolean appendSelectors(String field, StringBuilder elementSelector, StringBuilder attSelector)
    {
        if (field.isEmpty() || !this.isValidNameStart(field.charAt(0)))
        {
            return false;
        }
        
        if (field.length() > 1 && !this.isValidNameTail(field.substring(1)))
        {
            return false;
        }

        // The separator goes only between fields, so neither union starts or ends with " | ".
        if (elementSelector.length() > 0)
        {
            elementSelector.append(separator);
            attSelector.append(separator);
        }
        
        // For field a the element pattern gains *[descendant-or-self::tns:a] | *[@a] |
        // *[descendant::*[@a]] | *[ancestor::tns:a]. This matches elements that are or contain
        // tns:a, elements with an attribute a or containing one, and every element inside a tns:a.
        elementSelector.append(descendantOrSelfStep).append(field).append(closeBracket).append(separator);
        elementSelector.append(attributeStep).append(field).append(closeBracket).append(separator);
        elementSelector.append(descendantAttributeStep).append(field).append(closeBracket).append(closeBracket).append(separator);
        elementSelector.append(wildcard).append(ancestorPredicate).append(field).append(closeBracket);

        // For a the leaf pattern gains @a | @*[ancestor::tns:a] | text()[ancestor::tns:a]. That is
        // the attribute a anywhere, plus every attribute and text node inside a tns:a element.
        attSelector.append(attributePrefix).append(field).append(separator);
        attSelector.append(attributeWildcard).append(ancestorPredicate).append(field).append(closeBracket).append(separator);
        attSelector.append(textNode).append(ancestorPredicate).append(field).append(closeBracket);

        return true;
    }
    
    private boolean isValidNameStart(char c)
    {
        // NOTE: Important to disallow these as first characters
        if (c == '-' || c == '.' || c == ':')
        {
            return false;
        }
        
        return this.isNameChar(c);
    }
    
    private boolean isValidNameTail(String name)
    {
        for (int i = 0; i < name.length(); i++)
        {
            if (!this.isNameChar(name.charAt(i)))
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Refuses everything below '0', the range ':' to '@', '^', '`' and the run between 'z' and
     * U+00C0, then defers to Character.isLetterOrDigit. As a result '-', '.', '_', spaces and
     * ASCII punctuation never pass, while letters above U+00C0 do.
     */
    private boolean isNameChar(char c)
    {
        if (c < 48)
        {
            return false;
        }
        
        if (c == 64)
        {
            //@
            return false;
        }
     
        if (c >= 58 && c <= 64)
        {
            return false;
        }
        
        if (c == 94)
        {
            //^
            return false;
        }
        
        if (c == 96)
        {
            //`
            return false;
        }
        
        // Between 'z' and Latin-1 letters
        if (c > 'z' && c < '\u00c0')
        {
            return false;
        }
        
        // Basic but finicky
        return Character.isLetterOrDigit(c);
    }
    
    /**
     * Fragments that appendSelectors joins together. tns is the prefix the generator binds to the
     * target namespace in its stylesheet header.
     */
    private static final String separator = " | ";

    private static final String attributePrefix = "@";
    private static final String wildcard = "*";
    private static final String attributeWildcard = attributePrefix + wildcard;

    private static final String ancestorPredicate = "[ancestor::tns:";
    private static final String parentPredicate = "[parent::tns:";
    private static final String descendantOrSelfStep = wildcard + "[descendant-or-self::tns:";
    private static final String descendantAttributeStep = wildcard + "[descendant::" + wildcard + "[@";
    private static final String attributeStep = wildcard + "[@";
    private static final String textNode = "text()";
    private static final String closeBracket = "]";

}
