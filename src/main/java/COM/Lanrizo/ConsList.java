package COM.Lanrizo;

/** 
 * virtually constant NIL
 */
public abstract class ConsList {
  /**
   * Receivers test for Cons rather than comparing with NIL, since a deserialized Nil is a
   * different object.
   */
  public final static ConsList NIL = Nil.instance;
}
