package COM.Lanrizo.Metaphrase;

import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * A Relationship is a relationship between two Concepts.  It is always
 * defined relative to one of the Concepts, so that relationships are
 * asymmetric.
 * <br>
 * The kind of relationship is given as a code by the rel() method.
 *
 */
public class Relationship extends Association implements ConceptElement {
    /**
     * One of the codes in rels, stored as the array's own String instance.
     */
    private String rel;
    private String rela; // The specific relationship
    private Source source;

    private static String[] rels = {
	"RB",
	"RN",
	"RO",
	"RL",
	"PAR",
	"CHD",
	"SIB",
	"AQ",
	"QB",
	"RQ",
	"SY",
    };

    /**
     * The rel must be one of the codes in rels; anything else raises a MetaphraseFatalException
     * after the superclass is built.
     */
    protected Relationship(Concept concept1, String rel, Concept concept2,
			String rela, Source source) throws MetaphraseException {
	super(concept1, concept2);
	for (int i = 0; i < rels.length; i++) {
	    if (rel.equals(rels[i])) {
		this.rel = rels[i];
		Metaphrase host = concept1.metaphrase();
		// When the host has reverseRelas set, the specific relationship is stored inverted,
		// because it is read from the other concept's side.
		if (rela!=null && host.reverseRelas)
		    this.rela = host.inverse(rela);
		else this.rela = rela;
		this.source = source;
		return;
	    }
	}
	throw new MetaphraseFatalException("Unrecognized rel \"" +
					   rel + "\"");
    }

    protected Relationship(Concept concept1, String rel,
			StringTokenizer tok) throws MetaphraseException {
	// Java evaluates arguments left to right, so the related concept is read from the tokenizer
	// first. A rela is taken only if more than one token remains, and the last token is always the
	// source SAB.
	this(concept1, rel, concept1.metaphrase().concept(tok),
		(tok.countTokens()>1)? tok.nextToken(): null,
		concept1.metaphrase().source(tok.nextToken()));
    }

    protected Relationship(Concept concept1, String[] args)
						throws MetaphraseException {
	// args layout: [0] rel code, [1]..[4] fields of the related concept, [5] rela, [6] source SAB.
	this(concept1, args[0], concept1.metaphrase().concept(args[1], args[2],
							    args[3], args[4]),
					       args[5],
			concept1.metaphrase().source(args[6]));
    }

    public void Print(PrintStream out) {
	out.println(concept1().toString() + "\t" + rel + "\t" + concept2() +
		    "\t" + rela + "\t" + source);
    }

    /**
     * Returns the type of the relationship, as one of the codes "RB", "RN",
     * "RO", "RL", "PAR", "CHD", "SIB", "AQ", "QB", "RQ" and "SY".
     *
     */
    public String rel() {
	return rel;
    }

    /**
     * Returns a term or word, usually a code describing the specific
     * relationship.
     *
     */
    public String rela() {
	return rela;
    }

    /**
     * Returns the source of the relationship.
     *
     */
    public Source source() {
	return source;
    }

    public String toString() {
	return rel + '\t' + concept2() + '\t' + rela + '\t' + source;
    }
}
