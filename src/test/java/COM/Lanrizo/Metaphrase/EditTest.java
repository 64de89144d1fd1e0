/*
 * Drives edits through an editor's RMIUpdater on one shared TestData server, then checks each edit
 * through a fresh reader connection, through searches formatted by SearchTest.results, or by
 * direct SQL on the server's tables. Every test takes the edit lock in login and releases it in
 * unlock. Because the data is loaded once for the class and JUnit fixes no test order, each test
 * makes its own concepts and checks shared counts such as the edit log's as lower bounds or
 * deltas.
 */
package COM.Lanrizo.Metaphrase;

import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Edits through RMIUpdater, seen in later reads, searches and the edit log. */
public class EditTest {
	/**
	 * Loaded once for the whole class, so every test also sees the concepts the other tests
	 * created.
	 */
	static TestData data;
	RMIUpdater up;

	@BeforeClass
	public static void load() throws Exception {
		data = new TestData();
	}

	@Before
	public void login() throws Exception {
		// Every test uses the same credentials; a second updater made with them is still a
		// separate lock holder, as lockBelongsToOneTicketUntilStolen shows.
		up = new RMIUpdater(data.server.url, "Thesaurus", "editor", "secret");
		up.lock();
	}

	@After
	public void unlock() throws Exception {
		// After lockBelongsToOneTicketUntilStolen, up no longer holds the lock, so unlock throws;
		// the exception is dropped so the test's own result stands.
		try { up.unlock(); } catch (MetaphraseException alreadyFree) {}
	}

	static RMIMetaphrase reader() throws Exception {
		return data.reader();
	}

	static String list(Object[] items) {
		return BrowseTest.list(items);
	}

	/**
	 * Up to ten matches, each as concept, score and the query chunks it matched.
	 */
	static String found(String phrase) throws Exception {
		return SearchTest.results(reader().matches(phrase, 10));
	}

	@Test
	public void addAndDeleteElements() throws Exception {
		Concept c = up.createConcept(up.source("LOC"), "PT", null, "Tibia fracture");
		up.addSemanticType(c, up.semanticType("T047"));
		up.addAtom(c, up.source("MSH"), "EN", "C03", "Broken shin bone");
		up.addDefinition(c, up.source("MSH"), "A break\tof the tibia.");
		up.addRelationship(c, "RB", up.getConcept(data.fracture), "isa", up.source("MSH"));
		// Read back by id on a new connection, so the asserts see what the server stored rather
		// than the updater's objects.
		Concept r = reader().getConcept(c.toString());
		// MSH/EN comes before LOC/PT in the precedence table.
		assertEquals("Broken shin bone", r.preferredName());
		assertEquals("[T047]", list(r.semanticTypes()));
		assertEquals(2, r.atoms().length);
		// The tab in the stored definition comes back as a space.
		assertEquals("A break of the tibia.", r.definitions()[0].text());
		assertEquals("[RB\t" + data.fracture + "\tisa\tMSH]", list(r.relationships()));
		// All three words of the new atom's name match, chunks 0 to 2, at full score.
		assertEquals("[" + c + " 100 {0, 1, 2}]", found("broken shin bone"));

		// Deletes go through the updater's own Concept c; atoms()[0] is the MSH atom, because
		// afterwards only the LOC atom is left.
		up.deleteElement(c, c.relationships()[0]);
		up.deleteElement(c, c.definitions()[0]);
		up.deleteElement(c, c.semanticTypes()[0]);
		up.deleteElement(c, c.atoms()[0]);
		r = reader().getConcept(c.toString());
		assertEquals(0, r.relationships().length);
		// Fracture keeps only the one relationship TestData gave it from the knee concept, so the
		// mirrored row for c's RB went with the delete.
		assertEquals(0, reader().getConcept(data.fracture).relationships().length - 1);
		assertEquals(0, r.definitions().length);
		assertEquals(0, r.semanticTypes().length);
		// With the MSH atom gone, the LOC atom's name is preferred again.
		assertEquals("Tibia fracture", r.preferredName());
		assertEquals(1, r.atoms().length);
		// The deleted atom's words no longer lead to c.
		assertEquals("[]", found("broken shin bone"));
		// At least four, not exactly four, because the log also holds the deletes of other tests.
		assertTrue(((Number) data.server.query("SELECT count(*) FROM edit_log WHERE method='EV2'")).intValue() >= 4);
	}

