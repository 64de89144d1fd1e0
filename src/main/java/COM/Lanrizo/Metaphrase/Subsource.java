package COM.Lanrizo.Metaphrase;

import java.io.PrintStream;

/**
 * Defines a qualified source which is a subset of a parent source.  Only
 * the qualifier is stored locally; the parent provides status, roots,
 * partitions and locality.
 *
 */
public class Subsource extends Source {
    private Source parent;

    protected Subsource(Source parent, String name, String description)
						throws MetaphraseException {
	// The unqualified name is stored as SAB, so toString(), and the parent's sorting of children,
	// use the short name.
	super(name, description);
	if (parent==null)
	    throw new MetaphraseFatalException("Null parent in new "+
					"Subsource()");
	this.parent = parent;
	// Registers with the parent during construction, keeping the parent's children sorted.
	parent.addChild(this);
    }

    public void Print(PrintStream out) {
	out.println(qualSAB()+" (" + status() + ") " + description());
    }

    public boolean isLocal() { return parent.isLocal(); }

    public Source parent() { return parent; }

    public Partition partition() throws MetaphraseException {
	return parent.partition();
    }

    public Partition partition(String TER) {
	return parent.partition(TER);
    }

    /**
     * Joins the names up the parent chain with '.', e.g. parent "P", then "a", then "b" gives
     * "P.a.b".
     */
    protected String qualSAB() {
	return (parent instanceof Subsource?
					    ((Subsource)parent).qualSAB():
						parent.SAB())+'.'+SAB();
    }

    public HierarchicalElement[] roots() { return parent.roots(); }

    public String status() { return parent.status(); }

    /**
     * Walks the whole parent chain, which ends at a plain Source that answers false.
     */
    public boolean subsourceOf(Source source) {
	return parent == source || parent.subsourceOf(source);
    }
}
