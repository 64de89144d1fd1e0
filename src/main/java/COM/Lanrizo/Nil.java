/*
 * Singleton end-of-list marker; toString prints it as NIL.
 */
package COM.Lanrizo;

import java.io.Serializable;

class Nil extends ConsList implements Serializable {
  public static final Nil instance = new Nil();

  private Nil() {}

  public String toString() { return "NIL"; }
}
