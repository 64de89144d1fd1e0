package COM.Lanrizo.Metaphrase;

import java.io.PrintStream;
import java.util.BitSet;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class Match extends MatchSet
{
/*
Analyzer Match
*/

// SECTION: Cons
protected 	Match(	Concept concept,
			Atom preferred,
			Atom matched,
			BitSet chunkFlags,
			int score,
			Dictionary att){
  super(chunkFlags, score);
  // Sets pointers among concepts and atoms
  this.concept = concept;
  // Building a Match rebinds both atoms to this concept, replacing the null concept they were
  // parsed with.
  preferred.setConcept(concept);
  matched.setConcept(concept);
  this.preferred = preferred;
  this.preferredTerm = new Term(preferred);
  this.matched = matched;
  this.matchedTerm = new Term(matched);
  this.attributes = att;
  }


protected 	Match(	Metaphrase metaphrase,
			String conceptID, String status,
			Atom preferred, Atom matched,
			String semanticTypes,
			BitSet chunkFlags, int score, Dictionary att){
  // The concept's preferred name is taken from the preferred atom's name.
  this(	metaphrase.concept(conceptID, status, preferred.name(), semanticTypes),
			preferred, matched,
			chunkFlags, score, att);
  }


protected 	Match(	Metaphrase metaphrase,
			String conceptID, String status,
			Atom preferred, String matched,
			String semanticTypes,
			BitSet chunkFlags, int score,
			Dictionary att){
  // A matched string that starts with the preferred LUI reuses the preferred atom. Otherwise it is
  // parsed as "LUI@SAB/TTY/CODE@name".
  this(	metaphrase, conceptID, status,
			preferred,
			(matched.startsWith(preferred.LUI())
				? preferred
				: new Atom(null, new StringTokenizer(matched, "@"), metaphrase)),
			semanticTypes,
			chunkFlags, score, att);
  }


protected 	Match(Metaphrase metaphrase, Object properties[]){
  // properties[6] is a Float fraction scaled to an int: 0.874 becomes 87.
  this(	metaphrase,
			(String) properties[0], // conceptID
			(String) properties[1], // status
			new Atom(	null,
				new StringTokenizer((String) properties[2], "@"),
				metaphrase),
			(String) properties[3],	// matchedAtom
			(String) properties[4], // semanticType
			(BitSet) properties[5], // chunkFlags
			Math.round(((Float) properties[6]).floatValue() * 100f), // score
			(Dictionary) properties[7]); // att
  }
// SECTION: Publ Meths
public	void  Print(PrintStream out){
  // conceptID  preferredName matchedLUI matchedName chunkFlags score
  out.println(	concept.conceptID() 	+ '\t'
    		+ concept.preferredName() + '\t'
    		+ matched.LUI() 		+ '\t'
    		+ matched.name() 		+ '\t'
    		+ chunkFlags().toString() 	+ '\t'
    		+ Integer.toString(score()));
  }

// Hashtable of attributes (if available)
public	Dictionary  attributes(){ return attributes; }
public	Concept  concept() { return concept; }
// Returns `Match's
public	Enumeration  elements(){
  // A single match enumerates only itself, so Match and AmbigMatch can be walked alike.
  Vector vector = new Vector(1);
  vector.addElement(this);
  return vector.elements();
  }
// Atom which matched incoming term
public	Atom  matched() { return matched; }
// String which matched incoming term
public	Term  matchedTerm() { return matchedTerm; }
// Atom which represents the matching concept
public	Atom  preferred() { return preferred; }
// String which represents the matching concept
public	Term  preferredTerm() { return preferredTerm; }
// SECTION: Private/Protected Inst Var
private 	Concept		concept;
private 	Atom		preferred;
private 	Atom		matched;
private 	Term		preferredTerm;
private 	Term		matchedTerm;
private 	Dictionary	attributes;
}
