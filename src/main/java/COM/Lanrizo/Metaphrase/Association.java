package COM.Lanrizo.Metaphrase;

import java.io.PrintStream;

/**
 * Holds two concepts in fixed order. The constructor declares MetaphraseException but never throws
 * it itself.
 */
public abstract class Association
{
/*
Abstract class representing a generic concept-concept association.
*/

// SECTION: Cons
protected  Association(Concept concept1, Concept concept2)
  throws MetaphraseException  {
  this.concept1 = concept1;
  this.concept2 = concept2;
  }

// SECTION: Public Methods
public  abstract	void  Print(PrintStream out);

// First element of the association
public  Concept  concept1()  {
  return concept1;
  }

// Second element of the association
public  Concept  concept2()  {
  return concept2;
  }

// SECTION: Instance Variables
private	Concept	concept1;
private	Concept	concept2;
}
