// Stand-in for GenXDM: a simple type, with the native type its values take.
package org.genxdm.xs.types;

public interface SimpleType extends Type {
    NativeType getNativeType();
}
