/*
 * Presents an XML Schema element declaration or complex type as a small model of attribute types,
 * child element models and a text type, with a cardinality that tells whether the value repeats.
 * The first call that needs content runs load once, reading the type's attribute uses, content
 * type and model groups. Children are built as new models with this one as parent, and each loads
 * on its own first use. Both maps are keyed by local name; the attribute map stays null when there
 * are no attributes, and the child map stays null for simple or empty content. orderChildSet reads
 * the content model again to put a set of names into schema order.
 */
package com.tibco.json.xml.runtime.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.genxdm.bridgekit.xs.BuiltInSchema;
import org.genxdm.exceptions.PreCondition;
import org.genxdm.xs.components.ElementDefinition;
import org.genxdm.xs.components.ModelGroup;
import org.genxdm.xs.components.ParticleTerm;
import org.genxdm.xs.components.SchemaParticle;
import org.genxdm.xs.constraints.AttributeUse;
import org.genxdm.xs.types.ComplexType;
import org.genxdm.xs.types.ContentType;
import org.genxdm.xs.types.ContentTypeKind;
import org.genxdm.xs.types.SimpleType;
import org.genxdm.xs.types.Type;

public class SimpleSchemaModel {

    /**
     * Exactly one of element and complexType is set, depending on which constructor ran.
     */
    private final ElementDefinition element;
    private final ComplexType complexType;
    private final SimpleSchemaModel parent;
    /**
     * Occurrence bounds of this element's particle in its parent's content model, or 1..1 for a
     * type model.
     */
    private final Cardinality cardinality;
    /**
     * False until load runs; each lazy getter checks it, so the schema is read once per model.
     */
    private boolean loaded;
    /**
     * Local name to attribute type; null until load finds an attribute or a nillable element.
     */
    private Map<String, SimpleType> attributes;
    /**
     * Child local name to its model; a later particle with the same local name replaces an earlier
     * one.
     */
    private Map<String, SimpleSchemaModel> children;
    /**
     * Simple type of the text content, or null when the content is not simple.
     */
    private SimpleType textType;

    /**
     * Models an element declaration below the given parent model.
     */
    public SimpleSchemaModel(final ElementDefinition element, final SimpleSchemaModel parent, final Cardinality cardinality) {
        // Only element is checked for null; parent and cardinality are stored as given.
        this.element = PreCondition.assertNotNull(element, "element");
        this.complexType = null;
        this.parent = parent;
        this.cardinality = cardinality;
    }

    /**
     * Models a complex type.
     */
    public SimpleSchemaModel(final ComplexType type) {
        this.complexType = PreCondition.assertNotNull(type, "type");
        this.element = null;
        this.parent = null;
        // A type model stands alone, so it has no parent and occurs exactly once, which makes
        // isArrayType false for it.
        this.cardinality = new Cardinality(1, 1);
    }

    public Map<String, SimpleType> getAttributes() {
        if (!loaded) {
            load();
        }
        return attributes;
    }

    public Cardinality getCardinality() {
        return cardinality;
    }

    public Map<String, SimpleSchemaModel> getChildren() {
        if (!loaded) {
            load();
        }
        return children;
    }

    public ElementDefinition getElement() {
        return element;
    }

    public String getName() {
        if (element != null) {
            return element.getLocalName();
        } else {
            return null;
        }
    }

    public String getNamespace() {
        // A type model takes the type's target namespace, and an element model takes the
        // declaration's.
        if (complexType != null) {
            return complexType.getTargetNamespace();
        } else if (element != null) {
            return element.getTargetNamespace();
        }
        return null;
    }

    public SimpleSchemaModel getParent() {
        return parent;
    }

    /**
     * @return the textType
     */
    public SimpleType getTextType() {
        if (!loaded) {
            load();
        }
        return textType;
    }

    public ComplexType getType() {
        return complexType;
    }

