// Stand-in for GenXDM: a complex type, with its content and its attribute uses.
package org.genxdm.xs.types;

import java.util.Map;

import javax.xml.namespace.QName;

import org.genxdm.xs.constraints.AttributeUse;

public interface ComplexType extends Type {
    ContentType getContentType();

    Map<QName, AttributeUse> getAttributeUses();
}
