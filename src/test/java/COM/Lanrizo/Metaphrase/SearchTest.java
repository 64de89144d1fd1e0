/*
 * Runs searches through a reader's RMIMetaphrase on one shared TestData server and compares their
 * results, flattened into one string by results, with the concepts TestData made. The SearchSpec
 * tests each switch a few options (multiplexing, source, grouping, semantic class, completion,
 * conservative match, spell check) and check what they add or remove compared with the plain
 * limit-based call. They also check the server's refusals of unsupported combinations. Three tests
 * change shared state: one sets the reader's classifier, one adds concepts through an updater, and
 * one rebuilds the shared spelling index.
 */
package COM.Lanrizo.Metaphrase;

import static org.junit.Assert.*;

import COM.Lanrizo.Metaphrase.Server.SpellIndex;
import COM.Lanrizo.Metaphrase.Server.TestServer;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Searches (V1) through RMIMetaphrase against the test server. */
public class SearchTest {
	static TestData data;
	static RMIMetaphrase mph;

	@BeforeClass
	public static void load() throws Exception {
		data = new TestData();
		mph = data.reader();
	}

	/** "cui score {flags}" of each MatchSet; an AmbigMatch as "[member|member]". */
	static String results(Enumeration e) {
		Vector v = new Vector();
		while (e.hasMoreElements()) {
			MatchSet set = (MatchSet) e.nextElement();
			// An AmbigMatch prints its members' concepts inside one bracket, followed by its own
			// score and no chunks.
			if (set instanceof AmbigMatch) {
				StringBuffer sb = new StringBuffer("[");
				for (Enumeration m = set.elements(); m.hasMoreElements();)
					sb.append(((Match) m.nextElement()).concept()).append(m.hasMoreElements() ? "|" : "]");
				v.addElement(sb + " " + set.score());
			} else {
				Match m = (Match) set;
				// chunkFlags prints as the set of query chunk indexes matched, for example {0, 1}.
				v.addElement(m.concept() + " " + m.score() + " " + m.chunkFlags());
			}
		}
		return v.toString();
	}

	@Test
	public void phraseFindsWholeAndPartialMatchesWithScoresAndChunks() throws Exception {
		// Knee fracture matches both query words at 100; Knee radiography matches only the first,
		// at 50; Fracture matches only the second, at full score.
		assertEquals("[" + data.knee + " 100 {0, 1}, " + data.xray + " 50 {0}, " + data.fracture
			+ " 100 {1}]", results(mph.matches("Knee Fracture", 10)));
		// "Fracture of knee" normalizes as "Knee fracture" does.
		assertEquals("[" + data.knee + " 100 {0, 1}]", results(mph.matches("fracture of knee", 1)));
		// With limit 1 only the top match comes back.
		assertEquals("[" + data.knee + " 100 {0, 1}]", results(mph.matches("knee fracture", 1)));
	}

	@Test
	public void plainAndMultiplexedBuffersGiveTheSame() throws Exception {
		SearchSpec spec = new SearchSpec();
		// Turning multiplexing off must not change the results of the default search.
		spec.setMultiplexEnabled(false);
		assertEquals(results(mph.matches("knee fracture", 10)), results(mph.matches("knee fracture", spec)));
	}

	@Test
	public void sourceSearchGivesSourceMatchesOfThatSourceAndItsSubsources() throws Exception {
		SearchSpec spec = new SearchSpec();
		spec.setSource(mph.source("MSH"));
		// A source search returns SourceMatch objects, and the aspirin atom's Q source counts for
		// MSH because Q is a subsource of MSH.
		Enumeration e = mph.matches("acetylsalicylic acid", spec);
		SourceMatch m = (SourceMatch) e.nextElement();
		assertEquals("Q", m.matched().source().toString());
		assertEquals("MSH/MH/D01", m.sourceAtom().origin());
		assertFalse(e.hasMoreElements());
		spec.setSource(mph.source("LOC"));
		// LOC has no atom with that name, so nothing is returned.
		assertFalse(mph.matches("acetylsalicylic acid", spec).hasMoreElements());
	}

	@Test
	public void groupedMatchesComeAsOneAmbigMatch() throws Exception {
		SearchSpec spec = new SearchSpec();
		// Spell check is off because the server refuses it together with grouping.
		spec.setSpellCheck(false);
		spec.setGroupMatches(true);
		// Both Cold concepts score 100 and come back as one AmbigMatch.
		assertEquals("[[" + data.cold1 + "|" + data.cold2 + "] 100]", results(mph.matches("cold", spec)));
	}

