/*
 * Reads an XML file into a name-to-text map and answers lookups by element name. The constructor
 * creates the SAX parser from a class name, attaches an XMLparser as document, DTD and error
 * handler, and parses the file resolved through XMLparser.expandSystemId. Once it has returned,
 * get and toString read that handler's collected content. A parser that cannot be created or a
 * failed parse ends the JVM with status 1.
 */
package COM.Lanrizo.Metaphrase.Server;

import org.xml.sax.Parser;
import org.xml.sax.helpers.ParserFactory;

public class XMLassoc {
    private XMLparser handler;

    public XMLassoc(String parserClassName, String fileName) {
        handler = new XMLparser();

        Parser parser = null;
        try {
            parser = ParserFactory.makeParser(parserClassName);
        } catch (Exception e) {
            System.err.println("error: Unable to instantiate parser."
			       + "Usage: <SAXParser Class>");
            e.printStackTrace();
            // The process exits here, so the parser is never used while still null.
            System.exit(1);
	}
        parser.setDocumentHandler(handler);
        parser.setDTDHandler(handler);
        parser.setErrorHandler(handler);

	try {
	    System.err.println("file:" + fileName);
	    // A bare file name is turned into a URL relative to the current directory before parsing.
	    parser.parse(XMLparser.expandSystemId(fileName));
	} catch (Exception e) {
	    System.err.println("error: Error during parse.");
	    e.printStackTrace();
	    System.exit(1);
	}
    }

    /**
     * Returns the text collected for the last element with this name, or null if no such element
     * appeared.
     */
    public String get(String element) {
        return handler.get(element);
    }

    public static void main(String argv[]) {
        // Expects exactly two arguments: the SAX parser class name and then the file name.
        if (argv.length != 2 ||
            (argv.length == 2 && argv[0].startsWith("-"))) {
            printUsage();
            System.exit(0);
        }

        try {
            XMLassoc xmla = new XMLassoc(argv[0], argv[1]);
            System.out.println
                ("JDBCclass = " + xmla.get("JDBCclass"));
            System.out.println
                ("connectString = " + xmla.get("connectString"));
            System.out.println
                ("algorithm = " + xmla.get("algorithm"));
            System.out.println(xmla.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

	System.exit(0);
    }

    private static void printUsage() {
        System.err.println("usage: java "
            + XMLassoc.class.getName()
            + " < file>");
    }

    public String toString(){
        return handler.toString();
    }
}
