// Stand-in for GenXDM: the primitive kind a simple type's values take.
package org.genxdm.xs.types;

public enum NativeType {
    STRING, BOOLEAN, DECIMAL, FLOAT, DOUBLE, NOTATION;

    public boolean isNumeric() {
        return this == DECIMAL || this == FLOAT || this == DOUBLE;
    }
}
