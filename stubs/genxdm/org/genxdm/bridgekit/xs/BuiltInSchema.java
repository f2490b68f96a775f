// Stand-in for GenXDM: the built-in XML Schema types the project names, read from Xerces.
package org.genxdm.bridgekit.xs;

import org.genxdm.standin.Schemas;
import org.genxdm.xs.types.SimpleType;

public final class BuiltInSchema {
    public static final BuiltInSchema SINGLETON = new BuiltInSchema();

    public final SimpleType BOOLEAN = Schemas.builtIn("boolean");

    public final SimpleType DECIMAL = Schemas.builtIn("decimal");

    private BuiltInSchema() {
    }
}
