package com.tibco.json.xml.runtime.partialresponse;

import java.io.IOException;

public class GoogFSP implements FieldSyntaxParser
{

    /* (non-Javadoc)
     * @see com.tibco.json.xml.runtime.partialresponse.FieldSyntaxParser#generateXPath(java.lang.Iterable)
     */
    @Override
    public XPathSet generateXPath(Iterable<String> fields) throws IOException
    {
        // XPath queries constructed during looping
        StringBuilder elementSelector = new StringBuilder();
        StringBuilder leafnodeSelector = new StringBuilder();

        String fieldTrim;
        boolean isValid;
        for (String field : fields)
        {
            // Trim space
            fieldTrim = field.trim();
            isValid = false;
            
            // Detect
            if (this.hasWildcard(fieldTrim))
            {
                // NOTE: Wildcards imply paths
                isValid = this.appendWildcardPath(fieldTrim, elementSelector, leafnodeSelector);
            }
            else
            {
                if (this.hasSlash(fieldTrim))
                {
                    // Generate XPath expressions for full paths
                    isValid = this.appendSlashPath(fieldTrim, elementSelector, leafnodeSelector);
                }
                else
                {
                    // Generate XPath expressions for plain field selectors
                    isValid = this.appendFieldSelectors(fieldTrim, elementSelector, leafnodeSelector);
                }
            }
            
            // One rejected field aborts the whole list; the builders are local, so patterns from
            // earlier fields are discarded with them.
            if (!isValid)
            {
                elementSelector.delete(0, elementSelector.length());
                throw new IOException("Invalid character(s) in field: " + field);
            }
        }

        // An empty field list leaves the builder empty and returns null. The generator then tries
        // another parser or returns an empty reader.
        if (elementSelector.length() > 0)
        {
            XPathSet pathSet = new XPathSet();
            pathSet.elementSelector = elementSelector.toString();
            pathSet.leafnodeSelector = leafnodeSelector.toString();
            return pathSet;
        }

        return null;
    }

    private boolean appendFieldSelectors(String field, StringBuilder elementSelector, StringBuilder attSelector)
    {
        if (!this.isValidName(field))
        {
            return false;
        }

        if (elementSelector.length() > 0)
        {
            elementSelector.append(separator);
            attSelector.append(separator);
        }
        
        elementSelector.append(descendantOrSelfStep).append(field).append(closeBracket).append(separator);
        elementSelector.append(attributeStep).append(field).append(closeBracket).append(separator);
        elementSelector.append(descendantAttributeStep).append(field).append(closeBracket).append(closeBracket).append(separator);
        elementSelector.append(wildcard).append(ancestorPredicate).append(field).append(closeBracket);    

        attSelector.append(attributePrefix).append(field).append(separator);
        attSelector.append(attributeWildcard).append(ancestorPredicate).append(field).append(closeBracket).append(separator);
        attSelector.append(textNode).append(ancestorPredicate).append(field).append(closeBracket);

        return true;
    }
    
    private boolean appendSlashPath(String field, StringBuilder elementSelector, StringBuilder attSelector)
    {
        if (!this.isValidName(field))
        {
            return false;
        }
        
        // The separator is written before the segment count is checked. A wrong count returns
        // false and generateXPath throws, so the separator never reaches output.
        if (elementSelector.length() > 0)
        {
            elementSelector.append(separator);
            attSelector.append(separator);
        }
        
        // Java's split drops trailing empty strings, so "a/b/" counts as two segments. Only
        // exactly two segments add patterns, for example "tns:b[parent::tns:a]" for element b
        // directly under a; any other count is rejected.
        String[] fields = field.split("/");
        // For a/b the element pattern gains
        // *[descendant-or-self::tns:a[descendant-or-self::tns:b]] | tns:b[parent::tns:a] |
        // *[descendant-or-self::tns:a[@b]]. The leaf pattern gains @b[parent::tns:a] |
        // text()[parent::tns:b[parent::tns:a]], so only b directly under a, or attribute b on a,
        // is copied whole.
        if (fields.length == 2)
        {
            elementSelector.append(descendantOrSelfStep).append(fields[0]).append(descendantOrSelfPredicate).append(fields[1]).append(closeBracket).append(closeBracket).append(separator);
            elementSelector.append("tns:").append(fields[1]).append(parentPredicate).append(fields[0]).append(closeBracket).append(separator);
            elementSelector.append(descendantOrSelfStep).append(fields[0]).append("[").append(attributePrefix).append(fields[1]).append(closeBracket).append(closeBracket);

            // Attribute paths
            attSelector.append(attributePrefix).append(fields[1]).append(parentPredicate).append(fields[0]).append(closeBracket).append(separator);
            attSelector.append(textNode).append(parentPredicate).append(fields[1]).append(parentPredicate).append(fields[0]).append(closeBracket).append(closeBracket);
        }
        else
        {
            // Paths of three or more segments, such as a/b/c or a//b, end up here.
            return false;
        }
        
        return true;
    }
    
