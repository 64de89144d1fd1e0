/*
 * Normalizes free text into a sorted word list and splits text into search terms. words()
 * tokenizes the text, blanking punctuation and removing stop words. normalize() then rewrites each
 * word via the wordlist table, then the normlist table, falling back to suffix rules. sortWords()
 * puts the results in collation order. Both prepared statements are created once and shared, so
 * each is locked while in use.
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

public class Norm183d implements Norm {

    /**
     * Both statements take the lowercased word as their one parameter and need this connection to
     * stay open for every later normalize call.
     */
    public Norm183d(Connection conn) throws SQLException {
        wordlistQuery =
            conn.prepareStatement("SELECT normword "  +
                                  "FROM wordlist  " +
                                  "WHERE norm_ndx = ?");

        normlistQuery =
            conn.prepareStatement("SELECT normword "  +
                                  "FROM normlist  " +
                                  "WHERE norm_ndx = ?");
    }

    //----------------------------------------------
    // TESTING
    //----------------------------------------------

    public static void main(String[] args) {
        // Arguments are consumed two at a time: -s names the string to normalize (later -s values
        // are ignored), -ip names the host, and parsing stops at a flag lacking a value or at a
        // non-flag.
        String host="";
        String s1 = null;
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
            norm = new Norm183d(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // A -s string is printed once; otherwise standard input is processed line by line, each
        // printed as input|result, until it ends or a call fails.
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
            // The shared statement's parameter, execution and row read stay under one lock so
            // concurrent callers cannot mix their words.
            synchronized(wordlistQuery) {
                wordlistQuery.setString(1, s1);
                ResultSet rs = wordlistQuery.executeQuery();
                // The first row, if any, replaces the word before the normlist lookup.
                if (rs.next()) {
                    s1 = rs.getString("normword");
                }
            }
            synchronized(normlistQuery) {
                normlistQuery.setString(1, s1);
                ResultSet rs = normlistQuery.executeQuery();
                if (rs.next()) {
                    s1 = rs.getString("normword");
                } else {
                    // Suffix fallback, used only without a normlist row and checked in this order:
                    // flies -> fly, dogs -> dog, alumni -> alumnus, phenomena -> phenomenon; an
                    // empty word is left alone.
                    if (s1.endsWith("ies")) {
                        s1 = s1.substring(0,s1.length()-3);
                        s1 = s1 + "y";
                    } else if (s1.endsWith("s")) {
                        s1 = s1.substring(0,s1.length()-1);
                    } else if (s1.endsWith("i")) {
                        s1 = s1.substring(0,s1.length()-1) + "us";
                    } else if (s1.endsWith("a")) {
                        s1 = s1.substring(0,s1.length()-1) + "on";
                    }
                }
            }

            // trim also removes whitespace from a fetched normword.
            return s1.trim();
        } catch(SQLException t) {
            throw new MetaphraseServerException(t.toString());
        }
    }

    /**
     * Joins normalized words with single spaces: with no table rows, "Dogs and Cats" gives dogs,
     * cats, then dog, cat, sorted as "cat dog"; no words give "".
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
        // Keys are built once per word so each comparison in the O(n^2) exchange sort is a key
        // compare; duplicates are kept, and a new array is returned.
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
                    // Only an 's' that follows an apostrophe after a letter or digit and ends the
                    // word is blanked; the apostrophe itself is blanked at the end of the loop, so
                    // "ann's" becomes ann.
                    if (i>0  && Character.isLetterOrDigit(str_c[i-1]) &&
                        i+1<str_c.length && str_c[i+1] == 's' &&
                        (i+2 == str_c.length || !Character.isLetterOrDigit(str_c[i+2]))) {
                        str_c[i+1] = ' ';
                    }
                }

                // when searching, keep a '.' that ends a word
                if (search && str_c[i] == '.') {
                    // Search mode keeps a word-final dot, so "dr. who" yields dr., who, while
                    // "a.b" still splits into a, b.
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
        // Used as a list; copyInto copies from the bottom, preserving token order.
        Stack store = new Stack();
        while (st.hasMoreTokens()) {
            String wrd = st.nextToken();
            String wrd_lower = wrd.toLowerCase();

            ok = true;
            // A token is dropped only on an exact match; empty input gives an empty array.
            for (int i=0; i<stopWords.length; i++) {
                if (wrd_lower.equals(stopWords[i])) {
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
     * Created once by the constructor; every use is synchronized on the statement itself.
     */
    private PreparedStatement wordlistQuery;
    private PreparedStatement normlistQuery;
}
