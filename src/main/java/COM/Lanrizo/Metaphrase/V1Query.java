/*
 * Holds a free-text mapping request, made of the input string and a result limit, and parses the
 * reply into Match objects. URLEncode extends the base "&cmd=V1" string with the URL-encoded input
 * and the limit. parse reads one tab-separated record per word token. It builds a Match from eight
 * fields, among them an Atom taken from an '@'-separated field, a chunk bit set and an attribute
 * dictionary. It then stores an enumeration of all matches for matches().
 */
package COM.Lanrizo.Metaphrase;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.net.URLEncoder;
import java.util.BitSet;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/*
 * Class for handling mapping of free text to concepts
 */
 
class V1Query extends VQuery {
	
	private String input;		// what the user typed in
	private int limit;		// maximum number of results
	private int numChunks;		// number of chunks the input was broken into
	private java.util.Enumeration matches;

	private Metaphrase metaphrase;
	private String DBName;
	private java.io.Externalizable search;	// not used
	
// constructor
protected V1Query(Metaphrase accessObj, String input, int limit)
{ 
	metaphrase = accessObj;
	this.input = input;
	// A zero or negative limit becomes SearchSpec.DEFAULT_LIMIT; the four-argument constructor
	// stores the limit as given.
	this.limit = limit > 0 ? limit : COM.Lanrizo.Metaphrase.Server.SearchSpec.DEFAULT_LIMIT;
}

/**
 * metaphrase is not set here and stays null, and parse passes that value into each Match and Atom.
 */
protected V1Query ( String input, int limit, String DBName, java.io.Externalizable search )
{
	this.input = input;
	this.limit = limit;
	this.DBName = DBName;
	this.search = search;
}

protected void Print(java.io.PrintStream stream)
{
	return;
}

/*
 * Return the http query string (Beginning  with '&')
 */
protected String URLEncode	()
{
	// For input "heart attack" and limit 10 this yields "&cmd=V1&string=heart+attack&limit=10".
	return super.URLEncode() + "&string=" + URLEncoder.encode( input ) + "&limit=" + Integer.toString(limit);
}
/*
 * Function name for URLEncoding
 */
protected String functionName()
{
	return "V1";
}

protected String input()
{
	return input;
}

protected int limit()
{
	return limit;
}

protected java.util.Enumeration matches ()
{
	// Returns the same Enumeration each time, so once it has been read through it stays exhausted.
	return matches;
}

protected void parse(StreamTokenizer parser)
	throws MetaphraseException
{
	int token;
	Vector
	 desc = new Vector();
	
	try
	{
		for (token = parser.nextToken(); token != StreamTokenizer.TT_EOF;
				token = parser.nextToken())
		{
			if (token == StreamTokenizer.TT_WORD)
			{

				StringTokenizer tokens = new StringTokenizer(parser.sval, "\t");

				// Field order: two strings, an Atom from the third field split on '@', two more
				// strings, chunk flags, an integer, then optional attributes. A missing field or a
				// non-numeric integer throws, and the catch below converts it.
				desc.addElement(new Match(metaphrase, tokens.nextToken(), tokens.nextToken(),
							new Atom(null, new StringTokenizer(tokens.nextToken(), "@"), metaphrase), tokens.nextToken(), 
							tokens.nextToken(),
							parseChunkFlags(tokens.nextToken()),
							Integer.parseInt(tokens.nextToken()),
							parseAttributes(tokens.hasMoreTokens() ? tokens.nextToken(): "")));		
				
				// desc.size() - 1 is the zero-based index of the record just added.
				if (tokens.hasMoreTokens())
					throw new MetaphraseException("Extra field found in record " + (desc.size() - 1) +
									" of V1 return");
			}
			else
				throw new MetaphraseException("Parse error at " + parser.toString() + " of V1 return");
		}
		// Set only when the whole reply parses; an empty reply yields an empty enumeration.
		setMatches(desc.elements());
	}
	catch (IOException e)
		{ throw new MetaphraseException("V1 parse error: " + e); }
	catch (RuntimeException e)
		{ throw new MetaphraseException("V1 parse error: " + e); }
}

protected Dictionary parseAttributes (String attributes)
{
	// Splits on both '=' and '|', so "a=1|b=2" gives {a=1, b=2}; an odd token count throws
	// NoSuchElementException, and an empty string gives an empty dictionary.
	StringTokenizer tokens = new StringTokenizer(attributes, "=|");
	Dictionary dict = new Hashtable(1);
	
	while (tokens.hasMoreTokens())
		dict.put (tokens.nextToken(), tokens.nextToken());
	
	return dict;
}

protected BitSet parseChunkFlags(String chunkFlags)
{
	BitSet result = new BitSet(chunkFlags.length());
	
	// Character i equal to '1' sets bit i, so "101" sets bits 0 and 2; any other character leaves
	// the bit clear.
	for (int i = chunkFlags.length() - 1; i >= 0; i--)
		if (chunkFlags.charAt(i) == '1')
			result.set(i);

	return result;
}

protected void setMatches(java.util.Enumeration matches)
{
	this.matches = matches;
}

protected void setNumChunks(int numChunks)
{
	this.numChunks = numChunks;
}

}