    /**
     * Handles fields with '*' after the first character. Only a final segment that is exactly * is
     * supported, and it gives the same patterns as the field without that segment.
     */
    private boolean appendWildcardPath(String field, StringBuilder elementSelector, StringBuilder attSelector) throws IOException
    {
        if (!this.isValidName(field))
        {
            return false;
        }
        
        int wildcardPos;

        String[] fields = field.split("/");
        
        // Check what needs to be done
        if (fields[fields.length - 1].trim().equals(wildcard))
        {
            if (fields.length == 2)
            {
                // Can we use as a bare field?
                return this.appendFieldSelectors(fields[0].trim(), elementSelector, attSelector);
            }
            else
            {
                // Traverse the field components constructing the expanded path - multiple wildcards are invalid though
                String[] fieldsExpanded = new String[fields.length - 1]; // No need to expand the last element
                wildcardPos = -1;
                for (int j = 0; j < fieldsExpanded.length; j++)
                {
                    fieldsExpanded[j] = fields[j]; // Copy
                    if (fields[j].indexOf('*') > 0)
                    {
                        if (wildcardPos >= 0)
                        {
                            throw new IOException("Multiple wildcards in field: " + field);
                        }
                        else
                        {
                            wildcardPos = j;
                        }
                    }
                }
                
                // Can we process without the wildcard; a wildcard inside a name is not supported
                if (wildcardPos >= 0)
                {
                    return false;
                }
                else
                {
                    // No wildcard - build new expression and pass along
                    String newField = fieldsExpanded[0];
                    for (int k = 1; k < fieldsExpanded.length; k++)
                    {
                        newField += "/" + fieldsExpanded[k];
                    }
                    
                    return this.appendSlashPath(newField, elementSelector, attSelector);
                }
            }
        }
        else
        {
            // Can only have one wildcard
            wildcardPos = -1;
            for (int i = 0; i < fields.length; i++)
            {
                
                if (fields[i].trim().equals(wildcard))
                {
                    if (wildcardPos >= 0)
                    {
                        throw new IOException("Multiple wildcards in field: " + field);
                    }
                    else
                    {
                        wildcardPos = i;
                    }
                }
            }
        }
        
        // A wildcard before the last segment, or inside a name, is not supported
        return false;
    }
    
    /**
     * Allows '*' and '/' anywhere after the first character, so checks on wildcard and segment
     * shape are left to the callers.
     */
    private boolean isValidName(String name)
    {
        if (name.isEmpty() || !this.isValidNameStart(name.charAt(0)))
        {
            return false;
        }
        
        if (name.length() > 1 && !this.isValidPath(name.substring(1)))
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Checked before isPathChar, because that method accepts '*' and '/', which must not open a
     * name.
     */
    private boolean isValidNameStart(char c)
    {
        // NOTE: Important to disallow these as first characters
        if (c == '-' || c == '.' || c == ':' || c == '*' || c == '/')
        {
            return false;
        }
        
        return this.isPathChar(c);
    }
    
    private boolean isValidPath(String name)
    {
        for (int i = 0; i < name.length(); i++)
        {
            if (!this.isPathChar(name.charAt(i)))
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Uses the same character rules as the plain parser's name check. '*' and '/' are accepted
     * first, since both lie below '0' and would otherwise be refused. '-', '.', '_' and other
     * ASCII punctuation still never pass.
     */
    private boolean isPathChar(char c)
    {
        if (c == '*' || c == '/')
        {
            return true;
        }
        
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
    
    private boolean hasWildcard(String field)
    {
        if (field.indexOf('*') > 0)
        {
            return true;
        }
        
        return false;
    }
    
    private boolean hasSlash(String field)
    {
        if (field.indexOf('/') > 0)
        {
            return true;
        }
        
        return false;
    }

    /**
     * Shared fragments. tns is the prefix the generator binds to its target namespace, and each
     * predicate opened here is closed by closeBracket.
     */
    private static final String separator = " | ";

    private static final String attributePrefix = "@";
    private static final String wildcard = "*";
    private static final String attributeWildcard = attributePrefix + wildcard;

    private static final String ancestorPredicate = "[ancestor::tns:";
    private static final String descendantOrSelfPredicate = "[descendant-or-self::tns:";
    private static final String descendantPredicate = "[descendant::tns:";
    private static final String parentPredicate = "[parent::tns:";
    private static final String descendantOrSelfStep = wildcard + "[descendant-or-self::tns:";
    private static final String descendantAttributeStep = wildcard + "[descendant::tns:" + wildcard + "[@";
    private static final String attributeStep = wildcard + "[@";
    private static final String textNode = "text()";
    private static final String closeBracket = "]";

}
