// Stand-in for GenXDM: the use of an attribute declaration in a complex type.
package org.genxdm.xs.constraints;

import org.genxdm.xs.components.AttributeDefinition;

public interface AttributeUse {
    AttributeDefinition getAttribute();
}
