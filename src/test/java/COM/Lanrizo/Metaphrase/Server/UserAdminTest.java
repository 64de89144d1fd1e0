/*
 * Exercises user administration and an outside login source on fresh TestServers. One test manages
 * users over RMI through the UserManager that the database password opens, then checks each rule
 * addUser enforces. The other starts the sign-in service on a local port and points Java's HTTP
 * proxy properties at it, so the WebAuthenticator's requests reach it. It then binds a second
 * database whose logins go through that service.
 */
package COM.Lanrizo.Metaphrase.Server;

import static org.junit.Assert.*;

import COM.Lanrizo.Metaphrase.AuthenticationException;
import COM.Lanrizo.Metaphrase.MetaphraseException;
import COM.Lanrizo.MultiplexBuffer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.rmi.Naming;

import ncsa.habanero.security.Crypt;

import authserver.AuthServer;

import org.junit.Test;

public class UserAdminTest {

	/**
	 * Name and permission, columns 0 and 2 of each row, in the order getUserInfo returns them.
	 */
	static String users(UserManager m) throws Exception {
		String[][] info = m.getUserInfo();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < info.length; i++) sb.append(info[i][0]).append(':').append(info[i][2]).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void addUpdateDeleteUsersOverRmi() throws Exception {
		TestServer server = new TestServer();
		RemoteAuthority authority = (RemoteAuthority) Naming.lookup(server.url);
		UserManager m = authority.getUserManager("Thesaurus", "sa");
		m.addUser("Clerk", "pencil", "R");
		// The new user follows the two seeded ones, with the case of its name kept.
		assertEquals("editor:W reader:R Clerk:R", users(m));
		// Logins match the name in any case, and read permission gives no ticket.
		assertNull(authority.getConnection("Thesaurus", "clerk", "pencil").ticket);
		// updateUser returns whether a user was found; with W the user now gets a ticket.
		assertTrue(m.updateUser("clerk", "eraser", "W"));
		assertNotNull(authority.getConnection("Thesaurus", "clerk", "eraser").ticket);
		assertFalse(m.updateUser("nobody", "eraser", "W"));
		// Deleting also matches case-insensitively, so the second delete finds nothing.
		assertTrue(m.deleteUser("CLERK"));
		assertFalse(m.deleteUser("clerk"));
		assertEquals("editor:W reader:R", users(m));

		// Each row breaks one rule, and its message must contain the matching why text: a
		// three-letter password, a permission other than R or W, an empty name, and a name already
		// taken in another case.
		String[][] bad = {{"clerk", "pen", "R"}, {"clerk", "pencil", "X"}, {"", "pencil", "R"},
			{"Editor", "pencil", "W"}};
		String[] why = {"at least 5", "Invalid permission", "Empty username", "already exists"};
		for (int i = 0; i < bad.length; i++) {
			try {
				m.addUser(bad[i][0], bad[i][1], bad[i][2]);
				fail(why[i]);
			} catch (MetaphraseException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().indexOf(why[i]) >= 0);
			}
		}
		try {
			// Any key other than the database password is refused.
			authority.getUserManager("Thesaurus", "wrong");
			fail("the database password is the key");
		} catch (MetaphraseException expected) {
		}
	}

	@Test
	public void webGroupLoginAsksTheSignInService() throws Exception {
		// A password-file line with a crypt hash made with salt ab.
		File passwords = TestServer.write("nurse:" + Crypt.crypt("ab", "bandage") + "\n");
		HttpServer auth = AuthServer.start(0, passwords.getPath());
		// The proxy properties are process-wide, so they are cleared in finally to keep later HTTP
		// traffic from going here.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + auth.getAddress().getPort());
		try {
			TestServer server = new TestServer();
			// A second database object on the same H2 file, with a named Norm class and a
			// WebAuthenticator built for staff.
			RemoteAuthorityDBImpl db = new RemoteAuthorityDBImpl(server.jdbcUrl, "sa", "sa",
				"COM.Lanrizo.Metaphrase.Server.Norm98_2", new WebAuthenticator("staff"),
				TestServer.FREQ_TABLE_DEF, new MultiplexBuffer());
			MPhServMain.bind(server.authority, "Ward", db);
			RemoteAuthority authority = (RemoteAuthority) Naming.lookup(server.url);
			Object ticket = authority.getConnection("Ward", "nurse", "bandage").ticket;
			assertTrue(ticket.toString().indexOf(":nurse:ab") > 0);
			try {
				authority.getConnection("Ward", "nurse", "plaster");
				fail();
			} catch (AuthenticationException expected) {
			}
			try {
				// The users table's editor is refused on Ward as an unknown user.
				authority.getConnection("Ward", "editor", "secret");
				fail();
			} catch (AuthenticationException expected) {
				assertEquals("Invalid username", expected.getMessage());
			}
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			auth.stop(0);
		}
	}
}
