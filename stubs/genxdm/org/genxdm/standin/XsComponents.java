// Stand-in for GenXDM: the xs component interfaces implemented over what Xerces read from a schema.
package org.genxdm.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.genxdm.xs.components.AttributeDefinition;
import org.genxdm.xs.components.ElementDefinition;
import org.genxdm.xs.components.ModelGroup;
import org.genxdm.xs.components.ParticleTerm;
import org.genxdm.xs.components.SchemaParticle;
import org.genxdm.xs.constraints.AttributeUse;
import org.genxdm.xs.constraints.ModelGroupUse;
import org.genxdm.xs.types.ComplexType;
import org.genxdm.xs.types.ContentType;
import org.genxdm.xs.types.ContentTypeKind;
import org.genxdm.xs.types.NativeType;
import org.genxdm.xs.types.SimpleType;
import org.genxdm.xs.types.Type;

final class XsComponents {
    private XsComponents() {
    }

    /** Xerces says null for no namespace; GenXDM says "". */
    static String namespace(String namespace) {
        return namespace == null ? "" : namespace;
    }

    static Type type(XSTypeDefinition definition) {
        if (definition instanceof XSSimpleTypeDefinition) {
            return new XsSimpleType((XSSimpleTypeDefinition) definition);
        }
        return new XsComplexType((XSComplexTypeDefinition) definition);
    }

    static ElementDefinition element(XSElementDeclaration declaration) {
        return new XsElement(declaration);
    }

    private static ParticleTerm term(XSTerm term) {
        if (term instanceof XSElementDeclaration) {
            return new XsElement((XSElementDeclaration) term);
        }
        if (term instanceof XSModelGroup) {
            return new XsModelGroup((XSModelGroup) term);
        }
        // A wildcard is a term that is neither an element declaration nor a model group.
        return new ParticleTerm() {
        };
    }

    private static class XsType implements Type {
        final XSTypeDefinition definition;

        XsType(XSTypeDefinition definition) {
            this.definition = definition;
        }

        @Override
        public String getLocalName() {
            return definition.getName();
        }

        @Override
        public String getTargetNamespace() {
            return namespace(definition.getNamespace());
        }

        @Override
        public Type getBaseType() {
            XSTypeDefinition base = definition.getBaseType();
            return base == null || base == definition ? null : type(base);
        }

        // Xerces shares its built-in types between schemas, so one definition is one type.
        @Override
        public boolean equals(Object other) {
            return other instanceof XsType && ((XsType) other).definition == definition;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(definition);
        }
    }

    private static final class XsSimpleType extends XsType implements SimpleType {
        XsSimpleType(XSSimpleTypeDefinition definition) {
            super(definition);
        }

        @Override
        public NativeType getNativeType() {
            XSSimpleTypeDefinition primitive = ((XSSimpleTypeDefinition) definition).getPrimitiveType();
            if (primitive == null) {
                return NativeType.STRING;
            }
            // Only the primitive kind is looked at, so xs:int and other types derived from decimal
            // give DECIMAL, and dates, durations and similar types give STRING. This differs from
            // GenXDM, whose SimpleType reports the type's own native type, such as INT for xs:int.
            switch (primitive.getBuiltInKind()) {
            case XSConstants.DECIMAL_DT:
                return NativeType.DECIMAL;
            case XSConstants.FLOAT_DT:
                return NativeType.FLOAT;
            case XSConstants.DOUBLE_DT:
                return NativeType.DOUBLE;
            case XSConstants.BOOLEAN_DT:
                return NativeType.BOOLEAN;
            case XSConstants.NOTATION_DT:
                return NativeType.NOTATION;
            default:
                return NativeType.STRING;
            }
        }
    }

    private static final class XsComplexType extends XsType implements ComplexType, ContentType {
        private final XSComplexTypeDefinition complex;

        XsComplexType(XSComplexTypeDefinition definition) {
            super(definition);
            this.complex = definition;
        }