	@Test
	public void createSourceSubsourceTypeAndRelation() throws Exception {
		Source icd = up.createSource("ICD", "UMLS", "Classification of diseases");
		Source ch = up.createSubsource(icd, "CH", "Chapters");
		SemanticType injury = up.createSemanticType("Injury", up.semanticType("T047"));
		Relation partOf = up.createRelation("part_of", new Relation("R1", "isa", "R1", "inverse_isa"), "has_part");
		RMIMetaphrase r = reader();
		assertEquals("Classification of diseases", r.source("ICD").description());
		// The reader hands back one Source object per abbreviation, so the subsource's parent is
		// that same object.
		assertSame(r.source("ICD"), ((Subsource) r.source("CH")).parent());
		assertEquals(injury.TUI(), r.semanticType(injury.TUI()).TUI());
		assertEquals("Injury", r.semanticType(injury.TUI()).name());
		// Stripping the brackets from a one-element list leaves just the TUI, so Injury must be
		// T047's only child.
		assertEquals(injury.TUI(), list(r.semanticType("T047").children()).replaceAll("[\\[\\]]", ""));
		assertEquals("has_part", r.inverse("part_of"));
		assertEquals("part_of", partOf.name());
		try {
			// A second source with an abbreviation already in use is refused.
			up.createSource("ICD", "UMLS", "again");
			fail();
		} catch (MetaphraseException expected) {
		}
		up.editSource(icd, "Diseases");
		assertEquals("Diseases", reader().source("ICD").description());
	}

	@Test
	public void moveMergeSplitAndDelete() throws Exception {
		Source loc = up.source("LOC");
		Concept a = up.createConcept(loc, "PT", null, "Sprain");
		up.addAtom(a, loc, "PT", null, "Twisted joint");
		Concept b = up.createConcept(loc, "PT", null, "Strain");
		Atom twisted = atom(a, "Twisted joint");
		// Moving the second atom leaves a with its first, so a's preferred name stays Sprain.
		up.moveElement(a, twisted, b);
		assertEquals("Sprain", a.preferredName());
		assertEquals(1, reader().getConcept(a.toString()).atoms().length);
		assertEquals(2, reader().getConcept(b.toString()).atoms().length);

		// mergeConcepts returns the exceptions for the parts it could not carry over; the array is
		// empty when everything moved.
		Exception[] failures = up.mergeConcepts(a, b);
		assertEquals(0, failures.length);
		Concept merged = reader().getConcept(a.toString());
		// b now holds Strain, Twisted joint and Sprain.
		assertEquals(3, reader().getConcept(b.toString()).atoms().length);
		// Only b is found, because a's atom now belongs to b.
		assertEquals("[" + b + " 100 {0}]", found("sprain"));

		// splitConcept moves the given atoms into a new concept and returns it, leaving b with two
		// atoms.
		Concept split = up.splitConcept(new Atom[] {atom(b, "Sprain")});
		assertEquals("Sprain", reader().getConcept(split.toString()).preferredName());
		assertEquals(2, reader().getConcept(b.toString()).atoms().length);
		// splitFromConcept does the same for a single atom.
		Concept alone = up.splitFromConcept(atom(b, "Twisted joint"));
		assertEquals("[" + alone + " 100 {0, 1}]", found("twisted joint"));

		up.deleteConcept(alone);
		assertEquals("[]", found("twisted joint"));
		// A concept's only atom can't be deleted, and the message names this rule.
		try {
			up.deleteElement(split, split.atoms()[0]);
			fail("the last atom stays");
		} catch (MetaphraseException expected) {
			assertTrue(expected.getMessage().indexOf("last atom") >= 0);
		}
	}

	@Test
	public void splitTakesSourcesAndPreferredNameOfTheAtomsLeft() throws Exception {
		Source loc = up.source("LOC"), msh = up.source("MSH");
		Concept c = up.createConcept(loc, "PT", null, "Wrist swelling");
		up.addAtom(c, msh, "EN", "W01", "Swollen wrist");
		up.addAtom(c, loc, "PT", null, "Wrist oedema");
		up.addRelationship(c, "RO", up.createConcept(loc, "PT", null, "Hand injury"), null, loc);
		// After splitting off the LOC name, one MSH atom and one LOC atom remain; sources are
		// listed in precedence order, MSH before LOC.
		up.splitConcept(new Atom[] {atom(c, "Wrist swelling")});
		assertEquals("[MSH, LOC]", list(reader().getConcept(c.toString()).sources()));

		Atom swollen = atom(c, "Swollen wrist");
		// The partition is fetched while the atom is still in c.
		Partition w01 = swollen.partition();
		assertSame(c, w01.concept());
		Concept split = up.splitConcept(new Atom[] {swollen});
		assertEquals("[LOC]", list(reader().getConcept(c.toString()).sources()));
		// After the split, the partition follows its atom to the new concept.
		assertEquals(split.toString(), w01.concept().toString());
		// The relationship row that points at c carries c's name, which after both splits is the
		// name of its only atom.
		assertEquals("Wrist oedema", data.server.query("SELECT name FROM conrel WHERE cui2='" + c + "'"));
	}

