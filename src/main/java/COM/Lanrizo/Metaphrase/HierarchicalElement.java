/*
 * Models one node of a source hierarchy: its partition, concept, ancestors (the last of which is
 * the parent) and children. The constructor registers the node in its source's
 * hierarchicalElements table under hcode. For a partition coded "" or "NOCODE", it also makes the
 * node that partition's only hierarchical element and leaves the partition with no atoms, the
 * reverse of what Atom does. Children are an empty array for a leaf and null for a node whose
 * children are not loaded yet; setChildren fills them in and children() reports them.
 */
package COM.Lanrizo.Metaphrase;

import java.io.PrintStream;

public class HierarchicalElement {
/*
Class representing a Metathesaurus metasource hierarchical element.
*/

// SECTION: Cons
protected	HierarchicalElement (	Partition partition,
		Concept concept,
		String name,
		String hcode,
		String rela,
		boolean hasChildren,
		HierarchicalElement[] ancestors)    {
  // A node without children gets an empty array at once; a node with children gets null until
  // setChildren supplies them.
  this(partition, concept, name, hcode, rela, hasChildren, ancestors,
	  hasChildren ? null : new HierarchicalElement[0]);
  }


protected	HierarchicalElement (	Partition partition,
		Concept concept,
		String name,
		String hcode,
		String rela,
		boolean hasChildren,
		HierarchicalElement[] ancestors,
		HierarchicalElement[] children) {
this.partition = partition;
	this.concept = concept;
	this.name = name;
	this.hcode = hcode;
	// An empty rela is stored as null, so rela() returns null rather than "".
	this.rela = rela.equals("") ? null : rela;
  this.hasChildren = hasChildren;
	this.ancestors = ancestors;
	this.children = children;
// Elements without an hcode are not registered.
if (hcode != null) partition.source().hierarchicalElements.put(hcode, this);
if (partition.code().equals("") || partition.code().equals("NOCODE")) {
                  partition.atoms = new Atom[0];
                  partition.hierarchicalElements = new HierarchicalElement[1];
                  partition.hierarchicalElements[0]  = this;
                }
  }


// SECTION: Public Methods
// Writes the `HierarchicalElement' to `out' in a human-readable format
public	void  Print(PrintStream out)  {
  out.println(	partition.toString()
			+ '\t' + name
			+ '\t' + hcode
			+ '\t' + rela
			+ '\t' + hasChildren);
  }


public	HierarchicalElement[]  ancestors()  {  return ancestors; }

public	HierarchicalElement[]  children()  throws MetaphraseException  {
  // A node with no hcode and no loaded children borrows the children of its partition's element,
  // but only when the partition holds exactly one element.
  if (children == null && hcode == null) {
                HierarchicalElement[] fakeHier = partition.hierarchicalElements();
                if (fakeHier.length == 1)
                          setChildren(fakeHier[0].children);
        }

  if(children != null)
  	return children;
  else
  	throw new MetaphraseUnimplemented("Children not found");
  }


public  Concept  concept(){  return concept;  }


public	boolean  hasChildren(){
  return hasChildren;
  }


public	String  hcode(){  return hcode;  }


public	String  name(){ return name;  }


public	HierarchicalElement	parent(){
  // With no ancestors the index is -1, and the caught exception turns into a null parent.
  try  { return ancestors[ancestors.length-1];  }
  catch(ArrayIndexOutOfBoundsException exc){ return null; }
  }

// `Source' and `code' elements
public	Partition  partition()  {  return partition;  }


public	String  rela() {  return rela;  }


/**
 * Called on a node marked childless, it prints a warning to standard error and marks the node as
 * having children before storing them.
 */
protected	void  setChildren(HierarchicalElement[] children) throws MetaphraseException  {
  if(!hasChildren) {
  	System.err.println("setChildren on HierarchicalElement with hasChildren==false");
  	hasChildren = true;
  }
  this.children = children;
  }


protected	void  setConcept(Concept concept)  {  this.concept = concept;  }


public	HierarchicalElement[]  siblings()  throws MetaphraseException{
  HierarchicalElement[] ancestors = ancestors();
  if(ancestors.length == 0) return new HierarchicalElement[0];
  HierarchicalElement[] siblings_ = ancestors[ancestors.length-1].children();
  // The sibling count is the parent's child count minus one. With children {a, b, this}, the array
  // has length 2, this is skipped, and {a, b} is returned once both slots are filled.
  HierarchicalElement[] siblings = new HierarchicalElement[siblings_.length > 0 ? siblings_.length-1 : 0];
  int sIndex = 0;
  if(siblings.length == 0) return siblings;

  for(int i=0; i < siblings_.length; i++) {
  	if(this == siblings_[i]) continue;
  	siblings[sIndex++] = siblings_[i];
  	if(sIndex==siblings.length) return siblings;
  	}

  // Reached only when fewer than length-1 of the parent's children differ from this node.
  throw new MetaphraseFatalException("Error: Hierarchy Corrupt");
  }


// Not part of API - Use with care!
protected	void  updateAncestors(HierarchicalElement[] newAncestors)  {
	if (ancestors == null) System.out.println ("this.ancestors==null!!!");
	if (newAncestors == null) System.out.println ("ancestors==null!!!");
	// Copies into the existing ancestors array in place, keeping its length. newAncestors must
	// hold at least that many entries, and only that many are taken.
	System.arraycopy(newAncestors, 0, ancestors, 0, ancestors.length);
	}


// Name of element in `hierarchy'
private	String  name;
// Code which identifies the position of `this' within the source's hierarchy
private	String  hcode;
//the rela
private	String  rela;
// Source and code upon which the element is described
private	Partition partition;
// `true' if `this' has children
private	boolean hasChildren;
// Descendant `HierarchicalElement's
private	HierarchicalElement[] children;
// Ancestor `HierarchicalElement's
private HierarchicalElement[] ancestors;
// Concept of which `this' is an instance
private	Concept concept;
}