	@Test
	public void semanticClassKeepsOnlyConceptsOfThatClass() throws Exception {
		// A1.4.1.1.1 is T121's entry in the metadata, so only T121 concepts are MED and all others
		// are DEFAULT; only cold2 has T121.
		mph.semanticClassifier = new SemanticTypeClassifier(new String[] {"A1.4.1.1.1"},
			new SemanticClass[] {Cooccurrence.MED}, Cooccurrence.DEFAULT);
		SearchSpec spec = new SearchSpec();
		spec.setSemanticClass(Cooccurrence.MED);
		assertEquals("[" + data.cold2 + " 100 {0}]", results(mph.matches("cold", spec)));
		// A null class filters nothing, so the results equal the plain limit-10 search.
		spec.setSemanticClass(null);
		assertEquals(results(mph.matches("cold", 10)), results(mph.matches("cold", spec)));
	}

	@Test
	public void longQueryAndQueryOfNumbers() throws Exception {
		// The concepts are added and the lock released before searching.
		RMIUpdater up = new RMIUpdater(data.server.url, "Thesaurus", "editor", "secret");
		up.lock();
		Source loc = up.source("LOC");
		Concept pneumonia = up.createConcept(loc, "PT", null, "Acute severe left lower lobe bacterial pneumonia infection");
		up.createConcept(loc, "PT", null, "Aardvark");
		up.createConcept(loc, "PT", null, "Grade 2 sprain");
		up.unlock();
		// Past six words, long terms are searched a word at a time, rarest first: the aardvarks,
		// in no long term, go first, and the seven words before them then find the pneumonia term.
		String found = results(mph.matches("acute severe left lower lobe bacterial pneumonia aardvark aardvark", 10));
		// startsWith, because other matches may follow; there are seven chunks for the seven
		// pneumonia words.
		assertTrue(found, found.startsWith("[" + pneumonia + " 88 {0, 1, 2, 3, 4, 5, 6}"));
		// A query made of a lone number finds nothing.
		assertEquals("[]", results(mph.matches("2", 10)));
	}

	@Test
	public void termCompletionAndConservativeMatch() throws Exception {
		SearchSpec spec = new SearchSpec();
		spec.setShortSearch(false);
		String completed = results(mph.matches("fracture", spec));
		// With completion on, fracture also reaches Hip fracture, at 50.
		assertTrue(completed, completed.indexOf(data.hip + " 50") > 0);
		spec.setTermCompletion(false);
		// Without completion only the exact Fracture concept is found.
		assertEquals("[" + data.fracture + " 100 {0}]", results(mph.matches("fracture", spec)));
		spec.setTermCompletion(true);
		spec.setSpellCheck(false);
		spec.setConservativeMatch(true);
		// Conservative match, with spell check off, also gives only Fracture.
		assertEquals("[" + data.fracture + " 100 {0}]", results(mph.matches("fracture", spec)));
		// A word ending in '.' is a prefix.
		assertEquals("[" + data.fracture + " 100 {0}]", results(mph.matches("fract.", 10)));
	}

	@Test
	public void serverRefusesBadLimitAndSpellingWithGroupsOrConservative() throws Exception {
		try {
			// 101 is the highest limit, so 102 is refused with this message.
			mph.matches("knee", 102);
			fail();
		} catch (MetaphraseException expected) {
			assertEquals("Maximum supported limit is 101", expected.getMessage());
		}
		SearchSpec spec = new SearchSpec();
		spec.setGroupMatches(true);
		try {
			// Grouping with spell check left on is unimplemented, and so is conservative match
			// with it.
			mph.matches("knee", spec);
			fail();
		} catch (MetaphraseUnimplemented expected) {
		}
		spec.setGroupMatches(false);
		spec.setConservativeMatch(true);
		try {
			mph.matches("knee", spec);
			fail();
		} catch (MetaphraseUnimplemented expected) {
		}
	}

	@Test
	public void spellingIndexBuiltFromWordListCorrectsSearch() throws Exception {
		File words = TestServer.write("fracture\nknee\naspirin\n");
		// The index file that main leaves in the working directory, removed in finally along with
		// the word list.
		File jdx = new File("SNDSPELL.JDX");
		try {
			SpellIndex.main(new String[] {words.getPath()});
			// A new SpellIndex reads the file back, and the first suggestion for fractre is
			// fracture.
			assertEquals("fracture", new SpellIndex().suggestions("fractre")[0]);
			// The server's index is the shared instance, read when the server starts.
			SpellIndex.instance().build(words.getPath());
			// With the shared index rebuilt, the misspelt query gives the same results as knee
			// fracture.
			assertEquals("[" + data.knee + " 100 {0, 1}, " + data.xray + " 50 {0}, " + data.fracture
				+ " 100 {1}]", results(mph.matches("knee fractre", 10)));
		} finally {
			jdx.delete();
			words.delete();
		}
	}
}
