/*
 * Maintains a database-backed phrase index. Each phrase is normalized into words and joined into a
 * '$'-delimited key, then stored with a code and a LUI under the key and under every word rotation
 * of it. A per-word frequency table is kept in step on insert and on removal. Query and count
 * statements are borrowed from queryPool and countPool and must be pushed back after use.
 * rebuildFreqCache counts key prefixes for each word count, stores those at or above
 * freqCacheLimit in a "_freq" table and reloads them into freqCache, which getCount and optNormKey
 * read before going to the database.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.Editor.CodeFactory;
import COM.Lanrizo.Metaphrase.Editor.MetaphraseEditorException;
import COM.Lanrizo.Metaphrase.MetaphraseException;
import COM.Lanrizo.Metaphrase.MetaphraseUnimplemented;
import COM.Lanrizo.ResourcePool;

import org.apache.oro.text.regex.Pattern;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Test2 implements NormIndex
{
	/**
	 * Splits a phrase into normalized words for LUI and put.
	 */
	protected final Norm norm;
	private final static boolean debug = false;

	private CodeFactory codeFactory;
	private static final SpellIndex spellIndex = new SpellIndex();

	private String tableName;
	/**
	 * Largest word count stored as itself; wc maps longer phrases to -1, and freqCache has maxWc +
	 * 1 slots, with slot 0 holding the -1 bucket.
	 */
	private int maxWc;
	/**
	 * Scratch buffer shared by calls to optNormKey, which leaves it empty when it returns.
	 */
	private final StringBuffer normKeyBuff = new StringBuffer();
	private Connection writeConn;
	private Connection readConn;
	/**
	 * Connection on which every pooled query and count statement is prepared.
	 */
	private Connection matchConn;
	/**
	 * Idle query statements; each borrower closes its result set before pushing the statement back
	 * for reuse.
	 */
	private ResourcePool queryPool;
	private ResourcePool countPool;

	/****************************************** SQL-related stuff *****************************************/
	String queryStmtString;
	/**
	 * Takes the word count as parameter 1 and a LIKE-style key ending in '%' as parameter 2;
	 * result column 1 is the count.
	 */
	String countStmtString;
	int numQueryStmts;
	int numCountStmts;

	/**
	 * Parameters 1 to 3 (code, LUI, word count) are set once per put; insert sets 4 (key) and 5
	 * (segment) for each row.
	 */
	private PreparedStatement insertStmt;
	private PreparedStatement selCodeLuiStmt;
	private PreparedStatement delCodeLuiStmt;
	private PreparedStatement selCodeStmt;
	private PreparedStatement delCodeStmt;

	private PreparedStatement selFreqStmt;
	private PreparedStatement insertFreqStmt;
	private PreparedStatement updateFreqStmt;
	private PreparedStatement delFreqStmt;

	private Pattern pseudoStop;

