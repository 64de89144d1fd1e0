/*
 * Checks j_util's soundex codes and its eqscore similarity on words whose values are worked out by
 * hand.
 */
package COM.Lanrizo.Metaphrase.Server;

import static org.junit.Assert.*;

import org.junit.Test;

public class j_utilTest {

	@Test
	public void soundexCodesLikeSoundingWordsAlike() {
		// Robert keeps R, then b=1, r=6, t=3 with the vowels skipped, giving R163.
		assertEquals("R163", j_util.soundex("Robert"));
		assertEquals("R163", j_util.soundex("rupert"));
		// H and W do not separate letters of one code; vowels do.
		assertEquals("A261", j_util.soundex("Ashcraft"));
		// Tymczak: m=5, then c and z, both 2, collapse to one 2, and the vowel a lets k add
		// another 2.
		assertEquals("T522", j_util.soundex("Tymczak"));
		// Pfister: f codes 1, like the kept P, so it is dropped.
		assertEquals("P236", j_util.soundex("Pfister"));
		// Lee has no coded letters after L, so it is padded with zeros.
		assertEquals("L000", j_util.soundex("Lee"));
	}

	@Test
	public void soundexFoldsAccentsAndSkipsNonLetters() {
		assertEquals(j_util.soundex("Angstrom"), j_util.soundex("\u00c5ngstr\u00f6m"));
		// é folds to e and the hyphen is skipped.
		assertEquals("E635", j_util.soundex("\u00e9-rythema"));
		// With no letters the result is the empty string.
		assertEquals("", j_util.soundex("123 -"));
	}

	@Test
	public void eqscoreIsOneLessEditDistanceOverLongerLength() {
		// Case is ignored.
		assertEquals(1.0, j_util.eqscore("Fracture", "fracture"), 0);
		// One substitution over eight letters gives 1 - 1/8.
		assertEquals(0.875, j_util.eqscore("fracture", "fractura"), 1e-9);
		assertEquals(0.0, j_util.eqscore("abc", "xyz"), 0);
		// Three edits over seven letters give about 0.571.
		assertTrue(j_util.eqscore("kitten", "sitting") < 0.6);
	}
}
