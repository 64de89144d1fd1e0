package COM.Lanrizo;

import java.rmi.RemoteException;
import java.rmi.server.UID;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;

/**
 * One exported remote object that serves many EnumerationBuffers. Each buffer is kept under a uid
 * and reached by the client through the MultiplexConnection that addBuffer returns, so a search
 * needs no remote object of its own.
 */
public class MultiplexBuffer
extends UnicastRemoteObject
implements RemoteMultiplexBuffer
{
	private final Hashtable buffers = new Hashtable();

	public MultiplexBuffer() throws RemoteException {
		super();
	}

	/**
	 * Keeps buffer under a new uid; the returned connection is sent to the client by value.
	 */
	public RemoteEnumBuffer addBuffer(EnumerationBuffer buffer) {
		UID uid = new UID();
		buffers.put(uid, buffer);
		return new MultiplexConnection(this, uid);
	}

	/**
	 * Hands on to the buffer kept under uid, and forgets it once its list is closed.
	 */
	public ConsList moreElements(Object uid) throws RemoteException {
		EnumerationBuffer buffer = (EnumerationBuffer) buffers.get(uid);
		if (buffer == null) {
			throw new RemoteException("No buffer for " + uid);
		}
		ConsList rc = buffer.moreElements();
		ConsList tail = rc;
		while (tail instanceof Cons) {
			tail = ((Cons) tail).rest;
		}
		if (tail != null) {
			buffers.remove(uid);
		}
		return rc;
	}
}
