/*
 * Extends MetaphraseDB with editing calls, such as merge, move, split, EV1 to EV4, EV9, EV12 and
 * EV13. Most of them take a client object that identifies the caller, as lock, unlock and steal
 * do. Only identifyLock and EV11 take no client.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.MetaphraseException;

public interface AuthorityDB extends MetaphraseDB {
	/**
	 * returns an unlock key for what is presently being editted.
	 */
	public String identifyLock() throws MetaphraseException;
	public void steal(Object client) throws MetaphraseException;
	public void lock(Object client) throws MetaphraseException;
	public void unlock(Object client) throws MetaphraseException;
	
	/**
	 * Unlike the other edits, it returns an array of exceptions on top of its declared throw, so
	 * callers have to check both.
	 */
	public Exception[] merge(Object client, String cui1, String cui2) throws MetaphraseException;
	public void move(Object client, String cui1, String[] LUIs, String cui2) throws MetaphraseException;
	public void EV1(Object client, String cui1, String[] ruis) throws MetaphraseException;
	public void EV2(Object client, String cui1, String[] ruis) throws MetaphraseException;
	public String EV3(Object client, String cui,String[] args) throws MetaphraseException;
	public String EV3(Object client, String[] args) throws MetaphraseException;
	public String[][] EV4(Object client, String cui) throws MetaphraseException;
	public String EV13(Object client, String source,String[] args) throws MetaphraseException;

	public void EV9(Object client, String cui,String lui,String source) throws MetaphraseException;
	public String[] EV11() throws MetaphraseException;
	public String splitAtom(Object client, String cui1, String[] arrLUIs) throws MetaphraseException;
	/**
	 * Takes the splitGroups as a two-level array, so one call can describe several groups at once.
	 */
	public String splitConcept(Object client, String term, String[][] splitGroups) throws MetaphraseException;	
	public void EV12(Object client, String cui1,String lui1,String cui2,String lui2) throws MetaphraseException;
	
	
}
