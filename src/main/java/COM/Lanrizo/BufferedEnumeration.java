package COM.Lanrizo;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Machinery for remote servers to do their generating for us
 */
public class BufferedEnumeration 
	implements Enumeration, Serializable {

  private RemoteEnumBuffer buff;
  private ConsList next = null;

  public BufferedEnumeration(RemoteEnumBuffer rBuff) throws RemoteException {
    buff = rBuff;
    // Fetches the first batch in the constructor, so construction may block inside the remote
    // call.
    next = buff.moreElements();
  }

  /**
   * requests at least one more element
   * @return true if known that more available
   */
  public boolean hasMoreElements() {

    // get more elements if necessary
    if (next==null) {
      try {
        next = buff.moreElements();
      } catch (RemoteException re) {
        // Enumeration methods cannot throw checked exceptions, so the remote failure's cause is
        // rethrown unchecked.
        throw new BufferedEnumException(null, re.detail);
      }
    }

    // Null triggers another fetch on the next call; anything but a Cons, such as NIL, means no
    // more elements.
    return next instanceof Cons;
  }

  public Object nextElement() {
    if (hasMoreElements()) {
      Cons cons = (Cons)next;
      // Rest may be null at the end of a batch, making the next hasMoreElements fetch again.
      next = cons.rest;

      return cons.first;

    } else {
      throw new NoSuchElementException();
    }
  }
}
