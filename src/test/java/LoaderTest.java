/*
 * Runs the MetaphraseLoad and EV7 editing programs on files the tests write, against the test
 * server, then reads the results back through a reader connection and direct SQL. Each test gets
 * fresh TestData because both tests change the thesaurus.
 */
import static org.junit.Assert.*;

import COM.Lanrizo.Metaphrase.BrowseTest;
import COM.Lanrizo.Metaphrase.Concept;
import COM.Lanrizo.Metaphrase.RMIMetaphrase;
import COM.Lanrizo.Metaphrase.TestData;
import COM.Lanrizo.Metaphrase.Server.TestServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;

/** MetaphraseLoad and EV7 run as programs on files written here, against the test server. */
public class LoaderTest {
	TestData data;
	String host;

	@Before
	public void load() throws Exception {
		data = new TestData();
		host = "127.0.0.1:" + data.server.port;
	}

	RMIMetaphrase reader() throws Exception {
		return data.reader();
	}

	String cuiOf(String phrase) throws Exception {
		return ((COM.Lanrizo.Metaphrase.Match) reader().matches(phrase, 1).nextElement()).concept().toString();
	}

	@Test
	public void metaphraseLoadAppliesEveryRecordKind() throws Exception {
		String k = data.knee, f = data.fracture, h = data.hip, a = data.aspirin;
		File file = TestServer.write(
			"NEWSRC\tNEWS\tNew source\n"
			+ "NEWCON\tT1\tT047\tNEWS\tN1\tSore knee\n"
			+ "NEWCON\tT2\tT121\tNEWS\tN2\tIbuprofen\tPT\n"
			+ "ADDSYN\t" + k + "\tMSH\tC01\tKnee break\n"
			+ "ADDSYN\tT1\tNEWS\tN1\tPainful knee\n"
			+ "DELSYN\t" + k + "\tMSH\tC01\tFracture of knee\tEN\n"
			+ "ADDSTY\tT1\tT059\n"
			+ "DELSTY\t" + k + "\tT047\n"
			+ "ADDDEF\tT1\tNEWS\tA knee that hurts.\n"
			+ "DELDEF\t" + k + "\tMSH\tA break in the knee.\n"
			+ "ADDREL\tT1\tRO\tNEWS\tT2\n"
			+ "ADDREL\t" + h + "\tRB\tMSH\t" + f + "\tisa\n"
			+ "DELREL\t" + k + "\tRO\tMSH\t" + a + "\n"
			+ "MERGE\t" + data.cold1 + "\t" + data.cold2 + "\n"
			+ "DELCON\t" + data.patella + "\n"
			+ "ADDSTY\t" + k + "\n");
		String out = ClientProgramsTest.run(new Runnable() {
			public void run() {
				MetaphraseLoad.main(new String[] {file.getPath(), host, "Thesaurus", "editor", "secret"});
			}
		});
		// A failure is printed as the line number and the record, followed by the exception on a
		// tab-indented line.
		assertTrue(out, out.indexOf("Line 16: ADDSTY\t" + k + "\n\tjava.util.NoSuchElementException\n") >= 0);
		// Splitting on "Line " yields one more piece than there are reports, so 2 pieces mean the
		// single expected failure.
		assertEquals(out, 1, out.split("Line ").length - 1);

		RMIMetaphrase r = reader();
		assertEquals("NEWS", r.source("NEWS").SAB());
		assertTrue(r.source("NEWS").isLocal());
		Concept sore = r.getConcept(cuiOf("sore knee"));
		assertEquals("Sore knee", sore.preferredName());
		assertEquals("[Sore knee, Painful knee]", BrowseTest.names(sore.atoms()));
		assertEquals("[T059, T047]", BrowseTest.list(sore.semanticTypes()));
		assertEquals("NEWS", sore.definitions()[0].source().toString());
		assertEquals("[RO\t" + cuiOf("ibuprofen") + "\tnull\tNEWS]", BrowseTest.list(sore.relationships()));
		// NEWSRC also makes the source findable as a concept under both its name and its
		// description.
		assertEquals(cuiOf("new source"), cuiOf("NEWS"));
		Concept knee = r.getConcept(k);
		assertEquals("[Knee break, Knee fracture]", BrowseTest.names(knee.atoms()));
		// DELSTY and DELDEF left the knee with no types or definitions.
		assertEquals(0, knee.semanticTypes().length);
		assertEquals(0, knee.definitions().length);
		// With its RO link to aspirin deleted, the knee keeps only its RB link; the ADDREL on hip
		// gives hip the same link.
		assertEquals("[RB\t" + f + "\tisa\tMSH]", BrowseTest.list(knee.relationships()));
		assertEquals("[RB\t" + f + "\tisa\tMSH]", BrowseTest.list(r.getConcept(h).relationships()));
		// MERGE is recorded as old id to new id in the merged table.
		assertEquals(data.cold2, data.server.query("SELECT newcui FROM merged WHERE oldcui='" + data.cold1 + "'"));
		assertNull(data.server.query("SELECT cui FROM concept WHERE cui='" + data.patella + "'"));
	}

