/*
 * Remote interface for listing user accounts and for adding, updating and deleting them; every
 * call can fail with a MetaphraseException or a RemoteException.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.MetaphraseException;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface UserManager extends Remote
{
	public void addUser(String userName, String password, String permission) throws MetaphraseException, RemoteException;
	public boolean deleteUser(String userName) throws MetaphraseException, RemoteException;
	public boolean updateUser(String userName, String password, String permission) throws MetaphraseException, RemoteException;
	public String[][] getUserInfo() throws MetaphraseException, RemoteException;
}
