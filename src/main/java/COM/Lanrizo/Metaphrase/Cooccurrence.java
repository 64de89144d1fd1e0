/*
 * Links one concept to another it co-occurs with. The second concept is built from a property row
 * through the first concept's Metaphrase, and the class supplies shared SemanticClass instances
 * for grouping.
 */
package COM.Lanrizo.Metaphrase;

import java.io.PrintStream;

public class Cooccurrence extends Association
{
/*
Concept-Concept Cooccurrence.
*/

// SECTION: Cons
protected  Cooccurrence(Concept concept1, Concept concept2)
  throws MetaphraseException  { super(concept1, concept2); }


/**
 * Entries 1 to 4 of properties are cast to strings and passed to concept(); entry 0 is not read.
 */
protected  Cooccurrence(Concept concept1, Object[] properties)
  throws MetaphraseException  {
  this(	concept1,
	concept1.metaphrase().concept((String) properties[1],
			(String) properties[2],
			(String) properties[3],
			(String) properties[4]));
  }
// SECTION: Pub Meths
// Writes `Cooccurrence' to `out'
public	void  Print(PrintStream out)  {
  out.println(concept1().toString() + "\t" + "COC\t" + concept2());
  }
// Writes `Cooccurrence' to string 
public	String  toString()  {
  return "COC\t" + concept2();
  }

// SECTION: Public Static
public	static	final	SemanticClass MED = new SemanticClass("med");
/**
 * These are shared instances, which Concept.cooccurs matches by identity.
 */
public	static	final	SemanticClass LAB = new SemanticClass("lab");
public	static	final	SemanticClass PROC  	= new SemanticClass("proc");
public	static	final	SemanticClass DIAG  	= new SemanticClass("diag");
public	static	final	SemanticClass DEFAULT  	= new SemanticClass("default");
}
