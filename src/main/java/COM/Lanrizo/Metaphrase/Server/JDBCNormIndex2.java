/*
 * Indexes normalized terms in a JDBC table and searches that table on background threads. The Norm
 * splits each term into words, which are joined into a key such as "a$ b$" and stored with their
 * CUI, LUI and word count, plus one rotated copy of the key per space. A separate normfreq table
 * counts how often each word occurs. A per-word-count cache of prefix counts is loaded from, and
 * rebuilt into, the table named after the index with a "_freq" suffix; it lets optNormKey put the
 * rarest prefix first in LIKE patterns. Searches run in MatchSearch threads that borrow pooled
 * statements on the match connection, while inserts and removals are serialized on the index.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.LatinMap;
import COM.Lanrizo.Metaphrase.Editor.CodeFactory;
import COM.Lanrizo.Metaphrase.Editor.MetaphraseEditorException;
import COM.Lanrizo.Metaphrase.MetaphraseException;
import COM.Lanrizo.ResourcePool;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.CollationKey;
import java.text.Collator;
import java.util.BitSet;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Single statements such as insertStmt and the frequency statements are shared by every caller, so
 * put and remove hold this instance's lock. Search threads take their statements from the pools
 * instead.
 */
public class JDBCNormIndex2 implements NormIndex {
	private Norm norm;
	private String freqTableDef;
	private static final boolean debug = false;
	private long startTime= 0L;

	/**
	 * Supplies a new LUI code when a key has no existing row.
	 */
	private CodeFactory codeFactory;

	/**
	 * Shared spelling index that MatchSearch asks for suggestions when spellCheck is on and a word
	 * has no frequency.
	 */
	private static final SpellIndex spellIndex=SpellIndex.instance();	// FIXME: Hardcoded

	private String tableName;
	/**
	 * Largest word count that gets its own cnt value and its own cache bucket; longer keys use cnt
	 * -1.
	 */
	private int maxWc;

	/**
	 * writeConn carries inserts, deletes, frequency updates and the commit after a rebuild.
	 * readConn carries the single-shot selects and the cache load. matchConn carries the pooled
	 * search statements.
	 */
	private Connection writeConn;
	private Connection readConn;
	private Connection matchConn;
	/**
	 * A statement popped by queryStmt() or countStmt() is pushed back once its result set is
	 * closed; a new one is prepared when the pool is empty.
	 */
	private ResourcePool queryPool;
	private ResourcePool countPool;

	/**
	 * Both strings take cnt as parameter 1 and a LIKE pattern as parameter 2.
	 */
	String queryStmtString;
	String countStmtString;
	/**
	 * Only used to number the trace lines printed when a pooled statement is prepared.
	 */
	int numQueryStmts, numCountStmts;

	private PreparedStatement
		insertStmt,
		selCodeLuiStmt, delCodeLuiStmt,
		selCodeStmt, delCodeStmt,
		selFreqStmt, insertFreqStmt, delFreqStmt, incrementFreqStmt, decrementFreqStmt;

	/**
	 * Normalized form of "other", computed once so pseudoStop can compare normalized words against
	 * it.
	 */
	private String otherNormForm;


	/**
	 * Minimum row count a prefix needs before cacheFrequencies stores it.
	 */
	private int freqCacheLimit = 250;
	/**
	 * Index 1..maxWc is the word count, and slot 0 holds the cnt -1 bucket. Keys are prefixes
	 * ending in '%' mapped to Integer counts.
	 */
	private Dictionary[] freqCache;
	/**
	 * Characters appended one at a time to a prefix by cacheFrequencies; index 0 is the word-end
	 * marker '$'.
	 */
	private char[] freqSearchChars="$eaiotnrlcspmhduybgfvx1234w50kz6jq789".toCharArray();

   /**
    * Loads the Norm class by name and prepares every fixed statement. It then fills the frequency
    * cache, creating the _freq table when reading it fails.
    */
   public JDBCNormIndex2(
         String normClassName,
         CodeFactory codeFactory,
         Connection readConn,
         Connection matchConn,
         Connection writeConn,
         String tableName, int maxWc, String freqTableDef)
         throws SQLException, MetaphraseException {
		try {
			
			 System.out.println("Constructing JDBCNormIndex2"); 
			 		 
			 Constructor constructor = null;
			 Class normClass = Class.forName(normClassName);
			 // A constructor taking a Connection is tried first so the Norm can read from the
			 // database; any failure there falls back to the no-argument constructor.
			 try {
				 Class param = Class.forName("java.sql.Connection");
				 constructor = normClass.getConstructor(new Class[] {param});
				 norm = (Norm) constructor.newInstance(new Object[] {readConn});
			 }
			 catch (Exception e2) {
				 e2.printStackTrace();  // Constructor with connection not found
				 // try default constructor
				 norm = (Norm)normClass.newInstance(); // default constructor
			 }
			 
			otherNormForm = norm.normalize("other");
		} catch(Exception e) {
			e.printStackTrace();
			throw new MetaphraseServerException(e.toString());
		}
		this.codeFactory = codeFactory;
		this.tableName = tableName;
		this.maxWc = maxWc;
		this.readConn = readConn;
		this.matchConn = matchConn;
		this.writeConn = writeConn;
		this.freqTableDef=freqTableDef;

		queryPool = new ResourcePool();	// Shared by all MatchSearch's
		countPool = new ResourcePool(); // Likewise
		// cnt picks the word-count bucket, and LIKE allows '%' prefixes. The offset column tells
		// lookupLong which rotation matched.
		queryStmtString= "SELECT cui,lui,normkey,offset FROM " + tableName + " WHERE cnt = ?  AND normkey LIKE ? "; 
		countStmtString= "SELECT count(*) FROM " + tableName + " WHERE cnt = ?  AND normkey LIKE ? "; 
		
		// Parameter order is cui, lui, cnt, normkey, offset. put binds the first three once per
		// term, and insert() fills the last two for each rotation.
		insertStmt= writeConn.prepareStatement("INSERT INTO " + tableName + "(cui,lui,cnt,normkey,offset) VALUES(?,?,?,?,?)");
		
		
		// offset=0 selects only the unrotated key, one row per stored term, so the words of each
		// term are decremented once.
		selCodeLuiStmt= readConn.prepareStatement("SELECT normkey FROM " + tableName + " WHERE cui = ? AND lui = ?  AND offset=0");
		delCodeLuiStmt= writeConn.prepareStatement("DELETE " + tableName + " WHERE cui = ? AND lui = ?");
		selCodeStmt= readConn.prepareStatement("SELECT normkey FROM " + tableName + " WHERE cui = ?  AND offset=0");
		
		// Removes the keys of the CUI together with all their rotations.
		delCodeStmt= writeConn.prepareStatement("DELETE " + tableName + " WHERE cui = ?");
	    
		selFreqStmt= readConn.prepareStatement("SELECT freqcnt FROM normfreq  WHERE name = ?");
		// A new word row starts at count 1; incrementFreq runs this only when its UPDATE touched
		// no row.
		insertFreqStmt= writeConn.prepareStatement("INSERT INTO normfreq(name,freqcnt) VALUES(?,1)");
		incrementFreqStmt= writeConn.prepareStatement("UPDATE normfreq SET freqcnt=freqcnt+1 WHERE name=?");
		decrementFreqStmt= writeConn.prepareStatement("UPDATE normfreq SET freqcnt=freqcnt-1 WHERE name=?");
		
		// Deletes only a row whose count is 1, so decrementFreq can tell a removal from a
		// decrement by the update count.
		delFreqStmt= writeConn.prepareStatement("DELETE FROM normfreq WHERE name =?  AND freqcnt=1");

		
		// With rebuild true, an empty frequency table triggers rebuildFreqCache.
		try {
			loadFreqCache(true);
		}
		catch (SQLException e) {
			// The frequency table is missing: create it and load again
			Statement stmt= writeConn.createStatement();
			// freqTableDef supplies the column list; loadFreqCache reads columns 1 to 3 as word
			// count, prefix and count.
			stmt.executeUpdate("CREATE TABLE " + tableName + "_freq " + freqTableDef);
			System.out.println(
					"Created table " + tableName + "_freq");
			// The new table is empty, so this second load runs a full rebuild.
			loadFreqCache(true);
		}
	}

