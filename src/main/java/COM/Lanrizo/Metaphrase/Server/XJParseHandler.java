/*
 * Lifecycle calls for a SAX handler: parser registration, reset and result printing.
 */
package COM.Lanrizo.Metaphrase.Server;

import org.xml.sax.Parser;

public interface XJParseHandler {
    void printResults(String method, long startTime);
    void registerHandlers(Parser parser);
    void reset();
}
