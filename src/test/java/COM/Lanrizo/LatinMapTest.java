package COM.Lanrizo;

import static org.junit.Assert.*;

import org.junit.Test;

public class LatinMapTest {

	@Test
	public void foldsMappedLettersAndKeepsOthers() {
		assertEquals("Angstrom cafe", LatinMap.replaceLatin1("\u00c5ngstr\u00f6m caf\u00e9"));
		// \u00d7 (multiplication sign) and \u00df have no mapping; \u0100 lies outside Latin-1.
		assertEquals("\u00d7\u00dfy\u0100", LatinMap.replaceLatin1("\u00d7\u00df\u00ff\u0100"));
		String plain = "plain";
		assertSame(plain, LatinMap.replaceLatin1(plain));
	}
}
