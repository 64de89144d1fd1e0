package COM.Lanrizo;

import java.io.Serializable;

/**
 * Contains a list element, and possibly more.
 */
public class Cons extends ConsList implements Serializable {
  public Object first;
  /**
   * Null means this batch ends here but more may follow; NIL means the list is closed.
   */
  public ConsList rest = null;
  public Cons(Object initial) {
    first = initial;
  }
}
