// Stand-in for GenXDM: the kinds of content a complex type can have.
package org.genxdm.xs.types;

public enum ContentTypeKind {
    EMPTY, SIMPLE, ELEMENT_ONLY, MIXED;

    public boolean isEmpty() {
        return this == EMPTY;
    }

    public boolean isSimple() {
        return this == SIMPLE;
    }
}
