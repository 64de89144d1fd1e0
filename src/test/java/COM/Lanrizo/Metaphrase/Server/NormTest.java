/*
 * Checks three Norm implementations on an in-memory H2 database in Oracle mode that holds just the
 * wordlist and normlist tables they look words up in.
 */
package COM.Lanrizo.Metaphrase.Server;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/** The word normalizations the index is keyed by, on the wordlist and normlist tables. */
public class NormTest {
	static Connection conn;

	@BeforeClass
	public static void tables() throws Exception {
		conn = DriverManager.getConnection("jdbc:h2:mem:norm;MODE=Oracle", "sa", "sa");
		Statement st = conn.createStatement();
		st.executeUpdate("CREATE TABLE wordlist (norm_ndx VARCHAR2(100), normword VARCHAR2(100))");
		st.executeUpdate("CREATE TABLE normlist (norm_ndx VARCHAR2(100), normword VARCHAR2(100))");
		// knees maps to knee and broke to break in wordlist; normlist then maps break on to
		// 'fracture ', trailing space included.
		st.executeUpdate("INSERT INTO wordlist VALUES ('knees', 'knee')");
		st.executeUpdate("INSERT INTO wordlist VALUES ('broke', 'break')");
		st.executeUpdate("INSERT INTO normlist VALUES ('break', 'fracture ')");
	}

	@Test
	public void norm98_2LooksUpWordsDropsStopWordsAndSorts() throws Exception {
		Norm norm = new Norm98_2(conn);
		// Knees becomes knee, BROKE becomes break and then fracture, Bob's becomes bob, The and of
		// drop out, and the remaining words are sorted.
		assertEquals("bob fracture knee", norm.normalizedString("The Knees of Bob's, BROKE"));
		// No table entry applies here, so the word is only lowercased.
		assertEquals("fractures", norm.normalize("Fractures"));
		// Only stop words and punctuation, so the result is empty.
		assertEquals("", norm.normalizedString("of the, and"));
		// searchWords splits at the periods but keeps the last one on a., which search treats as a
		// prefix mark.
		assertArrayEquals(new String[] {"u", "s", "a.", "knees"}, norm.searchWords("U.S.A. knees"));
	}

	@Test
	public void norm183cAnd183dFallBackOnSuffixes() throws Exception {
		Norm[] norms = {new Norm183c(conn), new Norm183d(conn)};
		// fractures, which Norm98_2 leaves as it is, loses its suffix here, so fracture appears
		// twice along with the one from broke.
		for (int i = 0; i < norms.length; i++)
			assertEquals("bob fracture fracture knee", norms[i].normalizedString("Knees of Bob's, BROKE fractures"));
	}
}
