// Stand-in for GenXDM: a schema type, simple or complex.
package org.genxdm.xs.types;

public interface Type {
    String getLocalName();

    String getTargetNamespace();

    /** The type this one derives from, or null for the root of the hierarchy. */
    Type getBaseType();
}
