package COM.Lanrizo.Metaphrase;

import static org.junit.Assert.*;

import COM.Lanrizo.EnumerationBuffer;
import COM.Lanrizo.Metaphrase.Server.RemoteMetaphraseDB;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The client classes on replies in the server's layout, given by a database that answers from a table. */
public class ClientLibraryTest {
	static final String[][] V0 = {
		{"VER", "Thesaurus~1.0~Test"},
		{"SRC", "SRC~UMLS~Source of sources"},
		{"SRC", "MSH~UMLS~Medical Subject Headings~M0@Headings@M0@@x"},
		{"SRC", "MSH.Q~UMLS~Qualifiers"},
		{"STY", "T047~Disease or Syndrome~B2.2.1.2.1"},
		{"REL", "R1~isa~R1~inverse_isa"},
	};
	static final String ROOT_PATH = "M0@Headings@M0@@x|A@Anatomy@A01@@x";
	static final String INNER = "B@Bone@A01.1@@|C@Cartilage@A01.2@@x";

	Hashtable replies = new Hashtable();
	Vector calls = new Vector();
	RMIMetaphrase host;

	@Before
	public void connect() throws Exception {
		if (replies.get("V0") == null) replies.put("V0", V0);
		replies.put("V2 C1", new String[][] {{"STA", "R"}, {"STY", "T047"},
			{"SYN", "L1", "MSH", "MH", "C", "Cartilage"}});
		replies.put("V3 MSH C", new String[][] {
			{"ATOM", "C1", "L1@MSH/MH/C@Cartilage"},
			{"CXT", "C1", ROOT_PATH + "~" + INNER + "~1~D@Disc@A01.2.1@@"}});
		replies.put("V3 MSH A", new String[][] {
			{"ATOM", "C9", "L9@MSH/MH/A@Anatomy"},
			{"CXT", "C9", "M0@Headings@M0@@x~A@Anatomy@A01@@x~0~" + INNER}});
		RemoteMetaphraseDB db = (RemoteMetaphraseDB) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class[] {RemoteMetaphraseDB.class},
			new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) {
					String key = m.getName();
					for (int i = 0; args != null && i < args.length; i++) key += " " + args[i];
					calls.addElement(key);
					return replies.get(key);
				}
			});
		host = new RMIMetaphrase(db);
	}

	@Test
	public void metadataLookups() throws Exception {
		assertEquals("Thesaurus", host.DBName());
		Enumeration e = host.getSources();
		assertEquals("SRC", e.nextElement().toString());
		assertEquals("MSH", e.nextElement().toString());
		assertFalse("subsources are indexed, not listed", e.hasMoreElements());
		assertTrue(host.source("Q").subsourceOf(host.source("MSH")));
		assertNull(host.source("NONE"));
		assertEquals("Disease or Syndrome", host.semanticType("T047").name());
		assertNull(host.semanticType("T999"));
		assertEquals("inverse_isa", host.inverse("isa"));
	}

	@Test
	public void getConceptLoadsAbsentAndStubOnceAndKeepsTheStub() throws Exception {
		Concept stub = host.concept("C1", null, null, null);
		assertNull(stub.preferredName());
		Concept loaded = host.getConcept("C1");
		assertSame(stub, loaded);
		assertEquals("Cartilage", loaded.preferredName());
		assertSame(loaded, host.getConcept("C1"));
		assertEquals(1, count("V2 C1"));

		host.concepts.clear();
		Concept fresh = host.getConcept("C1");
		assertNotSame(stub, fresh);
		assertEquals("R", fresh.status());
		assertEquals("T047", fresh.semanticTypes()[0].TUI());
		assertEquals(2, count("V2 C1"));
	}

	@Test
	public void partitionNeighboursFromV3Hierarchy() throws Exception {
		Partition c = host.source("Q").partition("C");
		assertSame(host.source("MSH"), c.source());
		assertEquals("C1", c.concept().conceptID());
		assertEquals("Cartilage", c.concept().preferredName());
		assertEquals("[MSH/A]", list(c.parents()));
		assertEquals("[MSH/D]", list(c.children()));
		assertEquals("[MSH/B]", list(c.siblings()));
		assertEquals(1, count("V3 MSH C"));

		Partition a = c.parents()[0];
		assertEquals("[MSH/B, MSH/C]", list(a.children()));
		assertEquals("[MSH/M0]", list(a.parents()));
		assertEquals(0, a.siblings().length);
	}

	@Test
	public void contextStartingWithTildeHangsChildrenOffTheRoot() throws Exception {
		replies.put("V3 MSH M0", new String[][] {
			{"CXT", "C0", "~A@Anatomy@A01@@x|Z@Zoology@Z01@@"}});
		Partition top = host.source("MSH").partition("M0");
		assertEquals("Headings", top.hierarchicalElements()[0].name());
		assertEquals("[MSH/A, MSH/Z]", list(top.children()));
		assertEquals(0, top.parents().length);
	}

	@Test
	public void unknownV0TagFailsTheConnection() throws Exception {
		replies.put("V0", new String[][] {{"VER", "Thesaurus~1.0~Test"}, {"XYZ", "what"}});
		try {
			connect();
			fail();
		} catch (MetaphraseFatalException expected) {
			assertTrue(expected.getMessage().indexOf("Unrecognized tag XYZ") >= 0);
		}
	}

	@Test
	public void conceptReplyWithoutSynonymFailsTheLookup() throws Exception {
		replies.put("V2 C2", new String[][] {{"STA", "R"}});
		try {
			host.getConcept("C2");
			fail();
		} catch (MetaphraseFatalException expected) {
		}
	}

	@Test
	public void matchEnumerationMakesMatchSourceMatchAndAmbigMatch() throws Exception {
		BitSet flags = new BitSet();
		flags.set(0);
		Object[] row = {"C1", "R", "L1@MSH/MH/C@Cartilage", "L1@MSH/MH/C@Cartilage", "[T047]",
			flags, new Float(0.874f), new Hashtable()};
		Object[] sourceRow = {"C2", "R", "L2@MSH/MH/E@Ear", "L3@MSH/EN/E@Ears", "[T047]",
			flags, new Float(0.5f), new Hashtable(), "L4@MSH/MH/E2@Auricle"};
		EnumerationBuffer buffer = new EnumerationBuffer();
		buffer.addElement(row);
		buffer.addElement(sourceRow);
		buffer.addElement(new Object[][] {row, sourceRow});
		buffer.close();

		Enumeration e = new MatchEnumeration(buffer, host);
		Match m = (Match) e.nextElement();
		assertFalse(m instanceof SourceMatch);
		assertEquals(87, m.score());
		assertSame(m.preferred(), m.matched());
		assertEquals("Cartilage", m.concept().preferredName());

		SourceMatch s = (SourceMatch) e.nextElement();
		assertEquals(50, s.score());
		assertEquals("Ears", s.matched().name());
		assertEquals("E2", s.partition().code());
		assertSame(s.concept(), s.sourceAtom().concept);

		AmbigMatch group = (AmbigMatch) e.nextElement();
		assertEquals(87, group.score());
		assertSame(flags, group.chunkFlags());
		Enumeration members = group.elements();
		assertFalse(members.nextElement() instanceof SourceMatch);
		assertTrue(members.nextElement() instanceof SourceMatch);
		assertFalse(e.hasMoreElements());
	}

	private int count(String call) {
		int n = 0;
		for (int i = 0; i < calls.size(); i++) if (calls.elementAt(i).equals(call)) n++;
		return n;
	}

	private static String list(Partition[] partitions) {
		Vector v = new Vector();
		for (int i = 0; i < partitions.length; i++) v.addElement(partitions[i].toString());
		return v.toString();
	}
}
