/*
 * Normalizes text into a sorted list of words by looking each word up in the Wordlist and Normlist
 * tables, and splits text into search terms. words() tokenizes and drops stop words, normalize()
 * applies the two lookups in sequence, and sortWords() orders the result by the default collator.
 * The prepared statements are made once per instance and shared by all callers under per-statement
 * locks.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.MetaphraseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Stack;
import java.util.StringTokenizer;

public class Norm98_2 implements Norm {

    /**
     * Statements are prepared once here; the connection has to remain open for as long as
     * normalize may be called.
     */
    public Norm98_2(Connection conn) throws SQLException {
        wordlistQuery =
            conn.prepareStatement("SELECT normword "  +
                                  "FROM Wordlist  " +
                                  "WHERE norm_ndx = ?");

        normlistQuery =
            conn.prepareStatement("SELECT normword "  +
                                  "FROM Normlist  " +
                                  "WHERE norm_ndx = ?");
    }

    //----------------------------------------------
    // TESTING
    //----------------------------------------------

    public static void main(String[] args) {
        String host="";
        String s1 = null;
        // Flags are taken with their values in pairs: the first -s wins, -ip sets the host, and a
        // lone trailing flag or a non-flag argument stops the scan.
        int i=0;
        // options come in pairs; stop at the first argument that is not an option
        while (args.length > i+1 && args[i].startsWith("-")) {
            if (args[i].equals("-s")) {
                if (s1==null) s1 = args[i+1];
            } else if (args[i].equals("-ip")) {
                host = args[i+1];
            } else {
                System.err.println("Unrecognized option '" + args[i] + "'");
            }
            i+=2;
        }

        Norm norm;
        try {
            Class.forName ("oracle.jdbc.driver.OracleDriver");
            Connection conn =
                DriverManager.getConnection ("jdbc:oracle:thin:@"+host+":1521:ORCL", "METAPHRASE", "password");
            norm = new Norm98_2(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // With -s set, only that string is normalized; otherwise every line read from standard
        // input is printed beside its result until input ends or a call throws.
        if (s1 != null) {
            try {
                System.out.println(s1+'|'+norm.normalizedString(s1));
            } catch(MetaphraseException e) {
                e.printStackTrace();
            }
        } else {


            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
                while ((s1 = br.readLine()) != null) {
                    System.out.println(s1+'|'+norm.normalizedString(s1));
                }
            } catch (MetaphraseException e) {
                e.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
    }

    /** Get the normalized version of a word
     */
    public String normalize(String s1) throws MetaphraseException {
        try{
            s1 = s1.toLowerCase();
            // Binding, executing and reading happen under the statement's lock because one
            // statement object serves all threads.
            synchronized(wordlistQuery) {
                wordlistQuery.setString(1, s1);
                ResultSet rs = wordlistQuery.executeQuery();
                // A hit replaces the word, and the replacement is what the Normlist query then
                // looks up.
                if (rs.next()) {
                    s1 = rs.getString("normword");
                }
            }
            synchronized(normlistQuery) {
                normlistQuery.setString(1, s1);
                ResultSet rs = normlistQuery.executeQuery();
                // Without a Normlist row the word is kept, so here only the tables change a word
                // beyond lowercasing and trimming.
                if (rs.next()) {s1 = rs.getString("normword");}
            }

            return s1.trim();
        } catch(SQLException t) {
            // The SQLException is reduced to its text.
            throw new MetaphraseServerException(t.toString());
        }
    }

    /**
     * An empty word list gives ""; otherwise words are joined by single spaces, e.g. "Rome and
     * Paris" gives rome, paris, sorted as "paris rome" when neither table has rows.
     */
    public String normalizedString(String s) throws MetaphraseException {
        String[] words = normalizedWords(s);

        if (words.length == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer(words[0]);
        for (int i=1; i<words.length; i++) {
            sb.append(' ').append(words[i]);
        }
        return sb.toString();
    }

    /** Normalize and sort the words of a string
     */
    public String[] normalizedWords(String s) throws MetaphraseException {
        // Non-search mode, so every dot is blanked before normalization.
        String[] normasplit = words(s, false);
        for (int i=0 ; i<normasplit.length; i++) {
            normasplit[i] = normalize(normasplit[i]);
        }
        return sortWords(normasplit);
    }

    public String[] searchWords(String s) throws MetaphraseException {
        return words(s, true);
    }

    public String[] sortWords(String[] words) {
        String[] retval = new String[words.length];
        // Each word's collation key is computed once; the exchange sort then swaps keys until each
        // position holds the least remaining key, and the original strings are read back from the
        // sorted keys.
        Collator collator = Collator.getInstance();
        CollationKey[] cks = new CollationKey[words.length];

        for (int i=0; i<words.length; i++) {
            cks[i] = collator.getCollationKey(words[i]);
        }

        // simple exchange sort
        for (int i=0; i<words.length; i++) {
            for (int j=i+1; j<words.length; j++ ) {
                if (cks[i].compareTo(cks[j]) > 0) {
                    CollationKey ck = cks[i];
                    cks[i] = cks[j];
                    cks[j] = ck;
                }
            }
        }

        for (int i=0; i<words.length; i++) {
            retval[i] = cks[i].getSourceString();
        }
        return retval;
    }

    protected String[] words(String s, boolean search) {
        //
        // Parse it, change any non alphanumerics to ' '
        //

        char[] str_c = s.toLowerCase().toCharArray();
        for(int i=0;i<str_c.length; i++) {
            if (!Character.isLetterOrDigit(str_c[i])) {

                // drop the 's' of a possessive "'s"
                if (str_c[i] == '\'') {
                    // An 's' is blanked when it follows a letter-or-digit plus apostrophe and ends
                    // the word; the apostrophe is blanked too, so "bob's hat" gives bob, hat.
                    if (i>0  && Character.isLetterOrDigit(str_c[i-1]) &&
                        i+1<str_c.length && str_c[i+1] == 's' &&
                        (i+2 == str_c.length || !Character.isLetterOrDigit(str_c[i+2]))) {
                        str_c[i+1] = ' ';
                    }
                }

                // when searching, keep a '.' that ends a word
                if (search && str_c[i] == '.') {
                    // In search mode a dot directly after a letter or digit and before a
                    // non-alphanumeric or the end is skipped, leaving it in the token, e.g. "etc."
                    // stays "etc.".
                    if (i>0  && Character.isLetterOrDigit(str_c[i-1]) &&
                        (i+1 == str_c.length || !Character.isLetterOrDigit(str_c[i+1]))) {
                        continue;
                    }
                }
                str_c[i] = ' ';
            }
        }
        StringTokenizer st = new StringTokenizer(new String(str_c), " ");
        boolean ok;
        // An ordered holder only; copyInto preserves push order.
        Stack store = new Stack();
        while (st.hasMoreTokens()) {
            String wrd = st.nextToken();
            ok = true;
            for (int i=0; i<stopWords.length; i++) {
                // The token is already lowercase from the char array, so a plain equals matches
                // the lowercase stop words.
                if (wrd.equals(stopWords[i])) {
                    ok = false;
                    break;
                }
            }
            if (ok) {store.push(wrd);}
        }

        String[] out = new String[store.size()];
        store.copyInto(out);
        return out;
    }

    static private String[] stopWords = {
        "of",
        "and",
        "by",
        "in",
        "nos",
        "on",
        "the",
        "to",
        "with",
        "for",
    };

    /**
     * Shared across calls and guarded by synchronized blocks on themselves.
     */
    private PreparedStatement wordlistQuery;
    private PreparedStatement normlistQuery;
}
