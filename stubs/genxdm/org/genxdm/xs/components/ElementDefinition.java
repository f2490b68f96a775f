// Stand-in for GenXDM: an element declaration.
package org.genxdm.xs.components;

import javax.xml.namespace.QName;

import org.genxdm.xs.types.Type;

public interface ElementDefinition extends ParticleTerm {
    QName getName();

    String getLocalName();

    String getTargetNamespace();

    Type getType();

    boolean isNillable();
}