    public boolean hasAttributes() {
        if (!loaded) {
            load();
        }
        // Treats a null map the same as an empty one.
        if (attributes != null && !attributes.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasChildren() {
        if (!loaded) {
            load();
        }
        // The map can exist yet be empty when the content model holds no element particles.
        if (children != null && !children.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasText() {
        if (!loaded) {
            load();
        }
        if (textType != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isArrayType() {
        // Example: 0..1 and 1..1 give false, while 1..5 and an unbounded maximum, which is stored
        // negative, give true.
        if (cardinality.maximum < 0 || cardinality.maximum > 1) {
            return true;
        } else {
            return false;
        }
    }

    public Iterable<String> orderChildSet(Set<String> children) {
        // The set passed in is changed in place: xml keys are removed from it, and so are the keys
        // matched below.
        Iterator<String> it = children.iterator();
        while (it.hasNext()) {
            // Drop xml-prefixed keys such as xml:lang
            String key = it.next();
            // The test is a plain prefix match, so any key starting with the text xml is removed.
            if (key.startsWith("xml")) {
                it.remove();
            }
        }
        // With fewer than two keys there is nothing to order, and the same set object is returned.
        if (children.size() < 2) {
            return children;
        }
        List<String> ordered = new LinkedList<String>();
        // Keys follow content-model order; for example, with a sequence of a then b and a set
        // holding b, a and z, the result is a, b, z.
        for (String key : childOrder()) {
            if (children.contains(key)) {
                ordered.add(key);
                children.remove(key);
            }
        }
        // Keys the content model does not list go last, in the set's iteration order.
        if (children.size() > 0) {
            ordered.addAll(children);
        }
        return ordered;
    }

    private void load() {
        // A type model reads its own complex type; an element model reads the declaration's type
        // and nillable flag. loaded is set only at the end.
        if (complexType != null) {
            if (complexType.getContentType().getKind().isSimple()) {
                textType = complexType.getContentType().getSimpleType();
            }
            collectAttributes(complexType.getAttributeUses());
            collectChildren(complexType);
        } else {
            Type elemType = element.getType();
            if (elemType instanceof SimpleType) {
                textType = (SimpleType) elemType;
            } else if (((ComplexType) elemType).getContentType().getKind().isSimple()) {
                textType = ((ComplexType) elemType).getContentType().getSimpleType();
            }
            if (elemType instanceof ComplexType) {
                ComplexType complex = (ComplexType) elemType;
                collectAttributes(complex.getAttributeUses());
                collectChildren(complex);
            }
            // A nillable element gets a boolean attribute keyed nil, and the map is created here
            // if no other attribute created it.
            if (element.isNillable()) {
                if (attributes == null) {
                    attributes = new HashMap<String, SimpleType>();
                }
                attributes.put("nil", BuiltInSchema.SINGLETON.BOOLEAN);
            }
        }
        loaded = true;
    }

    private void collectAttributes(Map<QName, AttributeUse> attributeUses) {
        for (QName key : attributeUses.keySet()) {
            if (attributes == null) {
                attributes = new HashMap<String, SimpleType>();
            }
            // Only the local part is kept, so two attributes that differ only by namespace share
            // one key, and the later one in iteration order wins.
            attributes.put(key.getLocalPart(), attributeUses.get(key).getAttribute().getType());
        }
    }

    private void collectChildren(ComplexType type) {
        ContentTypeKind kind = type.getContentType().getKind();
        // Only element-only or mixed content has a model group; the map is created even if no
        // element particle turns up.
        if (!kind.isSimple() && !kind.isEmpty()) {
            ModelGroup group = type.getContentType().getContentModel().getTerm();
            if (children == null) {
                children = new HashMap<String, SimpleSchemaModel>();
            }
            collectParticles(group);
        }
    }

    /**
     * Flattens nested model groups into one map by recursing into each group particle; terms that
     * are neither groups nor elements are skipped.
     */
    private void collectParticles(ModelGroup group) {
        List<? extends SchemaParticle> particles = group.getParticles();
        Cardinality childCard;
        for (SchemaParticle particle : particles) {
            ParticleTerm term = particle.getTerm();
            if (term instanceof ModelGroup) {
                collectParticles((ModelGroup) term);
            } else if (term instanceof ElementDefinition) {
                ElementDefinition definition = (ElementDefinition) term;
                // An unbounded maximum is stored as UNBOUNDED (-1), which isArrayType relies on.
                childCard = new Cardinality(particle.getMinOccurs(), particle.isMaxOccursUnbounded() ? Cardinality.UNBOUNDED : particle.getMaxOccurs());
                // Each child gets only its own particle's bounds; bounds on enclosing groups are
                // not combined in, so an element occurring once inside a repeating sequence reads
                // as 1..1.
                children.put(definition.getLocalName(), new SimpleSchemaModel(definition, this, childCard));
            }
        }
    }

    /**
     * Lists the child element names in the order of the content model.
     * 
     * @return A list of the child element names in order.
     */
    private Iterable<String> childOrder() {
        List<String> toReturn = new ArrayList<String>();
        // Uses the model's own complex type, or else the element's type if it is complex; simple
        // or empty content yields an empty list.
        ContentType contentType = complexType == null ? null : complexType.getContentType();
        if (contentType == null && element.getType() instanceof ComplexType) {
            contentType = ((ComplexType) element.getType()).getContentType();
        }
        if (contentType != null && !contentType.getKind().isSimple() && !contentType.getKind().isEmpty()) {
            ModelGroup term = contentType.getContentModel().getTerm();
            // The top group's own compositor sets the starting mode, so a sequence at the top
            // lists every element beneath it.
            toReturn.addAll(childOrderOf(term, term.getCompositor().isSequence()));
        }
        return toReturn;
    }

    /**
     * Returns element names in particle order. In ordered mode every element is listed, and nested
     * groups are read as ordered too.
     */
    private Collection<String> childOrderOf(ModelGroup modelGroup, boolean terminalOrdered) {
        Collection<String> toReturn = new ArrayList<String>();
        ModelGroup.SmCompositor compositor = modelGroup.getCompositor();
        if (terminalOrdered || compositor.isSequence()) {
            for (SchemaParticle particle : modelGroup.getParticles()) {
                ParticleTerm term = particle.getTerm();
                if (term instanceof ElementDefinition) {
                    toReturn.add(((ElementDefinition) term).getLocalName());
                } else if (term instanceof ModelGroup) {
                    toReturn.addAll(childOrderOf((ModelGroup) term, true));
                }
            }
        } else {
            // Reached only with terminalOrdered false, so elements directly in a choice or all
            // group are not listed, while names under nested sequences are. Example: a choice of a
            // and a sequence of b then c yields b, c, and orderChildSet then appends a after them.
            for (SchemaParticle particle : modelGroup.getParticles()) {
                ParticleTerm term = particle.getTerm();
                if (term instanceof ModelGroup) {
                    toReturn.addAll(childOrderOf((ModelGroup) term, terminalOrdered));
                } else if (terminalOrdered) {
                    toReturn.add(((ElementDefinition) term).getLocalName());
                }
            }
        }
        return toReturn;
    }
}