	/**
	 * Get the LUI of the normalized form of a term, or null if there is none.
	 */
	public String LUI(String text) throws MetaphraseException {
		// The key carries no '%', so the LIKE below is matched against the whole key.
		String[] normWords = norm.normalizedWords(text);
		String normKey = indexString(normWords);
		String lui=null;

		try {
			PreparedStatement queryStmt = queryStmt();
			queryStmt.setInt(1, wc(normWords));
			queryStmt.setString(2, normKey);
			ResultSet resultSet = queryStmt.executeQuery();
			// When several CUIs share the key, only the first row's LUI is returned.
			if (resultSet.next())
				lui = resultSet.getString(2);
			resultSet.close();
			queryPool.push(queryStmt);
			return lui;
		}
		catch (SQLException e) {
			throw new MetaphraseServerException(e.toString());
		}
	}

	
	/* ==========Recursively store the counts of prefixes that occur at least freqCacheLimit times========== */
	boolean cacheFrequencies(int wc, PreparedStatement insertFreq, PreparedStatement countStmt,String prefix, int freq)
	throws SQLException, MetaphraseException {
		// Tries each character after the prefix, stores every extension with at least
		// freqCacheLimit rows and recurses into it. Each count is subtracted from freq, and the
		// scan stops once the remaining rows cannot reach the limit. Example with a limit of 250
		// and freq 1000: extensions counted 600 and 300 leave 100, so the loop returns before the
		// third character. The top call passes Integer.MAX_VALUE, so it tries every character.
		int i,f;
		System.out.println(">cacheFreq "+wc+", \""+prefix+"\"");
		// After a word separator "$ ", index 0 is skipped so '$' is not appended directly after
		// the space.
		for (i=(prefix.endsWith(" ")) ? 1:0; i<freqSearchChars.length; i++) {
			f= getCount(prefix+freqSearchChars[i]+'%', countStmt);
			if (f>=freqCacheLimit) {
				// Column 2 is the prefix and column 3 its count; column 1 was bound to wc by
				// rebuildFreqCache.
				insertFreq.setString(2, prefix+freqSearchChars[i]);
				insertFreq.setInt(3, f);
				insertFreq.executeUpdate();
				// Extending with '$' adds the separator space as well, so the recursion moves into
				// the next word of the key: "ab" continues as "ab$ ".
				cacheFrequencies(wc,insertFreq,countStmt,(i==0) ? prefix+"$ " :prefix+freqSearchChars[i] ,f);
			}
			freq-=f;
			if (freq< freqCacheLimit)
				return false;
		}
		// Both exits of this method return false.
		return false;
	}

	/**
	 * Reuses a pooled count statement or prepares a new one. The caller binds cnt and must push
	 * the statement back.
	 */
	private final PreparedStatement countStmt() throws SQLException {
		PreparedStatement countStmt= (PreparedStatement) countPool.pop();
		if (countStmt==null) {
			System.out.println( ">>Constructing countStmt "+(++numCountStmts));
			countStmt=matchConn.prepareStatement(countStmtString);
		}
		return countStmt;
	}

	protected void decrementFreq(String normWord)
	throws SQLException, MetaphraseException {
		
		//Note: Statement must have one and only one JDBC parameter marker per SQL statement
		// Assume either
		//	1..Statement deletes all entries with freqcnt=1
		// 	2.-Statement decrements if freqcnt>1
		//	Only one of the statements will succeed
		
		int cntr;
        
		delFreqStmt.setString(1,normWord);
        cntr = delFreqStmt.executeUpdate();
        
		// More than one deleted row means the word was stored twice.
		if (cntr > 1)
			throw new MetaphraseServerException("Found duplicate (\"" + normWord + "\") in normFreq");
		if (cntr ==1) 
            return;  // Done if we deleted.
		
        // Reached when no row with count 1 existed. A word with no row at all updates nothing.
        decrementFreqStmt.setString(1,normWord);
		decrementFreqStmt.executeUpdate();

	}
	
	protected void decrementFreqs(String normKey)
	throws SQLException, MetaphraseException {
		// Splitting on both space and '$' turns "a$ a$ b$" into a, a, b. Adjacent repeats are
		// decremented once, matching how put increments.
		StringTokenizer st=new StringTokenizer(normKey," $");	// $ optional, separates head and modifiers
		String lastWord = st.nextToken();
		decrementFreq(lastWord);
		while (st.hasMoreTokens()) {
			String nextWord = st.nextToken();
			if (!nextWord.equals(lastWord)) {
				decrementFreq(nextWord);
				lastWord = nextWord;	
			}
		}
	}

	protected int frequency(String normWord) throws SQLException {
		int ret=0;
		// Synchronized because search threads and editor calls share this one statement. A missing
		// word yields 0.
		synchronized(selFreqStmt){
			selFreqStmt.setString(1,normWord);
			ResultSet rs=selFreqStmt.executeQuery();
			if (rs.next())
				ret=rs.getInt(1);
			rs.close();
		}
		return ret;
	}

	/* ==========Word count must be valid, prefix should end with '%'========== */
	private final int getCount(int wc, String prefix) throws SQLException, MetaphraseException {
		// Throws when the first '%' is not the last character, which includes a non-empty prefix
		// with no '%' at all.
		if (prefix.indexOf('%') < prefix.length() -1 ) {
			throw new MetaphraseServerException(
			"Bad segment in JDBCNormIndex2.getCount(int, java.lang.String)"
			);
		}
		// cnt -1 shares slot 0.
		Integer count = (Integer) freqCache[(wc == -1) ? 0 : wc].get(prefix);
		
		if (count == null) {
			// Only the cnt -1 bucket falls back to a live count. A miss in a fixed bucket is
			// reported as 1, so optNormKey treats that prefix as rare.
			if (wc == -1) {
				PreparedStatement countStmt= countStmt();
				countStmt.setInt(1,wc);
				int count2 = getCount(prefix, countStmt);
				countPool.push(countStmt);
				count = new Integer( count2 );
			}
			else 	count= new Integer(1);	// FIXME?
		}
		return count.intValue();
	}

	/**
	 * Runs the count with the cnt value the caller has already bound; no row gives 0.
	 */
	private final int getCount(String prefix, PreparedStatement countStmt) throws SQLException, MetaphraseException {
		if (prefix.indexOf('%') < prefix.length() -1 ) {
			throw new MetaphraseServerException(
			"Bad segment in JDBCNormIndex2.getCount(java.lang.String)");
		}
		countStmt.setString(2, prefix);
		ResultSet rs=countStmt.executeQuery();
		if (! rs.next() ) {
			rs.close();
			return 0;
		}
		int ret=rs.getInt(1);
		rs.close();
		return ret;
	}


	protected void incrementFreq(String normWord)
	throws SQLException, MetaphraseException {
		// Runs the UPDATE first. One row means done, more than one is a duplicate, and zero means
		// the word is new and is inserted at count 1.
		int cntr;
		
		incrementFreqStmt.setString(1,normWord);
		cntr = incrementFreqStmt.executeUpdate();
		
		if (cntr>1)
			throw new MetaphraseServerException("Found duplicate (\"" + normWord + "\") in normFreq");
		if (cntr==1) return;
		insertFreqStmt.setString(1,normWord);
		insertFreqStmt.executeUpdate();
	}

