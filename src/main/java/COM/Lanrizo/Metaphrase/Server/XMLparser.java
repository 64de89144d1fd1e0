/*
 * A SAX handler that builds a Hashtable from element name to the text directly inside that
 * element. startElement records the current name and resets its entry to an empty string,
 * characters appends each text chunk to it, and endElement clears the name so later text is
 * dropped. Example: <a>x<b>y</b>z</a> gives a="x" and b="y"; "z" is lost because the end of b
 * cleared the name. A repeated element name keeps only its last occurrence.
 */
package COM.Lanrizo.Metaphrase.Server;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.Parser;
import org.xml.sax.helpers.ParserFactory;

public class XMLparser extends HandlerBase implements XJParseHandler {
    private Hashtable elementContent;
    /**
     * Name of the element whose text is being collected, or null between an end tag and the next
     * start tag.
     */
    private String elementName = null;

    public XMLparser() {
      elementContent = new Hashtable();
    }
   
    public void characters(char ch[], int start, int length) {
	// Stored as the value if building the string from the buffer throws.
	String elementValue="Internal Error";
	try {
	    elementValue = new String(ch, start, length);
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	if (elementName != null ) {
	    try {
		// The parser may deliver one element's text in several chunks, so each chunk is appended
		// to what is already stored.
		if (elementContent.containsKey(elementName)) {
		    String s = 
			(String) elementContent.get(elementName);
		    elementContent.remove(elementName);
		    elementValue = s + elementValue;
		}
		elementContent.put(elementName,elementValue);
	    }
	    catch (Exception e) {
		e.printStackTrace();
	    }
	}
   }

    public void endElement(String name) {
	elementName = null;
    }

    /**
     * Tries systemId as an absolute URL, then as a file path resolved against the current
     * directory, and otherwise returns it unchanged. Example: "conf.xml" run from /work resolves
     * against the base file:/work/. and yields file:/work/conf.xml.
     */
    public static String expandSystemId(String systemId) {
	try {
	    return new URL(systemId).toString();
	} catch (MalformedURLException e) { // ignore
	}
	try {
	    URL base = new URL("file", "",
			       new File(".").getAbsolutePath().
			       replace(File.separatorChar,'/'));
	    return new URL(base, systemId.replace(File.separatorChar,'/')).toString();
	} catch (MalformedURLException e) { // ignore
	}
	return systemId;
    }

    public String get(String element){
	return (String) elementContent.get(element);
    }

    public void ignorableWhitespace(char ch[], int start, int length) {
	// Whitespace the parser calls ignorable is still stored as element text.
	characters(ch, start, length);
    }

    public static void main(String argv[]){
      if (argv.length != 1 ||
	  (argv.length == 1 && argv[0].startsWith("-"))) {
            printUsage();
            System.exit(0);
        }

        XMLparser handler = new XMLparser();

        Parser parser = null;
        try {
	    // The standalone test uses a fixed parser class instead of taking one from the arguments.
	    parser =
	    ParserFactory.makeParser
		("com.ibm.xml.parsers.SAXParser");
        } catch (Exception e) {
            System.err.println("error: Unable to instantiate parser.");
            e.printStackTrace();
            System.exit(1);
        }
        parser.setDocumentHandler(handler);
        parser.setDTDHandler(handler);
        parser.setErrorHandler(handler);

        try {
	    System.err.println("file:" +argv[0]);
	    parser.parse(expandSystemId(argv[0]));
        } catch (Exception e) {
            System.err.println("error: Error during parse.");
            e.printStackTrace();
            System.exit(1);
        }
       System.out.println("content = " +handler.toString());
       
    }

    public void printResults(String method, long startTime) {
    }

    private static void printUsage() {
        System.err.println("usage: java "
			   + XMLparser.class.getName()
			   + " < file>");
    }

    public void processingInstruction(String target, String data) {
    }

    /**
     * Sets only the document and error handlers, without the DTD handler that XMLassoc also sets.
     */
    public void registerHandlers(Parser parser) {
        parser.setDocumentHandler(this);
        parser.setErrorHandler(this);
    }

    public void reset() {
    }

    /**
     * Resetting the entry to an empty string makes an element with no text map to "" instead of
     * null.
     */
    public void startElement(String name, AttributeList atts) {
        elementName = name;
        elementContent.put(elementName,"");
    }

    public String toString() {
        return elementContent.toString();
    }
}
