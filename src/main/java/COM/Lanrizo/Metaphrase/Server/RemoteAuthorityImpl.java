package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.AuthenticationException;
import COM.Lanrizo.Metaphrase.MetaphraseException;

import com.drabevo.util.license.MPhServLicense;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

public class RemoteAuthorityImpl extends UnicastRemoteObject implements RemoteAuthority
{
 private Hashtable dictAuthorityDB;

 /** This is the software version string */
 public static final String
  softwareVersion = "Authority1.1.7, 27 Mar 2002";

 /**
   Create a default AuthorityImpl, using the default JDBC driver "oracle.jdbc.driver.OracleDriver".
   @throws MetaphraseException the server license could not be validated.
 */

 public RemoteAuthorityImpl()
  throws MetaphraseException, ClassNotFoundException, RemoteException
 { this("oracle.jdbc.driver.OracleDriver"); }

 /**
   Create a AuthorityImpl using the JDBC driver specified by <code>driverClassName</code>.
   @param  driverClassName to be used to connect to the database backend.
   @throws ClassNotFoundException the JDBC driver specified by <code>driverClassName</code> could not be loaded.
   @throws MetaphraseException the server license could not be validated.
 */

 public RemoteAuthorityImpl(String driverClassName)
  throws MetaphraseException, ClassNotFoundException, RemoteException
 { String s = "****************************************";
   System.out.println(s);
   System.out.println("  " + softwareVersion);
   System.out.println(s);

   Class.forName(driverClassName);
   this.dictAuthorityDB = new Hashtable();
   if (!MPhServLicense.verify())
    throw new AuthenticationException("Failed to validate license");
 }

 private RemoteAuthorityImpl(Hashtable dictAuthorityDB) throws RemoteException
 { this.dictAuthorityDB = dictAuthorityDB; }

 public void addAuthorityDB(String dbName, RemoteAuthorityDB authorityDB)
 { this.dictAuthorityDB.put(dbName, authorityDB); }

 public Object clone()
 { try
   { return new RemoteAuthorityImpl((Hashtable) this.dictAuthorityDB.clone()); }
   catch (RemoteException x)
   { x.printStackTrace();
     throw new RuntimeException(x.toString());
   }
 }

 public RemoteAuthority.Connection getConnection(
                                       String dbName,
                                       String user,
                                       String password)
  throws MetaphraseException
 { if (dbName == null) dbName = "Thesaurus";

   System.out.println(
    "getConnection(\"" + dbName + "\", \"" + user + "\", <password>)");

   RemoteAuthorityDBImpl authorityDB =
    (RemoteAuthorityDBImpl) this.dictAuthorityDB.get(dbName);

   if (authorityDB == null) return null;

   Object editor = authorityDB.authenticate(user, password);

   return new RemoteAuthority.Connection(authorityDB, editor);
 }

 /**
   Access without a login is not supported; this call only logs
   the request.

   @param  dbName  is the database to get the MetaphraseDB object associated with.
   @return always null.
 */

 public RemoteMetaphraseDB getDB(String dbName)
  throws MetaphraseException
 { System.out.println(
    "getDB(\"" + dbName + "\")");

   return null;
 }

 /**
   Gets the RemoteMetaphraseDB associated with a given login, using default
   term lists.

   @param  dbName     the MetaphraseDB name to use.  Use null for default.
   @param  login      is the login to get the MetaphraseDB object associated with.
   @param  password   is the password associated with a given login.
   @return  the RemoteMetaphrase associated with a given login, or null if the database is unknown.
 */

 public RemoteMetaphraseDB getDB(String dbName, String login, String password)
  throws MetaphraseException
 { System.out.println(
    "getDB(\"" + dbName + "\", ...)");

   return getDBEditor(dbName, login, password);
 }

 public RemoteAuthorityDB getDBEditor(String dbName, String login, String password)
  throws MetaphraseException
 { RemoteAuthority.Connection connection = getConnection(dbName, login, password);
   if (connection != null)
    return connection.editor;
   return null;
 }

 /**
   @return a String array containing the names of the MetaphraseDB's
   contained by this object.
 */

 public String[] getDBNames()
 { Stack names = new Stack();

   Enumeration enKeys = this.dictAuthorityDB.keys();
   while (enKeys.hasMoreElements())
    names.push(enKeys.nextElement());

   String[] dbNames = new String[names.size()];
   names.copyInto(dbNames);

   return dbNames;
 }

 /**
   @return the version string.
 */

 public String getSoftwareVersion()
 { return softwareVersion; }

 public UserManager getUserManager(String dbName, String login)
  throws MetaphraseException, RemoteException
 { if (dbName == null) dbName = "Thesaurus";
   RemoteAuthorityDBImpl authorityDB =
    (RemoteAuthorityDBImpl) this.dictAuthorityDB.get(dbName);
   if (authorityDB == null) return null;
   return authorityDB.getUserManager(login);
 }
}