	/**
	 * Joins words with "$ " and closes with '$': {"a","b"} gives "a$ b$". The array must have a
	 * first element.
	 */
	protected String indexString(String[] normWords) {
		StringBuffer buf = new StringBuffer(normWords[0]);
		for (int i = 1; i < normWords.length; ++i)
			buf.append("$ ").append(normWords[i]);
		buf.append('$');
		return buf.toString();
	}

	/**
	 * Relies on put having bound cui, lui and cnt; only normkey and offset change per rotation.
	 */
	void insert(String normKey, int offset) throws SQLException {
		insertStmt.setString(4, normKey);
		insertStmt.setInt(5, offset);
		insertStmt.executeUpdate();
	}
	
	/** An empty table starts a rebuild only when rebuild is set. */
	private void loadFreqCache(boolean rebuild) throws SQLException, MetaphraseException {
		long cacheTime=System.currentTimeMillis();
		System.out.print("Loading frequency cache...");
		// New dictionaries replace the old cache, so a reload drops prefixes that are no longer
		// stored.
		freqCache =new Dictionary[maxWc+1];
		int i;
		for (i=0; i<freqCache.length; i++)
			freqCache[i]=new Hashtable();
		Statement stmt=readConn.createStatement();
		
		String selStr =  "SELECT * FROM " + tableName + "_freq";
		
		ResultSet rs=stmt.executeQuery(selStr);
		// An empty table leaves every bucket empty. With rebuild false the cache stays empty,
		// which keeps rebuildFreqCache from calling itself again.
		if (!rs.next()) {// We have no freq data, rebuild
			rs.close();
			stmt.close();
			if (rebuild) rebuildFreqCache();
			return;
		}
		boolean more=true;
		while (more) {
			int wc=rs.getInt(1);
			// Stored prefixes lack '%', so it is appended here to form the keys getCount looks up.
			freqCache[(wc==-1) ? 0 : wc].put(rs.getString(2) + '%', new Integer(rs.getInt(3)));
			more=rs.next();
		}
		rs.close();
		stmt.close();
		System.out.println("done. (" + (System.currentTimeMillis()-cacheTime) + " ms)");
	}

	/**
	 * Builds a LIKE pattern from segments that each end in '%'. While the lead's count exceeds 20,
	 * a later, rarer segment becomes the new lead and the earlier ones move behind it. With counts
	 * w1=100, w2=50, w3=80 the result is "w2 w3 w1". The stored rotations let such a reordered key
	 * still match.
	 */
	private final String optNormKey(String[] sortedWords, int wc) throws SQLException, MetaphraseException {
		StringBuffer normKeyBuff = new StringBuffer();	// One per call, as searches run on their own threads
		int i, f, lastF;
		String tail="";
		lastF=getCount(wc,sortedWords[0]);
		normKeyBuff.append(sortedWords[0]);
		for (i=1; i<sortedWords.length ;i++) {
			String sortedWord = sortedWords[i];
			// Reordering happens only while the current lead counts more than 20 rows; otherwise
			// later segments are simply appended. With w1=10 the result stays "w1 w2 w3".
			if (lastF>20 && (f=getCount(wc, sortedWord))<lastF) {
				lastF=f;
				// Earlier runs move into tail, each with a leading space, and follow the final
				// lead run in the result.
				tail = tail + " " + normKeyBuff;
				normKeyBuff.setLength(0);
			}
			else
				normKeyBuff.append(' ');
			normKeyBuff.append(sortedWord);
		}
		normKeyBuff.append(tail);		/* Pseudo-staircase for performance */
		return normKeyBuff.toString();
	}

	/**
	 * Decide if a normalized word qualifies as a stop word for the purpose of
	 * stop-word removal at search time.
	 */
	private final boolean pseudoStop(String normWord) {
		/*
		 * Stop-words:
		 * 	-- "or"
		 *	-- "other"
		 *	-- numbers
		 * A search chunk's word-end '$' is not part of the word.
		 */
		if (normWord.endsWith("$")) normWord=normWord.substring(0, normWord.length()-1);
		// The comparison uses otherNormForm because the word here is already normalized.
		if ((normWord.equals("or")) ||
		(normWord.equals(otherNormForm))) return true;
		// Needs a non-empty word. "42$" becomes "42" and counts as a stop word, while "4b" does
		// not.
		if (Character.isDigit(normWord.charAt(0))) {
			int i, nChars = normWord.length();
			for (i = 1; i < nChars; ++i) {
				if (!Character.isDigit(normWord.charAt(i))) return false;
			}
			// All digits: a number
			return true;
		}
		return false;
	}

	/**
	 * Normalizes and keys the text, then stores it under cui; SQL errors become
	 * MetaphraseEditorException.
	 */
	public String put(String normWords, String cui) throws MetaphraseException {
		try {
			String[] normWordArray= norm.normalizedWords(normWords);
			return put(normWordArray, indexString(normWordArray), cui);
		}
		catch (SQLException e) {
			e.printStackTrace();
			throw new MetaphraseEditorException(e.toString());
		}
	}

	/**
	*  Bulk index a term+CUI pair from the editor.
	*/
	public String put(String normWords, String cui, Dictionary normKeys)
	throws MetaphraseException {
		try {
			String[] normWordArray= norm.normalizedWords(normWords);
			String normKey= indexString(normWordArray);
			String lui=null;
			// normKeys is the caller's map of keys already written in this bulk run; a hit returns
			// without touching the database.
			if ((lui = (String) normKeys.get(normKey))!=null) // Avoid unnecessary writes
				return lui;
			lui= put(normWordArray, normKey, cui);
			// Records the LUI so later terms with the same key reuse it.
			normKeys.put(normKey, lui);
			return lui;
		}
		catch (SQLException e) {
			e.printStackTrace();
			throw new MetaphraseEditorException(e.toString());
		}
	}

	private String put(String[] normWordArray, String normKey, String cui)
	throws SQLException, MetaphraseException {
	    // Finds or creates the LUI for the key, writes the key and its rotations under cui, and
	    // then raises the word frequencies.
	    String lui = null;
		synchronized(this) {	// Ensure insertions are serialized
			PreparedStatement queryStmt= queryStmt();
			queryStmt.setInt(1, wc(normWordArray)); // cnt
			queryStmt.setString(2, normKey);
			ResultSet rs = queryStmt.executeQuery();
			// Get an LUI that corresponds to the CUI
			if (rs.next()) {
				// The first row's LUI is kept even when its CUI differs, so a new CUI with the
				// same key joins that LUI.
				lui = rs.getString(2);	// If someone else inserted it.
				if (rs.getString(1).equals(cui)) { // In the rare case the norms for two semantic types conflict,
					// non-deterministic outcome FIXME?
					rs.close();
					queryPool.push(queryStmt);
					return lui;
				}
				// If any existing row already belongs to cui, nothing is written and its LUI is
				// returned.
				while (rs.next()) {
					if (rs.getString(1).equals(cui)) {
						rs.close();
						queryPool.push(queryStmt);
						return lui;
					}
				}
			}
			else {
				lui = codeFactory.newCode("LUI");	// Generate a new code
			}

			// Insert the strings (both the normal form and its rotations)
			// that represent the LUI
			rs.close();
			queryPool.push(queryStmt);
			int offset=0;
			insertStmt.setString(1, cui);
			insertStmt.setString(2, lui);
			insertStmt.setInt(3, wc(normWordArray));
			String rotated;
			// Offset 0 is the key as built; offset n is the rotation that starts after the n-th
			// space. For "a$ b$ c$" the rows are "a$ b$ c$" (0), "b$ c$ a$" (1) and "c$ a$ b$"
			// (2), which lookupLong puts back in order by offset.
			insert(normKey, offset);
			int spaceIndex= normKey.indexOf(' ');
			// One rotation per space
			while (spaceIndex >= 0) {
				rotated=
					normKey.substring(spaceIndex + 1) + ' ' + normKey.substring(0, spaceIndex);
				insert(rotated, ++offset);
				spaceIndex= normKey.indexOf(' ', spaceIndex + 1);
			}
			// Now update frequencies
			incrementFreq(normWordArray[0]);
			for (int i = 1 ; i < normWordArray.length; ++i) {
				if (!normWordArray[i].equals(normWordArray[i-1]))
					incrementFreq(normWordArray[i]);
			}
			return lui;
		}
	}

