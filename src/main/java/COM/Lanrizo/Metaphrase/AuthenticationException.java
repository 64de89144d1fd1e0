package COM.Lanrizo.Metaphrase;

/**
 * Extends the fatal exception, so handlers for MetaphraseFatalException also catch it.
 */
public class AuthenticationException extends MetaphraseFatalException
{
/*
Exception thrown when user's authentication was not valid
for the function call.
*/

// SECTION: Cons
public	AuthenticationException() { super(); }

public	AuthenticationException(String message) { super(message); }
}
