/*
 * Remote contract fetching the next element batch for the given uid.
 */
package COM.Lanrizo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI remote interface
 */
public interface RemoteMultiplexBuffer extends Remote {
  public ConsList moreElements(Object uid) throws RemoteException;
}
