package COM.Lanrizo.Metaphrase;

/**
 * Thrown for an operation or a combination of options that is not implemented.
 */
public class MetaphraseUnimplemented extends MetaphraseException
{
// SECTION: Cons
public	MetaphraseUnimplemented() { super(); }
public	MetaphraseUnimplemented(String message) { super(message); }
}
