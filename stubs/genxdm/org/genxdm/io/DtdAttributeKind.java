// Stand-in for GenXDM: the DTD kind of an attribute; the project writes only CDATA.
package org.genxdm.io;

public enum DtdAttributeKind {
    CDATA
}
