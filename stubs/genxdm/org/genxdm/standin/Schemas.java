// Stand-in for GenXDM: reads an XML Schema through Xerces and hands out its global components.
package org.genxdm.standin;

import java.io.File;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;
import org.genxdm.exceptions.GenXDMException;
import org.genxdm.xs.components.ElementDefinition;
import org.genxdm.xs.types.ComplexType;
import org.genxdm.xs.types.SimpleType;

public final class Schemas {
    private final XSModel model;

    private Schemas(XSModel model) {
        this.model = model;
    }

    public static Schemas load(File xsd) {
        XSModel model = new XMLSchemaLoader().loadURI(xsd.toURI().toString());
        if (model == null) {
            throw new GenXDMException("Could not read the schema " + xsd);
        }
        return new Schemas(model);
    }

    /** A built-in type of the XML Schema namespace, by its local name. */
    public static SimpleType builtIn(String name) {
        return (SimpleType) XsComponents.type(SchemaGrammar.SG_SchemaNS.getGlobalTypeDecl(name));
    }

    public ElementDefinition element(String namespace, String name) {
        XSElementDeclaration declaration = model.getElementDeclaration(name, orNull(namespace));
        return declaration == null ? null : XsComponents.element(declaration);
    }

    public ComplexType complexType(String namespace, String name) {
        XSTypeDefinition definition = model.getTypeDefinition(name, orNull(namespace));
        return definition instanceof XSComplexTypeDefinition ? (ComplexType) XsComponents.type(definition) : null;
    }

    public SimpleType simpleType(String namespace, String name) {
        XSTypeDefinition definition = model.getTypeDefinition(name, orNull(namespace));
        return definition instanceof XSSimpleTypeDefinition ? (SimpleType) XsComponents.type(definition) : null;
    }

    private static String orNull(String namespace) {
        return namespace == null || namespace.isEmpty() ? null : namespace;
    }
}
