/*
 * Builds the fixture by locking an editor's updater, creating nine concepts with one semantic type
 * each, and adding the extra atoms, definition and relationships that the tests search and read.
 * It unlocks before the SQL inserts. The fields keep only concept id strings, so tests fetch fresh
 * objects on whatever connection they use.
 */
package COM.Lanrizo.Metaphrase;

import COM.Lanrizo.Metaphrase.Server.TestServer;


/**
 * A test server holding a small thesaurus. Concepts, atoms, definitions and relationships go in
 * through RMIUpdater, as a user would put them; the hierarchy (context) and co-occurrences, which
 * the server only reads, go in by SQL.
 */
public class TestData {
	public final TestServer server;
	/**
	 * Concept ids as conceptID returns them; cold1 and cold2 share the name Cold but have
	 * different types.
	 */
	public String fracture, knee, hip, aspirin, xray, mshConcept, cold1, cold2, patella;

	public TestData() throws Exception {
		server = new TestServer();
		RMIUpdater up = new RMIUpdater(server.url, "Thesaurus", "editor", "secret");
		up.lock();
		Source msh = up.source("MSH"), loc = up.source("LOC");
		// The SRC source's RPT entry, with code MSH, for the source's own concept.
		mshConcept = concept(up, up.source("SRC"), "RPT", "MSH", "Medical Subject Headings", "T170");
		fracture = concept(up, msh, "MH", "C00", "Fracture", "T047");
		knee = concept(up, msh, "MH", "C01", "Knee fracture", "T047");
		hip = concept(up, msh, "MH", "C02", "Hip fracture", "T047");
		aspirin = concept(up, msh, "MH", "D01", "Aspirin", "T121");
		xray = concept(up, loc, "PT", null, "Knee radiography", "T059");
		cold1 = concept(up, loc, "PT", null, "Cold", "T047");
		cold2 = concept(up, loc, "PT", null, "Cold", "T121");
		patella = concept(up, loc, "PT", null, "Patella fracture", "T047");
		Concept k = up.getConcept(knee);
		// A second MSH atom under the same code C01, which searches for fracture of knee reach.
		up.addAtom(k, msh, "EN", "C01", "Fracture of knee");
		up.addDefinition(k, msh, "A break in the knee.");
		// This isa relationship is the one EditTest expects Fracture to keep.
		up.addRelationship(k, "RB", up.getConcept(fracture), "isa", msh);
		up.addRelationship(k, "RO", up.getConcept(aspirin), null, msh);
		// The Q atom gives the source search its SourceMatch in a subsource of MSH.
		up.addAtom(up.getConcept(aspirin), up.source("Q"), "MH", "D01", "Acetylsalicylic acid");
		up.addAtom(up.getConcept(aspirin), up.source("SNMI"), "PT", "F-1", "Aspirin preparation");
		up.addAtom(up.getConcept(mshConcept), up.source("SRC"), "SSN", "MSH", "MeSH");
		// Patella also gets an MSH atom under C01.
		up.addAtom(up.getConcept(patella), msh, "EN", "C01", "Fractured patella");
		// Released so that each test can take the lock itself.
		up.unlock();

		// All three context rows share one root string and one level string.
		String root = "M0@Headings@M0@@x", level = "C01@Knee fracture@1.1@@|C02@Hip fracture@1.2@@";
		context(fracture, "C00", root + "~C00@Fracture@1@@x~0~" + level);
		context(knee, "C01", root + "|C00@Fracture@1@@x~" + level + "~0");
		context(hip, "C02", root + "|C00@Fracture@1@@x~" + level + "~1");
		// Co-occurrence counts from knee to aspirin and to xray, under MSH.
		server.sql("INSERT INTO cooccur VALUES (?, ?, 'MSH', 5)", knee, aspirin);
		server.sql("INSERT INTO cooccur VALUES (?, ?, 'MSH', 3)", knee, xray);
	}

	/** A new reader's connection, so nothing comes from another connection's caches. */
	public RMIMetaphrase reader() throws Exception {
		return new RMIMetaphrase(server.url, "Thesaurus", "reader", "secret");
	}

	private static String concept(RMIUpdater up, Source source, String tg, String code, String name,
	                              String tui) throws Exception {
		Concept c = up.createConcept(source, tg, code, name);
		up.addSemanticType(c, up.semanticType(tui));
		// Returns the id, not the Concept object.
		return c.conceptID();
	}

	private void context(String cui, String code, String text) throws Exception {
		server.sql("INSERT INTO context VALUES (?, 'MSH', ?, 0, 0, ?)", cui, code, text);
	}
}
