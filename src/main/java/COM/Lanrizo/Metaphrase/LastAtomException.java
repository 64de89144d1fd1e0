package COM.Lanrizo.Metaphrase;

/**
 * A plain MetaphraseException, unlike the fatal AuthenticationException.
 */
public class LastAtomException   extends MetaphraseException
{
/*
Exception thrown when a particular concept connecting atom is moved
to a different concept.
*/

// SECTION: Cons
public	LastAtomException() { super(); }
public	LastAtomException(String message) { super(message); }
}
