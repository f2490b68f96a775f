/*
 * Runs one XML document through the schema-driven converters in both directions. The schema's
 * global element picks the type. The XML text is parsed into events that a JsonNodeBuilder turns
 * into a Jackson tree, and that tree is printed. A JsonNodeContentGenerator over the same tree and
 * element then writes XML text back. The element lookup must succeed before either converter is
 * built, so a missing element ends the run with exit status 2.
 */
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringWriter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tibco.json.xml.runtime.datamodel.JsonNodeBuilder;
import com.tibco.json.xml.runtime.datamodel.JsonNodeContentGenerator;

import org.genxdm.standin.Schemas;
import org.genxdm.standin.XmlEvents;
import org.genxdm.standin.XmlTextWriter;
import org.genxdm.xs.components.ElementDefinition;

/**
 * Converts an XML document to JSON with its schema, prints it, then writes that JSON back to XML
 * and prints that. Arguments: schema.xsd namespace element document.xml
 */
public class Example {
    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: Example <schema.xsd> <namespace> <element> <document.xml>");
            System.exit(2);
        }
        // An empty namespace argument finds a no-namespace element, because Schemas passes both ""
        // and null to Xerces as null.
        ElementDefinition element = Schemas.load(new File(args[0])).element(args[1], args[2]);
        if (element == null) {
            System.err.println("no element {" + args[1] + "}" + args[2] + " in " + args[0]);
            System.exit(2);
        }
        JsonNodeBuilder builder = new JsonNodeBuilder(element, false);
        try (Reader xml = new FileReader(args[3])) {
            XmlEvents.parse(xml, builder);
        }
        JsonNode json = builder.getNode();
        System.out.println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(json));

        StringWriter out = new StringWriter();
        new JsonNodeContentGenerator(json, element).write(new XmlTextWriter(out));
        System.out.println(out);
    }
}
