package COM.Lanrizo.Metaphrase;

import java.io.PrintStream;

/**                                                                           
 * A SemanticClass instance represents one class in a semantic classification.
 * Each SemanticClass has a name which is locally unique for the
 * classification.  Each Concept's set of SemanticTypes is assigned to some
 * SemanticClass.                                                          
 *<br><br>
 * Its Print method is a null method.
 *
 */                                                                           
public class SemanticClass {
    private String name;                                                      
						                              
    /**
     * The name is not checked; callers that test for a class compare instances, not names.
     */
    public SemanticClass(String name) { this.name = name; }                   
						                              
    /**
     * Writes nothing at all; name() gives the text to show.
     */
    public void Print(PrintStream out) {                                      
    }                                                                         
				   	                                      
    public String name() { return name; }
}
