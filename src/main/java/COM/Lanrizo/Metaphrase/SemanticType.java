package COM.Lanrizo.Metaphrase;

/**                                                                           
 * A SemanticType represents a classification of meaning, as specified in
 * the Semantic Network.
 * <br>
 * A collection of SemanticType objects represent a rooted tree.  Each
 * SemanticType may be a root (i.e. only has children) or a leaf (i.e. has
 * no children) of the tree.
 *
 */                                                                           
public class SemanticType implements ConceptElement {
    private String TUI;
    private String name;
    private String STN;
    private SemanticType[] children;

    protected SemanticType(String TUI, String name, String STN) {
	this.TUI = TUI;
	this.name = name;
	this.STN = STN;
    }

    /**
     * Returns the Semantic Type Number of the SemanticType (e.g. "A1.2.2.1").
     *
     */
    public String STN() { return STN; }

    /**
     * Returns the Type Unique Identifier of the SemanticType, e.g. "T185".
     * The TUI serves as the programmatic name of this SemanticType.
     */
    public String TUI() { return TUI; }

    /**
     * Grows the array by one and copies it on each call, so the order of children is the order
     * they were added.
     */
    public void addChild(SemanticType term) {
	if (children != null) {
	    SemanticType[] temp = new SemanticType[children.length + 1];
	    for (int i = 0; i < children.length; ++i)
		temp[i] = children[i];
	    temp[children.length] = term;
	    children = temp;
	} else {
	    children = new SemanticType[1];
	    children[0] = term;
	}
    }

    /**
     * Null until the first addChild, never an empty array; check hasChildren() first.
     */
    public SemanticType[] children() { return children; }

    public boolean hasChildren() {
	if (children==null)
	    return false;
	else return true;
    }

    public int level() {
	return STN().length() / 2;
    }

    /**
     * Returns the "long name" of the SemanticType.
     *
     */
    public String name() { return name; }

    /**
     * Returns the TUI of the SemanticType.
     *
     */
    public String toString() { return TUI; }
}
