package com.tibco.json.xml.runtime.datamodel;

/**
 * Describes the number of times an element may occur within another element.
 */
public class Cardinality {
    /**
     * Unbounded maximum cardinality.
     */
    public static final int UNBOUNDED = -1;
    
    /**
     * The (non-negative) minimum number of occurrence.
     */
    public int minimum;

    /**
     * The (non-negative) maximum number of occurrences.
     * <p>-1 if unbounded.
     */
    public int maximum; 
    
    /**
     * Creates a new cardinality of the specified minimum and maximum cardinality.
     * 
     * @param min The minimum cardinality.
     * @param max The maximum cardinality or UNBOUNDED.
     */
    public Cardinality(int min, int max) {
        // Negative minimums are clamped to 0, so new Cardinality(-3, 5) yields minimum 0.
        minimum = min > 0 ? min : 0;
        // Any negative maximum collapses to UNBOUNDED, so -7 and -1 both mean no upper bound.
        maximum = max >= 0 ? max : UNBOUNDED;
        // An unbounded maximum is never compared, so (5, UNBOUNDED) is accepted while (5, 2)
        // throws.
        if (maximum != UNBOUNDED && maximum < minimum) {
            throw new IllegalArgumentException("Maximum " + maximum + " less than minimum " + minimum);
        }
    }
}
