/*
 * Sink for scored matches: add takes one cui/lui pair or an array of key pairs with a BitSet and a
 * score, alongside close and rethrow.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.MetaphraseException;

import java.util.BitSet;

public interface MatchBuffer {
	public int add(String cui, String lui, BitSet ptrs, Float score) throws MetaphraseException;
	public int add(String[][] key, BitSet ptrs, Float score) throws MetaphraseException;
	public void close();
	public void rethrow(Throwable work);
}
