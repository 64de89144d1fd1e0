package COM.Lanrizo;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * The client's end of one buffer of a MultiplexBuffer. It is not exported, so RMI sends it by
 * value, carrying a stub of the MultiplexBuffer and the uid of its buffer.
 */
public class MultiplexConnection
implements RemoteEnumBuffer, Serializable
{
	private final RemoteMultiplexBuffer mux;
	private final Object uid;

	public MultiplexConnection(RemoteMultiplexBuffer mux, Object uid) {
		this.mux = mux;
		this.uid = uid;
	}

	public ConsList moreElements() throws RemoteException {
		return mux.moreElements(uid);
	}
}
