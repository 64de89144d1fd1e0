package COM.Lanrizo.Metaphrase;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Metadata (V0), concepts (V2), hierarchies (V3), neighbourhoods (V4) and co-occurrences. */
public class BrowseTest {
	static TestData data;
	static RMIMetaphrase mph;

	@BeforeClass
	public static void load() throws Exception {
		data = new TestData();
		mph = data.reader();
	}

	public static String list(Object[] items) {
		Vector v = new Vector();
		for (int i = 0; i < items.length; i++) v.addElement(items[i].toString());
		return v.toString();
	}

	@Test
	public void metadata() throws Exception {
		assertEquals("Thesaurus", mph.DBName());
		Vector sabs = new Vector();
		for (Enumeration e = mph.getSources(); e.hasMoreElements();) sabs.addElement(e.nextElement().toString());
		assertEquals("[SRC, MSH, LOC, SNMI]", sabs.toString());
		Source msh = mph.source("MSH");
		assertEquals("[Q]", list(msh.children()));
		assertEquals("MSH.Q", ((Subsource) mph.source("Q")).qualSAB());
		assertTrue(mph.source("LOC").isLocal());
		assertEquals("[T121, T170]", list(mph.semanticType("T071").children()));
		assertEquals("[T047, T059]", list(mph.semanticType("T051").children()));
		assertEquals("inverse_isa", mph.inverse("isa"));
	}

