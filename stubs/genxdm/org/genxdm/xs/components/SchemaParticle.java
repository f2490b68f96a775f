// Stand-in for GenXDM: a term with its occurrence bounds.
package org.genxdm.xs.components;

public interface SchemaParticle {
    int getMinOccurs();

    /** Meaningless when isMaxOccursUnbounded is true. */
    int getMaxOccurs();

    boolean isMaxOccursUnbounded();

    ParticleTerm getTerm();
}
