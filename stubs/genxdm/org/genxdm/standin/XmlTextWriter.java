// Stand-in for GenXDM: writes the events it receives as XML text, prefixes and declarations as given.
package org.genxdm.standin;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;

import org.genxdm.exceptions.GenXDMException;
import org.genxdm.io.ContentHandler;
import org.genxdm.io.DtdAttributeKind;

public class XmlTextWriter implements ContentHandler {
    private final Writer out;
    private final Deque<String> openElements = new ArrayDeque<String>();
    private boolean startTagOpen;

    public XmlTextWriter(Writer out) {
        this.out = out;
    }

    @Override
    public void startDocument(URI documentURI, String docTypeDecl) {
        // nothing is written before the first element
    }

    @Override
    public void endDocument() {
        // nothing is written after the last element
    }

    @Override
    public void startElement(String namespaceURI, String localName, String prefix) {
        closeStartTag();
        String name = qualified(prefix, localName);
        openElements.push(name);
        write("<" + name);
        startTagOpen = true;
    }

    @Override
    public void namespace(String prefix, String namespaceURI) {
        write(" xmlns" + (prefix.isEmpty() ? "" : ":" + prefix) + "=\"" + escape(namespaceURI) + "\"");
    }

    @Override
    public void attribute(String namespaceURI, String localName, String prefix, String value, DtdAttributeKind type) {
        write(" " + qualified(prefix, localName) + "=\"" + escape(value) + "\"");
    }

    @Override
    public void text(String data) {
        closeStartTag();
        write(escape(data));
    }

    @Override
    public void comment(String value) {
        closeStartTag();
        write("<!--" + value + "-->");
    }

    @Override
    public void processingInstruction(String target, String data) {
        closeStartTag();
        write("<?" + target + " " + data + "?>");
    }

    @Override
    public void endElement() {
        String name = openElements.pop();
        if (startTagOpen) {
            write("/>");
            startTagOpen = false;
        } else {
            write("</" + name + ">");
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    private void closeStartTag() {
        if (startTagOpen) {
            write(">");
            startTagOpen = false;
        }
    }

    private void write(String text) {
        try {
            out.write(text);
        } catch (IOException e) {
            throw new GenXDMException(e);
        }
    }

    private static String qualified(String prefix, String localName) {
        return prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