	@Test
	public void conceptWithItsElements() throws Exception {
		Concept knee = mph.getConcept(data.knee);
		assertEquals("Knee fracture", knee.preferredName());
		assertEquals("[T047]", list(knee.semanticTypes()));
		assertEquals("[MSH]", list(knee.sources()));
		assertEquals(1, knee.synonyms().length);
		assertEquals(2, knee.atoms().length);
		assertEquals("Fracture of knee", knee.atoms()[1].name());
		assertEquals("A break in the knee.", knee.definitions()[0].text());
		assertEquals("[RB\t" + data.fracture + "\tisa\tMSH, RO\t" + data.aspirin + "\tnull\tMSH]",
			list(knee.relationships()));
		// The inverse row stands under the other concept.
		assertEquals("[RN\t" + data.knee + "\tinverse_isa\tMSH]",
			list(mph.getConcept(data.fracture).relationships()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		knee.Print(new PrintStream(out));
		assertTrue(out.toString().indexOf("Is a(n): Disease or Syndrome") > 0);
		assertSame(knee, knee.atoms()[0].concept());
	}

	@Test
	public void reverseRelasStoreTheInverse() throws Exception {
		RMIMetaphrase other = data.reader();
		other.reverseRelas = true;
		assertEquals("inverse_isa", other.getConcept(data.knee).relationships()[0].rela());
	}

	@Test
	public void hierarchyOfASourceCode() throws Exception {
		Source msh = mph.source("MSH");
		Partition knee = msh.partition("C01");
		assertSame(knee, msh.partition("C01"));
		assertEquals(data.knee, knee.concept().toString());
		assertEquals("[MSH/C00]", list(knee.parents()));
		assertEquals("[MSH/C02]", list(knee.siblings()));
		assertEquals(0, knee.children().length);
		assertEquals("[MSH/C01, MSH/C02]", list(msh.partition("C00").children()));
		HierarchicalElement e = knee.hierarchicalElements()[0];
		assertEquals("1.1", e.hcode());
		assertEquals("Fracture", e.parent().name());
		assertEquals("Headings", e.ancestors()[0].name());
		assertEquals("Hip fracture", e.siblings()[0].name());
		assertEquals(data.mshConcept, msh.partition().concept().toString());
	}

	@Test
	public void neighbourhoodAtoms() throws Exception {
		Concept knee = mph.getConcept(data.knee);
		Source snmi = mph.source("SNMI"), msh = mph.source("MSH");
		Atom[] nearest = knee.nearestAtoms(snmi);
		assertEquals("[Aspirin preparation]", names(nearest));
		assertEquals(data.aspirin, nearest[0].concept().toString());
		assertEquals("[Knee fracture, Fracture of knee]", names(knee.nearestAtoms(msh)));
		assertEquals("[Acetylsalicylic acid, Aspirin, Fracture]", names(knee.neighborhoodAtoms(msh)));
		assertEquals("[]", names(knee.neighborhoodAtoms(msh, new String[] {"EN"})));
		assertEquals("[Fracture of knee]", names(mph.getConcept(data.fracture).neighborhoodAtoms(msh, new String[] {"EN"})));
		// PEN holds EN, but only whole termgroups count.
		assertEquals("[]", names(mph.getConcept(data.fracture).neighborhoodAtoms(msh, new String[] {"PEN"})));
	}

	@Test
	public void conceptRowWithoutSources() throws Exception {
		data.server.sql("UPDATE concept SET sources=NULL WHERE cui=?", data.cold1);
		assertEquals(0, data.reader().getConcept(data.cold1).sources().length);
	}

	public static String names(Atom[] atoms) {
		Vector v = new Vector();
		for (int i = 0; i < atoms.length; i++) v.addElement(atoms[i].name());
		return v.toString();
	}

	@Test
	public void cooccurrencesByClass() throws Exception {
		Concept knee = mph.getConcept(data.knee);
		assertEquals("[COC\t" + data.aspirin + ", COC\t" + data.xray + "]", list(knee.cooccurs()));
		SemanticClassifier byType = new SemanticTypeClassifier(
			new String[] {"A1.4.1.1.1", "B1.3.1.1"},
			new SemanticClass[] {Cooccurrence.MED, Cooccurrence.LAB}, Cooccurrence.DEFAULT);
		assertEquals("[COC\t" + data.xray + "]", list(knee.cooccurs(Cooccurrence.LAB, byType)));
		SemanticClassifier byPattern = new StandardClassifier(
			new SemanticClass[] {Cooccurrence.MED, Cooccurrence.PROC, Cooccurrence.DEFAULT},
			new String[] {"^A1\\.4", "^B1\\.3.*/LOC/"});
		assertEquals("[COC\t" + data.xray + "]", list(knee.cooccurs(Cooccurrence.PROC, byPattern)));
		mph.semanticClassifier = null;
		try {
			knee.cooccurs(Cooccurrence.MED);
			fail("no classifier set");
		} catch (MetaphraseFatalException expected) {
		}
		mph.semanticClassifier = byType;
		assertEquals("[Aspirin]", list(mph.coOccur(knee, "med")));
		assertEquals("[COC\t" + data.aspirin + "]", list(knee.cooccurs(Cooccurrence.MED)));
		mph.semanticClassifier = null;
	}

	@Test
	public void emptyCooccurrencesBorrowThoseOfMeshNeighbours() throws Exception {
		assertEquals(0, mph.getConcept(data.patella).cooccurs().length);
		Metaphrase.expandCooccurrenceSearches = true;
		try {
			RMIMetaphrase other = data.reader();
			Cooccurrence[] borrowed = other.getConcept(data.patella).cooccurs();
			assertEquals("[COC\t" + data.aspirin + ", COC\t" + data.xray + "]", list(borrowed));
			assertEquals(data.knee, borrowed[0].concept1().toString());
		} finally {
			Metaphrase.expandCooccurrenceSearches = false;
		}
	}

	@Test
	public void conceptsOfASourceAndSubmittedTerm() throws Exception {
		Vector cuis = new Vector();
		for (Enumeration e = mph.getConcepts(mph.source("SNMI")); e.hasMoreElements();)
			cuis.addElement(e.nextElement().toString());
		assertEquals("[" + data.aspirin + "]", cuis.toString());
		Hashtable context = new Hashtable();
		context.put("from", "test");
		String temp = mph.submitTerm("Kneecap break", mph.source("LOC"), mph.getConcept(data.knee),
			"T047", new Concept[] {mph.getConcept(data.fracture)}, context);
		assertEquals("Kneecap break", data.server.query("SELECT name FROM submit WHERE tempcui='" + temp + "'"));
		assertEquals(data.fracture, data.server.query("SELECT related FROM submit"));
	}
}
