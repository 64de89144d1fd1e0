/*
 * Remote entry point that takes a user, password and source and hands back a Connection pairing a
 * RemoteAuthorityDB with the ticket object passed to that interface's methods.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.MetaphraseException;

import java.io.Serializable;
import java.rmi.RemoteException;

public
interface RemoteAuthority extends RemoteMetaphrase{
    class Connection implements Serializable{
	public final RemoteAuthorityDB editor;
	public final Object     ticket;
	protected Connection(RemoteAuthorityDB editor, Object ticket){
	    this.editor  = editor;
	    this.ticket  = ticket;
	}
    }

    Connection getConnection(String user, String passwd, String source)
    throws RemoteException, MetaphraseException;
}
