/*
 * Parses a V0 reply that describes the database: one version record plus source, semantic type and
 * relation records. It builds objects from them and hands them to the owning Metaphrase object.
 * There are two entry points. The stream form reads each word token as one tab-separated record.
 * The array form takes rows of tag and '~'-separated fields. Both send each record through
 * parseElement into three vectors indexed by SRC, STY and REL, then call setElements. sourcesIndex
 * and stack carry state from record to record, so a parent source must precede its subsources and
 * semantic types must arrive in tree order.
 */
package COM.Lanrizo.Metaphrase;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.StringTokenizer;
import java.util.Vector;

class V0Query extends VQuery {
	private Metaphrase metaphrase;
	private String DBName, APIVersion, description;
	private Vector sources, semanticTypes, relations;
	/**
	 * Maps each key returned by SAB() to its Source; subsource records find their parent here, and
	 * setElements passes the whole index to metaphrase.
	 */
	private java.util.Dictionary sourcesIndex = new java.util.Hashtable();
	/**
	 * Holds the ancestor chain of the most recent semantic type, used to attach each STY record to
	 * its parent by STN prefix.
	 */
	private java.util.Stack stack = new java.util.Stack();
	
	/**
	 * Slots in the elements array that parse builds and setElements reads.
	 */
	private static final int SRC = 0;
	private static final int STY = 1;
	private static final int REL = 2;
	private SemanticType prevType;	// not used
	private java.util.Vector children, childrenStack;	// not used
	
public V0Query (Metaphrase accessObj)
{
	metaphrase = accessObj;
}

public String APIVersion ()
{
	return APIVersion;
}

public String DBName ()
{
	return DBName;
}

public void Print (java.io.PrintStream stream)
{
	return;
}

public String description ()
{
	return description;
}

public String functionName ()
{
	return "V0";
}

/**
 * semanticTypes is null until a parse completes, so calling this earlier throws
 * NullPointerException.
 */
public java.util.Enumeration getSemanticTypes()
{
	return semanticTypes.elements();
}

protected void parse(StreamTokenizer parser)  throws MetaphraseException
{
	Vector elements[] = {new Vector(), new Vector(), new Vector()};
	int token;
	StringTokenizer tokens;
	
	try
	{
		for (token = parser.nextToken(); token != StreamTokenizer.TT_EOF;
				token = parser.nextToken())
		{
			if (token == StreamTokenizer.TT_WORD)
			{
				// The first tab-separated token is the tag; parseElement consumes the remaining
				// fields.
				tokens = new StringTokenizer(parser.sval, "\t");
				parseElement(tokens.nextToken(), tokens, elements);
			}
			else
			{
				// Any token that is not a word aborts the whole parse.
				throw new MetaphraseFatalException("Parse error at " + parser.toString() + " of V0 return");
			}
		}
		// Reached only after every record parsed, so metaphrase is left untouched when a record
		// fails.
		setElements(elements);
	}
	catch(RuntimeException e)
		{ throw new MetaphraseFatalException(e.toString()); }
	catch(IOException e)
		{ throw new MetaphraseFatalException(e.toString()); }
}

protected void parse	(String tokenField[][]) throws MetaphraseException
{
	Vector elements[] = {new Vector(), new Vector(), new Vector()};
	int i = 0;
	try
	{
		// Column 0 is the tag and column 1 the '~'-separated fields; a missing field inside
		// parseElement throws NoSuchElementException, caught below.
		for (i = 0; i < tokenField.length; i++)
			parseElement(tokenField[i][0], new StringTokenizer(tokenField[i][1], "~"), elements);
	}
	catch(RuntimeException e)
	{
		System.out.println("Error parsing \"" + tokenField[i][0] + '\t' + tokenField[i][1] + '\"');
		e.printStackTrace();
		throw new MetaphraseFatalException(e.toString());
	}
	
	setElements(elements);
}

protected void parseElement(String tag, StringTokenizer tokens, Vector[] elements)
	throws MetaphraseException
{
	if (tag.equals("VER"))
	{
		// VER fields in fixed order: database name, API version, description.
		DBName = tokens.nextToken();
		APIVersion = tokens.nextToken();
		description = tokens.nextToken();
	}
	else if (tag.equals("SRC"))
	{

		Source source;
		int pos;
		String SAB = tokens.nextToken();
		// A dot marks a subsource: for SAB "ABC.X" the parent is looked up under "ABC" and the
		// subsource code is "X".
		pos = SAB.indexOf('.');
		
		if (pos >= 0)
		{
			// The second field is skipped for subsources; the third is passed to Subsource.
			tokens.nextToken();
			source = new Subsource( (Source)sourcesIndex.get(SAB.substring(0, pos )),
				SAB.substring(pos + 1), tokens.nextToken());
		}
		else
		{
		
			// Top-level sources take SAB plus two required fields and an optional fourth that
			// defaults to "".
			source	= new Source( metaphrase, SAB, tokens.nextToken(), tokens.nextToken(),
						tokens.hasMoreTokens() ? tokens.nextToken(): "");
			
			// Only top-level sources go into the list; subsources are reachable through
			// sourcesIndex.
			elements[SRC].addElement(source);
		}
		sourcesIndex.put( source.SAB(), source );
	}
	else if (tag.equals("STY"))
	{
		SemanticType type = new SemanticType(tokens.nextToken(), tokens.nextToken(), 
				tokens.nextToken());
				
		// A one-character STN is a tree root and gets no parent.
		if (type.STN().length() == 1)
		{
			stack.push(type);
		}
		else
		{
			// Pops until the top's STN is a prefix of the new one; with stack "A","A1","A12" and
			// new "A2", "A12" and "A1" are popped and "A2" becomes a child of "A". An emptied
			// stack leaves the type parentless.
			for (boolean resolved = false; !stack.empty() && !resolved;)
			{
				SemanticType parentType = (SemanticType)stack.peek();
				if (type.STN().startsWith(parentType.STN()))
				{
					parentType.addChild(type);
					resolved = true;
					break;
				}
				else
				{
					stack.pop();
				}
			}
			
			// Pushed so later, deeper types can find it as their parent.
			stack.push(type);
		}
		elements[STY].addElement(type);
		
		if (type.hasChildren())
			type.children();
		
	}
	else if (tag.equals("REL"))
	{
		// REL takes exactly four fields.
		elements[REL].addElement(new Relation(tokens.nextToken(), tokens.nextToken(),
			tokens.nextToken(), tokens.nextToken()));
	}
	else
	{
		throw new MetaphraseFatalException("Unrecognized tag " + tag + " in V0 tokenField");
	}
}

private void setElements(Vector[] elements)
{
	sources = elements[SRC];
	semanticTypes = elements[STY];
	relations = elements[REL];
	// DBName and description are written straight into metaphrase's fields; the collections go
	// through its setters.
	metaphrase.DBName = DBName;
	metaphrase.description = description;
	metaphrase.setSourcesVector(sources);
	metaphrase.setSourcesIndex(sourcesIndex);

	metaphrase.setSemanticTypes(semanticTypes);
	metaphrase.setRelations(relations);
}

public java.util.Enumeration sources ()
{
	// Enumerates only top-level sources; null until a parse completes.
	return sources.elements();
}

}
