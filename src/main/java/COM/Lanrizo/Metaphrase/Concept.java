/*
 * Holds one concept from a Metaphrase server. Its ID, status, preferred name and semantic types
 * are set when it is built. Synonyms, atoms, definitions, sources, relationships and cooccurrences
 * start null; on first use each getter passes this concept to the matching get method of the
 * owning Metaphrase, then returns whatever the field holds afterward. The filtering methods build
 * on those getters: they push matching entries onto a Stack and copy them into an array of exactly
 * that size, in their original order. When the owner has cacheConcepts set, both constructors
 * finish by putting the new concept into its concepts table under its ID.
 */
package COM.Lanrizo.Metaphrase;

import java.io.PrintStream;
import java.util.Stack;
import java.util.StringTokenizer;

public class Concept
{
/*
Class representing a Metathesaurus Concept.
*/

// SECTION: Cons
protected	Concept(Metaphrase metaphrase, String conceptID, String status, String preferredName, StringTokenizer semanticTypes_) {
  // The array is sized from the token count before any token is consumed.
  int count = semanticTypes_.countTokens();
  SemanticType[] semanticTypes = new SemanticType[count];

  this.metaphrase = metaphrase;
  this.conceptID = conceptID;
  this.status = status;
  this.preferredName = preferredName;

  // Filled from the last slot back, so the first token lands last: tokens T1 T2 T3 give {T3, T2,
  // T1}.
  for(int i=count-1; i >= 0; i--)
	semanticTypes[i] = metaphrase.semanticType(semanticTypes_.nextToken());
  this.semanticTypes = semanticTypes;

  // Initialize arrays for cooccurrence pluggin
  cooccurs = new Cooccurrence[1][];

  // Registration comes after every field is set, and it is keyed by the ID given here.
  if (metaphrase.cacheConcepts) metaphrase.concepts.put(conceptID, this);
  }

/**
 * Takes semantic types that are already resolved and stores the given array reference as it is, in
 * its given order.
 */
protected	Concept(Metaphrase metaphrase, String conceptID, String status, String preferredName, SemanticType[] semanticTypes) {
  this.metaphrase = metaphrase;
  this.conceptID = conceptID;
  this.status = status;
  this.preferredName = preferredName;
  this.semanticTypes = semanticTypes;

  // Initialize arrays for cooccurrence pluggin
  cooccurs = new Cooccurrence[1][];

  if (metaphrase.cacheConcepts) metaphrase.concepts.put(conceptID, this);
  }

// SECTION: Pub Meths
// Writes the `Concept' to `out' in a human-readable format
public	void  Print(PrintStream out) throws MetaphraseException {
  out.println(conceptID() + " (" + status() + ")");
  out.println();

  out.println(preferredName());
  Term[] synonyms = synonyms();
  // Starts at index 1, so the synonym at index 0 is not printed.
  for(int i=1; i < synonyms.length; i++)
	out.println("?\u00b7 " + synonyms[i].preferredForm());
  out.println();

  out.print("Is a(n): ");
  SemanticType[] semanticTypes = semanticTypes();
  // Later types are indented by nine spaces, so they line up under the first one, which follows
  // the nine-character "Is a(n): ".
  if(semanticTypes.length > 0) {
	out.println(semanticTypes[0].name());
	for(int i=1; i < semanticTypes.length; i++)
	  out.println("         " + semanticTypes[i].name());
	}
  else
	out.println();
  out.println();

  Definition[] definitions = definitions();
  // The Definitions heading is printed only when there is at least one definition.
  if(definitions.length > 0) {
	out.println("Definitions:");
	for(int i=0; i < definitions.length; i++) definitions[i].Print(out);
	out.println();
	}

  Source[] sources = sources();
  out.println("Sources: ");
  // Reads sources[0] directly, so this expects at least one source.
  out.print(sources[0].toString());
  for(int i=1; i < sources.length; i++)
	out.print(" " + sources[i]);
  out.println();
  out.println();

  Relationship[] relationships = relationships();
  out.println("Relationships:");
  for(int i=0; i < relationships.length; i++)
	this.relationships[i].Print(out);
  }

/**
 * Synchronized on this concept, so only one thread at a time can run the check and fetch.
 */
public synchronized  Atom[] atoms() throws MetaphraseException {
  if( atoms==null )  metaphrase.getAtoms(this);
  return atoms;
  }

// Atoms derived from a particular `source'
public  Atom[]  atoms(Source source)
  throws MetaphraseException  {
  Atom[] atoms = atoms();
  Stack atoms_found = new Stack();

  // Keeps an atom when its source is the given one by identity, or is a subsource of it.
  for(int i=0; i < atoms.length; i++)
	if((atoms[i].source() == source) || atoms[i].source().subsourceOf(source))
		atoms_found.push(atoms[i]);
  atoms = new Atom[atoms_found.size()];
  atoms_found.copyInto(atoms);

  return atoms;
  }

// Unique Concept IDentifier
public	String  conceptID() { return conceptID; }

// Cooccurs
protected	final Cooccurrence[][] cooccurs;
/**
 * Locks the final holder array rather than this concept, so loading cooccurrences does not wait on
 * the other synchronized getters. Slot 0 stays null until metaphrase.getCooccurs has stored a
 * result there.
 */
public  Cooccurrence[] cooccurs()
  throws MetaphraseException {
  synchronized(cooccurs) {
    if(cooccurs[0]==null)
	metaphrase.getCooccurs(this);
    return cooccurs[0];
    }
  }

// Cooccurrences which exhibit a specific `semanticClass'
public  Cooccurrence[]  cooccurs(SemanticClass semanticClass)
  throws MetaphraseException  {
  Cooccurrence[] cooccurrences = cooccurs();
  Stack concepts_found = new Stack();

  for(int i=0; i < cooccurrences.length; i++) {
	// Compares by identity, so semanticClass must be the very instance the classification returns.
	if(cooccurrences[i].concept2().semanticClass() == semanticClass)
	  concepts_found.push(cooccurrences[i]);
	}
  cooccurrences = new Cooccurrence[concepts_found.size()];
  concepts_found.copyInto(cooccurrences);

  return cooccurrences;
  }

// Cooccurrences which exhibit a specific `semanticClass' (as determined by the specified classifier)
public  Cooccurrence[]  cooccurs(SemanticClass semanticClass, SemanticClassifier semanticClassifier)
  throws MetaphraseException  {
  Cooccurrence[] cooccurrences = cooccurs();
  Stack concepts_found = new Stack();

  for(int i=0; i < cooccurrences.length; i++) {
	// Uses the given classifier in place of the owner's classify, still comparing the result by
	// identity.
	if(semanticClassifier.classify(cooccurrences[i].concept2()) == semanticClass)
	  concepts_found.push(cooccurrences[i]);
	}
  cooccurrences = new Cooccurrence[concepts_found.size()];
  concepts_found.copyInto(cooccurrences);

  return cooccurrences;
  }

public synchronized  Definition[] definitions()
  throws MetaphraseException {
  if(definitions==null)  metaphrase.getDefinitions(this);
  return definitions;
  }

// Metaphrase object which owns the `Concept'
public  Metaphrase  metaphrase(){ return metaphrase; }

// Atoms derived from a particular `source'
public  Atom[]  nearestAtoms(Source source) throws MetaphraseException {
  Atom[] atoms = atoms(source);
  // Falls back to the neighbourhood search only when no atom comes directly from source or from
  // one of its subsources.
  if(atoms.length > 0) return atoms;

  return neighborhoodAtoms(source);
  }

// Atoms derived from a particular `source'
public  Atom[]  neighborhoodAtoms(Source source) throws MetaphraseException {
  Metaphrase metaphrase = this.metaphrase;

	return metaphrase.neighborhoodAtoms(this, source);
  }

// Atoms derived from a particular `source', sorted by suitability
public  Atom[]  neighborhoodAtoms(Source source, String[] suitabilityTable) throws MetaphraseException {
  Metaphrase metaphrase = this.metaphrase;

	return metaphrase.neighborhoodAtoms(this, source, suitabilityTable);
  }

// Partitions of the atoms derived from a particular `source'
public  Partition[]  partitions(Source source) throws MetaphraseException {
  Atom[] atoms = atoms();
  Stack partitions_found = new Stack();
  // Partitions are matched by identity against the source reached through source.partition(""),
  // not against source itself.
  Source source_ = source.partition("").source();

  for(int i=0; i < atoms.length; i++) {
	Partition partition = atoms[i].partition();
	// contains uses equals, so each partition is listed once even when several atoms share it.
	if ((partition.source() == source_) && !partitions_found.contains(partition))
	  partitions_found.push(partition);
	}
  Partition[] partitions = new Partition[partitions_found.size()];
  partitions_found.copyInto(partitions);

  return partitions;
  }

// String representing the highest usage, most contextual name
public  String  preferredName(){ return preferredName; }

public  synchronized  Relationship[] relationships()
  throws MetaphraseException {
  if(relationships==null)  metaphrase.getRelationships(this);
  return relationships;
  }

// SemanticClass in which `this' is described
public	SemanticClass	semanticClass()
  throws MetaphraseException {
  // Any NullPointerException raised inside classify, whatever its cause, is rethrown as a fatal
  // exception with this message.
  try  {
	return metaphrase.classify(this);
	}
  catch(NullPointerException nullPointerException)  {
	throw new MetaphraseFatalException("metaphrase.semanticClassifier is undefined.");
	}
  }

// Types of which `this' is considered to be an example (e.g. "Disease or Syndrome")
public	SemanticType[]	semanticTypes() { return semanticTypes; }

/**
 * Changes what conceptID() and toString return; the owner's cache entry made under the old ID is
 * not touched here.
 */
public  void setConceptID(String cid) { conceptID = cid; }

public  synchronized  Source[] sources() throws MetaphraseException {
  if(sources==null)  metaphrase.getSources(this);
  return sources;
  }

// Live/deleted status
public	String  status(){ return status;  }

public  synchronized  Term[] synonyms() throws MetaphraseException {
  if(synonyms==null)  metaphrase.getSynonyms(this);
  return synonyms;
  }

// Returns `conceptID()'
public	String toString() { return conceptID; }

// SECTION: Pro Inst Var
protected	final Metaphrase  metaphrase;
protected	String  status;
protected	String  preferredName;
protected	SemanticType[]	semanticTypes;
protected	Term[]	synonyms;
protected	Atom[]	atoms;
protected	Definition[]	definitions;
protected	Source[]	sources;
protected	Relationship[]	relationships;

// SECTION: Pri Inst Var
private	String  conceptID;
}
