package COM.Lanrizo.Metaphrase;

/**
 * A MetaphraseException after which the connection should not be used further.
 */
public class MetaphraseFatalException extends MetaphraseException
{
// SECTION: Cons
public	MetaphraseFatalException() { super(); }
public	MetaphraseFatalException(String message) { super(message); }
}
