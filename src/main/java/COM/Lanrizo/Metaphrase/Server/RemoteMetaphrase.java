package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.MetaphraseException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
  This interface describes a Multi-User server for MetaphraseDB access
  over a network. The getDB() method can be used to obtain a
  MetaphraseDB object that can be used to access a database server.
 */

public interface RemoteMetaphrase extends Remote
{
  /**
    This call is meant for clients without a login.
    @param  dbName  is the database to get the MetaphraseDB object associated with.
   */
  public RemoteMetaphraseDB getDB(
                              String dbName) throws RemoteException,
                                                    MetaphraseException;

  /**
    Gets the RemoteMetaphraseDB associated with a given login.
    This should be used when, at initialization, you require
    a non default term list (e.g. guest).

    @param  dbName     the MetaphraseDB name to use.  Use null for default.
    @param  login      is the login to get the MetaphraseDB object associated with.
    @param  password   is the password associated with a given login.
    @return  the RemoteMetaphrase associated with a given login.
   */
  public RemoteMetaphraseDB getDB(
                              String dbName,
                              String login,
                              String password) throws RemoteException,
                                                      MetaphraseException;

  /**
    @return a String array containing the names of the MetaphraseDB's
      contained by this server object.
   */
  public String[] getDBNames() throws RemoteException;

  /**
    @return the version string
   */
  public String getSoftwareVersion() throws RemoteException;

  public UserManager getUserManager(
                        String dbName,
                        String login)
   throws RemoteException, MetaphraseException;
}
