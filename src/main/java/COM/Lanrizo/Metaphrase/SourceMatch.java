package COM.Lanrizo.Metaphrase;

import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * A SourceMatch adds an additional source atom associated with a match
 * to a Match.  This additional atom may be the preferred atom for the
 * concept, the matched atom, or an arbitrary atom.
 *
 */
public class SourceMatch extends Match {
    private Atom sourceAtom;

    protected SourceMatch(Metaphrase host, Object[] result) {
	super(host, result);
	// Reuses the preferred atom when result[8] equals result[2], and the matched atom when it
	// equals result[3]. Otherwise a separate Atom is parsed from the '@' fields of result[8].
	if (result[2].equals(result[8]))
	    sourceAtom = preferred();
	else if (result[3].equals(result[8]))
	    sourceAtom = matched();
	else sourceAtom = new Atom(concept(),
				   new StringTokenizer((String)result[8], "@"),
				   host);
    }

    public void Print(PrintStream out) {
	out.println(partition().toString()
			+ '\t' + sourceAtom.name()
			+ '\t' + matched().LUI()
			+ '\t' + matched().name()
			+ '\t' + chunkFlags().toString()
			+ '\t' + Integer.toString(score()));
    }

    /**
     * The partition comes from the source atom, not the matched atom.
     */
    public Partition partition() { return sourceAtom.partition(); }

    public Atom sourceAtom() { return sourceAtom; }
}