	@Test
	public void ev7RunsScriptAndBlocks() throws Exception {
		File chg = File.createTempFile("chg", "");
		chg.delete();
		chg.mkdir();
		FileWriter w = new FileWriter(new File(chg, "CUI.delete"));
		w.write("OLD1\n");
		w.close();
		w = new FileWriter(new File(chg, "CUI.merge"));
		w.write("GONE|" + data.hip + "\n");
		w.close();
		// The EV lines run single edits; after the EV7 line come blank-line-separated blocks, each
		// opened by an X line with a concept id, up to eoq.
		File script = TestServer.write(
			"./EV12 'LOC/SY' 'LOC/PT'\n"
			+ "./EV13 STY 'T300\tFracture type\tT047'\n"
			+ "./EV2 " + data.knee + " 'ATOM\tMSH/EN/C01\tFracture of knee'\n"
			+ "./EV4 " + data.patella + "\n"
			+ "./EV6 ignored\n"
			+ "./EV7\n"
			+ "SRC\tWHO\tUMLS\tWorld classification\n"
			+ "\n"
			+ "X\tNEW1\tnew\n"
			+ "ATOM\tLOC/PT/L9\tShin fracture\n"
			+ "STY\tT300\n"
			+ "DEF\tLOC\tA broken shin.\n"
			+ "RB\t" + data.fracture + "\tisa\tLOC\n"
			+ "RO\tOLD1\tLOC\n"
			+ "\n"
			+ "X\tOLD1\tdeleted\n"
			+ "ATOM\tLOC/PT/L8\tCalf cramp\n"
			+ "\n"
			+ "X\tGONE\tmerged\n"
			+ "ATOM\tLOC/SY/L7\tBroken hip\n"
			+ "\n"
			+ "X\t" + data.fracture + "\n"
			+ "ATOM\tMSH/EN/C00\tBone fracture\n"
			+ "\n"
			+ "eoq\n");
		InputStream in = System.in;
		// One newline is given as console input during the run, and the finally restores the real
		// stream.
		System.setIn(new ByteArrayInputStream("\n".getBytes()));
		try {
			EV7.main(new String[] {"-chg", chg.getPath(), script.getPath(), host, "Thesaurus", "editor", "secret"});
		} finally {
			System.setIn(in);
		}
		RMIMetaphrase r = reader();
		assertEquals(1, ((Number) data.server.query(
			"SELECT count(*) FROM precedence WHERE sab='LOC' AND termgroup='SY'")).intValue());
		assertEquals("Fracture type", r.semanticType("T300").name());
		assertEquals("[Knee fracture]", BrowseTest.names(r.getConcept(data.knee).atoms()));
		assertNull(data.server.query("SELECT cui FROM concept WHERE cui='" + data.patella + "'"));
		assertEquals("World classification", r.source("WHO").description());
		Concept shin = r.getConcept(cuiOf("shin fracture"));
		assertEquals("[T300]", BrowseTest.list(shin.semanticTypes()));
		assertEquals("A broken shin.", shin.definitions()[0].text());
		String calf = cuiOf("calf cramp");
		// The RO to OLD1 resolves to the concept made by the OLD1 block, which holds Calf cramp.
		assertEquals("[RB\t" + data.fracture + "\tisa\tLOC, RO\t" + calf + "\tnull\tLOC]",
			BrowseTest.list(shin.relationships()));
		// The GONE block's atom lands on hip, the id that CUI.merge maps GONE to.
		assertEquals(data.hip, cuiOf("broken hip"));
		// A block for an existing id adds its atom to that concept.
		assertEquals("[Fracture, Bone fracture]", BrowseTest.names(r.getConcept(data.fracture).atoms()));
	}
}
