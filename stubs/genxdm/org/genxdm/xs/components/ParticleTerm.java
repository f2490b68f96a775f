// Stand-in for GenXDM: what a particle holds: an element declaration, a model group or a wildcard.
package org.genxdm.xs.components;

public interface ParticleTerm {
}
