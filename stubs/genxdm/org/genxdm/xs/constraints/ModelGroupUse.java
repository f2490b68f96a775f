// Stand-in for GenXDM: the particle that holds a complex type's content model.
package org.genxdm.xs.constraints;

import org.genxdm.xs.components.ModelGroup;
import org.genxdm.xs.components.SchemaParticle;

public interface ModelGroupUse extends SchemaParticle {
    @Override
    ModelGroup getTerm();
}
