package COM.Lanrizo.Metaphrase;

/**
 * Base of the checked exceptions the client library and the server throw.
 */
public class MetaphraseException extends Exception
{
// SECTION: Cons
public	MetaphraseException() { super(); }
public	MetaphraseException(String message) { super(message); }
}
