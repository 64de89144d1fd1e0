/*
 * Keeps user accounts in a "users" table through one JDBC connection that the constructor opens,
 * with every statement prepared there. Each public method is synchronized because those prepared
 * statements are shared instance state. Lookups, updates and deletes match usernames without
 * regard to case by applying lower() to both sides, and addUser and updateUser run validateFields
 * before touching the database.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.MetaphraseException;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class UserManagerImpl extends UnicastRemoteObject implements UserManager
{
	private String userID;
	protected Connection conn;
	private PreparedStatement selectUsersStmt;
	private PreparedStatement insertUserStmt;
	private PreparedStatement deleteUserStmt;
	private PreparedStatement selectUserStmt;
	private PreparedStatement updateUserStmt;

	/**
	 * UnicastRemoteObject's constructor exports this object; the insert binds username, password
	 * and permission in that order to the table's column order.
	 */
	public UserManagerImpl(String url, String userID, String password) throws SQLException, RemoteException
	{
		this.userID = userID;
		conn=DriverManager.getConnection(url, userID, password);
		selectUsersStmt = conn.prepareStatement("SELECT username,password,permission FROM users");
		insertUserStmt = conn.prepareStatement("INSERT INTO users VALUES(?,?,?)");
		deleteUserStmt = conn.prepareStatement("DELETE FROM users  WHERE lower(username) = lower(?)");
		selectUserStmt = conn.prepareStatement("SELECT username FROM users WHERE lower(username) = lower(?)");
		updateUserStmt = conn.prepareStatement("UPDATE users SET "+
								"password=?, permission=? WHERE lower(username) = lower(?)");
	}

	/**
	 * The case-insensitive check means "Bob" existing blocks adding "bob"; the error names the
	 * stored spelling.
	 */
	public synchronized void addUser(String username, String password, String permission)
			throws MetaphraseException
	{
		validateFields(username, password, permission);
		try
		{
			selectUserStmt.setString(1, username);
			ResultSet rset = selectUserStmt.executeQuery();
			if (rset.next())
			{
				String user = rset.getString(1);

				rset.close();
				throw new MetaphraseServerException("User " + user + " already exists");
			}
			rset.close();

			insertUserStmt.setString(1, username);
			insertUserStmt.setString(2, password);
			insertUserStmt.setString(3, permission);
			insertUserStmt.executeUpdate();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			throw new MetaphraseServerException(e.toString());
		}
	}

	/**
	 * Only the username is checked here; returns true when at least one row was deleted and false
	 * when none matched.
	 */
	public synchronized boolean deleteUser(String userName) throws MetaphraseException
	{
		if (userName == null || userName.equals(""))
			throw new MetaphraseServerException("Empty username");
		else
		{
			try
			{
				deleteUserStmt.setString(1, userName);
				return deleteUserStmt.executeUpdate() > 0;
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				throw new MetaphraseServerException(e.toString());
			}
		}
	}

	/**
	 * Each element is {username, password, permission}; an empty table gives a zero-length array,
	 * and any exception becomes a MetaphraseServerException.
	 */
	public synchronized String[][] getUserInfo() throws MetaphraseException
	{

		Vector userList = new Vector();
		try
		{
			ResultSet rset = selectUsersStmt.executeQuery();
			while (rset.next())
			{
				String userName = rset.getString("username");
				String password = rset.getString("password");
				String permission = rset.getString("permission");
				userList.addElement(new String[] { userName, password, permission });
			}
			rset.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new MetaphraseServerException(e.toString());
		}

		String[][] strArray = new String[userList.size()][];
		userList.copyInto(strArray);
		return strArray;
	}

	/**
	 * Returns false when no user matches, without creating one.
	 */
	public synchronized boolean updateUser(String userName, String password, String permission)
			throws MetaphraseException
	{
		validateFields(userName, password,permission);

		try
		{
			updateUserStmt.setString(1, password);
			updateUserStmt.setString(2, permission);
			updateUserStmt.setString(3, userName);
			return updateUserStmt.executeUpdate() > 0;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			throw new MetaphraseServerException(e.toString());
		}
	}

	/**
	 * Permission must be exactly "R" or "W", with case counted; a password needs at least 5
	 * characters. Checks run in this order, so only the first failure is reported.
	 */
	private final void validateFields(String username, String password, String permission)
			throws MetaphraseException
	{
		if (username == null || username.equals(""))
			throw new MetaphraseServerException("Empty username");

		if (permission == null || !(permission.equals("R") || permission.equals("W")))
			throw new MetaphraseServerException("Invalid permission value " + permission);

		if (password == null || password.length() < 5)
			throw new MetaphraseServerException("Password must be at least 5 characters");

	}

}
