package COM.Lanrizo.Metaphrase;

import java.io.PrintStream;
import java.util.Stack;

/**
 * The atoms and hierarchical elements that a source gives one code. Both are loaded through the
 * Metaphrase on first use; a null array means not loaded.
 */
public class Partition {
    private Metaphrase metaphrase;
    private Source source;
    private String code;

    Atom[] atoms = null;
    HierarchicalElement[] hierarchicalElements = null;

    public Partition(Metaphrase metaphrase, Source source, String code) {
        this.metaphrase = metaphrase;
        this.source = source;
        this.code = code;
    }

    public void Print(PrintStream out) {
        out.println(toString());
    }

    public synchronized Atom[] atoms() throws MetaphraseException {
        if (atoms == null) metaphrase.getAtoms(this);
        return atoms;
    }

    public String code() { return code; }

    /** The concept of the first atom, or null without atoms. */
    public Concept concept() throws MetaphraseException {
        Atom[] atoms = atoms();
        return atoms.length > 0 ? atoms[0].concept() : null;
    }

    public synchronized HierarchicalElement[] hierarchicalElements() throws MetaphraseException {
        if (hierarchicalElements == null) metaphrase.getHierarchicalElements(this);
        return hierarchicalElements;
    }

    public Metaphrase metaphrase() { return metaphrase; }

    public Source source() { return source; }

    /** Partitions of the parents of this partition's hierarchical elements. */
    public Partition[] parents() throws MetaphraseException {
        HierarchicalElement[] elements = hierarchicalElements();
        Stack found = new Stack();
        for (int i = 0; i < elements.length; i++) {
            HierarchicalElement parent = elements[i].parent();
            if (parent != null) add(found, parent.partition());
        }
        return toArray(found);
    }

    /** Partitions of the children of this partition's hierarchical elements. */
    public Partition[] children() throws MetaphraseException {
        HierarchicalElement[] elements = hierarchicalElements();
        Stack found = new Stack();
        for (int i = 0; i < elements.length; i++) {
            if (!elements[i].hasChildren()) continue;
            HierarchicalElement[] children = elements[i].children();
            for (int j = 0; j < children.length; j++) add(found, children[j].partition());
        }
        return toArray(found);
    }

    /** Partitions of the siblings of this partition's hierarchical elements. */
    public Partition[] siblings() throws MetaphraseException {
        HierarchicalElement[] elements = hierarchicalElements();
        Stack found = new Stack();
        for (int i = 0; i < elements.length; i++) {
            HierarchicalElement[] siblings = elements[i].siblings();
            for (int j = 0; j < siblings.length; j++) add(found, siblings[j].partition());
        }
        return toArray(found);
    }

    /** Pushes partition once, and never this one. */
    private void add(Stack found, Partition partition) {
        if (partition != this && !found.contains(partition)) found.push(partition);
    }

    private static Partition[] toArray(Stack found) {
        Partition[] partitions = new Partition[found.size()];
        found.copyInto(partitions);
        return partitions;
    }

    public String toString() { return source + "/" + code; }
}
