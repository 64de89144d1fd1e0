/*
 * RMI socket factory that gives each request for port 0 the next port from a counter, starting at
 * the given first port and wrapping back after 29999. Client sockets are opened plainly.
 */
package COM.Lanrizo.Metaphrase.Server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

public class MPRMISocketFactory extends RMISocketFactory {
	static final int MAXPORT = 29999;
	static int firstPort = 1101;
	/**
	 * Static, so every instance shares this counter, and each constructor call resets it.
	 */
	static int nextPort = firstPort;                              
	public MPRMISocketFactory(int firstPort) {
		this.firstPort = firstPort;
		this.nextPort = firstPort; 
	}

	public ServerSocket createServerSocket(int port) throws IOException	{
		if (port == 0) {
			// With firstPort 1101, successive requests get 1101, 1102 and so on.
			port = nextPort++;			
			if (nextPort > MAXPORT) {
				nextPort = firstPort;
			}
		}			
		return new ServerSocket(port);

	}
	public Socket createSocket(String host, int port) throws IOException	{
		return new Socket(host, port);
	}

}
