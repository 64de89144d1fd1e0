/*
 * Declares an index from strings to LUI values: lookup, insertion with or without a property
 * Dictionary, removal of a string or of one string and LUI pair, and two searches that fill a
 * MatchBuffer or a TermBuffer.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.MetaphraseException;

import java.util.Dictionary;

public interface NormIndex {
    String LUI(String string) throws MetaphraseException;
    String put(String string, String lui) throws MetaphraseException;
    String put(String string, String lui, Dictionary properties) throws MetaphraseException;
    void remove(String string) throws MetaphraseException;
    void remove(String string, String lui) throws MetaphraseException;
    void search(String query, MatchBuffer matches, SearchSpec spec)
        throws MetaphraseException;
    void search(String[] words, TermBuffer terms, boolean firstFlag, boolean secondFlag)
        throws MetaphraseException;
}
