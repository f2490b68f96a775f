// Stand-in for GenXDM: the receiver of XML events. No namespace is the empty string, never null.
package org.genxdm.io;

import java.io.Closeable;
import java.io.Flushable;
import java.net.URI;

import org.genxdm.exceptions.GenXDMException;

public interface ContentHandler extends Closeable, Flushable {
    void startDocument(URI documentURI, String docTypeDecl) throws GenXDMException;

    void endDocument() throws GenXDMException;

    void startElement(String namespaceURI, String localName, String prefix) throws GenXDMException;

    void namespace(String prefix, String namespaceURI) throws GenXDMException;

    void attribute(String namespaceURI, String localName, String prefix, String value, DtdAttributeKind type) throws GenXDMException;

    void text(String data) throws GenXDMException;

    void comment(String value) throws GenXDMException;

    void processingInstruction(String target, String data) throws GenXDMException;

    void endElement() throws GenXDMException;
}
