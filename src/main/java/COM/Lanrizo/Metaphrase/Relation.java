package COM.Lanrizo.Metaphrase;

/**
 * <code>Relation</code> objects are part of the relation ontology used to
 * classify the sorts of relationships that a given Metaphrase organizes
 * using its relation ontology.
 */
public class Relation
{
    /**
     * string used to uniquely identify this <code>Relation</code>
     */
    private String TUI;
    /**
     * Name of the relationship.
     */
    private String name;
	/**
	 * level() is derived from the length of this string.
	 */
	private String STN;
	private String inverse;
    private Relation[] children;

    /**
     * Creates a new <code>Relation</code> object with the specified identifying
     * string and <code>String</code> name.
     */
    protected Relation(String TUI, String name, String STN, String inverse) {
        this.TUI = TUI;
        this.name = name;
	this.STN = STN;
	this.inverse = inverse;
    }

	public String STN() {
		return STN;
	}

    /**
     * Returns the TUI of this <code>Relation</code>.
     */
    public String TUI() {
        return this.TUI;
    }
    
    /**
     * Appends a child to this <code>Relation</code>.
     */
    public void addChild(Relation child) {
        if (this.children!=null){
                Relation[] newChildren = new Relation[this.children.length+1];
                for(int i=0;i<this.children.length;i++){
                        newChildren[i]=this.children[i];
                }
                newChildren[newChildren.length-1]=child;
                this.children=newChildren;
                return;
        }
        // children stays null until the first child is added. Duplicates are not checked.
        this.children=new Relation[1];
        this.children[0]=child;
    }

    /**
     * Returns this <code>Relation</code>'s children.
     */
    public Relation[] children() {
        // Returns the internal array, or null when no child has been added.
        return this.children;
    }
	
	/**
	 * Returns <code>true</code> if this Relation has children (<code>
	 * children()</code> is not null).
	 */
	public boolean hasChildren() {
		if (this.children == null)
			return false;
		else
			return true;
	}
	
	public String inverse() {
		return inverse;
	}
	
	public int level() {
		// Two characters per level. For example, an STN of length 6 gives level 3. A null STN
		// throws NullPointerException.
		return STN().length() / 2;
	}
	
    /**
     * Name of the relationship.
     */
    public String name() {
        return this.name;
    }
    /**
     * Returns the <code>Relation</code>'s name.
     */
    public String toString() {
        return name();
    }
}