	/**
	 * Same pooling as countStmt, for the query that returns cui, lui, normkey and offset.
	 */
	private final PreparedStatement queryStmt() throws SQLException {
		PreparedStatement queryStmt= (PreparedStatement) queryPool.pop();
		if (queryStmt == null) {
			System.out.println( ">>Constructing queryStmt "+( ++numQueryStmts));
			queryStmt = matchConn.prepareStatement(queryStmtString);
		}
		return queryStmt;
	}

	/**
	 * Truncates the _freq table and recounts prefixes for each word count 1..maxWc, then for the
	 * cnt -1 bucket. It then commits and reloads the cache.
	 */
	public void rebuildFreqCache() throws SQLException, MetaphraseException {
		truncateTable(writeConn, tableName + "_freq");
		PreparedStatement insertFreq= writeConn.prepareStatement(
				"INSERT INTO " + tableName + "_freq values(?,?,?)");
		PreparedStatement countStmt= countStmt();
		for (int wc=1; wc<=maxWc; wc++)
			rebuildFreqCache(wc, wc, insertFreq, countStmt);
		rebuildFreqCache(-1, 0, insertFreq, countStmt);
		insertFreq.close();
		countPool.push(countStmt);
		writeConn.commit();
		loadFreqCache(false);	// Reload; what the rebuild left empty stays empty
	}

	void rebuildFreqCache(int wc, int i, PreparedStatement insertFreq, PreparedStatement countStmt)
	throws SQLException, MetaphraseException {
		// Binds wc on both statements once, so every row that cacheFrequencies counts or inserts
		// uses it.
		insertFreq.setInt(1, wc);
		countStmt.setInt(1, wc);
		cacheFrequencies(wc,insertFreq,countStmt, "", Integer.MAX_VALUE);
	}

	/**
	 * Shares this instance's monitor with put, so removals and insertions do not interleave.
	 */
	public synchronized void remove(String cui) throws MetaphraseException {
		// Remove the CUI -> LUI mapping

		try {
			// selCodeStmt returns one offset-0 key per stored term of the CUI. Each term's words
			// are decremented before all rows, rotations included, are deleted.
			selCodeStmt.setString(1, cui);
			ResultSet rs= selCodeStmt.executeQuery();
			if (!rs.next()) {
				rs.close();
				throw new MetaphraseEditorException("No normKeys for " + cui);
			}
			decrementFreqs(rs.getString(1));
			while (rs.next())
				decrementFreqs(rs.getString(1));
			rs.close();
			delCodeStmt.setString(1, cui);
			delCodeStmt.executeUpdate();
		}
		catch (SQLException e) {
			e.printStackTrace();
			throw new MetaphraseEditorException(e.toString());
		}
		return;
	}

	public synchronized void remove(String cui, String lui)
	throws MetaphraseException {
		// Remove the CUI -> LUI mapping
		try {
			// Exactly one offset-0 key is expected; its words are decremented before the check for
			// a second row.
			selCodeLuiStmt.setString(1, cui);
			selCodeLuiStmt.setString(2, lui);
			ResultSet rs= selCodeLuiStmt.executeQuery();
			if (!rs.next()) {
				rs.close();
				throw new MetaphraseEditorException("No normKey for " + cui + ", " + lui);
			}
			
			decrementFreqs(rs.getString(1));
			if (rs.next()) {
				rs.close();
				throw new MetaphraseEditorException("More than one normKey for " + cui
						+ ", " + lui);
			}
			rs.close();
			delCodeLuiStmt.setString(1, cui);
			delCodeLuiStmt.setString(2, lui);
			delCodeLuiStmt.executeUpdate();
		}
		catch (SQLException e) {
			e.printStackTrace();
			throw new MetaphraseEditorException(e.toString());
		}
		return;
	}

	/**
	 * Starts a MatchSearch thread and returns at once; results and failures reach the caller
	 * through matchBuffer.
	 */
	public void search(String query, MatchBuffer matchBuffer,
			SearchSpec searchSpec) throws MetaphraseException {
			MatchSearch matchSearch= new MatchSearch(this, query, matchBuffer, searchSpec);
			matchSearch.start();
			return;
	}

	public void search(String[] query, TermBuffer tb, boolean b, boolean tf) throws MetaphraseException{
		throw new MetaphraseServerException("Not yet implemented");
	}


	private static void truncateTable(Connection writeConn, String tableName)
	throws SQLException {
		try {
			writeConn.createStatement()
			.executeUpdate("TRUNCATE TABLE " + tableName + " REUSE STORAGE");
		}
		catch (SQLException e) {
			// Prints the message, SQL state and vendor error code, then rethrows.
			System.out.println(e.getMessage());
			System.out.println(e.getSQLState());
			System.out.println(e.getErrorCode());
			throw e;
		}
	}

	/**
	 * With maxWc 5, a 3-word term maps to cnt 3 and a 7-word term maps to cnt -1, the shared
	 * bucket for long keys.
	 */
	private final int wc(String[] normWordArray) {
		return (normWordArray.length <= maxWc) ? normWordArray.length : -1;
	}





	
	/**
	 * One thread per query. It turns the query into chunks of alternative normalized words, looks
	 * up combinations of chunks and reports matches into matchBuffer. A negative count from
	 * matchBuffer ends the search.
	 */
	private static final class MatchSearch extends Thread {
		private final JDBCNormIndex2 outer;
		/**
		 * One row per query chunk: a single word or prefix, or several spelling suggestions.
		 */
		private final String[][] chunks;
		/**
		 * Bit i set means chunk i takes part in the current combination. The set is copied before
		 * further changes once it may have been passed on.
		 */
		private BitSet chunkFlags;
		private final MatchBuffer matchBuffer;
		private final boolean shortSearch, byScore, groupMatches, spellCheck,
				conservativeMatch, termCompletion; // various search options
		private String[] normWords; // current normalized words
		private String[] sortedWords; // current sorted words
		/**
		 * Keys already reported for the current combination: cui+lui for single matches, cui alone
		 * under groupMatches.
		 */
		private Vector seen;
		private Stack scoreStack= new Stack();	/* Scores in ascending order, the highest on top */
		/* Key: Float (score), value: Vector of saved matches and saved searches */
		private Dictionary saves = new Hashtable();
		/**
		 * Chunk indices ordered from fewest to most rows matching the chunk's word; filled by
		 * initLookupLong.
		 */
		private int[] byLongFreq=null;
		private int[] sortedInd=null;	/* Indices of chunks, sorted lexical by chunks[x][0] */
		/**
		 * Row counts per chunk over the cnt -1 bucket.
		 */
		private int[] longFreq=null;
		/**
		 * Chunks already queried by lookupLong.
		 */
		private BitSet searchedLong=null;
		/**
		 * Next position in byLongFreq for lookupLong to take.
		 */
		private int nextLong=0;
		/**
		 * Long matches grouped by the exact set of chunks they cover.
		 */
		private Dictionary/* <BitSet, Stack<Object[]>> */ savedLong=null;

		/**
		 * Empty set, used to test whether two BitSets intersect.
		 */
		private final BitSet nullSet= new BitSet();

