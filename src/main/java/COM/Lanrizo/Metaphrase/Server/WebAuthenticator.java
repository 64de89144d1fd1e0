/*
 * Checks a user's password against a crypt-style hash fetched over HTTP from an authentication
 * service for a fixed group. On success it returns a session token string made of a fresh UID, the
 * user name, the hashed password and, when inside an RMI call, the client host.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.AuthenticationException;
import COM.Lanrizo.Metaphrase.MetaphraseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UID;

import ncsa.habanero.security.Crypt;

class WebAuthenticator implements Authenticator {
    String url;

    WebAuthenticator(String group) {
	// The group is URL-encoded once here; each authenticate call appends the encoded user name.
	url = "http://auth-server.example/cgi.auth/auth.pl?group="
	    + URLEncoder.encode(group) + "&username=";
    }

    public Object authenticate(String user, String password)
	throws MetaphraseException {
	String passReturn = null;
	String cPassword;
	try {
	    BufferedReader in = new BufferedReader
		(new InputStreamReader
		 (new URL(url + URLEncoder.encode(user)).
		  openStream()
		  )
		 );
	    passReturn = in.readLine();
	    in.close();
	} catch(IOException e) {
	    e.printStackTrace();
	    throw new MetaphraseServerException(e.toString());
	}
	// No line at all in the response is taken to mean that the user is unknown.
	if (passReturn == null)
	    throw new AuthenticationException("Invalid username");
	// The first two characters of the stored hash are the salt, so hashing the given password with
	// them must reproduce the stored line exactly.
	cPassword = Crypt.crypt(passReturn.substring(0,2), password);
	if (!cPassword.equals(passReturn))
	    throw new AuthenticationException();

	// Token layout is uid:user:hash@host; outside an RMI call getClientHost throws and the @host
	// part is left out.
	try {
	    return 
		new UID().toString() + ':' + 
		user + ':' + cPassword + 
		'@' + RemoteServer.getClientHost();
	} catch (ServerNotActiveException e) {
	    return 
		new UID().toString() + ':' + 
		user + ':' + cPassword;
	}
    }
}
