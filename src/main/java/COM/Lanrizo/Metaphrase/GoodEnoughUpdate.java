/*
 * Declares the editing operations of a Metaphrase update object: creating, deleting, merging and
 * splitting concepts; adding, moving and deleting their elements; creating sources, subsources,
 * relations and semantic types; handling submitted terms; setting source precedence; and managing
 * a lock. Every method declares MetaphraseException, and the interface holds no state beyond one
 * constant.
 */
package COM.Lanrizo.Metaphrase;

import java.util.Enumeration;

public interface  GoodEnoughUpdate
{
/**
Methods supported by a 'authNetwork' MetaphraseUpdate obtained from
a Metaphrase object.
*/

public	void  addAtom(Concept concept, Source source, String termgp, String code)
  throws MetaphraseException;


/**
 * Takes a Partition where the previous overload takes a Source.
 */
public  void  addAtom(Concept concept, Partition partition, String termgp, String code)
  throws MetaphraseException;


public  void  addDefinition(Concept concept, Source source, String definition)
  throws MetaphraseException;


public  void  addRelationship(Concept concept, String relation, Concept destination, String attributes, Source source)
  throws MetaphraseException;


public  void  addSemanticType(Concept concept, SemanticType semanticType)
  throws MetaphraseException;


public  Concept  createConcept(Source source, String name, String status)
  throws MetaphraseException;


/**
 * Each createConcept overload returns the created Concept. They differ in whether a Source or a
 * Partition is given and in which strings go with it.
 */
public  Concept  createConcept(Source source, String lui, String name, String sui)
  throws MetaphraseException;


public  Concept  createConcept(Partition source, String lui, String name)
  throws MetaphraseException;


public  Relation  createRelation(String name, String category, Relation inverse, String status)
  throws MetaphraseException;


public  Relation  createRelation(String name, Relation inverse, String category)
  throws MetaphraseException;


public  SemanticType  createSemanticType(String name, SemanticType tui)
  throws MetaphraseException;


public  SemanticType  createSemanticType(String name, String abbreviation, SemanticType tui)
  throws MetaphraseException;


public  Source  createSource(String sab, String name, String citation, String status)
  throws MetaphraseException;


public  Source  createSource(String sab, String name, String citation)
  throws MetaphraseException;


public  Source  createSubsource(Source source, String sab, String name)
  throws MetaphraseException;


public  void  deleteConcept(Concept concept)
  throws MetaphraseException;


/**
 * ConceptElement is the common type that lets atoms and definitions be deleted or moved through
 * the same methods.
 */
public  void  deleteElement(Concept concept, ConceptElement element)
  throws MetaphraseException;


public  void  editSource(Source source, String name)
  throws MetaphraseException;


/**
 * Only this overload takes a prune flag; the other one takes no arguments.
 */
public  Enumeration  getSubmittedTerms(boolean prune)
  throws MetaphraseException;


public  Enumeration  getSubmittedTerms()
  throws MetaphraseException;


public  String  identifyLock()
  throws MetaphraseException;


/**
 * Returns precedence as untyped rows of objects, so callers must cast each entry.
 */
public  Object[][]  listPrecedence()
  throws MetaphraseException;


public  String[]  listTermgps(Source source)
  throws MetaphraseException;


public  void  lock()
  throws MetaphraseException;


public  void  mapSubmittedTerm(SubmittedTerm st, Concept concept)
  throws MetaphraseException;


/**
 * Returns an array of exceptions as well as declaring one, so problems can come back as values
 * instead of only being thrown.
 */
public  Exception[]  mergeConcepts(Concept c1, Concept c2)
  throws MetaphraseException;


public  void  moveElement(Concept oldConcept, ConceptElement element, Concept newConcept)
  throws MetaphraseException;


public  Concept  promote(SubmittedTerm st, Source source, String name, String status)
  throws MetaphraseException;


public  Concept  promote(SubmittedTerm st, Partition source, String name, String status)
  throws MetaphraseException;


public  void  reject(SubmittedTerm st)
  throws MetaphraseException;


public  void  setPrecedence(Source source1, String termgp1, Source source2, String termgp2)
  throws MetaphraseException;


public  Concept  splitConcept(Atom[] atoms)
  throws MetaphraseException;


public  Concept  splitFromConcept(Atom atom)
  throws MetaphraseException;


public  void  steal()
  throws MetaphraseException;


public  void  unlock()
  throws MetaphraseException;


/**
 * Interface fields are implicitly public static final, so this is a constant false shared by every
 * implementation, and no implementation can change it.
 */
public final boolean copyUMLS = false;

}