	@Test
	public void deletingTheLastAtomOfAMiddleSourceLeavesOneSeparator() throws Exception {
		Concept c = up.createConcept(up.source("LOC"), "PT", null, "Ankle bruise");
		up.addAtom(c, up.source("MSH"), "EN", "A01", "Bruised ankle");
		up.addAtom(c, up.source("SNMI"), "PT", "A-1", "Ankle contusion");
		up.deleteElement(c, atom(c, "Bruised ankle"));
		// The stored sources string loses MSH together with its separator, leaving no empty slot
		// between SNMI and LOC.
		assertEquals("SNMI|LOC", data.server.query("SELECT sources FROM concept WHERE cui='" + c + "'"));
	}

	@Test
	public void codeSequenceCarriesIntoTheLetterBeforeTheDigits() throws Exception {
		// The four-argument createSource starts the source's code sequence at its third argument.
		Source xrf = up.createSource("XRF", "local", "X9", "Cross references");
		// Gives XRF/PT a place just before LOC/PT, as precedence() shows setPrecedence doing for
		// MSH/SY.
		up.setPrecedence(xrf, "PT", up.source("LOC"), "PT");
		Concept c = up.createConcept(xrf, "PT", null, "Skin graze");
		up.addAtom(c, xrf, "PT", null, "Skin abrasion");
		up.addAtom(c, xrf, "PT", null, "Grazed skin");
		// X9 is the first code; the next wraps the digit 9 to 0 and advances X to Y, giving Y0 and
		// then Y1.
		assertEquals("[X9, Y0, Y1]", codes(reader().getConcept(c.toString()).atoms()));
	}

	/**
	 * Atom codes in the given order, in Vector's bracketed form.
	 */
	static String codes(Atom[] atoms) {
		Vector v = new Vector();
		for (int i = 0; i < atoms.length; i++) v.addElement(atoms[i].code());
		return v.toString();
	}

	@Test
	public void mergeLeavesNoHalfOfARelationshipItRefuses() throws Exception {
		Source loc = up.source("LOC");
		Concept a = up.createConcept(loc, "PT", null, "Lesion");
		Concept b = up.createConcept(loc, "PT", null, "Wound");
		Concept scar = up.createConcept(loc, "PT", null, "Scar");
		// A rela loaded without its inverse, which the server does not write.
		data.server.sql("INSERT INTO conrel VALUES (?, 'RO', ?, 'R', 'Scar', '[]', 'healed_by', 'LOC')",
			a.toString(), scar.toString());
		// The healed_by row has no inverse to write for b, so the merge reports one failure.
		assertEquals(1, up.mergeConcepts(a, b).length);
		// The query returns null because b has no relationship row at all, not half of a's.
		assertNull(data.server.query("SELECT reltag FROM conrel WHERE cui='" + b + "'"));
	}

	@Test
	public void mergeOfAMergedConceptLeadsToTheLast() throws Exception {
		Source loc = up.source("LOC");
		Concept a = up.createConcept(loc, "PT", null, "Graze");
		Concept b = up.createConcept(loc, "PT", null, "Abrasion");
		Concept c = up.createConcept(loc, "PT", null, "Skin wound");
		up.mergeConcepts(a, b);
		up.mergeConcepts(b, c);
		// After the second merge, the merged table points a straight at c, not at b.
		assertEquals(c.toString(), data.server.query("SELECT newcui FROM merged WHERE oldcui='" + a + "'"));
		// Reading the oldest id gives c, with all three atoms.
		Concept old = reader().getConcept(a.toString());
		assertEquals("Skin wound", old.preferredName());
		assertEquals(3, old.atoms().length);
	}

	/**
	 * Looks the atom up by exact name among the concept's current atoms; if none matches, the test
	 * fails with that name.
	 */
	static Atom atom(Concept c, String name) throws Exception {
		Atom[] atoms = c.atoms();
		for (int i = 0; i < atoms.length; i++) if (atoms[i].name().equals(name)) return atoms[i];
		throw new AssertionError(name);
	}

	@Test
	public void precedence() throws Exception {
		// For Q the list is MH and then EN, the same as MSH's rows in the precedence table.
		assertEquals("[MH, EN]", list(up.listTermgps(up.source("Q"))));
		// The new MSH/SY entry goes in just before MSH/MH.
		up.setPrecedence(up.source("MSH"), "SY", up.source("MSH"), "MH");
		assertEquals("[SY, MH, EN]", list(up.listTermgps(up.source("MSH"))));
		// Row 0 of listPrecedence is the SRC/RPT entry, and its first element is the same Source
		// object that up.source returns.
		assertSame(up.source("SRC"), up.listPrecedence()[0][0]);
		try {
			// A source and term group pair that is already present is refused.
			up.setPrecedence(up.source("MSH"), "EN", up.source("MSH"), "MH");
			fail();
		} catch (MetaphraseException expected) {
			assertTrue(expected.getMessage().indexOf("already defined") > 0);
		}
	}

