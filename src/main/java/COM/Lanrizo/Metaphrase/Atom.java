package COM.Lanrizo.Metaphrase;

import java.io.PrintStream;
import java.util.StringTokenizer;

public class Atom  implements  ConceptElement {
/*
Class representing an analysis tool entity.
*/

// SECTION: Cons	
protected	Atom(Concept concept, String LUI, Partition partition, String termgp, String name){
  this.concept = concept;
  this.LUI = LUI;
  this.partition = partition;
  this.source = partition.source();
  this.termgp = termgp;
  this.name = name;
  // A partition whose code is empty or "NOCODE" stands for this single atom. Its atoms array is
  // replaced by this atom alone and its hierarchy is emptied, so the last such Atom built wins.
  if (partition.code().equals("") || partition.code().equals("NOCODE")) {
	partition.atoms = new Atom[1];
	partition.atoms[0]  = this;
	partition.hierarchicalElements = new HierarchicalElement[0];
	}
  }


protected	Atom(	Concept concept,
			String LUI,
			Source source,
			String termgp, String partitionCode, String name){
  this.concept = concept;
  this.LUI = LUI;
  this.partition = source.partition(partitionCode);
  this.source = source;
  this.termgp = termgp;
  this.name = name;
  if (partition.code().equals("") || partition.code().equals("NOCODE")) {
	partition.atoms = new Atom[1];
	partition.atoms[0]  = this;
	partition.hierarchicalElements = new HierarchicalElement[0];
	}
  }


protected	Atom(	Concept concept,
			String LUI,
			StringTokenizer property,
			String name,
			Metaphrase metaphrase)    {
  // Splits the origin "SAB/TTY/CODE": the source comes from the text up to "/", then the term
  // group. nextToken("") returns the rest, "/CODE", and substring(1) drops the leading slash.
  this(	concept,
	LUI,
	metaphrase.source(property.nextToken("/")),
	property.nextToken(),
	property.nextToken("").substring(1),
	name);
  }


protected	Atom(	Concept concept,
			StringTokenizer property,
			Metaphrase metaphrase){
  // Expects tokens LUI, origin, then name, e.g. "LUI@SAB/TTY/CODE@name" when split on "@".
  this(	concept,
	property.nextToken(),
	new StringTokenizer(property.nextToken(), "/"), property.nextToken(), metaphrase);
  }
// SECTION: Pub Meths

public	String  LUI()  {
  return LUI;
  }

// Writes the `Atom' to `out' in a human-readable format
public	void  Print(PrintStream out){
  out.println(LUI() + '\t' + this.origin() + '\t' + name());
  }

// Code from the orginating authority ("" for stars)
public	String  code()  { return partition.code(); }

// May get the concept from the Metaphrase server
public	Concept  concept()  throws MetaphraseException 	{
  // A null preferredName marks a concept built from an ID only. It is replaced once by the full
  // concept fetched from the server.
  if( (concept != null) && (concept.preferredName == null) )
	concept = concept.metaphrase.getConcept(concept.conceptID());
  return concept;
  }


// Name string
public	String  name()  {  return name;  }

// The full origination (SAB/TTY/CODE)
public	String  origin() {
  // A null code is printed as "NOCODE".
  return source().toString() + '/' + termgp() + '/' + (code() == null ? "NOCODE" : code());
  }


public	Partition  partition() { return partition; }

// The concept with which the atom is associated
protected	void  setConcept(Concept concept)  { this.concept = concept; }

// Source of `this' (e.g. "MeSH")
public	Source  source(){ return source;  }

// e.g. "PN"
public	String  termgp() { return termgp;  }

// SECTION: Instance Var
private	String  name;
private	String  LUI;
private	Source  source;
private	Partition partition;
private	String  termgp;


// SECTION: Pro Inst Var
protected	Concept  concept;
}
