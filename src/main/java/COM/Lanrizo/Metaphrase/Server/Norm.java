/*
 * Declares word normalization for one word and for a whole string, as joined text or as a word
 * array, plus search-term splitting and word ordering; all but sorting may throw
 * MetaphraseException.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.MetaphraseException;

/** Norm Normalizes Words and Strings
 */
public interface Norm {
    public String normalize(String s1) throws MetaphraseException;
    public String normalizedString(String s1) throws MetaphraseException;
    public String[] normalizedWords(String s1) throws MetaphraseException;
    public String[] searchWords(String s1) throws MetaphraseException;
    public String[] sortWords(String[] words);
}
