/*
 * Publishes one buffer of a MultiplexBuffer through an RMI registry and drains it with
 * BufferedEnumeration while another thread adds the last element and closes the buffer. Once the
 * buffer is drained, the connection must report that the buffer is gone.
 */
package COM.Lanrizo;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Vector;

import org.junit.Test;

public class MultiplexBufferTest {

	@Test
	public void clientDrainsBufferThroughRegistryThenUidIsForgotten() throws Exception {
		// Binding port 0 yields a free port, which is released again so the registry can take it.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		Registry registry = LocateRegistry.createRegistry(port);

		MultiplexBuffer mux = new MultiplexBuffer();
		final EnumerationBuffer buffer = new EnumerationBuffer();
		EnumerationBuffer other = new EnumerationBuffer();
		buffer.addElement("first");
		other.addElement("not mine");
		registry.rebind("conn", mux.addBuffer(buffer));
		// A second buffer on the same multiplexer checks that the connection reads only its own
		// elements.
		mux.addBuffer(other);

		RemoteEnumBuffer conn = (RemoteEnumBuffer)
			LocateRegistry.getRegistry("127.0.0.1", port).lookup("conn");
		assertTrue(conn instanceof MultiplexConnection);

		BufferedEnumeration e = new BufferedEnumeration(conn);
		new Thread() {
			public void run() {
				try { Thread.sleep(200); } catch (InterruptedException x) {}
				buffer.addElement("second");
				buffer.close();
			}
		}.start();
		Vector got = new Vector();
		while (e.hasMoreElements()) got.addElement(e.nextElement());
		assertEquals("[first, second]", got.toString());

		try {
			conn.moreElements();
			fail("a closed buffer's uid must be forgotten");
		} catch (RemoteException expected) {
			assertTrue(expected.getMessage().indexOf("No buffer") >= 0);
		}
	}
}
