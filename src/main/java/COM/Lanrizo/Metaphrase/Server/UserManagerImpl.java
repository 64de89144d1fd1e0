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
	private PreparedStatement pstmt1;
	private PreparedStatement pstmt2;
	private PreparedStatement pstmt3;
	private PreparedStatement pstmt4;
	private PreparedStatement pstmt5;

	public UserManagerImpl(String url, String userID, String password) throws SQLException, RemoteException
	{
		this.userID = userID;
		conn=DriverManager.getConnection(url, userID, password);
		pstmt1 = conn.prepareStatement("SELECT username,password,permission FROM users");
		pstmt2 = conn.prepareStatement("INSERT INTO users VALUES(?,?,?)");
		pstmt3 = conn.prepareStatement("DELETE FROM users  WHERE lower(username) = lower(?)");
		pstmt4 = conn.prepareStatement("SELECT username FROM users WHERE lower(username) = lower(?)");
		pstmt5 = conn.prepareStatement("UPDATE users SET "+
								"password=?, permission=? WHERE lower(username) = lower(?)");
	}

	public synchronized void addUser(String username, String password, String permission)
			throws MetaphraseException
	{
		validateFields(username, password, permission);
		try
		{
			pstmt4.setString(1, username);
			ResultSet rset = pstmt4.executeQuery();
			if (rset.next())
			{
				String user = rset.getString(1);

				rset.close();
				throw new MetaphraseServerException("User " + user + " already exists");
			}
			rset.close();

			pstmt2.setString(1, username);
			pstmt2.setString(2, password);
			pstmt2.setString(3, permission);
			pstmt2.executeUpdate();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			throw new MetaphraseServerException(e.toString());
		}
	}

	public synchronized boolean deleteUser(String userName) throws MetaphraseException
	{
		if (userName == null || userName.equals(""))
			throw new MetaphraseServerException("Empty username");
		else
		{
			try
			{
				pstmt3.setString(1, userName);
				return pstmt3.executeUpdate() > 0;
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				throw new MetaphraseServerException(e.toString());
			}
		}
	}

	public synchronized String[][] getUserInfo() throws MetaphraseException
	{

		Vector userList = new Vector();
		try
		{
			ResultSet rset = pstmt1.executeQuery();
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

	public synchronized boolean updateUser(String userName, String password, String permission)
			throws MetaphraseException
	{
		validateFields(userName, password,permission);

		try
		{
			pstmt5.setString(1, password);
			pstmt5.setString(2, permission);
			pstmt5.setString(3, userName);
			return pstmt5.executeUpdate() > 0;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			throw new MetaphraseServerException(e.toString());
		}
	}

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
