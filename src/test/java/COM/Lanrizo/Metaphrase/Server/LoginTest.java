/*
 * Checks RemoteAuthority logins over RMI against a TestServer looked up by its registry URL. A
 * write user's connection carries a ticket naming the user and a read user's carries none. An
 * unknown database gives null, and bad credentials throw AuthenticationException.
 */
package COM.Lanrizo.Metaphrase.Server;

import static org.junit.Assert.*;

import COM.Lanrizo.Metaphrase.AuthenticationException;

import java.rmi.Naming;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest {
	static TestServer server;
	static RemoteAuthority authority;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer();
		authority = (RemoteAuthority) Naming.lookup(server.url);
	}

	@Test
	public void writerGetsTicketReaderGetsNone() throws Exception {
		// The name matches the editor row despite its capital letter, and the ticket keeps the
		// name as it was typed.
		RemoteAuthority.Connection c = authority.getConnection("Thesaurus", "Editor", "secret");
		assertNotNull(c.editor);
		assertNotNull(c.ticket);
		assertTrue(c.ticket.toString().indexOf(":Editor:") > 0);
		c = authority.getConnection("Thesaurus", "reader", "secret");
		assertNotNull(c.editor);
		assertNull(c.ticket);
		// An unknown database yields null, not an exception.
		assertNull(authority.getConnection("Nonesuch", "editor", "secret"));
		assertNotNull(authority.getDB("Thesaurus", "reader", "secret"));
	}

	@Test
	public void wrongPasswordOrUnknownUserIsRefused() throws Exception {
		try {
			authority.getConnection("Thesaurus", "editor", "SECRET");
			fail();
		} catch (AuthenticationException expected) {
		}
		try {
			authority.getConnection("Thesaurus", "nobody", "secret");
			fail();
		} catch (AuthenticationException expected) {
			assertEquals("Invalid username", expected.getMessage());
		}
	}

	@Test
	public void namesAndVersion() throws Exception {
		// Only the one database that TestServer binds.
		assertArrayEquals(new String[] {"Thesaurus"}, authority.getDBNames());
		assertEquals(RemoteAuthorityImpl.softwareVersion, authority.getSoftwareVersion());
	}
}
