// Stand-in for GenXDM: an attribute declaration.
package org.genxdm.xs.components;

import org.genxdm.xs.types.SimpleType;

public interface AttributeDefinition {
    SimpleType getType();
}