		MatchSearch(
				JDBCNormIndex2 outer,
				String query,
				MatchBuffer matchBuffer,
				SearchSpec searchSpec
		) throws MetaphraseException {
			super("MatchSearch: \"" + query + "\" " + (new Date()).toString());
			
			this.outer = outer;
			
			try {
				this.matchBuffer = matchBuffer;
				this.shortSearch= searchSpec.shortSearch;
				this.byScore= searchSpec.byScore;
				this.groupMatches= searchSpec.groupMatches;
				this.spellCheck= searchSpec.spellCheck;
				this.conservativeMatch= searchSpec.conservativeMatch;
				this.termCompletion= searchSpec.termCompletion;

				chunkFlags=new BitSet(); // Initially, all chunks exist
				int chunkIndex=0;

				Stack chunkStack=new Stack();
				// Replace Latin-1 chunks with normalized equivalents
				String[] unnormedChunks= outer.norm.searchWords(LatinMap.replaceLatin1(query));
				// Each query word yields at most one chunk, except a normalized form containing
				// spaces, which yields one chunk per word.
				for (int j = 0; j < unnormedChunks.length; ++j){		
					String nextUnnormed= unnormedChunks[j];
					
					// A trailing '.' marks a prefix: the dot is removed, and neither normalization
					// nor '$' is applied, so the chunk matches any word beginning with it.
					if (nextUnnormed.charAt(nextUnnormed.length()-1)=='.'){
						String prefix=nextUnnormed.substring(0,nextUnnormed.length()-1);
						chunkStack.push(new String[]{prefix /* Prefix */});
						chunkFlags.set(chunkIndex++);
						
					}
					
					else {
						nextUnnormed = outer.norm.normalize(nextUnnormed);
						// Handle "cancer of mouth"
						if (nextUnnormed.indexOf(' ') > 0){
							StringTokenizer st= new StringTokenizer(nextUnnormed," ");
							while (st.hasMoreTokens()) {
								String n = st.nextToken();
								chunkStack.push(new String[]{n+'$'});	// Put word boundary in
																		//place of space
								chunkFlags.set(chunkIndex++);
							}
						}
						else if (conservativeMatch ||  (outer.frequency(nextUnnormed) > 0)) {
							chunkStack.push(new String[]{nextUnnormed + '$' /* Word boundary */});
							chunkFlags.set(chunkIndex++);
						}
						else if (spellCheck) {
							// Unknown word: use the known spelling suggestions instead
							String[] suggestions= null;
							try {
								suggestions= spellIndex.suggestions(unnormedChunks[j]);
							}
							catch (Exception e) { // JDBC, SQL, Java, etc.
								e.printStackTrace();
							}
							// No suggestions, or a failure getting them, drops the word.
							if (suggestions== null) continue;
							Stack s= new Stack();
							for (int i=0; i<suggestions.length;i++) {
								// The first null ends the suggestion list.
								if (suggestions[i]==null) break;
								String normSuggestion= outer.norm.normalize(suggestions[i]);
								// Suggestions with no frequency, and repeats, are skipped.
								if ((outer.frequency(normSuggestion) <= 0) || (s.contains(normSuggestion+'$')) )
									continue;
								s.push(normSuggestion + '$');
							}
							String[] x=new String[s.size()];
							// If every suggestion was skipped, the word adds no chunk.
							if (x.length==0) continue;
							s.copyInto(x);
							chunkStack.push(x);
							chunkFlags.set(chunkIndex++);
						}
					} // End nextUnnormed doesn't end with "."
				}	// End for normalizing Latin-1

				// Beyond maxWc chunks, only single exact-word chunks are kept. A prefix chunk
				// throws, and chunks with several suggestions are left out.
				if (chunkStack.size()>outer.maxWc) {	// Sorry, we don't do word completion beyond a fixed number of words
					Enumeration e=chunkStack.elements();
					Stack fixedStack= new Stack();
					while (e.hasMoreElements()) {
						String[] chunk=(String[]) e.nextElement();
						if (chunk.length==1) {
							if (chunk[0].endsWith("$")) {
								fixedStack.push(chunk);
								continue;
							}
							else throw new MetaphraseServerException(
								"Word completion is only supported for queries of "+
								outer.maxWc+" words or less"
							);
						}
					}
					chunkStack=fixedStack;
				}


				chunks= new String[chunkStack.size()][];	// depth x width
				chunkStack.copyInto(chunks);					// of 'chunks'
			}
			catch (SQLException e) {
				e.printStackTrace();
				// The error is handed to matchBuffer first, then thrown to the caller of search.
				matchBuffer.rethrow(e);
				throw new MetaphraseServerException(e.toString());
			}
		}

		/* ---------- Private members ---------- */
		/**
		 * Perform queries for normKey.
		 */
		private int add(String normKey, int wc) throws SQLException, MetaphraseException {
			// Runs the pooled query for one key and reports each row. The score is query words
			// over key words, so 2 words against cnt 3 give 0.667.
			int ret= 0;
			PreparedStatement queryStmt= outer.queryStmt();
			queryStmt.setInt(1, (wc <= outer.maxWc) ? wc : -1); 	// cnt
			queryStmt.setString(2, normKey);
			ResultSet rs= queryStmt.executeQuery();
			Float score= new Float((float) sortedWords.length / wc);
			Vector pending= new Vector();
			while (rs.next()) {
				String cui = rs.getString(1);
				String lui = rs.getString(2);
				// With groupMatches, rows are gathered per CUI and sent as one batch after the
				// loop.
				if (groupMatches)
					collect(cui, lui, pending);
				else if ((ret=add(cui, lui, ret, chunkFlags, score)) < 0) {
					rs.close();
					outer.queryPool.push(queryStmt);
					return ret;
				}
			}
			if (groupMatches && (pending.size() > 0)) {
				String[][] ids= new String[pending.size()][2];
				for (int i= 0; i < pending.size(); i++)
					ids[i]= (String[]) pending.elementAt(i);
				if ((ret= matchBuffer.add(ids, chunkFlags, score)) < 0) {
					rs.close();
					outer.queryPool.push(queryStmt);
					return ret;
				}
			}
			rs.close();
			outer.queryPool.push(queryStmt);
			return ret;
		}

		/**
		 * Reports one match unless cui+lui was already seen, adding matchBuffer's count to sum; a
		 * negative count is returned as it is.
		 */
		private int add(String cui, String lui, int sum, BitSet bitSet, Float score) throws MetaphraseException {
			if (seen.contains(cui + lui)) {	// No dupes, esp useless calls to client
				return sum;
			}
			seen.addElement(cui + lui);
			int n = matchBuffer.add(cui, lui, bitSet, score);
			if (n < 0) {
				return n;
			}
			return sum + n;
		}

