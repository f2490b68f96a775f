// Stand-in for GenXDM: reads XML text with StAX and sends its events to a ContentHandler as a parser would.
package org.genxdm.standin;

import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.genxdm.exceptions.GenXDMException;
import org.genxdm.io.ContentHandler;
import org.genxdm.io.DtdAttributeKind;

public final class XmlEvents {
    private XmlEvents() {
    }

    /**
     * Sends startDocument; per element startElement, its namespace declarations, its attributes,
     * its text and children, endElement; then endDocument. Adjacent text comes as one text event.
     */
    public static void parse(Reader xml, ContentHandler handler) {
        try {
            XMLInputFactory factory = XMLInputFactory.newFactory();
            factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            XMLStreamReader reader = factory.createXMLStreamReader(xml);
            StringBuilder text = new StringBuilder();
            int depth = 0;
            handler.startDocument(null, null);
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
                        || event == XMLStreamConstants.SPACE) {
                    if (depth > 0) {
                        text.append(reader.getText());
                    }
                    continue;
                }
                if (text.length() > 0) {
                    handler.text(text.toString());
                    text.setLength(0);
                }
                switch (event) {
                case XMLStreamConstants.START_ELEMENT:
                    depth++;
                    handler.startElement(orEmpty(reader.getNamespaceURI()), reader.getLocalName(), orEmpty(reader.getPrefix()));
                    for (int i = 0; i < reader.getNamespaceCount(); i++) {
                        handler.namespace(orEmpty(reader.getNamespacePrefix(i)), orEmpty(reader.getNamespaceURI(i)));
                    }
                    for (int i = 0; i < reader.getAttributeCount(); i++) {
                        handler.attribute(orEmpty(reader.getAttributeNamespace(i)), reader.getAttributeLocalName(i),
                                orEmpty(reader.getAttributePrefix(i)), reader.getAttributeValue(i), DtdAttributeKind.CDATA);
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    depth--;
                    handler.endElement();
                    break;
                case XMLStreamConstants.COMMENT:
                    handler.comment(reader.getText());
                    break;
                case XMLStreamConstants.PROCESSING_INSTRUCTION:
                    handler.processingInstruction(reader.getPITarget(), reader.getPIData());
                    break;
                default:
                    break;
                }
            }
            handler.endDocument();
            reader.close();
        } catch (XMLStreamException e) {
            throw new GenXDMException(e);
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
