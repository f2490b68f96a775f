/*
 * Shared string constants for JSON encoded as XML: the namespace prefix and URI, one element name
 * per JSON value kind, a name token, and the literal text of boolean values.
 */
package com.tibco.json.xml.runtime.datamodel;

public interface JsonxConstants {
    public static final String JSONX_PREFIX = "json";
    public static final String JSONX_URI = "http://www.ibm.com/xmlns/prod/2009/jsonx";
    public static final String JSONX_OBJECT = "object";
    public static final String JSONX_ARRAY = "array";
    public static final String JSONX_STRING = "string";
    public static final String JSONX_NUMBER = "number";
    public static final String JSONX_BOOLEAN = "boolean";
    public static final String JSONX_NULL = "null";
    public static final String JSONX_NAME = "name";
    /**
     * Boolean values are written as these text literals inside the element named by JSONX_BOOLEAN.
     */
    public static final String JSONX_TRUE = "true";
    public static final String JSONX_FALSE = "false";
    public static final String JSONX_EMPTY = "";

}
