// Stand-in for GenXDM: what a particle holds: an element declaration or a model group.
package org.genxdm.xs.components;

public interface ParticleTerm {
}
