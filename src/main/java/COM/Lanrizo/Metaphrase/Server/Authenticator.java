/*
 * Declares one check of a user name and password that returns an object or throws.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.MetaphraseException;

public interface Authenticator {
	public Object authenticate(String userName, String pwd) throws MetaphraseException;
}
