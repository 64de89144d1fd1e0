/*
 * Loads the full details of one concept from a V2 reply. URLEncode adds the concept's ID. parse
 * takes rows whose first column is a tag. Each row is sorted into one of six vectors: sources,
 * semantic types, definitions, synonyms, atoms and relationships. setElements turns the vectors
 * into typed arrays and copies them into the Concept. It then checks metaphrase.concepts so that
 * an existing Concept object for the same ID is refreshed and reused. parse returns the Concept
 * the caller should keep, which may not be the one passed to the constructor.
 */
package COM.Lanrizo.Metaphrase;

import java.util.Vector;

class V2Query extends VQuery {

	/**
	 * Reassigned by setElements when the registry already holds a Concept for the incoming ID.
	 */
	private Concept concept;
	private String status;
	/**
	 * Set only by an STA row with a third column; while null, the registry is not consulted.
	 */
	private String conceptID;
	private SemanticType[] semanticTypes;
	private Term[] synonyms;
	private Atom[] atoms;
	private Definition[] definitions;
	private Source[] sources;
	private Relationship[] relationships;
	
	/**
	 * Slots in the six-vector array that parse builds and setElements reads.
	 */
	private static final int SRC = 0;
	private static final int STY = 1;
	private static final int DEF = 2;
	private static final int SYN = 3;
	private static final int ATOM = 4;
	private static final int REL = 5;

public V2Query(Concept concept)
{
	this.concept = concept;
}

public void Print(java.io.PrintStream stream)
{
	return;
}

/*
 * Returns the http query string (Beginning with '&')
 */
protected String URLEncode()
{
	// The CID value is concept.toString().
	return super.URLEncode() + "&CID=" + concept.toString();
}

public Atom[] atoms()
{
	return atoms;
}

public Concept concept()
{
	return concept;
}

public Definition[] definitions()
{
	return definitions;
}

public String functionName()
{
	return "V2";
}

protected Concept parse (String tokenField[][]) throws MetaphraseException
{
	Vector elements[] = {new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
	int i = 0;
	
	try
	{
		// i is declared outside the loop so the catch can report the row that failed.
		for ( ; i < tokenField.length; i++) parseElement(tokenField[i], elements);
		return setElements(elements);
	}
	catch (RuntimeException e)
	{
		e.printStackTrace();
		// i is past the last record when setElements failed.
		if (i < tokenField.length)
			System.out.println("Error parsing Vreturn {\""+ tokenField[i][0] +"\",\""+ tokenField[i][1] +"\"}");
		throw new MetaphraseFatalException(e.toString());
	}
}

private void parseElement(String[] tokens, Vector[] elements) throws MetaphraseException
{
	String tag = tokens[0];	// `tag` identifies the kind of record to parse
	if(tag.equals("STA"))
	{
		// Column 1, the status, is required; column 2, the concept ID, is optional.
		int types = tokens.length;
		setStatus(tokens[1]);

		if (types > 2)	setConceptID(tokens[2]);
	}
	else if ( tag.equals("SRC") )
	{
		// SRC and STY rows resolve existing objects through metaphrase by code rather than
		// creating new ones.
		elements[SRC].addElement( concept.metaphrase().source(tokens[1]) );
	}
	else if (tag.equals("STY"))
	{
		elements[STY].addElement(concept.metaphrase().semanticType( tokens[1] ));
	}
	else if (tag.equals("DEF"))
	{
		elements[DEF].addElement( new Definition( concept.metaphrase().source(tokens[1]), tokens[2] ));
	}
	else if (tag.equals("SYN"))
	{
		// A SYN row yields one Atom that is stored both as a Term and in the atom list, so atoms
		// holds synonym atoms as well as ATOM rows.
		Atom atom = new Atom(concept, tokens[1], concept.metaphrase().source(tokens[2]),
			tokens[3], tokens[4], tokens[5]);
			
		elements[SYN].addElement(new Term( atom ));
		elements[ATOM].addElement( atom );
	}
	else if (tag.equals("ATOM"))
	{
		elements[ATOM].addElement( new Atom(concept, tokens[1], concept.metaphrase().source(tokens[2]),
			tokens[3], tokens[4], tokens[5]));
	}
	else	//REL definition
	{
		// Any tag not matched above, including an unknown one, becomes a Relationship built from
		// the whole row.
		elements[REL].addElement(new Relationship(concept,tokens));
	}
}

public Relationship[] relationships ()
{
	return relationships;
}

public SemanticType[] semanticTypes()
{
	return semanticTypes;
}

protected void setAtoms (Atom[] atoms)
{
	this.atoms = atoms;
}

protected void setConceptID (String conceptID)
{
	this.conceptID = conceptID;
}

protected void setDefinitions(Definition[] definitions)
{
	this.definitions = definitions;
}

/**
 * Copies the parsed arrays into whatever concept currently refers to; it runs a second time after
 * concept is switched to an existing object.
 */
private void setElements()
{
	// copy the parsed fields into the concept

	concept.sources = sources();
	concept.semanticTypes = semanticTypes();
	concept.definitions = definitions();
	concept.synonyms = synonyms();
	// The preferred name is the first SYN row's form, so a reply without SYN rows throws
	// ArrayIndexOutOfBoundsException, which parse reports as a parse failure.
	concept.preferredName = synonyms()[0].preferredForm();
	concept.atoms = atoms();
	concept.relationships = relationships();
	concept.status = status();
}

private Concept setElements(Vector[] elements)
{
	// Each vector is copied into an exactly sized array, e.g. three DEF rows give Definition[3].
	setSources(new Source[elements[SRC].size()]);
	elements[SRC].copyInto(sources());
	
	setSemanticTypes(new SemanticType[elements[STY].size()]);
	elements[STY].copyInto(semanticTypes());
	
	setDefinitions(new Definition[elements[DEF].size()]);
	elements[DEF].copyInto(definitions());
	
	setSynonyms(new Term[elements[SYN].size()]);
	elements[SYN].copyInto(synonyms());
	
	setAtoms(new Atom[elements[ATOM].size()]);
	elements[ATOM].copyInto(atoms());
	
	setRelationships(new Relationship[elements[REL].size()]);
	elements[REL].copyInto(relationships());
	
	setElements();	// fill the class fields with incoming data from
			// methods defined above. We might need to
			// ask the internal dictionary for an existing concept
	
	if (conceptID == null) 	// no internal dictionary record
		return concept;
	
	Concept old;
	
	// A registry value that is not a Concept is treated as absent and gets overwritten.
	try { old = (Concept) concept.metaphrase().concepts.get(conceptID);}
	catch (ClassCastException e) { old = null; }
	
	// First time this ID is seen: the new object is registered under it and returned.
	if (old == null)		// no concept object with such id, so
		concept.metaphrase().concepts.put(conceptID, concept);
		
	else
	{
		// one existing in the dictionary
	
		concept.metaphrase().concepts.put(concept.conceptID(), concept);
		// The new object stays registered under its former ID and now carries the incoming ID.
		concept.setConceptID(conceptID);
		// The registry's existing object is what parse returns, so references other code already
		// holds to it stay current.
		concept = old;		// keep the "old" object "alive"
		// Refreshes the existing object with the same arrays just built.
		setElements();		// and sets its data fields with the most recent info
	}
	
	return concept;
}

protected void setRelationships(Relationship[] relationships)
{
	this.relationships = relationships;
}

protected void setSemanticTypes(SemanticType[] semanticTypes)
{
	this.semanticTypes = semanticTypes;
}

protected void setSources (Source[] sources)
{
	this.sources = sources;
}

protected void setStatus(String status)
{
	this.status = status;
}

protected void setSynonyms(Term[] synonyms)
{
	this.synonyms = synonyms;
}

public Source[] sources ()
{
	return sources;
}

public String status ()
{
	return status;
}

public Term[] synonyms()
{
	return synonyms;
}

}
