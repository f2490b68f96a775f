// Stand-in for GenXDM: the content of a complex type: a simple type, or a model group.
package org.genxdm.xs.types;

import org.genxdm.xs.constraints.ModelGroupUse;

public interface ContentType {
    ContentTypeKind getKind();

    /** The type of simple content, or null. */
    SimpleType getSimpleType();

    /** The model group of element-only or mixed content, or null. */
    ModelGroupUse getContentModel();
}
