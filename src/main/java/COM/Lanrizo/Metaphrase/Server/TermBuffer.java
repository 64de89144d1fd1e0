package COM.Lanrizo.Metaphrase.Server;

/**
 * Terms for inclusion in a search index.
 */
public interface TermBuffer {
	/**
	 * Add this term to the tree
	 */
	public int add(String stem, String term);
}
