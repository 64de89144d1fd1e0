package COM.Lanrizo.Metaphrase;

/**
 * Objects of class Term represent synonymous <code>Atom</code>s.
 * Each term has a preferred form and belongs to a <code>Concept</code>.
 *
 * @see Metaphrase
 * @see Concept
 */

public class Term {
	/**
	 *	The concept that this term belongs to.
	 */
	private Concept	concept;
	private String	preferredForm;
	private String	LUI;
	
	/**
	 * Takes concept, LUI and preferred form from the given atom, so the atom's name becomes the
	 * term's preferred form. No shown method changes these fields afterwards.
	 */
	protected Term(Atom atom)
	{
		this.concept = atom.concept;
		this.LUI = atom.LUI();
		this.preferredForm = atom.name();
	}
	
	/**
	 * Returns the Lexical Unique Identifier (LUI)
	 * @return String
	 */
	public String LUI()
	{
		return LUI;
	}
	
	/**
	 * Prints the LUI and the preferred form, separated by a tab
	 * @param stream	possible output streams include <code>System.out</code>
					and <code>System.err</code>
	 */
	public void Print(java.io.PrintStream stream)
	{
		// Output looks like LUI, a tab, then the preferred form, on one line.
		stream.println(LUI() + "\t" + preferredForm());
	}
	
	/**
	 * Returns <code>Concept</code> that term belongs to.
	 * @return Concept
	 */
	public Concept concept()
	{
		return this.concept;
	}
	
	/**
	 * Returns the preferred form for this term.
	 * @return String
	 */
	public String preferredForm()
	{
		return this.preferredForm;
	}

	
	/**
	 * Returns the preferred form.
	 * @return a String value for this object
	 */
	public String toString()
	{
		return preferredForm();
	}
	
}
