/*
 * Query and submission interface over the concept database. It offers lookups by cui and lui that
 * return string tables, and two V1 forms that enumerate from a starting string using either a
 * limit or a SearchSpec. It also covers co-occurrence, extracting concepts from text and
 * submitting a term.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.MetaphraseException;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

public interface MetaphraseDB {
	public Enumeration V1(String first, int limit) throws MetaphraseException;
	public Enumeration V1(String first, SearchSpec ss) throws MetaphraseException;
	public String[][] V2(String arg1) throws MetaphraseException; 
	public String[][] V3(String cui, String lui) throws MetaphraseException; 
	public String[][] V4(String cui, String lui) throws MetaphraseException;
	public String[][] V4(String cui, String lui, String[] sourceOrSemTeList) throws MetaphraseException;
	public String[][] V0() throws MetaphraseException;
	public Object[][] cooccur(String cui) throws MetaphraseException;
	public Vector getConcepts(String text) throws MetaphraseException;	
	public String submitTerm(String submitter, String term, String src,String termtype,String[] semtypes, Dictionary concepts) throws  MetaphraseException, ClassCastException;
	
}
