package COM.Lanrizo.Metaphrase;

import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Source is a single semantic source in a metaphrase.  Comprises a
 * short source abbreviation (SAB), a status, a description, the root
 * elements of its HList, and a collection of Partitions, together with
 * a list of component Subsources.
 *
 */
public class Source {
    private Metaphrase metaphrase;
    private String SAB;
    private String status;
    protected String description;
    private boolean isLocal;
    private HierarchicalElement[] roots;
    private Partition partition = null;
    protected Dictionary hierarchicalElements;
    protected Dictionary partitions;
    protected Subsource[] children = new Subsource[0];

    /**
     * Passes empty, not null, ancestors to parseHList, so the root branch that reads roots does
     * not run before roots is assigned.
     */
    protected Source(Metaphrase host, String SAB, String status,
		     String description, String hList) throws MetaphraseException {
	this.metaphrase = host;
	this.SAB = SAB;
	this.status = status;
	isLocal = status.equals("local");
	this.description = description;
	hierarchicalElements = new Hashtable();
	partitions = new Hashtable();
	roots = parseHList(hList, new HierarchicalElement[0]);
    }

    /**
     * Leaves the host, dictionaries and roots null. Subsource overrides the accessors and
     * partition methods that would otherwise read them.
     */
    protected Source(String SAB, String description) {
	metaphrase = null;
	this.SAB = SAB;
	this.description = description;
	status = null;
	isLocal = false;
	partitions = null;
	hierarchicalElements = null;
	roots = null;
    }

    public void Print(PrintStream out) {
	out.println(SAB() + " (" + status() + ") " + description());
	HierarchicalElement[] roots = roots();
	if (roots == null || roots.length <= 0)
	    return;
	out.print(" roots:");
	for (int i = 0; i < roots.length; ++i) {
	    out.print('\t');
	    roots[i].Print(out);
	    out.println();
	}
    }

    /**
     * Returns the SAB of this Source.
     *
     */
    public String SAB() { return SAB; }

    /**
     * Keeps children sorted by name and inserts before the first name not less than the new one.
     * E.g. [A, C] plus B gives n=1 and [A, B, C]; a duplicate name goes in front of its equal.
     */
    protected void addChild(Subsource source) {
        String name = source.toString();
	int n;
	for (n = 0; n < children.length &&
	     children[n].toString().compareTo(name)<0; ++n)
	    ;
	Subsource[] temp = new Subsource[children.length+1];
	temp[n] = source;
	System.arraycopy(children, 0, temp, 0, n);
	if (n < children.length)
	    System.arraycopy(children, n, temp, n+1, children.length-n);
	children = temp;
    }

    public Subsource[] children() { return children; }

    /**
     * Returns the description of the Source.  This is a text string
     * for display to a human user.
     *
     */
    public String description() { return description; }

    /**
     * Returns whether the source has status "local".
     *
     */
    public boolean isLocal() { return isLocal; }

    /**
     * Parses a '|'-separated HList into HierarchicalElements placed under
     * the given ancestors.  With null ancestors, the first element is the
     * first root and each later element gets the preceding ones as lineage.
     *
     */
    protected HierarchicalElement[] parseHList(String hList,
	HierarchicalElement[] ancestors) throws MetaphraseException {
	// Each '|'-separated token becomes one element, so the result length equals the token count.
	StringTokenizer st = new StringTokenizer(hList, "|");
	HierarchicalElement[] hlist = new HierarchicalElement[st.countTokens()];
	HierarchicalElement[] lineage = ancestors;
	for (int i = 0; i < hlist.length; ++i) {
	    try {
		/* each element holds four '@'-terminated fields; any further
		token means the element has children */
		String q, r, s, t;
		// Delimiters are returned as tokens, so an empty field shows up as a lone "@" and is read
		// as "".
		StringTokenizer ptr =
		    new StringTokenizer(st.nextToken(), "@", true);
		r = ptr.nextToken();
		if (r.equals("@"))
		    r = "";
		else ptr.nextToken(); // @
		q = ptr.nextToken();
		if (q.equals("@"))
		    q = "";
		else ptr.nextToken(); // @
		t = ptr.nextToken();
		if (t.equals("@"))
		    t = "";
		else ptr.nextToken(); // @
		s = ptr.nextToken();
		if (s.equals("@"))
		    s = "";
		else ptr.nextToken(); // @
		boolean hasChildren = ptr.hasMoreTokens();
		// An empty t, or a t equal to r, means no key, so no existing element is reused for it.
		if (t.equals("") || t.equals(r))
		    t = null;
		// Under known ancestors, an element already registered under key t is reused and only its
		// ancestors are updated, with no duplicate made.
		if ((hlist[i] = t==null? null:
		     (HierarchicalElement)hierarchicalElements.get(t)) != null)
		    if (ancestors != null) {
			hlist[i].updateAncestors(ancestors);
			continue;
		    };
		// At top level the first element is always the existing first root and is never rebuilt.
		if (ancestors == null && i==0) {
		    if (roots.length==0)
			System.err.println("Error in parseHList--root "+
			"undefined for "+SAB);
		    hlist[i] = roots[0];
		    continue;
		} else if (ancestors == null) {
		    // Each later top-level element gets all earlier elements as its lineage, e.g. element
		    // 2 gets elements 0 and 1.
		    lineage = new HierarchicalElement[i];
		    System.arraycopy(hlist, 0, lineage, 0, lineage.length);
		}
		hlist[i] = new HierarchicalElement(partition(r), null, q, t, s,
						hasChildren, lineage);
	    }
	    catch (RuntimeException e) {
		System.out.print("Error parsing " + hlist[i]);
		throw e;
	    }
	}
	return hlist;
    }

    public Partition partition() throws MetaphraseException {
	// Looked up once through the "SRC" source under this SAB, then cached.
	if (partition == null)
	    partition = metaphrase.source("SRC").partition(SAB);
	return partition;
    }

    public Partition partition(String TER) {
	Partition partition;
	try {
	    // "" and "NOCODE" always get a new Partition that replaces the stored one; other TERs get
	    // one Partition each, created on first use.
	    if (TER.equals("")||TER.equals("NOCODE")||
		(partition = (Partition)partitions.get(TER)) == null) {
		partition = new Partition(metaphrase, this, TER);
		partitions.put(TER, partition);
	    }
	}
	catch (ClassCastException e) {
	    partition = new Partition(metaphrase, this, TER);
	    partitions.put(TER, partition);
	}
	return partition;
    }

    /**
     * Returns the root elements of the HList (hierarchy list) of this
     * semantic source.
     *
     */
    public HierarchicalElement[] roots() { return roots; }

    /**
     * Returns the status of the source.  The types of statuses are defined
     * by the Metaphrase server, and include "local".
     *
     */
    public String status() { return status; }

    /**
     * Returns whether this is a (qualified) subsource of the specified source.
     *
     */
    public boolean subsourceOf(Source source) { return false; }

    public String toString() { return SAB; }
}
