/*
 * Turns free text into a sorted list of normalized words, or into search terms. words() blanks
 * punctuation and drops stop words. normalize() maps each word through a wordlist lookup and then
 * a normlist lookup, with suffix rules as fallback. sortWords() orders the result by collation.
 * The two prepared statements are built once and shared by all callers, each used under its own
 * lock.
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

public class Norm183c implements Norm {

    /**
     * The connection must stay open while this object is used, since every normalize call executes
     * both statements.
     */
    public Norm183c(Connection conn) throws SQLException {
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
        // Options are read as flag/value pairs: only the first -s string is kept, -ip sets the
        // database host, and a flag with no value after it ends parsing.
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
            norm = new Norm183c(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Without -s, each line of standard input is printed as input|result until end of input or
        // the first failure.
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
            // Setting the parameter, executing and reading must share one lock, or another thread
            // could replace the parameter in between.
            synchronized(wordlistQuery) {
                wordlistQuery.setString(1, s1);
                ResultSet rs = wordlistQuery.executeQuery();
                // Only the first row counts; with none, the lowercased word goes on unchanged.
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
                    // Only when normlist has no row, at most one rule fires, "ies" before "s":
                    // babies -> baby, cats -> cat, fungi -> fungus, criteria -> criterion.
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

            return s1.trim();
        } catch(SQLException t) {
            // Only the SQLException's text is carried into the thrown exception.
            throw new MetaphraseServerException(t.toString());
        }
    }

    /**
     * With no table rows, "The Cats of Rome" splits to cats, rome, normalizes to cat, rome and
     * returns "cat rome"; input of only punctuation or stop words gives "".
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
        // Each key is computed once so the O(n^2) exchange sort compares keys cheaply; order
        // follows the default locale, duplicates stay, and the input array is not reordered.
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
                    // The 's' is blanked only after a letter or digit and at the end of a word,
                    // and the apostrophe is blanked below, so "john's car" gives john, car.
                    if (i>0  && Character.isLetterOrDigit(str_c[i-1]) &&
                        i+1<str_c.length && str_c[i+1] == 's' &&
                        (i+2 == str_c.length || !Character.isLetterOrDigit(str_c[i+2]))) {
                        str_c[i+1] = ' ';
                    }
                }

                // when searching, keep a '.' that ends a word
                if (search && str_c[i] == '.') {
                    // Only in search mode does a dot ending a word survive, so "st. louis" gives
                    // st., louis; a dot with a letter after it, as in "u.s", is blanked.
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
        // The Stack is just an ordered list; copyInto keeps push order, so words stay in input
        // order.
        Stack store = new Stack();
        while (st.hasMoreTokens()) {
            String wrd = st.nextToken();
            String wrd_lower = wrd.toLowerCase();

            ok = true;
            // Whole-token exact match; empty or all-punctuation input yields a zero-length array.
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
     * Built by the constructor and shared by every caller; each is used only inside a block
     * synchronized on itself.
     */
    private PreparedStatement wordlistQuery;
    private PreparedStatement normlistQuery;
}
