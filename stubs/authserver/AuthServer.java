package authserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * Stand-in for the group sign-in service that WebAuthenticator asks
 * (http://auth-server.example/cgi.auth/auth.pl?group=...&username=...), which can't be had here.
 * It answers with the user's crypt(3) line from a file of "username:crypt" lines, and with an
 * empty reply for an unknown user. The group is not checked. Start it on this machine and point
 * the server's JVM at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */
public class AuthServer implements HttpHandler {
	private final String file;

	private AuthServer(String file) {
		this.file = file;
	}

	/** Serves the file on 127.0.0.1:port; port 0 takes a free one. */
	public static HttpServer start(int port, String file) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cgi.auth/auth.pl", new AuthServer(file));
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String user = null, query = exchange.getRequestURI().getRawQuery();
		String[] params = query == null ? new String[0] : query.split("&");
		for (int i = 0; i < params.length; i++)
			if (params[i].startsWith("username="))
				user = URLDecoder.decode(params[i].substring("username=".length()), "UTF-8");
		String reply = "";
		BufferedReader in = new BufferedReader(new FileReader(file));
		for (String line = in.readLine(); line != null; line = in.readLine())
			if (user != null && line.startsWith(user + ':'))
				reply = line.substring(user.length() + 1) + "\n";
		in.close();
		byte[] body = reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Serving " + args[1] + " on " + server.getAddress());
	}
}
