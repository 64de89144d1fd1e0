/*
 * Runs the MatchTest and MetaphraseTest programs through their main methods against a test server
 * loaded once for the class, captures what they print and checks it for expected fragments; each
 * assert passes the whole output as its message so a failure shows it.
 */
import static org.junit.Assert.*;

import COM.Lanrizo.Metaphrase.TestData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** MatchTest and MetaphraseTest run as programs against the test server. */
public class ClientProgramsTest {
	static TestData data;
	static String server;

	@BeforeClass
	public static void load() throws Exception {
		data = new TestData();
		// The -s argument gives the host and port of the test server, shared by both programs.
		server = "-s127.0.0.1:" + data.server.port;
	}

	/** What main prints on standard output. */
	static String run(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush pushes each println into the buffer, and the finally restores the real stream
		// even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void matchTestPrintsMatchesForEverySpec() {
		String out = run(new Runnable() {
			public void run() {
				MatchTest.main(new String[] {server, "-dThesaurus", "-ureader", "-psecret", "-soMSH", "knee fracture"});
			}
		});
		assertTrue(out, out.indexOf("Connection established to Thesaurus") >= 0);
		assertTrue(out, out.indexOf("Source=MSH") >= 0);
		assertTrue(out, out.indexOf("MSH/C01\tKnee fracture\tL") >= 0);
		assertTrue(out, out.indexOf("!shortSearch, byScore") >= 0);
	}

	@Test
	public void metaphraseTestPrintsSourcesConceptHierarchyAndNeighbours() {
		String out = run(new Runnable() {
			public void run() {
				// Two phrases give two result sections, checked below for the knee and hip
				// concepts.
				MetaphraseTest.main(new String[] {server, "-ureader", "-psecret", "knee fracture", "hip fracture"});
			}
		});
		assertTrue(out, out.indexOf("getSources returned: SRC MSH LOC SNMI") >= 0);
		assertTrue(out, out.indexOf(data.knee + "\tKnee fracture\t") >= 0);
		assertTrue(out, out.indexOf("Is a(n): Disease or Syndrome") >= 0);
		assertTrue(out, out.indexOf(". . MSH/C02\tHip fracture\t1.2") >= 0);
		// The embedded newlines fix the layout: one parent, no children, then the sibling list.
		assertTrue(out, out.indexOf("Parents:\nMSH/C00\nChildren:\nSiblings:\nMSH/C02") >= 0);
		assertTrue(out, out.indexOf("Nearest SNMI Atoms to first Match:\n" + data.aspirin) >= 0);
		assertTrue(out, out.indexOf("Meds:\nAspirin\n\nLabs:\nKnee radiography\n\nProcs:\n\nDiagnoses:\n") >= 0);
		assertTrue(out, out.indexOf(data.hip + "\tHip fracture\t") >= 0);
	}
}
