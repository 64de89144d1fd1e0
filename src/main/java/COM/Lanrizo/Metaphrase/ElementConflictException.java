package COM.Lanrizo.Metaphrase;

public class ElementConflictException   extends MetaphraseException
{
/*
Exception thrown when an attempt is made to add an element to
a concept that already contains an element deemed to be essentially
the same.
*/

// SECTION: Cons
protected  ElementConflictException(ConceptElement existingElement)  {
  // The message embeds existingElement's toString. The element itself is kept for callers to
  // inspect.
  super("new ConceptElement conflicts with (" + existingElement + ")");
  this.existingElement = existingElement;
  }

// SECTION: Pub Meths
// The element already in the `Concept'
public  ConceptElement existingElement() {  return existingElement; }

// SECTION: Instance Var
private	final  ConceptElement  existingElement;
}
