// Stand-in for GenXDM: a sequence, choice or all group of particles.
package org.genxdm.xs.components;

import java.util.List;

public interface ModelGroup extends ParticleTerm {
    enum SmCompositor {
        SEQUENCE, CHOICE, ALL;

        public boolean isSequence() {
            return this == SEQUENCE;
        }
    }

    SmCompositor getCompositor();

    List<? extends SchemaParticle> getParticles();
}
