/*
 * Remote contract for fetching the next batch of list elements.
 */
package COM.Lanrizo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI remote interface
 */
public interface RemoteEnumBuffer extends Remote {
  public ConsList moreElements() throws RemoteException;
}