/********************************************* frequency caches *************************/

	private int freqCacheLimit = 250;
	/**
	 * One table per word count, keyed by prefix plus '%' and mapping to an Integer count.
	 */
	private Dictionary[] freqCache;
	/**
	 * Characters tried after each prefix, in this order; index 0 is the '$' word end, which moves
	 * the scan on to the next word.
	 */
	private char[] freqSearchChars = "$eaiotnrlcspmhduybgfvx1234w50kz6jq789".toCharArray();

	private long startTime = 0;

	/**
	 * Joins words with "$ " and ends with '$', so {"heart","attack"} gives "heart$ attack$"; an
	 * empty array fails at words[0].
	 */
	protected String indexString(String words[])
	{
		StringBuffer keyStrBuff = new StringBuffer(words[0]);

		for (int i = 1; i < words.length; i++)
			keyStrBuff.append("$ ").append(words[i]);

		keyStrBuff.append('$');

		return keyStrBuff.toString();
	}

	public void search(String phrase, MatchBuffer buf,
					   boolean approxLeft, boolean approxRight) throws MetaphraseException
	{
		throw new MetaphraseUnimplemented();
	}

	public void search(String phrase, MatchBuffer buf, SearchSpec spec) throws MetaphraseException
	{
		throw new MetaphraseUnimplemented();
	}

	public void search(String normWords[], TermBuffer buf,
					   boolean approxLeft, boolean approxRight) throws MetaphraseException
	{
		throw new MetaphraseServerException("Not yet implemented");
	}

	/**
	 * Returns the LUI of the first row stored for this exact key and word count, or null if there
	 * is none.
	 */
	public String LUI(String phrase) throws MetaphraseException
	{
		String normWords[] = norm.normalizedWords(phrase);
		String normStr = indexString(normWords);
		String lui = null;
		try
		{
			PreparedStatement stmt = queryStmt();
			stmt.setInt(1, wc(normWords));
			stmt.setString(2, normStr);

			ResultSet rs = stmt.executeQuery();
			if (rs.next())
				lui = rs.getString(2);
			rs.close();
			queryPool.push(stmt);
		}
		catch (SQLException e)
		{
			throw new MetaphraseServerException(e.toString());
		}
		return lui;
	}

	/**
	 * Normalizes the phrase and delegates to the private put, which does the lookup and insert.
	 */
	public String put(final String phrase, final String code) throws MetaphraseException
	{
		try
		{
			String normWords[] = norm.normalizedWords(phrase);
			return put(normWords, indexString(normWords), code);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			throw new MetaphraseEditorException(e.toString()); // bogus exception type for SQLException
		}
	}

	/**
	 * phraseLuiMap is keyed by normalized key, so a phrase seen before returns its LUI with no
	 * database work, and each new key is added to the map.
	 */
	public String put(final String phrase, final String code, Dictionary phraseLuiMap) throws MetaphraseException
	{
		try
		{
			String normWords[] = norm.normalizedWords(phrase);
			String normStr = indexString(normWords);
			String lui = (String) phraseLuiMap.get(normStr);
			if (lui != null)
				return lui;
			lui = put(normWords, normStr, code);
			phraseLuiMap.put(normStr, lui);
			return lui;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			throw new MetaphraseEditorException(e.toString()); // bogus exception type for SQLException
		}
	}


	/*************************************** not a public interface member ******************************************/

	private String put(final String normWords[], String normStr, String code) throws MetaphraseException, SQLException
	{
		// The instance lock covers the lookup, the inserts and the frequency updates, so the
		// read-then-write in incrementFreq is not interleaved with another put or remove. An
		// existing key keeps the LUI of its first row, and the method returns early if any row
		// already has this code; otherwise a new LUI is made.
		synchronized (this)
		{
		PreparedStatement stmt = queryStmt();
		stmt.setInt(1, wc(normWords));
		stmt.setString(2, normStr);

		String lui;
		ResultSet rs = stmt.executeQuery();
		if (rs.next())
		{
			lui = rs.getString(2);
			// Column 1 is the code; a match means the pair is already stored and nothing is
			// written.
			if (rs.getString(1).equals(code))
			{
				// already that code associated with the lui
				rs.close();
				queryPool.push(stmt);
				return lui;
			}
			// is that code among the remaining rows?
			while (rs.next())
			{
				if (rs.getString(1).equals(code))
				{
					rs.close();
					queryPool.push(stmt);
					return lui;
				}
			}
		}
		else
			lui = codeFactory.newCode("LUI");	// lui not found

		rs.close();
		queryPool.push(stmt);

		// Segment 0 is the key itself; each rotation gets the next number.
		int seg = 0;
		insertStmt.setString(1, code);
		insertStmt.setString(2, lui);
		insertStmt.setInt(3, wc(normWords));

		// For the key "a$ b$ c$" the rows are segment 0 "a$ b$ c$", segment 1 "b$ c$ a$" and
		// segment 2 "c$ a$ b$".
		insert(normStr, seg);
		// also index each rotation of the key that starts after a space
		for (int space = normStr.indexOf(' '); space >= 0; space = normStr.indexOf(' ', space + 1))
			insert(normStr.substring(space + 1) + ' ' + normStr.substring(0, space), ++seg);

		incrementFreq(normWords[0]);

		// A word equal to the one before it is counted once, so "a b b" adds one to a and one to
		// b, but "a b a" adds two to a; decrementFreqs applies the same rule.
		for (int i = 1; i < normWords.length; i++)
		{
			if (!normWords[i].equals(normWords[i-1]))
				incrementFreq(normWords[i]);
		}
		return lui;
		}
	}

	/**
	 * Depends on put having already set parameters 1 to 3 of insertStmt.
	 */
	void insert(String str, int seg) throws SQLException
	{
		insertStmt.setString(4, str);
		insertStmt.setInt(5, seg);

		insertStmt.executeUpdate();
	}

	/**
	 * Lowers the word frequencies of every key stored for the code and then deletes its rows; a
	 * code with no rows raises MetaphraseEditorException.
	 */
	public synchronized void remove(final String code) throws MetaphraseException
	{
		try
		{
			selCodeStmt.setString(1, code);
			ResultSet rs = selCodeStmt.executeQuery();

			if (!rs.next())	// already deleted
			{
				rs.close();
				throw new MetaphraseEditorException("No normKeys for " + code);
			}

			decrementFreqs(rs.getString(1));
			while (rs.next())
				decrementFreqs(rs.getString(1));
			rs.close();

			delCodeStmt.setString(1, code);
			delCodeStmt.executeUpdate();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			throw new MetaphraseEditorException(e.toString()); // bogus exception type for SQLException
		}
	}

	/**
	 * Frequencies are changed only after the pair is known to have exactly one key; zero or
	 * several keys raise MetaphraseEditorException and change nothing.
	 */
	public synchronized void remove(final String code, final String lui) throws MetaphraseException
	{
		try
		{
			selCodeLuiStmt.setString(1, code);
			selCodeLuiStmt.setString(2, lui);
			ResultSet rs = selCodeLuiStmt.executeQuery();

			if (!rs.next())	// already deleted
			{
				rs.close();
				throw new MetaphraseEditorException("No normKey for " + code + ", " + lui);
			}

			String normKey = rs.getString(1);
			if (rs.next())
			{
				rs.close();
				throw new MetaphraseEditorException("More than one normKey for " + code + ", " + lui);
			}
			rs.close();
			decrementFreqs(normKey);	// only once the pair is known to be single

			delCodeLuiStmt.setString(1, code);
			delCodeLuiStmt.setString(2, lui);
			delCodeLuiStmt.executeUpdate();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			throw new MetaphraseEditorException(e.toString()); // bogus exception type for SQLException
		}
	}

	protected void decrementFreqs(String str) throws SQLException
	{
		// Splits on both '$' and space, so the stored key "a$ b$ b$" yields a, b, b, and b is
		// decremented once.
		StringTokenizer st = new StringTokenizer(str, "$ ");
		String last = st.nextToken();

		decrementFreq(last);

		while (st.hasMoreTokens())
		{
			String key = st.nextToken();
			if (!key.equals(last))
				decrementFreq(key);
			last = key;
		}
	}

	/**
	 * A word with count 0 gets a new row whose start value comes from the insert SQL; otherwise
	 * its row is set to freq + 1. Returns the new count.
	 */
	protected int incrementFreq(String key) throws SQLException
	{
		int freq = frequency(key);

		if (freq == 0)
		{
			insertFreqStmt.setString(1, key);
			insertFreqStmt.executeUpdate();
		}
		else
		{
			updateFreqStmt.setInt(1, freq + 1);
			updateFreqStmt.setString(2, key);
			updateFreqStmt.executeUpdate();
		}

		return ++freq;
	}

	protected int decrementFreq(String key) throws SQLException
	{
		int freq = frequency(key);

		// A count of 1 becomes 0 and deletes the row; a word with no row becomes -1, is also
		// deleted, and -1 is returned.
		if (--freq <= 0)
		{
			delFreqStmt.setString(1, key);
			delFreqStmt.executeUpdate();
		}
		else
		{
			updateFreqStmt.setInt(1, freq);
			updateFreqStmt.setString(2, key);
			updateFreqStmt.executeUpdate();

		}
		return freq;
	}

	protected int frequency(String key) throws SQLException
	{
		int freq = 0;
		// Parameters of the shared selFreqStmt are set and read under its own lock.
		synchronized (selFreqStmt)
		{
			selFreqStmt.setString(1, key);
			ResultSet rs = selFreqStmt.executeQuery();
			if (rs.next())
				freq = rs.getInt(1);
			rs.close();
		}
		
		return freq;
	}

	/**
	 * With maxWc 5, three words give 3 and seven words give -1.
	 */
	protected final int wc(String normWords[])
	{
		return normWords.length <= maxWc ? normWords.length : -1;
	}

	public Test2(String _tableName, CodeFactory factory, Connection wConn, Connection rConn, Connection mConn, String normStr, int _maxWc) throws SQLException, MetaphraseException
	{
		norm = null;
	}

	/**
	 * Reuses an idle statement when the pool yields one, and otherwise prepares a new one and logs
	 * the running total.
	 */
	final PreparedStatement queryStmt() throws SQLException
	{
		PreparedStatement stmt = (PreparedStatement) queryPool.pop();
		if (stmt != null)
			return stmt;
		System.out.println(">>Constructing queryStmt " + (++numQueryStmts));
		return matchConn.prepareStatement(queryStmtString);
	}

	final PreparedStatement countStmt() throws SQLException
	{
		PreparedStatement stmt = (PreparedStatement) countPool.pop();
		if (stmt != null)
			return stmt;
		System.out.println(">>Constructing countStmt " + (++numCountStmts));
		return matchConn.prepareStatement(countStmtString);
	}

	/**
	 * The key must end in '%' and contain no earlier '%'; a key with no '%' also fails, because
	 * indexOf returns -1. Cache misses for -1 ask the database through a pooled count statement.
	 */
	final int getCount(final int wc, final String key) throws SQLException, MetaphraseException
	{
		int segPos = key.indexOf('%');
		if (segPos < key.length() - 1)
			throw new MetaphraseServerException("Bad segment in Test2.getCount(int, java.lang.String)");

		Integer count = (Integer) freqCache[wc == -1 ? 0 : wc].get(key);

		if (count != null)
			return count.intValue();

		if (wc == -1)
		{	// not cached: ask the database
			PreparedStatement stmt = countStmt();
			stmt.setInt(1, wc);
			int cnt = getCount(key, stmt);
			countPool.push(stmt);
			return cnt;
		}

		return 1;
	}

	/**
	 * The caller has already set parameter 1 (word count); no result row counts as 0.
	 */
	final int getCount(final String key, PreparedStatement stmt) throws SQLException, MetaphraseException
	{
		if (key.indexOf('%') < key.length() - 1)
			throw new MetaphraseServerException("Bad segment in Test2.getCount(java.lang.String)");

		stmt.setString(2, key);
		ResultSet rs = stmt.executeQuery();
		if (!rs.next())
		{
			rs.close();
			return 0;
		}
		int cnt = rs.getInt(1);
		rs.close();
		return cnt;
	}

	/**
	 * Scans depth first. For each candidate character it counts keys starting with prefix plus
	 * that character, records counts at or above freqCacheLimit, and recurses, with '$' moving on
	 * to prefix + "$ ". With a limit of 250 and a total of 600, a first count of 400 is cached and
	 * leaves 200 uncounted, so the scan stops.
	 */
	boolean cacheFrequencies(int wc, PreparedStatement insStmt, PreparedStatement cntStmt, String prefix, int total)
			throws SQLException, MetaphraseException
	{
		System.out.println(">cacheFreq " + wc + ", \"" + prefix + "\"");
		boolean done = true;
		// a prefix ending in a word break is not extended with the end marker
		for (int i = prefix.endsWith(" ") ? 1 : 0; i < freqSearchChars.length; i++)
		{
			int cnt = getCount(prefix + freqSearchChars[i] + '%', cntStmt);
			if (cnt >= freqCacheLimit)
			{
				insStmt.setString(2, prefix + freqSearchChars[i]);
				insStmt.setInt(3, cnt);
				insStmt.executeUpdate();
				cacheFrequencies(wc, insStmt, cntStmt,
						i == 0 ? prefix + "$ " : prefix + freqSearchChars[i], cnt);
			}
			// The top call passes Integer.MAX_VALUE, so at that level no break happens and every
			// character is tried.
			if ((total -= cnt) < freqCacheLimit)
				break;
		}
		return !done;
	}

	/**
	 * A failed DROP, for instance when the table is absent, is only logged. The work is committed
	 * before reloading because reloadFreqCache reads through readConn.
	 */
	public void rebuildFreqCache() throws SQLException, MetaphraseException
	{
		Statement stmt = writeConn.createStatement();
		try
		{
			stmt.executeUpdate("DROP TABLE " + tableName + "_freq");
		}
		catch (SQLException e)
		{
			System.err.println(e.toString() + " on DROP TABLE " + tableName + "_freq");
		}
		stmt.executeUpdate("CREATE TABLE " + tableName + "_freq "
				+ "(CNT NUMBER NOT NULL, "
				+ "PREFIX VARCHAR2(250) NOT NULL, "
				+ "FREQ NUMBER NOT NULL) "
				+ "PCTFREE 0 "
				+ "STORAGE (INITIAL 1M NEXT 1M MINEXTENTS 1 MAXEXTENTS UNLIMITED PCTINCREASE 0) "
				+ "TABLESPACE \"USR\"");
		stmt.close();
		System.out.println("Created table " + tableName + "_freq");

		// Columns are the word count, the prefix and its count; CNT holds the word count.
		PreparedStatement insStmt = writeConn.prepareStatement("INSERT INTO " + tableName + "_freq" + " values(?,?,?)");
		PreparedStatement cntStmt = countStmt();
		for (int wc = 1; wc <= maxWc; wc++)
			rebuildFreqCache(wc, wc, insStmt, cntStmt);
		rebuildFreqCache(-1, 0, insStmt, cntStmt);
		insStmt.close();
		countPool.push(cntStmt);
		writeConn.commit();
		reloadFreqCache();
	}

	/**
	 * Sets the word count on both statements once, so the recursion only sets the prefix and count
	 * parameters.
	 */
	void rebuildFreqCache(int wc, int index, PreparedStatement insStmt, PreparedStatement cntStmt)
			throws SQLException, MetaphraseException
	{
		insStmt.setInt(1, wc);
		cntStmt.setInt(1, wc);
		cacheFrequencies(wc, insStmt, cntStmt, "", Integer.MAX_VALUE);
	}

	private void reloadFreqCache() throws SQLException
	{
		long start = System.currentTimeMillis();
		System.out.print("Loading frequency cache...");
		// Replaces the cache as a whole; slot 0 receives rows whose word count is -1.
		freqCache = new Dictionary[maxWc + 1];
		for (int i = 0; i < freqCache.length; i++)
			freqCache[i] = new Hashtable();

		Statement stmt = readConn.createStatement();
		ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName + "_freq");
		while (rs.next())
		{
			int wc = rs.getInt(1);
			// Adds '%' so cache keys match the form that getCount looks up.
			freqCache[wc == -1 ? 0 : wc].put(rs.getString(2) + '%', new Integer(rs.getInt(3)));
		}
		stmt.close();
		System.out.println("done. (" + (System.currentTimeMillis() - start) + " ms)");
	}

	/**
	 * Builds a rotation of the words that starts at the rarest word found. While the lowest count
	 * so far is above 20, a later word with a lower count moves the buffered words to the end and
	 * starts the buffer over. With counts 100, 30, 50 for a, b, c, the result is "b c a"; with
	 * 100, 30, 10 it is "c a b".
	 */
	final String optNormKey(String normWords[], int wc) throws SQLException, MetaphraseException
	{
		int min;
		int freq;
		String optFix = "";

		String normFix = normWords[0];
        min = getCount(wc, normFix);

        normKeyBuff.append(normFix);

		for (int i = 1; i < normWords.length; i++)
		{
			String fix = normWords[i];

            if (min > 20)
            {
                if ((freq = getCount(wc, fix)) < min)
                {
                    min = freq;
                    optFix = optFix + " " + normKeyBuff.toString();
                    normKeyBuff.setLength(0);
                } else
                    normKeyBuff.append(' ');
            }
			else
				normKeyBuff.append(' ');

            normKeyBuff.append(fix);
		}

		normKeyBuff.append(optFix);
		optFix = normKeyBuff.toString();
		normKeyBuff.setLength(0);

		return optFix;
	}
}