        @Override
        public ContentType getContentType() {
            return this;
        }

        @Override
        public ContentTypeKind getKind() {
            switch (complex.getContentType()) {
            case XSComplexTypeDefinition.CONTENTTYPE_EMPTY:
                return ContentTypeKind.EMPTY;
            case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
                return ContentTypeKind.SIMPLE;
            case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
                return ContentTypeKind.MIXED;
            default:
                return ContentTypeKind.ELEMENT_ONLY;
            }
        }

        @Override
        public SimpleType getSimpleType() {
            XSSimpleTypeDefinition simple = complex.getSimpleType();
            return simple == null ? null : new XsSimpleType(simple);
        }

        @Override
        public ModelGroupUse getContentModel() {
            XSParticle particle = complex.getParticle();
            return particle == null ? null : new XsModelGroupUse(particle);
        }

        @Override
        public Map<QName, AttributeUse> getAttributeUses() {
            Map<QName, AttributeUse> uses = new LinkedHashMap<QName, AttributeUse>();
            XSObjectList list = complex.getAttributeUses();
            for (int i = 0; i < list.getLength(); i++) {
                XSAttributeDeclaration declaration = ((XSAttributeUse) list.item(i)).getAttrDeclaration();
                SimpleType type = new XsSimpleType(declaration.getTypeDefinition());
                AttributeDefinition attribute = () -> type;
                uses.put(new QName(namespace(declaration.getNamespace()), declaration.getName()), () -> attribute);
            }
            return uses;
        }
    }

    private static final class XsElement implements ElementDefinition {
        private final XSElementDeclaration declaration;

        XsElement(XSElementDeclaration declaration) {
            this.declaration = declaration;
        }

        @Override
        public QName getName() {
            return new QName(getTargetNamespace(), getLocalName());
        }

        @Override
        public String getLocalName() {
            return declaration.getName();
        }

        @Override
        public String getTargetNamespace() {
            return namespace(declaration.getNamespace());
        }

        @Override
        public Type getType() {
            return type(declaration.getTypeDefinition());
        }

        @Override
        public boolean isNillable() {
            return declaration.getNillable();
        }
    }

    private static final class XsModelGroup implements ModelGroup {
        private final XSModelGroup group;

        XsModelGroup(XSModelGroup group) {
            this.group = group;
        }

        @Override
        public SmCompositor getCompositor() {
            switch (group.getCompositor()) {
            case XSModelGroup.COMPOSITOR_SEQUENCE:
                return SmCompositor.SEQUENCE;
            case XSModelGroup.COMPOSITOR_CHOICE:
                return SmCompositor.CHOICE;
            default:
                return SmCompositor.ALL;
            }
        }

        @Override
        public List<? extends SchemaParticle> getParticles() {
            List<XsParticle> particles = new ArrayList<XsParticle>();
            XSObjectList list = group.getParticles();
            for (int i = 0; i < list.getLength(); i++) {
                particles.add(new XsParticle((XSParticle) list.item(i)));
            }
            return particles;
        }
    }

    private static class XsParticle implements SchemaParticle {
        private final XSParticle particle;

        XsParticle(XSParticle particle) {
            this.particle = particle;
        }

        @Override
        public int getMinOccurs() {
            return particle.getMinOccurs();
        }

        @Override
        public int getMaxOccurs() {
            return particle.getMaxOccurs();
        }

        @Override
        public boolean isMaxOccursUnbounded() {
            return particle.getMaxOccursUnbounded();
        }

        @Override
        public ParticleTerm getTerm() {
            return term(particle.getTerm());
        }
    }

    private static final class XsModelGroupUse extends XsParticle implements ModelGroupUse {
        XsModelGroupUse(XSParticle particle) {
            super(particle);
        }

        @Override
        public ModelGroup getTerm() {
            return (ModelGroup) super.getTerm();
        }
    }
}
