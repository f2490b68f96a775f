// Stand-in for GenXDM: argument checks that return the value they check.
package org.genxdm.exceptions;

public final class PreCondition {
    private PreCondition() {
    }

    public static <T> T assertNotNull(T value) {
        return assertNotNull(value, "value");
    }

    public static <T> T assertNotNull(T value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        return value;
    }
}
