/*
 * Loads one source partition, meaning a source plus a code, from a V3 reply: its atoms and its
 * hierarchical context records. URLEncode adds the source and code to the base command. Both parse
 * forms route records into ATOM and CXT vectors, and setElements copies those into arrays and into
 * the partition's fields. Context records become HierarchicalElement trees built through the
 * source's parseHList. A root path is linked to its sibling list, and the selected element
 * optionally gets a list of leaves.
 */
package COM.Lanrizo.Metaphrase;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.StringTokenizer;
import java.util.Vector;

class V3Query extends VQuery	{
	
	private Partition partition;
	private Atom[] atoms;
	private HierarchicalElement[] hierarchicalElements;
	private static final int ATOM = 0;
	private static final int CXT = 1;

public V3Query(Partition partition)
{
	this.partition = partition;
}

public void Print (java.io.PrintStream stream )
{
	return;
}

/*
 * Return the http query string (Beginning WITH '&')
 */
protected String URLEncode()
{
	// For source "ABC" and code "123" this yields "&cmd=V3&source=ABC&code=123".
	return super.URLEncode() + "&source=" + partition.source().toString() + "&code=" + partition.code();
}

public Atom[] atoms()	{
	return atoms;
}

public String functionName()
{
	return "V3";
}

public HierarchicalElement[] hierarchicalElements()
{
	return hierarchicalElements;
}

protected void parse(StreamTokenizer parser) throws MetaphraseException
{
	int token;
	StringTokenizer tokens;
	Vector elements[] = {new Vector(), new Vector()};

	try
	{
		for (token = parser.nextToken(); token != StreamTokenizer.TT_EOF;
				token = parser.nextToken())
		{
			if (token == StreamTokenizer.TT_WORD)
			{
				tokens = new StringTokenizer(parser.sval, "\t");
				// A stream record is tag, concept ID, then the remaining tab-separated fields that
				// parseElement reads.
				parseElement(tokens.nextToken(),tokens.nextToken(),tokens,elements);
			}
			else
			{
				throw new MetaphraseFatalException("Parse error at " + parser.toString() + " of V3 return");
			}
		}
		setElements(elements);
	}
	catch(RuntimeException e)
		{ throw new MetaphraseFatalException(e.toString()); }
	catch(IOException e)
		{ throw new MetaphraseFatalException(e.toString()); }
}

protected void parse(String[][] tokenField) throws MetaphraseException
{
	Vector elements[] = {new Vector(), new Vector()};
	int i = 0;
	String context;
	
	try
	{
		for ( ; i < tokenField.length; i++ )	{
			// a context starting with '~' hangs its children directly off the source root
			if (tokenField[i][0].equals("CXT") && (tokenField[i][2].charAt(0) == '~'))	{
				context = tokenField[i][2];
				HierarchicalElement[] children = new HierarchicalElement[0],
							roots = partition.source().roots();
				children = partition.source().parseHList( context.substring( context.lastIndexOf('~') + 1 ), roots );
				roots[0].setChildren(children);
				elements[CXT].addElement(roots[0]);
			}
			else	{
				// ATOM fields are '@'-separated; other records use '~'.
				String delimiter = tokenField[i][0].equals("ATOM") ? "@" : "~";
				parseElement( tokenField[i][0], tokenField[i][1], new StringTokenizer( tokenField[i][2], delimiter ), elements );
			}
		}
		setElements( elements );
	}
	catch(RuntimeException e){
		e.printStackTrace();
		throw new MetaphraseFatalException(e.toString());
	}
}

private void parseElement(String tag, String cid, StringTokenizer tokens, Vector[] elements)
	throws MetaphraseException
{
	// Every record, ATOM or CXT, first resolves its concept by cid through metaphrase.
	Concept con = partition.metaphrase().concept(cid, null, null, null);
	
	if (tag.equals("ATOM"))	{
		elements[ATOM].addElement(new Atom(con, tokens, con.metaphrase()));
	}
	else if (tag.equals("CXT"))	{
		// CXT fields: root path, then a sibling list parsed with the root path as ancestors, then
		// the index of this code's element, then an optional leaf list; the siblings become
		// children of the last root element.
		HierarchicalElement[] rootHierarchy = partition.source().parseHList( tokens.nextToken(), null ),
					innerHierarchy = partition.source().parseHList( tokens.nextToken(), rootHierarchy );
		rootHierarchy[rootHierarchy.length - 1].setChildren(innerHierarchy);
		
		int codeElement = Integer.parseInt(tokens.nextToken() );
		
		// Only the upper bound is checked; a negative index throws ArrayIndexOutOfBoundsException,
		// which either parse method converts.
		if (codeElement >= innerHierarchy.length)
			throw new MetaphraseFatalException( "Bad index " + codeElement + " in context" );
		
		if ( innerHierarchy[codeElement].hasChildren())	{
			// Leaves get the root path plus the selected element as ancestors, e.g. a root path of
			// length 2 gives a chain of 3 ending with that element.
			HierarchicalElement[] temp = new HierarchicalElement[rootHierarchy.length + 1];

			System.arraycopy(rootHierarchy, 0, temp, 0, rootHierarchy.length);
			temp[temp.length - 1] = innerHierarchy[codeElement];
			
			HierarchicalElement[] leafHierarchy = partition.source().parseHList(tokens.nextToken(), temp);
			innerHierarchy[codeElement].setChildren(leafHierarchy);
		}
		// Only the selected element is recorded; its siblings stay reachable through the root
		// element's children.
		elements[CXT].addElement(innerHierarchy[codeElement]);
	}
	else
		throw new MetaphraseFatalException("Unrecognized tag " + tag + " in V3 tokenField");
}

public Partition partition()
{
	return partition;
}

protected void setAtoms(Atom[] atoms)
{
	this.atoms = atoms;
}

private void setElements(Vector[] elements)
{
	setAtoms(new Atom[elements[ATOM].size()]);
	elements[ATOM].copyInto(atoms());
	
	setHierarchicalElements(new HierarchicalElement[elements[CXT].size()]);
	elements[CXT].copyInto(hierarchicalElements());
	
	// Each successful parse replaces the partition's atoms and hierarchicalElements.
	partition.atoms = atoms();
	partition.hierarchicalElements = hierarchicalElements();
}

protected void setHierarchicalElements(HierarchicalElement[] hierarchicalElements)
{
	this.hierarchicalElements = hierarchicalElements;
}

}