		/**
		 * Queries the cnt -1 bucket and reports matches from the best score down. Each score comes
		 * from the matched key's own token count.
		 */
		private int addLong(String normKey) throws SQLException, MetaphraseException {
			BitSet mutChunkFlags;
			// If lookupLong already covered any active chunk, the saved results are reported
			// instead of running a new query.
			if (searchedLong != null) {
				mutChunkFlags=(BitSet) searchedLong.clone();
				mutChunkFlags.and(chunkFlags);
				if (!mutChunkFlags.equals(nullSet)) return addSaved();
			}
			float score,maxScore=0f;
			String lui;
			int ret = 0;
			int sum = 0;
			Stack saves=new Stack();
			PreparedStatement queryStmt= outer.queryStmt();
			queryStmt.setInt(1, -1); 	// -1 = Outside frequency cache bounds
			queryStmt.setString(2, normKey);
			ResultSet rs= queryStmt.executeQuery();
			while (rs.next()) {
				String cui = rs.getString(1);
				lui = rs.getString(2);
				String key= rs.getString(3);
				if (seen.contains(cui+lui)) continue;
				seen.addElement(cui+lui);
				StringTokenizer st= new StringTokenizer(key," ");		// Use space as field separator when mapping remaining search chunks to key, leave $ alone
				// 3 query words against a 6-token key score 0.5.
				score= (float) sortedWords.length / st.countTokens();
				if (score > maxScore)
					maxScore= score;
				saves.push(new Object[] {cui, lui, new Float(score)});
			}
			rs.close();
			outer.queryPool.push(queryStmt);
			if (saves.isEmpty())
				return 0;
			Vector pending= new Vector();
			Enumeration e=saves.elements();
			float byScoreKey, nextScore=0;
			while (e.hasMoreElements()) {
				Object[] match=(Object[]) e.nextElement();
				byScoreKey=((Float) match[2]).floatValue();
				// byScore defers every match to saveMatch. Otherwise only the best score is
				// reported here, and the next lower score is remembered for the tier loop.
				if (byScore) {
					saveMatch(new Object[] {match[0], match[1], chunkFlags}, (Float) match[2]);
					continue;
				}
				else if (byScoreKey==maxScore) {
					if (groupMatches) {
						collect((String) match[0], (String) match[1], pending);
						if ((ret=pending.size()) < 0) return ret;
					}
					else if ((ret=matchBuffer.add((String) match[0], (String) match[1],
							chunkFlags, (Float) match[2])) < 0)	{
						return ret;
					}
					if (!groupMatches && ret>0) sum+=ret;
				}
				else if (byScoreKey<maxScore && byScoreKey>nextScore) {
					nextScore=byScoreKey;
				}
			}
			if (groupMatches && (pending.size() > 0)) {
				String[][] ids= new String[pending.size()][2];
				for (int i= 0; i < pending.size(); i++)
					ids[i]= (String[]) pending.elementAt(i);
				if ((ret= matchBuffer.add(ids, chunkFlags, new Float(maxScore))) < 0)
					return ret;
				if (ret>0) sum+=ret;
			}
			if (byScore) return sum;
			pending.removeAllElements();
			// Lower score tiers follow in descending order; nextScore is the next lower score seen.
			// For 2 query words and keys of 2, 3 and 4 words the tiers are 1.0, 0.667 and 0.5.
			// shortSearch stops once anything was reported.
			while (!(shortSearch && sum>0) && nextScore>0) {
				byScoreKey=nextScore;
				nextScore=0;
				e= saves.elements();
				while (e.hasMoreElements()) {
					Object[] match=(Object[]) e.nextElement();
					score=((Float) match[2]).floatValue();
					if (score==byScoreKey) {
						if (groupMatches) {
							collect((String) match[0], (String) match[1], pending);
							if ((ret=pending.size()) < 0) return ret;
						}
						else if ((ret=matchBuffer.add((String) match[0], (String) match[1],
							chunkFlags, (Float) match[2])) < 0) {
							return ret;
						}
						if (!groupMatches && ret>0) sum+=ret;
					}
					else if (score<byScoreKey && score>nextScore)
						nextScore=score;
				}
				if (groupMatches && (pending.size() > 0)) {
					String[][] ids= new String[pending.size()][2];
					for (int i= 0; i < pending.size(); i++)
						ids[i]= (String[]) pending.elementAt(i);
					if ((ret= matchBuffer.add(ids, chunkFlags, new Float(byScoreKey))) < 0)
						return ret;
					if (ret>0) sum+=ret;
				}
			}
			return sum;
		}

		/** Report the long matches saved for the current chunkFlags. */
		private int addSaved() throws SQLException, MetaphraseException {
			int ret=0, sum=0;
			float score, byScoreKey, nextScore= 0, maxScore= 0f;
			Object[] match;	// Array of cui, lui, match score
			// savedLong is keyed by cover sets, so only entries covering exactly the current
			// chunks are found.
			Stack saves=(Stack) savedLong.get(chunkFlags);	// BitSet -> Stack(Object[])
			if (saves==null) return 0;
			Enumeration e=saves.elements();
			String key;
			while (e.hasMoreElements()) {
				match=(Object[]) e.nextElement();
				key= (String) match[0] + (String) match[1];
				if (seen.contains(key)) {
					continue;
				}
				score= ((Float) match[2]).floatValue();
				// A lower score is marked seen only when the tier loop below reports it.
				if (score==1.0f || byScore) seen.addElement(key);
				if (score>maxScore) {
					nextScore= maxScore;
					maxScore= score;
				}
				else if (score>nextScore) {
					nextScore=score;
				}
				if (score==1.0f) {	// Bypass byScore, etc.
					if ((ret=matchBuffer.add((String) match[0], (String) match[1],
						chunkFlags, (Float) match[2])) < 0)
						return ret;
					sum+=ret;
					continue;
				}
				if (byScore) {
					saveMatch(new Object[] {match[0], match[1], chunkFlags}, (Float) match[2]);
					continue;
				}
			}
			if (byScore) return sum;
			// Without a full match, the tiers start at the best score.
			if (maxScore<1.0f) nextScore=maxScore;
			while (!(shortSearch && sum>0) && nextScore>0) {
				byScoreKey=nextScore;
				nextScore=0;
				e= saves.elements();
				while (e.hasMoreElements()) {
					match=(Object[]) e.nextElement();
					score=((Float) match[2]).floatValue();
					if (score==byScoreKey) {
						key= (String) match[0] + (String) match[1];
						if (seen.contains(key)) {
							continue;
						}
						seen.addElement(key);
						if ((ret=matchBuffer.add((String) match[0], (String) match[1],
							chunkFlags, (Float) match[2])) < 0)
							return ret;
						sum+=ret;
					}
					else if (score<byScoreKey && score>nextScore)
						nextScore=score;
				}
			}
			return sum;
		}

		/**
		 * Keeps only the first LUI seen for each CUI; seen holds the bare cui here.
		 */
		private void collect(String cui, String lui, Vector pending) {
			if (!seen.contains(cui)) {
				pending.addElement(new String[]{cui, lui});
				seen.addElement(cui);
			}
		}
		
		/**
		 * Counts rows for each chunk's first word over the cnt -1 bucket, then orders the chunk
		 * indices by that count.
		 */
		private void initLookupLong() throws SQLException, MetaphraseException {
			searchedLong= new BitSet(chunks.length);
			sortedInd=sortedInd();
			savedLong=new Hashtable();
			PreparedStatement countStmt;
			longFreq=new int[chunks.length];
			int i,max;
			max=0;
			countStmt=outer.countStmt();
			countStmt.setInt(1,-1);
			for (i=0; i<chunks.length; i++) {
				longFreq[i]=outer.getCount(chunks[i][0]+"%",countStmt);
				if (longFreq[i]>max) max=longFreq[i];
			}
			outer.countPool.push(countStmt);
			byLongFreq= new int[chunks.length];
			int nextMax, slot;
			nextMax=0;
			slot=chunks.length;
			// Each pass places every chunk with the current maximum count in the highest free
			// slots and finds the next smaller count; ties keep lower indices first. Counts 5, 2,
			// 5 give byLongFreq 1, 0, 2.
			while (slot>0) {
				for (i=chunks.length-1;i>=0; i--) {
					if (longFreq[i]==max)
						byLongFreq[--slot]=i;
					else if (longFreq[i]<max && longFreq[i]>nextMax)
						nextMax=longFreq[i];
				}
				max=nextMax;
				nextMax=0;
			}
		}
		
