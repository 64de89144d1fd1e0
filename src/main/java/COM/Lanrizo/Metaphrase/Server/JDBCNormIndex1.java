/*
 * Stores normalized terms in a database table, one row per rotation of each term's word key, and
 * searches them from a background thread. put normalizes text into words, joins them into a
 * '$'-terminated key, reuses or mints a LUI, inserts every rotation with its offset and bumps
 * per-word counts in normfreq; remove decrements those counts and deletes the rows. A
 * per-word-count cache of prefix row counts, loaded from the companion _freq table or rebuilt from
 * the main table, lets optNormKey start each LIKE pattern at the rarest word. search starts a
 * MatchSearch thread that expands query words into alternatives, tries them together and with
 * chunks dropped, and feeds scored (cui, lui) hits to a MatchBuffer, which it closes or hands the
 * failure to.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.LatinMap;
import COM.Lanrizo.Metaphrase.Editor.CodeFactory;
import COM.Lanrizo.Metaphrase.Editor.MetaphraseEditorException;
import COM.Lanrizo.Metaphrase.MetaphraseException;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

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

public
class JDBCNormIndex1 implements NormIndex
{
	private		final boolean	debug		= false;
	private		long		startTime	= 0L;
	private		Norm		norm;
	private		CodeFactory	codeFactory;
	/**
	 * One spelling index shared by all instances; MatchSearch asks it for suggestions when a query
	 * word has no frequency row.
	 */
	private		static final SpellIndex
						spellIndex
					= SpellIndex.instance;
	/**
	 * Name of the main table; the prefix-count table is this name plus "_freq".
	 */
	private		String		tableName;
	/**
	 * Largest word count stored as itself in the cnt column; longer terms are stored and queried
	 * with cnt -1 (see wc).
	 */
	private		int		maxWc;
	/**
	 * Statements that change rows are prepared on writeConn and queries on readConn;
	 * rebuildFreqCache commits writeConn itself.
	 */
	private		Connection	writeConn;
	private		Connection	readConn;
	/**
	 * Shared by LUI, put and every search thread, so each user sets both parameters and reads the
	 * result while holding its lock.
	 */
	private		PreparedStatement
					queryStmt;
	/**
	 * Parameter 1 (cnt) is set by the caller before getCount(String) fills parameter 2;
	 * rebuildFreqCache and the getCount(int, String) path set it, the latter under this
	 * statement's lock.
	 */
	private		PreparedStatement
					countStmt;
	/**
	 * put sets cui, lui and cnt (parameters 1 to 3) once per term, and insert then fills key and
	 * offset for each rotation.
	 */
	private		PreparedStatement
					insertStmt;
	/**
	 * This select and selCodeStmt read only offset 0 rows, so each stored term's key is read once
	 * rather than once per rotation.
	 */
	private		PreparedStatement
					selCodeLuiStmt;
	/**
	 * Unlike the selects, the deletes have no offset filter and remove every rotation.
	 */
	private		PreparedStatement
					delCodeLuiStmt;
	private		PreparedStatement
					selCodeStmt;
	private		PreparedStatement
					delCodeStmt;
	/**
	 * normfreq holds one row per normalized word with the number of stored terms whose key
	 * contains it, adjacent repeats counted once.
	 */
	private		PreparedStatement
					selFreqStmt;
	private		PreparedStatement
					insertFreqStmt;
	private		PreparedStatement
					updateFreqStmt;
	private		PreparedStatement
					delFreqStmt;
	/**
	 * Matches whole words that are digits, "or" or norm's form of "other", each optionally ending
	 * in '$'; such words alone do not drive a lookup.
	 */
	private		Pattern		pseudoStop;

	/**
	 * A prefix is written to the frequency cache only when at least this many rows start with it.
	 */
	private		int		freqCacheLimit
					= 250;
	/**
	 * Slot i holds prefix counts for terms of i words and slot 0 those for cnt -1; keys are a
	 * prefix followed by '%', values Integer counts.
	 */
	private		Dictionary []	freqCache;

	/**
	 * Characters tried after a prefix when building the cache; '$' comes first because it ends a
	 * word and leads the walk into the next word. Order matters, since the loop stops once the
	 * uncounted rows fall below freqCacheLimit.
	 */
	private		char []		freqSearchChars
					= "$eaiotnrlcspmhduybgfvx1234w50kz6jq789".toCharArray();

	public
	JDBCNormIndex1 (String normClass, CodeFactory codeFactory,
		Connection conn, Connection writeConn, String tableName,
		int maxNormWords)
	    throws SQLException, MetaphraseException
	{
		try {
			// The Norm class is loaded by name; a constructor taking a Connection is tried first,
			// and any failure there falls back to the no-argument constructor after printing the
			// trace.
			Class	normCl = Class.forName(normClass);
			try {
				Constructor	constructor
					= normCl.getConstructor
						(new Class[] {Class.forName
						    ("java.sql.Connection")});
				norm = (Norm) constructor.newInstance
					(new Object[] {conn});
			} catch (Exception e) {
				e.printStackTrace();
				norm = (Norm) normCl.newInstance();
			}
			// Compiled only after norm exists, because the pattern includes norm's form of
			// "other".
			pseudoStop = new Perl5Compiler().compile
				(new StringBuffer(64)
					.append("(\\d+|or|")
					.append(norm.normalize("other"))
					.append(")\\$?")
					.toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw new MetaphraseServerException(e.toString());
		}
		this.codeFactory = codeFactory;
		this.tableName = tableName;
		this.maxWc = maxNormWords;
		this.readConn = conn;
		this.writeConn = writeConn;

		// The query and the count both match a word count and a LIKE pattern on normKey; search
		// keys carry '%' wildcards while put and LUI pass plain keys.
		queryStmt
		    = conn.prepareStatement
			(new StringBuffer(254)
				.append("SELECT cui,lui,normkey,offset FROM ")
				.append(tableName)
				.append(" WHERE cnt = ? ")
				.append(" AND normKey LIKE ? ")
				.toString());
		countStmt
		    = conn.prepareStatement
			(new StringBuffer()
				.append("SELECT count(*) FROM ")
				.append(tableName)
				.append(" WHERE cnt = ? ")
				.append(" AND normKey LIKE ? ")
				.toString());
		insertStmt
		    = writeConn.prepareStatement
			(new StringBuffer()
				.append("INSERT INTO ")
				.append(tableName)
				.append("(cui,lui,cnt,normKey,offset)")
				.append(" VALUES(?,?,?,?,?)")
				.toString());
		selCodeLuiStmt
		    = conn.prepareStatement
			(new StringBuffer()
				.append("SELECT normKey FROM ")
				.append(tableName)
				.append(" WHERE cui = ?")
				.append(" AND lui = ? ")
				.append(" AND offset=0")
				.toString());
		delCodeLuiStmt
		    = writeConn.prepareStatement
			(new StringBuffer()
				.append("DELETE ")
				.append(tableName)
				.append(" WHERE cui = ?")
				.append(" AND lui = ?")
				.toString());
		selCodeStmt
		    = conn.prepareStatement
			(new StringBuffer()
				.append("SELECT normKey FROM ")
				.append(tableName)
				.append(" WHERE cui = ? ")
				.append(" AND offset=0")
				.toString());
		delCodeStmt
		    = writeConn.prepareStatement
			(new StringBuffer()
				.append("DELETE ")
				.append(tableName)
				.append(" WHERE cui = ?")
				.toString());
		selFreqStmt
		    = conn.prepareStatement
			("SELECT freqcnt FROM "
				+ "normfreq "
				+ " WHERE name = ?");
		insertFreqStmt
		    = writeConn.prepareStatement
			("INSERT INTO normfreq"
				+ "(name"
				+ ",freqcnt"
				+ ") VALUES(?,1)");
		updateFreqStmt
		    = writeConn.prepareStatement
			("UPDATE normfreq"
				+ " SET freqcnt=?"
				+ " WHERE name=?");
		delFreqStmt
		    = writeConn.prepareStatement
			("DELETE FROM normfreq"
				+ " WHERE name =? ");
		// A failed load, such as a missing _freq table, triggers a full rebuild, which drops and
		// recreates the table and then loads it.
		try {
			reloadFreqCache();
		} catch (SQLException e) {
			System.out.println("Building FreqCache");
			rebuildFreqCache();
		}
	}

	public String
	LUI (String text)
	    throws MetaphraseException
	{
		// Looks up the exact key with the same word count; the LUI of the first row is returned,
		// or null when the term is not stored.
		String[]	words = norm.normalizedWords(text);
		String		normKey = indexString(words);
		String		lui = null;

		try {
			synchronized (queryStmt) {
				queryStmt.setInt(1, wc(words));
				queryStmt.setString(2, normKey);
				ResultSet	rs = queryStmt.executeQuery();
				if (rs.next()) lui = rs.getString(2);
				rs.close();
			}
		} catch (SQLException e) {
			throw new MetaphraseServerException(e.toString());
		}

		return lui;
	}

	/**
	 * Depth-first walk over key prefixes for one word count: each extension by a character of
	 * freqSearchChars whose count reaches freqCacheLimit is written through insertStmt and then
	 * extended further. The caller must have set parameter 1 of insertStmt and countStmt to the
	 * word count. count is the number of rows under prefix not yet accounted for; once it drops
	 * below the limit no remaining extension can reach it. Example with limit 250: prefix "e" with
	 * 3000 rows, "e$" 1000 and "ee" 1500 leave 500, then "ea" 300 leaves 200 and the loop ends.
	 */
	boolean
	cacheFrequencies (int wordCount, PreparedStatement insertStmt,
		String prefix, int count)
	    throws SQLException, MetaphraseException
	{
		System.out.println(new StringBuffer(20 + prefix.length())
			.append(">cacheFreq ")
			.append(wordCount)
			.append(", \"")
			.append(prefix)
			.append("\"")
			.toString());
		// After a word break (prefix ending in a space) index 0 is skipped, so '$' is not tried
		// right after "$ ".
		for (	int i = prefix.endsWith(" ")? 1: 0;
			i < freqSearchChars.length;
			i++)
		{
			int	cnt = getCount
					(new StringBuffer(prefix.length() + 2)
						.append(prefix)
						.append(freqSearchChars[i])
						.append('%')
						.toString());
			if (cnt >= freqCacheLimit) {
				insertStmt.setString
					(2,
					prefix
					+ freqSearchChars[i]);
				insertStmt.setInt(3, cnt);
				insertStmt.executeUpdate();
				// Taking '$' ends the current word, so the recursion continues with "$ " and the
				// first character of the next word; any other character is simply appended.
				cacheFrequencies
					(wordCount, insertStmt,
					i == 0
					? prefix + "$ "
					: prefix + freqSearchChars[i],
					cnt);
			}
			count -= cnt;
			if (count < freqCacheLimit) {
				break;
			}
		}
		return false;
	}

	/**
	 * Decrements a word's normfreq count and deletes its row when the result is zero or less; a
	 * word with no row reads 0, so the delete runs and -1 is returned.
	 */
	protected int
	decrementFreq (String word)
	    throws SQLException
	{
		int	freq = frequency(word) - 1;

		if (freq <= 0) {
			delFreqStmt.setString(1, word);
			delFreqStmt.executeUpdate();
		} else {
			updateFreqStmt.setInt(1, freq);
			updateFreqStmt.setString(2, word);
			updateFreqStmt.executeUpdate();
		}
		return freq;
	}

	protected void
	decrementFreqs (String normKey)
		throws SQLException
	{
		// Splitting on both '$' and space yields the bare words of a key; adjacent equal words are
		// decremented once, the same rule put uses when incrementing.
		StringTokenizer	st = new StringTokenizer(normKey, "$ ");

		String	lastToken = st.nextToken();

		decrementFreq(lastToken);

		while (st.hasMoreTokens()) {
			String	token = st.nextToken();
			if (!token.equals(lastToken)) {
				decrementFreq(token);
			}
			lastToken = token;
		}
	}

	/**
	 * Returns the normfreq count for a word, 0 when no row exists; the statement is locked because
	 * concurrent search calls reach it from their MatchSearch constructors.
	 */
	protected int
	frequency (String word)
	    throws SQLException
	{
		int	freq = 0;

		synchronized (selFreqStmt) {
			selFreqStmt.setString(1, word);
			ResultSet	rs = selFreqStmt.executeQuery();
			if (rs.next()) freq = rs.getInt(1);
			rs.close();
		}

		return freq;
	}

	final int
	getCount (int wordCount, String normKey)
	    throws SQLException, MetaphraseException
	{
		// The key must end in its only '%'; a key with no '%' at all also fails this test.
		if (normKey.indexOf('%') < normKey.length() - 1) {
			throw new MetaphraseServerException
				("Bad segment in "
				+ "JDBCNormIndex1.getCount(int, "
				+ "java.lang.String)");
		}
		// Word count -1 maps to slot 0. Only prefixes with at least freqCacheLimit rows are
		// cached, so a miss for a fixed word count is answered with 1 without a query; for -1 the
		// table is counted instead.
		Integer freq= (Integer) freqCache
			[wordCount == -1? 0: wordCount]
			.get(normKey);
		if (freq == null) {
			if (wordCount != -1) return 1;
			// Parameter 1 is set and the count run under one lock, so another thread cannot change
			// the word count in between.
			synchronized (countStmt) {
				countStmt.setInt(1, wordCount);
				return getCount(normKey);
			}
		}
		return freq.intValue();
	}

	/**
	 * Counts rows whose key is LIKE normKey, using the word count already in parameter 1; callers
	 * set it first and hold the lock when other threads may share the statement.
	 */
	final int
	getCount (String normKey)
	    throws SQLException, MetaphraseException
	{
		if (normKey.indexOf('%') < normKey.length() - 1) {
			throw new MetaphraseServerException
				("Bad segment in "
				+ "JDBCNormIndex1.getCount(java.lang.String)");
		}
		countStmt.setString(2, normKey);
		ResultSet	rs = countStmt.executeQuery();
		if (!rs.next()) return 0;
		int count = rs.getInt(1);
		rs.close();
		return count;
	}

	/**
	 * Adds one to a word's normfreq count, inserting a row with count 1 for a new word, and
	 * returns the new count.
	 */
	protected int
	incrementFreq (String word)
	    throws SQLException
	{
		int	freq = frequency(word);

		if (freq == 0) {
			insertFreqStmt.setString(1, word);
			insertFreqStmt.executeUpdate();
		} else {
			updateFreqStmt.setInt(1, freq + 1);
			updateFreqStmt.setString(2, word);
			updateFreqStmt.executeUpdate();
		}
		return freq + 1;
	}

	/**
	 * Joins words with "$ " and closes with '$', so every word ends in '$' and words are split by
	 * single spaces: ["a","b"] gives "a$ b$". An empty array throws, since words[0] is read first.
	 */
	protected String
	indexString (final String[] words)
	{
		StringBuffer	normKeyBuff
			= new StringBuffer(words[0]);
		for (int i = 1; i < words.length; i++) {
			normKeyBuff.append("$ ")
				.append(words[i]);
		}
		normKeyBuff.append('$');

		return normKeyBuff.toString();
	}

	/**
	 * Fills only key and offset; cui, lui and cnt must already be set on insertStmt by put.
	 */
	void
	insert (String normKey, int offset)
	    throws SQLException
	{
		insertStmt.setString(4, normKey);
		insertStmt.setInt(5, offset);
		insertStmt.executeUpdate();
	}

	/**
	 * Builds a LIKE key that starts at the rarest group, so it matches one of the rotations stored
	 * by put. Example: counts A=100, B=50, C=10 give "C A B". Once the leading count is 20 or
	 * less, later words are not counted. Each word must end in its only '%', as getCount requires.
	 * Each call has its own normKeyBuff, as searches run on their own threads.
	 */
	final String
	optNormKey (final String[] normWords, int wordCount)
	    throws SQLException, MetaphraseException
	{
		StringBuffer	normKeyBuff = new StringBuffer();
		String		keys = "";

		String	word = normWords[0];
		int	minCount = getCount(wordCount, word);

		normKeyBuff.append(word);
		for (int i = 1; i < normWords.length; i++) {
			word = normWords[i];
			int		count;

			if (minCount > 20
			    && (count = getCount(wordCount, word)) < minCount)
			{
				minCount = count;
				// keys collects the finished groups in order, each preceded by a space, so they
				// can follow the last group directly.
				keys = new StringBuffer
					(keys.length()+normKeyBuff.length()+1)
					.append(keys)
					.append(" ")
					.append(normKeyBuff.toString())
					.toString();
				normKeyBuff.setLength(0);
			} else {
				normKeyBuff.append(' ');
			}
			normKeyBuff.append(word);
		}

		// Appending the earlier groups after the rarest one gives a rotation of the full pattern
		// while each group keeps its internal order.
		normKeyBuff.append(keys);

		return normKeyBuff.toString();
	}

	/**
	 * Normalizes and stores the text under cui, returning its LUI; SQL errors are rethrown as
	 * editor exceptions.
	 */
	public String
	put (String text, String cui)
	    throws MetaphraseException
	{
		try {
			String[]	words = norm.normalizedWords(text);
			return put(words, indexString(words), cui);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new MetaphraseEditorException(e.toString());
		}
	}

	public String
	put (String text, String cui, Dictionary c)
	    throws MetaphraseException
	{
		try {
			String[]	words = norm.normalizedWords(text);
			String		normKey = indexString(words);
			// c maps keys to LUIs across calls; a hit returns at once and skips the database, even
			// if this cui has not been stored with that key.
			String		lui = (String) c.get(normKey);
			if (lui != null) return lui;

			lui = put(words, normKey, cui);
			c.put(normKey, lui);
			return lui;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new MetaphraseEditorException(e.toString());
		}
	}

	private String
	put (String[] normWords, String normKey, String cui)
	    throws SQLException, MetaphraseException
	{
		// Locking this serializes put with other put calls and the synchronized remove methods, so
		// the existence check and the inserts do not interleave with another writer on this index.
		synchronized (this) {
			String		lui = null;

			// The search threads and LUI share queryStmt under its own lock.
			synchronized (queryStmt) {
			queryStmt.setInt(1, wc(normWords));
			queryStmt.setString(2, normKey);
			ResultSet	rs = queryStmt.executeQuery();

			// An existing key of the same word count supplies the LUI of its first row; if any row
			// already has this cui, nothing is written.
			if (rs.next()) {
				lui = rs.getString(2);
				if (rs.getString(1).equals(cui)) {
					return lui;
				}
				do {
					if (rs.getString(1).equals(cui)) {
						return lui;
					}
				} while (rs.next());
			} else {
				// A key not yet stored gets a fresh code from codeFactory.
				lui = codeFactory.newCode("LUI");
			}

			rs.close();
			}

			// Offset 0 holds the key as built; each later offset is the rotation starting at the
			// next word.
			int	offset = 0;
			insertStmt.setString(1, cui);
			insertStmt.setString(2, lui);
			insertStmt.setInt(3, wc(normWords));
			insert(normKey, offset);

			// Each space splits the key into head and tail, and the tail-first rotation is stored:
			// "a$ b$ c$" yields "b$ c$ a$" at offset 1 and "c$ a$ b$" at offset 2, so a LIKE
			// pattern can begin at any word.
			int i = normKey.indexOf(' ');
			while (i >= 0) {
				insert(new StringBuffer
					(normKey.length())
					.append(normKey.substring(i + 1))
					.append(' ')
					.append(normKey.substring(0, i))
					.toString(),
					++offset);
				i = normKey.indexOf(' ', i + 1);
			}

			// normfreq is bumped once per word of the term, skipping a word equal to the one
			// before it; decrementFreqs applies the same rule.
			incrementFreq(normWords[0]);
			for (int j = 1; j < normWords.length; j++) {
				if (normWords[j].equals(normWords[j - 1])) {
					continue;
				}
				incrementFreq(normWords[j]);
			}

			return lui;
		}
	}

	/**
	 * Recreates the _freq table, fills it with prefix counts for each word count 1 to maxWc and
	 * then -1, commits writeConn and reloads the in-memory cache. A failed DROP is only logged, so
	 * the CREATE still runs.
	 */
	public void
	rebuildFreqCache ()
	    throws SQLException, MetaphraseException
	{
		Statement	stmt = writeConn.createStatement();
		try {
			stmt.executeUpdate
				(new StringBuffer()
				.append("DROP TABLE ")
				.append(tableName)
				.append("_freq")
				.toString());
		} catch (SQLException e) {
			System.err.println(e.toString()
				+ " on DROP TABLE "
				+ tableName
				+ "_freq");
		}

		String	createStmt
			= new StringBuffer()
			.append("CREATE TABLE ")
			.append(tableName)
			.append("_freq ")
			.append("(CNT NUMBER NOT NULL, ")
			.append("PREFIX VARCHAR2(250) NOT NULL, ")
			.append("FREQ NUMBER NOT NULL) ")
			.append("PCTFREE 0 ")
			.append("STORAGE (INITIAL 1M NEXT 1M MINEXTENTS 1")
				.append(" MAXEXTENTS UNLIMITED PCTINCREASE 0) ")
			.append("TABLESPACE \"USR\"")
			.toString();
		stmt.executeUpdate(createStmt);
		stmt.close();

		System.out.println(new StringBuffer()
			.append("Created table ")
			.append(tableName)
			.append("_freq")
			.toString());

		PreparedStatement	insertStmt
			= writeConn.prepareStatement
			(new StringBuffer()
			.append("INSERT INTO ")
			.append(tableName)
			.append("_freq")
			.append(" values(?,?,?)")
			.toString());

		// Each fixed word count gets its own walk; the final call with -1 covers terms longer than
		// maxWc.
		for (int i = 1; i <= maxWc; i++) {
			rebuildFreqCache(i, i, insertStmt);
		}
		rebuildFreqCache(-1, 0, insertStmt);
		insertStmt.close();

		writeConn.commit();

		reloadFreqCache();
	}

	/**
	 * Sets the word count on both the insert and countStmt, then walks from the empty prefix with
	 * an unbounded remaining count.
	 */
	void
	rebuildFreqCache (int wc, int minCount,
		PreparedStatement insertStmt)
	    throws SQLException, MetaphraseException
	{
		insertStmt.setInt(1, wc);
		countStmt.setInt(1, wc);
		cacheFrequencies
			(wc, insertStmt, "", Integer.MAX_VALUE);
	}

	private void
	reloadFreqCache ()
	    throws SQLException
	{
		long	start = System.currentTimeMillis();

		System.out.print("Loading frequency cache...");

		// The array is rebuilt from scratch, so counts from an earlier load are dropped; a row
		// with CNT -1 goes to slot 0.
		freqCache = new Dictionary[maxWc + 1];
		for (int i = 0; i < freqCache.length; i++) {
			freqCache[i] = new Hashtable();
		}

		Statement	stmt
			= readConn.createStatement();

		ResultSet	rs = stmt.executeQuery
			(new StringBuffer()
				.append("SELECT * FROM ")
				.append(tableName)
				.append("_freq")
				.toString());

		while (rs.next()) {
			int wc = rs.getInt(1);
			// Keys get '%' appended so they match the keys getCount looks up.
			freqCache[wc == -1? 0: wc].put
				(new StringBuffer()
					.append(rs.getString(2))
					.append('%')
					.toString(),
				new Integer(rs.getInt(3)));
		}
		stmt.close();
		System.out.println(new StringBuffer(24)
			.append("done. (")
			.append(System.currentTimeMillis()
				- start)
			.append(" ms)")
			.toString());
	}

	public synchronized void
	remove (String cui)
	    throws MetaphraseException
	{
		try {
			// Decrements frequencies once per stored term of cui (offset 0 rows), then deletes all
			// its rows, rotations included; a cui with no rows throws.
			selCodeStmt.setString(1, cui);
			ResultSet	rs = selCodeStmt.executeQuery();
			if (!rs.next())
			{
				throw new MetaphraseEditorException
					("No normKeys for " + cui);
			}
			String	normKey = rs.getString(1);
			decrementFreqs(normKey);
			while (rs.next()) {
				normKey = rs.getString(1);
				decrementFreqs(normKey);
			}
			rs.close();

			delCodeStmt.setString(1, cui);
			delCodeStmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new MetaphraseEditorException(e.toString());
		}
	}

	public synchronized void
	remove (String cui, String lui)
	    throws MetaphraseException
	{
		try {
			selCodeLuiStmt.setString(1, cui);
			selCodeLuiStmt.setString(2, lui);
			ResultSet	rs = selCodeLuiStmt.executeQuery();
			// Exactly one offset 0 row is expected for the pair, and none or several throw; after
			// the decrement every row of the pair, rotations included, is deleted.
			if (!rs.next())
			{
				throw new MetaphraseEditorException
					("No normKey for " + cui + ", " + lui);
			}
			String	normKey = rs.getString(1);
			decrementFreqs(normKey);
			if (rs.next()) {
				throw new MetaphraseEditorException
					("More than one normKey for "
					+ cui
					+ ", "
					+ lui);
			}
			rs.close();

			delCodeLuiStmt.setString(1, cui);
			delCodeLuiStmt.setString(2, lui);
			delCodeLuiStmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new MetaphraseEditorException(e.toString());
		}
	}

	public void
	search (String text, MatchBuffer matchBuffer, SearchSpec spec)
	    throws MetaphraseException
	{
		// spec.shortSearch becomes oneLevel and spec.byScore becomes byFreq.
		search(text, matchBuffer, spec.shortSearch, spec.byScore);
	}

	public void
	search (String text, MatchBuffer matchBuffer, boolean oneLevel,
		boolean sortFreq)
	    throws MetaphraseException
	{
		// The constructor runs here, so query parsing errors are thrown to this caller; after
		// start returns, results and failures reach the caller only through matchBuffer.
		new MatchSearch(this, text, matchBuffer, oneLevel, sortFreq)
			.start();
	}

	public void
	search (String[] normWords, TermBuffer wordsBuffer, boolean oneLevel,
		boolean sortFreq)
	    throws MetaphraseException
	{
		throw new MetaphraseServerException("Not yet implemented");
	}

	/**
	 * Word count stored in cnt: the length up to maxWc, otherwise -1. With maxWc 5, three words
	 * give 3 and seven give -1.
	 */
	protected final int
	wc (String[] normWords)
	{
		if (normWords.length <= maxWc) {
			return normWords.length;
		} else {
			return -1;
		}
	}

	/**
	 * One search run on its own thread. The constructor turns the query into chunks, each a list
	 * of alternative keys for one query word, with one bit per chunk in chunkFlags. run tries the
	 * chunks together and then with chunks dropped, each combination of alternatives going through
	 * lookup, and scores hits by how much of a stored term they cover.
	 */
	private static final class
	MatchSearch extends Thread
	{	private final JDBCNormIndex1
				index;
		/**
		 * chunks[i] lists alternatives for one query word: a '$'-ended normalized word, '$'-ended
		 * spelling suggestions, or a bare prefix for a word typed with a trailing '.'.
		 */
		private final String[][]
				chunks;
		/**
		 * Bits of the chunks in the current combination; it goes to matchBuffer.add with each hit,
		 * and once hits are found it is replaced by a copy rather than changed.
		 */
		private BitSet	chunkFlags;
		private final MatchBuffer
				matchBuffer;
		private final boolean
				oneLevel;
		private final boolean
				byFreq;
		/**
		 * Current combination, one alternative per enabled chunk; its length is the number of
		 * chunks kept.
		 */
		private String[]
				normWords;
		/**
		 * normWords in norm's sorted order, later with '%' appended; add and addLong derive scores
		 * from its length.
		 */
		private String[]
				sortedWords;
		/**
		 * cui+lui strings already reported for the current combination, so a term found by several
		 * keys is added once.
		 */
		private Vector	seen;
		/**
		 * Distinct scores with saved work, ascending from bottom to top, so pop yields the best
		 * score first.
		 */
		private Stack	freqStack;
		/**
		 * Maps each score to a Vector of saved entries: 3-element matches (cui, lui, flags) and
		 * 4-element deferred searches (words, word count, flags, seen).
		 */
		private Dictionary
				byFreq_X_matches;
		/**
		 * Chunk indices in ascending order of how many long (cnt -1) rows start with them;
		 * lookupLong takes them rarest first.
		 */
		private int[]	byLongFreq;
		/**
		 * Chunk indices in collation order of their first alternatives.
		 */
		private int[]	sortedInd;
		private int[]	longFreq;
		/**
		 * Chunks whose long rows lookupLong has already read into savedLong.
		 */
		private BitSet	searchedLong;
		private int	nextLong;
		/**
		 * Long rows read by lookupLong, grouped by the BitSet of query chunks each row contains;
		 * values are Stacks of (cui, lui, score).
		 */
		private Dictionary
				savedLong;
		/**
		 * Empty set used to test whether an intersection is empty.
		 */
		private final BitSet
				nullSet;
		private Perl5Matcher
				patternMatcher;

		MatchSearch (JDBCNormIndex1 index, String text,
			MatchBuffer matchBuffer, boolean oneLevel,
			boolean byFreq)
		    throws MetaphraseException
		{
			super(new StringBuffer()
				.append("MatchSearch: \"")
				.append(text).append("\" ")
				.append(new Date().toString())
				.toString());

			this.index = index;
			this.freqStack = new Stack();
			this.byFreq_X_matches = new Hashtable();
			this.byLongFreq = null;
			this.sortedInd = null;
			this.longFreq = null;
			this.searchedLong = null;
			this.nextLong = 0;
			this.savedLong = null;
			this.nullSet = new BitSet();
			this.patternMatcher = new Perl5Matcher();

			try {
				this.matchBuffer = matchBuffer;
				this.oneLevel = oneLevel;
				this.byFreq = byFreq;

				chunkFlags = new BitSet();
				int	chunkCount = 0;
				Stack	chunksStack = new Stack();
				String[]	searchWords
					= index.norm.searchWords
					(LatinMap.replaceLatin1(text));
				for (int i = 0; i < searchWords.length; i++) {
					String	word = searchWords[i];
					String[] subs;
					// A word ending in '.' becomes a prefix chunk with neither the '.' nor a '$',
					// so it matches any word it begins.
					if (word.charAt(word.length()
							- 1) == '.')
					{
					    chunksStack.push(new String[] {
						word.substring(0,
							word.length() - 1)});
					    chunkFlags.set(chunkCount++);
					} else {
						String	normWord
							= index.norm.
							normalize(word);
						// A word with a frequency row is used as is, with '$' marking it as
						// complete.
						if (index.frequency(normWord)
							> 0)
						{
							String	key
								= new StringBuffer
								(normWord.length() + 1)
								.append(normWord)
								.append('$')
								.toString();
							chunksStack.push(new String []
									{ key });
							chunkFlags
								.set(chunkCount++);
							continue;
						}

						// Otherwise spelling suggestions replace it: a null entry ends the list,
						// suggestions with no frequency row or a repeated key are skipped, and a
						// word with no usable suggestion is dropped without a chunk.
						subs = null;
						try {
							subs = spellIndex.suggestions(word);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (subs == null) {
							continue;
						}
						Stack	substitutes
							= new Stack();
						for (	int j = 0;
							j < subs.length;
							j++)
						{
							if (subs[j] == null) {
								break;
							}
							normWord = index.norm
								.normalize
								(subs[j]);
							String	key;
							if (index.frequency
								(normWord)
								<=  0)
							{
								continue;
							}
							if (substitutes.contains
							(key
							    = new StringBuffer
								(normWord
								    .length()
									+ 1)
								.append
								(normWord)
								.append('$')
								.toString()))
							{
								continue;
							}
							substitutes.push(key);
						}
						subs = new String[substitutes.size()];
						if (subs.length == 0) {
							continue;
						}
						substitutes.copyInto(subs);
						chunksStack.push(subs);
						chunkFlags.set(chunkCount++);
					}
				}
				// With more chunks than maxWc, only single-alternative complete-word chunks are
				// kept; a prefix chunk throws, and chunks with several suggestions are dropped.
				if (chunksStack.size() > index.maxWc) {
					Enumeration	keyStacks
						= chunksStack.elements();
					Stack		keyStacksStack
						= new Stack();
					while (keyStacks.hasMoreElements()) {
						String[]
							normKey
							= (String[])
							keyStacks
								.nextElement();
							if (normKey.length == 1) {
								if (normKey[0].
									endsWith("$"))
								{
									keyStacksStack
										.push(normKey);
								} else {
									throw new MetaphraseServerException
										("Word completion is only supported for queries of "
										+ index.maxWc
										+ " words or less");
								}
							}
					}
					chunksStack = keyStacksStack;
				}
				chunks = new String[chunksStack.size()][];
				chunksStack.copyInto(chunks);
			} catch (SQLException e) {
				// SQL failures are handed to matchBuffer as well as thrown.
				e.printStackTrace();
				matchBuffer.rethrow(e);
				throw new MetaphraseServerException(e.toString());
			}
		}

		/**
		 * Runs one key against terms of word count wc (-1 above maxWc) and adds each unseen (cui,
		 * lui) with score sortedWords.length / wc, the share of the stored term the query covers:
		 * 2 words in a 4-word term score 0.5. A negative count from matchBuffer.add is returned at
		 * once; every caller passes it up and the search stops.
		 */
		private int
		add (String normKey, int wc)
		    throws SQLException, MetaphraseException
		{
			int	matchedCount = 0;

			synchronized (index.queryStmt) {
				index.queryStmt.setInt(1, wc > index.maxWc? -1: wc);
				index.queryStmt.setString(2, normKey);
				ResultSet	rs
					= index.queryStmt.executeQuery();
				Float		score
					= new Float
					(new Integer
						(sortedWords.length)
					.floatValue() / wc);

				while (rs.next()) {
					String	cui = rs.getString(1);
					String	lui = rs.getString(2);
					if (seen.contains
						(new StringBuffer()
						    .append(cui)
						    .append(lui)
						    .toString()))
					{
						continue;
					}
					seen.addElement(new StringBuffer()
						.append(cui)
						.append(lui)
						.toString());
					int	matchCount = matchBuffer.add
							(cui, lui,
							chunkFlags, score);
					if (matchCount < 0) {
						return matchCount;
					}
					matchedCount += matchCount;
				}
				rs.close();

			}

			return matchedCount;
		}

		/**
		 * Handles terms longer than maxWc. If lookupLong already read rows for a chunk in play,
		 * the saved rows answer instead of a query. Otherwise each unseen row is scored by query
		 * words over words in its key; with byFreq all are saved for run, else rows are added one
		 * score tier at a time from the best down.
		 */
		private int
		addLong (String indexString)
		    throws SQLException, MetaphraseException
		{
			if (searchedLong != null) {
				BitSet	temp
					= (BitSet) searchedLong.clone();
				temp.and(chunkFlags);
				if (!temp.equals(nullSet)) {
					return addSaved();
				}
			}

			int	matchCount = 0;
			float	maxScore = 0;
			Stack	savedStack = new Stack();

			synchronized (index.queryStmt) {
				index.queryStmt.setInt(1, -1);
				index.queryStmt.setString(2, indexString);
				ResultSet	rs
					= index.queryStmt.executeQuery();

				while (rs.next()) {
					String	cui = rs.getString(1);
					String	lui = rs.getString(2);
					String	normKey = rs.getString(3);
					if (seen.contains(
						new StringBuffer()
						    .append(cui)
						    .append(lui)
						    .toString()))
					{
						continue;
					}
					seen.addElement(
						new StringBuffer()
						    	.append(cui)
						    	.append(lui)
						    	.toString());
					StringTokenizer	st
						= new StringTokenizer(normKey, " ");
					Float		score
						= new Float
						(new Integer
							(sortedWords.length)
						.floatValue() / st.countTokens());
					if (score.floatValue() > maxScore) {
						maxScore = score.floatValue();
					}
					savedStack.push(new Object[] {
						cui, lui, score });
				}
				rs.close();
			}
			if (savedStack.isEmpty()) {
				return matchCount;
			}
			Enumeration	savedKeys = savedStack.elements();
			float		maxLowerScore = 0;
			while (savedKeys.hasMoreElements()) {
				Object[]	savedKey
					= (Object[]) savedKeys.nextElement();
				float		localScore
					= ((Float) savedKey[2]).floatValue();
				if (byFreq) {
					saveMatch(new Object[] {
						savedKey[0],
						savedKey[1],
						chunkFlags
					}, (Float) savedKey[2]);
				} else if (localScore == maxScore) {
					int	localCount = matchBuffer.add
							((String) savedKey[0],
							(String) savedKey[1],
							chunkFlags,
							(Float) savedKey[2]);
					if (localCount < 0) {
						return localCount;
					}
					if (localCount > 0) {
						matchCount += localCount;
					}
				} else if (localScore < maxScore) {
					if (localScore > maxLowerScore) {
						maxLowerScore = localScore;
					}
				}
			}
			if (byFreq) {
				return matchCount;
			}
			// Lower tiers follow until they run out, or with oneLevel only while nothing was
			// added: scores 0.5, 0.25, 0.25 add the 0.5 row, then both 0.25 rows unless oneLevel
			// and the first tier matched.
			while ((!oneLevel || matchCount <= 0)
				&& maxLowerScore > 0)
			{
				maxScore = maxLowerScore;
				maxLowerScore = 0;
				savedKeys = savedStack.elements();
				while (savedKeys.hasMoreElements()) {
					Object[]	savedKey
						= (Object[]) savedKeys
						.nextElement();
					float		localScore
						= ((Float) savedKey[2])
						.floatValue();
					if (localScore == maxScore) {
						int	localCount = matchBuffer.add
								((String) savedKey[0],
								(String) savedKey[1],
								chunkFlags,
								(Float) savedKey[2]);
						if (localCount < 0) {
							return localCount;
						}
						if (localCount > 0) {
							matchCount += localCount;
						}
					} else if (localScore < maxScore) {
						if (localScore > maxLowerScore) {
							maxLowerScore = localScore;
						}
					}
				}
			}

			return matchCount;
		}

		/**
		 * Serves the rows lookupLong filed under exactly the current chunkFlags; rows holding a
		 * different set of query chunks are not returned here. Full matches (score 1) are added at
		 * once; with byFreq the rest are saved by score, otherwise they go through the same
		 * descending tier loop as addLong.
		 */
		private int
		addSaved()
		    throws SQLException, MetaphraseException
		{
			Stack	matchStack = (Stack) savedLong.get(chunkFlags);
			if (matchStack == null) {
				return 0;
			}
			int	cuiCount = 0;
			float	maxScore = 0f;
			Enumeration	cuiLuis = matchStack.elements();
			float		nextScore = 0f;
			while (cuiLuis.hasMoreElements()) {
				Object[]	cuiLui
					= (Object[]) cuiLuis.nextElement();
				String		key = (String) cuiLui[0] + (String) cuiLui[1];
				if (seen.contains(key)) {
					continue;
				}
				float	score = ((Float) cuiLui[2]).floatValue();
				// A lower score is marked seen only when the tier loop below adds it.
				if (score == 1 || byFreq) {
					seen.addElement(key);
				}
				// maxScore and nextScore track the two best scores met, so the tier loop knows
				// where to start.
				if (score > maxScore) {
					nextScore = maxScore;
					maxScore = score;
				} else if (score > nextScore) {
					nextScore = score;
				}
				if (score == 1) {
					int	matchCount = matchBuffer.add
							((String) cuiLui[0],
							(String) cuiLui[1],
							chunkFlags, (Float) cuiLui[2]);
					if (matchCount < 0) {
						return matchCount;
					}
					cuiCount += matchCount;
				} else if (byFreq) {
					saveMatch(new Object[] {
						cuiLui[0],
						cuiLui[1],
						chunkFlags
					}, (Float) cuiLui[2]);
				}
			}
			if (byFreq) {
				return cuiCount;
			}
			// Without a full match, the tiers start at the best score.
			if (maxScore < 1) {
				// Example: scores 0.5 and 0.25 give maxScore 0.5 and nextScore 0.25; nextScore
				// becomes 0.5, so the 0.5 rows are added first.
				nextScore = maxScore;
			}

			while ((!oneLevel || cuiCount <= 0) && nextScore > 0) {
				maxScore = nextScore;
				nextScore = 0;
				cuiLuis = matchStack.elements();
				while (cuiLuis.hasMoreElements()) {
					Object[]	cuiLui
						= (Object[]) cuiLuis.nextElement();
					float	freq = ((Float) cuiLui[2]).floatValue();
					if (freq == maxScore) {
						String	key = (String) cuiLui[0]
							+ (String) cuiLui[1];
						if (seen.contains(key)) {
							continue;
						}
						seen.addElement(key);
						int	matchCount = matchBuffer.add
								((String) cuiLui[0],
								(String) cuiLui[1],
								chunkFlags, (Float) cuiLui[2]);
						if (matchCount < 0) {
							return matchCount;
						}
						cuiCount += matchCount;
					} else if (freq < maxScore) {
						if (freq > nextScore) {
							nextScore = freq;
						}
					}
				}
			}

			return cuiCount;
		}

		/**
		 * Prepares long lookups: orders chunks by collation and counts, for each chunk, the cnt -1
		 * rows whose key starts with its first alternative, keeping the largest count in prevF.
		 */
		private void
		initLookupLong()
		    throws SQLException, MetaphraseException
		{
			searchedLong = new BitSet(chunks.length);
			sortedInd = sortedInd();
			savedLong = new Hashtable();
			longFreq = new int[chunks.length];
			int	prevF = 0;
			for (int i = 0; i < chunks.length; i++) {
				synchronized (index.countStmt) {
					index.countStmt.setInt(1, -1);
					longFreq[i] = index.getCount(
						new StringBuffer
							(chunks[i][0].length() + 1)
						.append(chunks[i][0])
						.append("%")
						.toString());
					if (longFreq[i] > prevF) {
						prevF = longFreq[i];
					}
				}
				// yield lets other threads run between the count queries.
				yield();
			}
			// byLongFreq is filled from its end, one distinct count per pass from the largest
			// down, so it ends in ascending count order: counts [5, 2, 5] give [1, 0, 2].
			byLongFreq = new int[chunks.length];
			int	found = chunks.length;
			int	prevF2 = 0;
			while (found > 0) {
				for (int i = chunks.length - 1; i >= 0; i--) {
					if (longFreq[i] == prevF) {
						byLongFreq[--found] = i;
					} else if (longFreq[i] < prevF) {
						if (longFreq[i] > prevF2) {
							prevF2 = longFreq[i];
						}
					}
				}
				prevF = prevF2;
				prevF2 = 0;
			}
		}

		/**
		 * Evaluates one combination in normWords; a combination made only of pseudo-stop words
		 * returns 0 without a query.
		 */
		private int
		lookup()
		    throws SQLException, MetaphraseException
		{
			int	cuiCount = 0;
			int	i = 0;

			while (i != normWords.length) {
				if (!patternMatcher.matches
					(normWords[i], index.pseudoStop))
				{
					break;
				}
				i++;
			}
			if (i == normWords.length) {
				return 0;
			}
			sortedWords = index.norm.sortWords(normWords);
			// simpleLookup looks for terms with exactly this many words; with oneLevel any hit
			// there ends the combination.
			cuiCount = simpleLookup();
			if (cuiCount < 0) {
				return cuiCount;
			}
			if (oneLevel && cuiCount > 0) {
				return cuiCount;
			}
			// Above maxWc words only long rows can match, and they are read through lookupLong.
			if (sortedWords.length > index.maxWc) {
				return lookupLong();
			}
			int	j;
			for (j = 0;
			    j < sortedWords.length;
			    j++)
			{
				// Each word gets a trailing '%' so the pattern allows anything after it, such as
				// further words of a longer term.
				sortedWords[j] = new StringBuffer
					(sortedWords[j].length() + 1)
					.append(sortedWords[j])
					.append("%")
					.toString();
			}
			// With byFreq the next step, terms with one more word, is saved rather than run, so
			// run can take it in score order.
			if (byFreq) {
				saveSearch(sortedWords, sortedWords.length + 1,
					(BitSet) chunkFlags.clone(),
					seen);
				return cuiCount;
			}
			StringBuffer	strBuff
				= new StringBuffer();
			// Otherwise every longer fixed word count is tried in turn and then the long terms;
			// oneLevel stops at the first word count with hits.
			for (j = sortedWords.length + 1; j <= index.maxWc; j++) {
				String	optNormKey
					= index.optNormKey(sortedWords, j);
				optNormKey = index.optNormKey(sortedWords, j);
				int		optNormKeyMatchCount
					= add(optNormKey, j);
				if (optNormKeyMatchCount < 0) {
					return optNormKeyMatchCount;
				}
				if (oneLevel
				    && optNormKeyMatchCount > 0)
				{
					return optNormKeyMatchCount;
				}
				cuiCount += optNormKeyMatchCount;
				strBuff.setLength(0);
			}
			int	longCount = addLong
					(index.optNormKey(sortedWords, -1));
			if (longCount < 0) {
				return longCount;
			}

			return cuiCount + longCount;
		}

		/**
		 * Reads all long (cnt -1) rows containing the next rarest unsearched chunk and files them
		 * in savedLong by which query chunks each row contains, then serves the current
		 * combination through addSaved.
		 */
		private int
		lookupLong()
		    throws SQLException, MetaphraseException
		{
			if (byLongFreq == null) initLookupLong();

			int		i = byLongFreq[nextLong++];
			// backup keeps the chunks searched before this call; a row containing one of them was
			// filed then and is skipped below.
			BitSet		backup = (BitSet) searchedLong.clone();
			searchedLong.set(i);
			String	cursor;
			// Following chunks in rarity order with the same text, or that are pseudo-stop words,
			// are marked searched without a query of their own.
			while (nextLong < byLongFreq.length)
			{
				cursor = chunks[byLongFreq[nextLong]][0];
				if (cursor.equals(
					chunks[i][0])
					|| patternMatcher.matches(cursor,
					    index.pseudoStop))
				{
					searchedLong.set(byLongFreq[nextLong++]);
					continue;
				}
				break;
			}
			// A pseudo-stop chunk itself is not queried.
			if (patternMatcher.matches(chunks[i][0], index.pseudoStop)) {
				return 0;
			}
			cursor = new StringBuffer(chunks[i][0].length() + 1)
				.append(chunks[i][0]).append("%").toString();
			synchronized (index.queryStmt) {
				index.queryStmt.setInt(1, -1);
				index.queryStmt.setString(2, cursor);
				ResultSet	rs = index.queryStmt.executeQuery();
				// Each row is the rotation starting with the chunk; offset puts its words back
				// into key order: with offset 2 the tokens "c$ a$ b$" become [a$, b$, c$].
				rows:
				while (rs.next()) {
					BitSet	chunkFlags
						= new BitSet(chunks.length);
					String	cui = rs.getString(1);
					String	lui = rs.getString(2);
					String	normKey = rs.getString(3);
					int	offset = rs.getInt(4);
					StringTokenizer	tokens
						= new StringTokenizer(normKey,
							" ");
					String[]	sWds
						= new String[tokens.countTokens()];
					int		k;
					for (k = offset; k < sWds.length; k++) {
						sWds[k] = tokens.nextToken();
					}
					for (k = 0; k < offset; k++) {
						sWds[k] = tokens.nextToken();
					}
					int	count = 0;
					k = 0;
					int	j = 0;
					// The term's words and the chunks in sortedInd order are walked together:
					// equal advances both and marks the chunk, a smaller term word advances only
					// the term, a larger one only the chunk, until either side runs out. Both
					// carry '$', since long queries keep only complete-word chunks.
					while (true) {
						int	compared
							= sWds[k].compareTo
							(chunks[sortedInd[j]][0]);
						if (compared == 0) {
							if (backup.get(sortedInd[j])) {
								// already searched: skip this row
								continue rows;
							} else {
								chunkFlags.set(sortedInd[j]);
								count++;
							}
						}
						if (compared <= 0) {
							k++;
							if (k == sWds.length) {
								break;
							}
						}
						if (compared < 0) {
							continue;
						}
						j++;
						if (j == chunks.length) {
							break;
						}
					}

					// Score is the share of the term's words found, 3 of 6 giving 0.5; each row
					// builds its own BitSet, so a key stored in savedLong is not changed
					// afterwards.
					Float		score
						= new Float(
							new Integer(count)
								.floatValue()
							    / sWds.length);
					Stack	matchStack
						= (Stack) savedLong
						.get(chunkFlags);
					if (matchStack == null) {
						savedLong.put(chunkFlags,
							(matchStack = new Stack()));
					}
					matchStack.push(
						new Object [] {
							cui, lui,
							score });
				}
				rs.close();
			}

			return addSaved();
		}

		/**
		 * Inserts a score keeping freqStack ascending from bottom to top: with [0.25, 1.0] and 0.5
		 * the scan stops below the top, giving [0.25, 0.5, 1.0]. Callers push a score only when it
		 * has no Vector yet, so each appears once.
		 */
		private void
		pushScore (Float score)
		{
			if (freqStack.isEmpty()) {
				freqStack.push(score);
				return ;
			}
			if (((Float) freqStack.peek()).floatValue() < score.floatValue()) {
				freqStack.push(score);
				return ;
			}
			int i = 0;
			int	lastI = freqStack.size() - 1;
			while (i < lastI) {
				Float	nextScore
					= (Float)
					freqStack.elementAt(i);
				if (!(nextScore.floatValue() < score.floatValue())) {
					break;
				}
				i++;
			}
			freqStack.insertElementAt(score, i);
		}

		/**
		 * Tries all chunks first, then for each count i from 1 up the combinations with i chunks
		 * dropped: subset 0 keeps contiguous runs and subset 1 also drops interior chunks. With
		 * byFreq, saved work is then taken best score first, and follow-ups saved meanwhile are
		 * inserted into the stack in order. A negative count stops without closing matchBuffer;
		 * any exception goes to matchBuffer.rethrow.
		 */
		public void
		run ()
		{
		    try {
			int	count;
			if (chunks.length == 0) {
				matchBuffer.close();
				return ;
			}
			normWords = new String[chunks.length];
			count = search();
			if (count < 0) {
				return ;
			}
			for (int i = 1; i < chunks.length; i++) {
				normWords = new String[chunks.length - i];
				count = search(i, 0, 0, chunks.length);
				if (count < 0) {
					return ;
				}
				count = search(i, 1, 0, chunks.length);
				if (count < 0) {
					return ;
				}
			}
			if (byFreq)	{
				while (true) {
					if (freqStack.isEmpty()) {
						break;
					}
					count = search((Float)
						freqStack.pop());
					if (count < 0) {
						return ;
					}
				}
			}
			matchBuffer.close();
		    } catch (Exception e) {
			e.printStackTrace();
			matchBuffer.rethrow(e);
		    }
		}

		/**
		 * Files a deferred (cui, lui, flags) hit under its score, registering the score on
		 * freqStack the first time it is used; newer hits go to the front of the Vector.
		 */
		private void
		saveMatch (Object[] match, Float score)
		{
			Vector	vector
				= (Vector) byFreq_X_matches
				.get(score);
			if (vector == null) {
				pushScore(score);
				byFreq_X_matches.put(score,
					vector = new Vector());
			}
			vector.insertElementAt(match, 0);
		}

		/**
		 * Files a deferred search for terms of wc words; its score is sWds.length / wc, so 2 words
		 * and wc 3 give about 0.667. Among saved searches of one score it goes before the first
		 * with a smaller word count, so larger word counts come first; 3-element matches are
		 * passed over.
		 */
		private void
		saveSearch (String[] sWds, int wc, BitSet chunkFlags,
			Vector seen)
		{
			Float	score = new Float
					(new Integer(sWds.length)
						.floatValue()/wc);
			Vector vector
				= (Vector) byFreq_X_matches
				.get(score);
			if (vector == null) {
				pushScore(score);
				vector = new Vector();
				byFreq_X_matches.put(score, vector);
			}
			Object[]		condensed = new Object[] {
				sWds, new Integer(wc), chunkFlags, seen
				};
			int	vSz = vector.size();
			for (int i = 0; i < vSz; i++) {
				Object[]	sTemp
					= (Object[]) vector.elementAt(i);
				if (sTemp.length <= 3 || ((Integer) sTemp[1])
					.intValue() >= wc)
				{
					continue;
				}
				vector.insertElementAt(condensed, i);
				return ;
			}
			vector.addElement(condensed);
		}

		/**
		 * Starts one combination with a fresh seen list; for a combination above maxWc whose
		 * chunks overlap those lookupLong already read, the saved rows answer directly.
		 */
		private int
		search()
		    throws SQLException, MetaphraseException
		{
			seen = new Vector();
			int	longCount = normWords.length <= index.maxWc
					? 0: 1;
			if (longCount > 0 && searchedLong != null) {
				BitSet	temp
					= (BitSet) searchedLong.clone();
				temp.and(chunkFlags);
				if (!temp.equals(nullSet)) {
					return addSaved();
				}
			}
			int	count = search(0, 0);
			if (count > 0) {
				// After hits, later flag changes work on a copy and leave the BitSet already
				// passed to matchBuffer.add unchanged.
				chunkFlags = (BitSet) chunkFlags.clone();
			}

			return count;
		}

		/**
		 * Fills normWords from position offset with every combination of alternatives, taking the
		 * next enabled chunk at or after chunk for each position, and calls lookup when the array
		 * is full. At least as many enabled chunks must remain from chunk on as positions left.
		 */
		private int
		search (int offset, int chunk)
		    throws SQLException, MetaphraseException
		{
			int		count = 0;

			while (!chunkFlags.get(chunk)) {
				chunk++;
			}
			for (int i = 0; i < chunks[chunk].length; i++) {
				String	chunkText = chunks[chunk][i];
				// An alternative that extends the previous word is replaced by it: after prefix
				// "car", "cart$" becomes "car".
				if (offset > 0
				    && chunkText.startsWith
				    (normWords[offset - 1]))
				{
				    chunkText = normWords[offset - 1];
				}
				normWords[offset] = chunkText;
				int	moreCount
					= offset + 1 < normWords.length
					? search(offset + 1, chunk + 1)
					: lookup();
				if (moreCount < 0) {
					return moreCount;
				}
				count += moreCount;
			}

			return count;
		}

		/**
		 * Calls search() for each way of clearing dropped flags within the chunk chunks starting
		 * at offset. With subset 0 it clears i chunks at the front and dropped - i at the back for
		 * each i, keeping contiguous runs: 4 chunks with 2 dropped keep {0,1}, {1,2}, {2,3}. With
		 * subset above 0 it also clears one interior chunk k and recurses on the range after k
		 * with one fewer drop and subset. chunkFlags ends as a copy of its value on entry.
		 */
		private int
		search (int dropped, int subset, int offset, int chunk)
		    throws SQLException, MetaphraseException
		{
			int	valueCount = 0;
			BitSet		chunkFlagBak
				= (BitSet) chunkFlags.clone();
			if (subset == 0) {
				for (int k = 1; k <= dropped; k++) {
					chunkFlags.clear(offset + chunk - k);
				}
			}
			for (int i = 0; i <= dropped - subset; i++) {
				if (subset != 0) {
					// Example with 4 chunks, dropped 1, subset 1: k runs from 2 down to 1, keeping
					// {0,1,3} and then {0,2,3}, the interior drops that subset 0 does not make.
					int	k = offset + i + chunk - dropped
						- subset;
					k++;
					while (--k > offset + i) {
						chunkFlags.clear(k);
						int	matchCount
							= search(dropped - i - 1,
							subset - 1, k + 1,
							offset + chunk - (k + 1));
						if (matchCount < 0) {
							return matchCount;
						}
						if (matchCount > 0) {
							valueCount
								+= matchCount;
						}
						chunkFlags.set(k);
					}
				} else {
					int	matchCount = search();
					if (matchCount < 0) {
						return matchCount;
					}
					// With byFreq the flags are copied even without hits, because saved matches
					// may hold the current BitSet while counting as 0.
					if (matchCount > 0 || byFreq)
					{
						chunkFlags = (BitSet)
							chunkFlags.clone();
						valueCount += matchCount;
					}
					chunkFlags.set
						(offset + chunk - dropped + i);
				}
				chunkFlags.clear(offset + i);
			}
			chunkFlags = chunkFlagBak;
			return valueCount;
		}

		/**
		 * Runs the saved work for one score: matches are added with that score, and saved searches
		 * restore their words, flags and seen list and run one key. For a fixed word count, the
		 * search for one more word is saved unless oneLevel and this one had hits; above maxWc the
		 * long path is used.
		 */
		private int
		search (Float overallScore)
		    throws SQLException, MetaphraseException
		{
			int	countAll = 0;
			int	countLast = 0;
			Vector	searchStack
				=	(Vector) byFreq_X_matches
				.get(overallScore);

			Enumeration	searches = searchStack.elements();
			while (searches.hasMoreElements()) {
				Object[]	search
					= (Object[]) searches.nextElement();
				if (search.length == 3) {
					countLast = matchBuffer.add
							((String) search[0],
							(String) search[1],
							(BitSet) search[2],
							overallScore);
					if (countLast < 0) {
						return countLast;
					}
					countAll += countLast;
					continue;
				}
				sortedWords = (String[]) search[0];
				chunkFlags = (BitSet) search[2];
				seen = (Vector) search[3];
				int	wc = ((Integer) search[1])
						.intValue();
				if (wc <= index.maxWc) {
					countLast = add
						(index.optNormKey
							(sortedWords,
							sortedWords.length),
						wc);
					if (countLast < 0) {
						return countLast;
					}
					if (!oneLevel || countLast == 0) {
						saveSearch(sortedWords, wc + 1,
							chunkFlags, seen);
					}
				} else {
					countLast = addLong
						(index.optNormKey(sortedWords, -1));
					if (countLast < 0) {
						return countLast;
					}
				}
				countAll += countLast;
			}
			return countAll;
		}

		/**
		 * Builds one key for terms with exactly the query's word count. Complete words join by
		 * spaces into groups, each prefix closes its group with '%', and a trailing group of
		 * complete words moves before the first group: [a$, b, c$, d$] gives "c$ d$ a$ b%". With
		 * no prefix the plain key is used as is.
		 */
		private int
		simpleLookup()
		    throws SQLException, MetaphraseException
		{
			// This Stack shadows the chunks field; it holds key groups, not query chunks.
			Stack		chunks = new Stack();
			StringBuffer	normBuffer
				= new StringBuffer(sortedWords[0]);
			for (int i = 1; i < sortedWords.length; i++) {
				if (normBuffer.charAt(normBuffer.length() - 1)
					!= '$')
				{
					chunks.push(normBuffer
						.append('%')
						.toString());
					normBuffer.setLength(0);
				} else {
					normBuffer.append(' ');
				}
				normBuffer.append(sortedWords[i]);
			}
			String	optNormKey = null;
			if (chunks.isEmpty()) {
				if (normBuffer.charAt(normBuffer.length() - 1)
					!= '$')
				{
					normBuffer.append('%');
				}
				optNormKey = normBuffer.toString();
			} else {
				if (normBuffer.charAt(normBuffer.length() - 1)
					!= '$')
				{
					chunks.push(normBuffer.append('%')
						.toString());
				} else {
					chunks.setElementAt(
						normBuffer.append(' ')
						.append(chunks.elementAt(0))
						.toString(), 0);
				}
				String[]	chunksArray
					= new String[chunks.size()];
				chunks.copyInto(chunksArray);
				// With several groups, optNormKey reorders them to start at the rarest.
				optNormKey =
					index.optNormKey
						(chunksArray,
						index.wc(sortedWords));
			}
			return add(optNormKey, sortedWords.length);
		}

		/**
		 * Sorts chunk indices by Collator order of the first alternative; each key gets a space
		 * and the number 65 + i appended as decimal digits, so equal texts still get different
		 * keys.
		 */
		private int[]
		sortedInd()
		{
			Collator	collator = Collator.getInstance();
			CollationKey[]	collationKeys
				= new CollationKey[chunks.length];
			for (int i = 0; i < chunks.length; i++) {
				collationKeys[i]
					= collator.getCollationKey(
						new StringBuffer()
						.append(chunks[i][0])
						.append(' ')
						.append(65 + (char)
							i)
						.toString());
			}
			int[]		sortedInd = new int[chunks.length];
			// Entry 0 keeps its default 0, so the array starts as the identity.
			for (int i = 1; i < sortedInd.length; i++) {
				sortedInd[i] = i;
			}
			// Pairwise exchange sort: each position i ends holding the index of the smallest
			// remaining key.
			for (int i = 0; i < chunks.length; i++) {
				for (int j = i + 1;  j < chunks.length; j++) {
					if (collationKeys[sortedInd[i]]
					    	.compareTo(collationKeys
							[sortedInd[j]])
							> 0) {
						int	temp = sortedInd[i];
						sortedInd[i] = sortedInd[j];
						sortedInd[j] = temp;
					}
				}
			}
			return sortedInd;
		}

	}

}
