/*
 * Checked exception; protected constructors leave creation to subclasses and this package.
 */
package COM.Lanrizo;

public class UndefinedException extends Exception
{
  protected UndefinedException() {};
  protected UndefinedException(String message)
  { super(message); }
  
}