		private int lookup() throws SQLException, MetaphraseException {
			int i;
			// When every word is a stop word, the lookup is skipped.
			for (i= 0; i != normWords.length; ++i) {
				if (!outer.pseudoStop(normWords[i])) break;
			}
			if (i == normWords.length) {
				return 0;	// Nothing but stop words
			}

			int n;
			sortedWords= outer.norm.sortWords(normWords);
			// The exact join of the sorted words is tried first; completion with longer keys
			// follows only when the options allow it.
			n = simpleLookup();
			if (n < 0) {
				return n;
			}
			if (shortSearch && n > 0) {
				return n;
			}
			if (conservativeMatch || !termCompletion) {
				return n;
			}
			// Queries with more words than maxWc take the long-key path.
			if (sortedWords.length>outer.maxWc) {
					return lookupLong();
			}

			// The '%' turns each word into a prefix pattern, so keys with further words can still
			// match.
			for (i = 0; i < sortedWords.length; i++) {
				sortedWords[i]= sortedWords[i] + '%';
			}
			// byScore saves the completion at the next word count, to be resumed from run().
			if (byScore) {
				saveSearch(sortedWords, (sortedWords.length + 1), (BitSet) chunkFlags.clone(),
						seen);
				return n;
			}
			// Tries each longer word count up to maxWc, then the cnt -1 bucket.
			for (i = sortedWords.length + 1; i <= outer.maxWc; i++) {
				int tmp = 0;
				if ((tmp=add(outer.optNormKey(sortedWords, i), i)) < 0) {
					return tmp;
				}
				if (shortSearch && tmp > 0) {
					return tmp;
				}
				n += tmp;
			}
			int tmp=addLong(outer.optNormKey(sortedWords,-1));
			if (tmp<0) return tmp;
			return n+tmp;
		}
		
		/**
		 * Each call takes the rarest chunk not yet searched and queries every long key starting
		 * with that word. Results are filed in savedLong by the set of chunks they cover.
		 */
		private int lookupLong() throws SQLException, MetaphraseException {
			if (byLongFreq==null)
				initLookupLong();
			
			int i, prev;
			prev=byLongFreq[nextLong++];
			BitSet prevSearched=(BitSet) searchedLong.clone();
			searchedLong.set(prev);
			String word;
			// Later chunks with the same word, and stop words, are marked searched together with
			// it.
			while (nextLong<byLongFreq.length && ((word=chunks[byLongFreq[nextLong]][0]).equals(chunks[prev][0]) || outer.pseudoStop(word))) {
				searchedLong.set(byLongFreq[nextLong++]);
			}
			// A stop word as the chosen chunk yields nothing.
			if (outer.pseudoStop(word=chunks[prev][0])) return 0;
			String lui, normKey;
			word=chunks[prev][0];
			float score;
			String wildcard=word +"%";
			BitSet listCover;
			PreparedStatement queryStmt= outer.queryStmt();
			queryStmt.setInt(1, -1); 	// -1 = Outside frequency cache bounds
			queryStmt.setString(2, wildcard);
			ResultSet rs= queryStmt.executeQuery();
			StringTokenizer st;
			String[] candidate;
			int j, k, sign;
			nextRow: while (rs.next()) {
				listCover= new BitSet(chunks.length);
				String cui = rs.getString(1);
				lui = rs.getString(2);
				normKey = rs.getString(3);
				int offset= rs.getInt(4);
				st= new StringTokenizer(normKey," ");
				candidate= new String[st.countTokens()];
				// Undoes the rotation: offset n stores the key starting after its n-th space, so
				// each token goes back to its original position.
				for (i=offset; i<candidate.length; i++) {	// Local
					candidate[i]=st.nextToken();
				}
				for (i=0; i<offset; i++) {					// Wrap
					candidate[i]=st.nextToken();
				}
				// Merge the candidate words with the sorted chunks
				for (i=j=k=0; ; ) {
					sign=candidate[j].compareTo(chunks[sortedInd[i]][0]);
					if (sign==0) {
						// A row matching a chunk from an earlier call was already filed by that
						// call.
						if (prevSearched.get(sortedInd[i])) continue nextRow;	// Skip matches of earlier searches
						listCover.set(sortedInd[i]);
						k++;
					}
					if (sign<=0 && ++j==candidate.length)
						break;
					if (sign<0) continue;
					if (++i==chunks.length) break;
				}
				score= (float) k / candidate.length;
				Object[] entry=new Object[] {cui, lui, new Float(score)};
				Stack/*<Object[]>*/ saves=(Stack) savedLong.get(listCover);	// BitSet -> Stack(Object[]), Object[]={String cui, String lui, Float score}
				if (saves==null) {
					saves=new Stack();
					savedLong.put(listCover, saves);
				}
				saves.push(entry);
			}
			rs.close();

			outer.queryPool.push(queryStmt);
			return addSaved();
		}

		/**
		 * Inserts the score so the stack stays ascending: [0.5, 1.0] plus 0.667 becomes [0.5,
		 * 0.667, 1.0].
		 */
		private void pushScore(Float score) {
			if (scoreStack.isEmpty()) {
				scoreStack.push(score);
				return;
			}
			else if (((Float)(scoreStack.peek())).floatValue()<score.floatValue()) {
				scoreStack.push(score);
				return;
			}
			int j,i=scoreStack.size()-1;
			for (j=0; j<i && ((Float)(scoreStack.elementAt(j))).floatValue()<score.floatValue(); j++);
			scoreStack.insertElementAt(score,j);
		}

		/**
		 * MatchSearch.run();
		 */
		public void run() {
			// Searches the full chunk set first, then smaller contiguous sets, then replays
			// byScore saves from the highest score down, and finally closes matchBuffer.
			int i;
			try {
				if (chunks.length == 0) {
					matchBuffer.close();
					return; // Nothing to do
				}
				normWords= new String[chunks.length];
				if ((search()) < 0) return;
				// conservativeMatch looks only at the full chunk set.
				if (conservativeMatch) {
					matchBuffer.close();
					return;
				}
				// At step i, i chunks are left out, and normWords is sized for the chunks that
				// remain.
				for (i= 1; i < chunks.length; ++i) {
					normWords= new String[chunks.length - i];
					// Strictly contiguous chunks:
					if (((search(i, 0, 0, chunks.length)) < 0)
							|| (search(i, 1, 0, chunks.length) < 0))
						return;
				}
				if (byScore) {
					// Replays may save lower scores, which this loop then reaches as well.
					while (!scoreStack.isEmpty()) {
						if (search((Float) scoreStack.pop()) < 0)
							return;
					}
				}
				matchBuffer.close();
			}
			catch (Exception e) {
				e.printStackTrace();
				// Any failure, including one from matchBuffer, is passed on through rethrow.
				matchBuffer.rethrow(e);
			}
		}

		/**
		 * Stores a deferred match under its score as {cui, lui, chunkFlags}, registering the score
		 * on first use.
		 */
		private void saveMatch(Object[] match, Float score) {
			Vector vector= (Vector) saves.get(score);
			if (vector==null) {
				pushScore(score);
				saves.put(score, vector=new Vector());
			}
			vector.insertElementAt(match,0); // FIXME.. interleave by significance?
			return;
		}

		/**
		 * Stores a deferred completion {words, wc, flags, seen} under the score len/wc. Within one
		 * score, saves with a larger wc come before those with a smaller one.
		 */
		private void saveSearch(String[] sortedWords, int wc, BitSet chunkFlags, Vector vector) {
			Float score= new Float((float) sortedWords.length / wc);
			Object[] saved;
			Vector pending= (Vector) saves.get(score);
			if (pending==null) {
				pushScore(score);
				saves.put(score, pending=new Vector());
			}
			saved= new Object[]{sortedWords, new Integer(wc), chunkFlags,vector};
			int i,size=pending.size();
			Object[] tmp;
			for (i=0; i<size; i++) {
				tmp=(Object[]) pending.elementAt(i);
				if (tmp.length>3 && ((Integer) tmp[1]).intValue()<wc) {
					pending.insertElementAt(saved,i);
					return;
				}
			}
			pending.addElement(saved);
			return;
		}