	@Test
	public void lockBelongsToOneTicketUntilStolen() throws Exception {
		// The lock holder's text begins with the user name and '@'.
		assertTrue(up.identifyLock().startsWith("editor@"));
		// Same user and password but a separate updater: the lock held by up keeps it from locking
		// and from writing.
		RMIUpdater other = new RMIUpdater(data.server.url, "Thesaurus", "editor", "secret");
		try {
			other.lock();
			fail();
		} catch (MetaphraseException expected) {
		}
		try {
			other.createConcept(up.source("LOC"), "PT", null, "Not while locked");
			fail();
		} catch (MetaphraseException expected) {
		}
		// steal takes the lock from up, and up's writes fail after that.
		other.steal();
		try {
			up.createConcept(up.source("LOC"), "PT", null, "Lock was stolen");
			fail();
		} catch (MetaphraseException expected) {
		}
		// Once other unlocks, no one holds the lock and identifyLock throws.
		other.unlock();
		try {
			up.identifyLock();
			fail();
		} catch (MetaphraseException expected) {
		}
	}

	@Test
	public void conflictingElementAndRollback() throws Exception {
		Concept c = up.createConcept(up.source("LOC"), "PT", null, "Bruise");
		up.addSemanticType(c, up.semanticType("T047"));
		try {
			// The exception carries the element already on the concept, the same object that
			// up.semanticType returns.
			up.addSemanticType(c, up.semanticType("T047"));
			fail();
		} catch (ElementConflictException expected) {
			assertSame(up.semanticType("T047"), expected.existingElement());
		}
		// Size of the log before the failing edit.
		int logged = count("edit_log");
		try {
			// The unknown rela fails the whole call, so no relationship row on either side and no
			// log row survive.
			up.addRelationship(c, "RB", up.getConcept(data.fracture), "nonesuch", up.source("MSH"));
			fail();
		} catch (MetaphraseException expected) {
		}
		assertEquals(0, reader().getConcept(c.toString()).relationships().length);
		// Fracture's one relationship is the knee concept's from TestData.
		assertEquals(1, reader().getConcept(data.fracture).relationships().length);
		assertEquals(logged, count("edit_log"));
	}

	int count(String table) throws Exception {
		return ((Number) data.server.query("SELECT count(*) FROM " + table)).intValue();
	}

	@Test
	public void submittedTermsPromotedRejectedOrMapped() throws Exception {
		// Terms are submitted by a reader and handled through the editor's updater.
		RMIMetaphrase r = reader();
		r.submitTerm("Shin splints", r.source("LOC"), null, "T047", null, new Hashtable());
		r.submitTerm("Shinbone pain", r.source("LOC"), null, "T047", null, new Hashtable());
		// The third argument names the concept the term is nearest to.
		r.submitTerm("Knee break", r.source("LOC"), r.getConcept(data.knee), "T047", null, new Hashtable());
		Hashtable terms = new Hashtable();
		// Keyed by name so the asserts don't depend on the enumeration's order.
		for (Enumeration e = up.getSubmittedTerms(); e.hasMoreElements();) {
			SubmittedTerm t = (SubmittedTerm) e.nextElement();
			terms.put(t.name(), t);
		}
		assertEquals(3, terms.size());
		SubmittedTerm knee = (SubmittedTerm) terms.get("Knee break");
		assertEquals(data.knee, knee.nearestConcept().toString());
		// promote makes a concept from the term in the given source and term group.
		Concept promoted = up.promote((SubmittedTerm) terms.get("Shin splints"), up.source("LOC"), "PT", "Shin splints");
		assertEquals("[" + promoted + " 100 {0, 1}]", found("shin splints"));
		up.reject((SubmittedTerm) terms.get("Shinbone pain"));
		// Mapping records the term's code as merged into the knee concept.
		up.mapSubmittedTerm(knee, up.getConcept(data.knee));
		assertEquals(data.knee, data.server.query("SELECT newcui FROM merged WHERE oldcui='" + knee.code() + "'"));
		Vector left = new Vector();
		for (Enumeration e = up.getSubmittedTerms(); e.hasMoreElements();)
			left.addElement(((SubmittedTerm) e.nextElement()).name());
		// Promoted, rejected and mapped terms all leave the submitted list.
		assertEquals("[]", left.toString());
	}
}