		/* ---------- Wrapper methods ---------- */
		
		private int search() throws SQLException, MetaphraseException {
			// Searches the current chunk set with a fresh seen list.
			int status;
			seen=new Vector();
			if (normWords.length>outer.maxWc && searchedLong!=null)  {
				BitSet mutableChunkFlags=(BitSet) searchedLong.clone();
				mutableChunkFlags.and(chunkFlags);
				if (!mutableChunkFlags.equals(nullSet)) return addSaved();
			}
			status = search(0, 0);
			// The flags just reported stay with matchBuffer, and a copy is used from here on.
			if (status>0) chunkFlags=(BitSet) chunkFlags.clone();
			return status;
		}

		/** Wraps lookup(). */
		private int search(int depth, int offset) throws SQLException, MetaphraseException {
			// Fills normWords[depth] from the next active chunk and recurses, so every choice of
			// alternatives is tried; each full assignment runs lookup().
			int ret;
			int sum= 0;
			// Skips chunks cleared from chunkFlags.
			for (; chunkFlags.get(offset)==false; ++offset);
			for (int i= 0; i < chunks[offset].length; ++i) {
				String chunk= chunks[offset][i];
				// Contract chunks that begin with the previous chunk.
				// This weeds out redundant matches.
				if ((depth > 0) && chunk.startsWith(normWords[depth-1])
				) {
					normWords[depth]= normWords[depth -1];
				}
				else
					normWords[depth]= chunk;
				if ((depth + 1) < normWords.length)
					ret= search(depth + 1, offset + 1);
				else
					ret= lookup();
				if (ret < 0) return ret;
				sum += ret;
			}
			return sum;
		}


		/**
		* Combines chunks with other chunks, subject to the group constraint.
		*/
		
		private int search(int imin, int depth, int offset, int glen)
		throws SQLException, MetaphraseException {
			// Tries the group with imin chunks left out; chunkFlags is restored on exit.
			BitSet saved= (BitSet) chunkFlags.clone();
			int ret, sum = 0;
			/* If not "brother" chunk, move to the far side */
			if (depth == 0)
				for (int j= 1; j <= imin; ++j)
					chunkFlags.clear(offset + glen - j);
			// At depth 0 this slides a window: with four chunks and imin 1 it searches chunks 0 to
			// 2, then chunks 1 to 3.
			int i= 0;
			/*
			 * We discard the use of adjacent chunks, unless it's a boundary chunk. (i.e. i must
			 * be 0 or contig < imin.
			 */
			while (i <= (imin - depth)) {
				// At other depths, an inner chunk at pos is cleared and the part after it is
				// searched with one fewer chunk to leave out.
				if (depth != 0) {
					int pos = offset + i + glen - imin - depth;
					for (; pos > (offset + i); --pos) {
						// Drop this group before expansion.
						chunkFlags.clear(pos);
						if ((ret = search(imin - i - 1, depth - 1, pos + 1, offset + glen
								- (pos + 1))) < 0)
							return ret;
						if (ret > 0) sum+= ret;
						// Restore the group.
						chunkFlags.set(pos);
					}
				}
				else {
					if ((ret= search()) <0) return ret;
					// The flags are copied when they may have reached matchBuffer or a saved
					// search.
					if (ret>0 || byScore) {
						chunkFlags=(BitSet) chunkFlags.clone();
						sum+=ret;
					}
					chunkFlags.set(offset + glen - imin + i);
				}

				// Now retract the chunk that corresponded to this combination.
				chunkFlags.clear(offset + i++);
			}
			chunkFlags= saved;
			return sum;
		}

		/** Score the saved search
		*/
		private int search(Float mask) throws SQLException, MetaphraseException {
			// Replays everything saved under one score: three-element entries are matches, and
			// four-element entries are completions run now.
			int advance, ret, sum= 0;
			Vector vector= (Vector) saves.get(mask);
			Enumeration e= vector.elements();
			while (e.hasMoreElements()) {
				Object[] params= (Object[]) e.nextElement();
				if (params.length == 3) {	// cui, lui, chunkFlags
					if ((ret= matchBuffer.add((String) params[0], (String) params[1],
					(BitSet) params[2], mask)) < 0) return ret;
				}
				else {
					sortedWords= (String[]) params[0];
					chunkFlags= (BitSet) params[2];
					seen= (Vector) params[3];
					int wc = ((Integer) params[1]).intValue();
					// A completion within maxWc queries that word count. Unless shortSearch found
					// something, it then saves the next word count at its lower score.
					if (wc<=outer.maxWc) {
						advance= 1;
						String optNormKey= outer.optNormKey(sortedWords, sortedWords.length);
						if ((ret=add(optNormKey, wc))<0) return ret;
						if (!shortSearch || ret==0) {
							saveSearch(sortedWords, (wc + advance),
								chunkFlags, seen);
						}
					}
					else {
						// Beyond maxWc, the long-key bucket finishes the completion.
						String optNormKey= outer.optNormKey(sortedWords,-1);
						if ((ret=addLong(optNormKey))<0) return ret;
						advance=1;
					}
				}
				sum += ret;
			}
			return sum;
		}



		/**
		* Glue the sorted words together and look them up.
		*/
		private int simpleLookup() throws SQLException, MetaphraseException {
			// Joins words ending in '$' with spaces and closes each prefix word with '%'.
			// "a$","bc" gives "a$ bc%", while "ab","c$" gives "c$ ab%", with the last run placed
			// in front of the first segment.
			Stack chunkStack= new Stack();
			StringBuffer sb=new StringBuffer(sortedWords[0]);
			for (int i=1; i < sortedWords.length; ++i) {
				if (sb.charAt(sb.length()-1)=='$')
					sb.append(' ');
				else {
					chunkStack.push(sb.append('%').toString());
					sb.setLength(0);
				}
				sb.append(sortedWords[i]);
			}

			String normKey;
			if (chunkStack.isEmpty()) {
				if (sb.charAt(sb.length()-1)!='$') sb.append('%');
				normKey= sb.toString();
			}
			else {
				if (sb.charAt(sb.length()-1)!='$')
					chunkStack.push(sb.append('%').toString());
				else
					chunkStack.setElementAt(sb.append(' ').append((String)
					chunkStack.elementAt(0)).toString(), 0);
				String[] buf= new String[chunkStack.size()];
				chunkStack.copyInto(buf);
				// Several segments are ordered by optNormKey.
				normKey= outer.optNormKey(buf, outer.wc(sortedWords));
			}
			// Passing the query's own length gives these matches a score of 1.0.
			return add(normKey, sortedWords.length);
		}
	
		/**
		 * Sorts chunk indices by the collation key of each chunk's first word, so lookupLong can
		 * merge them with key words.
		 */
		private int[] sortedInd() {
			Collator collator=Collator.getInstance();
			CollationKey[] collationKeys= new CollationKey[chunks.length];
			int i,j,tmp;
			for (i=0; i<chunks.length; i++)
				collationKeys[i]=collator.getCollationKey(chunks[i][0] + ' ' + (65+i));
			
			int[] indices= new int[chunks.length];
				// Index 0 keeps its default value 0.
				for (i=1; i<indices.length; i++) indices[i]=i;
				for (i=0; i<chunks.length; i++) {
					for (j=i+1; j<chunks.length; j++) {
						if (collationKeys[indices[i]].compareTo(collationKeys[indices[j]])>0) {
							tmp=indices[i];
							indices[i]=indices[j];
							indices[j]=tmp;
						}
					}
				}
				return indices;
		}
	} /* JDBCNormIndex2.MatchSearch() */
}
