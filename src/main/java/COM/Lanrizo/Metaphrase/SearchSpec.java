package COM.Lanrizo.Metaphrase;

import COM.Lanrizo.UndefinedException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A SearchSpec specifies parameters for a query.  An instance of SearchSpec
 * is used in Metaphrase.search to pass desired parameter values to the
 * Metaphrase server.
 *
 */
public final class SearchSpec implements Cloneable {
    private Source source = null;
    private SemanticClass sClass = null;
    private Vector semanticTypesVector = null;
    private SemanticTypeClassifier sClassifier = null;
    private COM.Lanrizo.Metaphrase.Server.SearchSpec spec =
		new COM.Lanrizo.Metaphrase.Server.SearchSpec();

    /**
     * Version number.
     *
     */
    static final int version = 3;

    /**
     * Multiplex buffering is on by default, and every other option starts at the server spec's
     * defaults.
     */
    public SearchSpec() {
	setMultiplexEnabled(true);
    }

    /**
     * Returns a shallow copy of this SearchSpec.  The internal spec is
     * copied as well, so that the two instances no longer share it.
     *
     */
    public Object clone() throws CloneNotSupportedException {
	SearchSpec clone = (SearchSpec)super.clone();
	clone.spec = (COM.Lanrizo.Metaphrase.Server.SearchSpec)spec.clone();
	return clone;
    }

    /**
     * Returns whether matches are sorted by score.
     *
     */
    public boolean getByScore() throws UndefinedException {
	return spec.byScore;
    }

    /**
     * Returns whether to require exact matches of meta atoms, or to allow
     * approximate matches.
     *
     */
    public boolean getConservativeMatch() throws UndefinedException {
	return spec.conservativeMatch;
    }

    /**
     * Returns the approximate limit on the number of concept-groups to
     * be returned in query result.
     *
     */
    public int getGroupLimit() throws UndefinedException {
	return spec.grpLimit;
    }

    /**
     * Returns whether to organize matches into groups by concept.
     *
     */
    public boolean getGroupMatches() throws UndefinedException {
	return spec.groupMatches;
    }

    /**
     * Returns the maximum number of chunk matches to be returned.
     *
     */
    public int getLimit() throws UndefinedException {
	return spec.limit;
    }

    /**
     * Returns whether requests should use multiplex buffering of
     * results.
     *
     */
    public boolean getMultiplexEnabled() throws UndefinedException {
	return spec.multiplexBuffer;
    }

    /**
     * Returns the SemanticClass specified for the query, or null if none
     * specified.
     *
     */
    public SemanticClass getSemanticClass() {
	return sClass;
    }

    /**
     * Returns whether to give the same weight to each concept atom.
     *
     */
    public boolean getShortSearch() throws UndefinedException {
	return spec.shortSearch;
    }

    /**
     * Returns the application-imposed source restriction, or null if none
     * imposed.
     */
    public Source getSource() { return source; }

    /**
     * Returns spelling check preference.
     *
     */
    public boolean getSpellCheck() throws UndefinedException {
	return spec.spellCheck;
    }

    /**
     * Returns term completion preference.
     *
     */
    public boolean getTermCompletion() throws UndefinedException {
	return spec.termCompletion;
    }

    /**
     * Controls whether matches are ordered primarily by score.
     *
     */
    public void setByScore(boolean v) { spec.byScore = v; }

    /**
     * Controls the way search terms are matched to atoms: exactly or
     * approximately.
     *
     */
    public void setConservativeMatch(boolean v) {
	spec.conservativeMatch = v;
    }

    /**
     * Sets the approximate maximum number of concept-groups to be included
     * in result.
     *
     */
    public void setGroupLimit(int limit) {
	spec.grpLimit = limit;
    }

    /**
     * Controls whether matches are grouped by concept.
     *
     */
    public void setGroupMatches(boolean v) {
	spec.groupMatches = v;
    }

    /**
     * Sets the maximum number of chunk matches to include in results.
     * If given a value less than 1, limit defaults to 25.
     *
     */
    public void setLimit(int limit) {
	// Zero and negative limits fall back to 25, so the server always gets a positive limit.
	if (limit <= 0)
	    spec.limit = COM.Lanrizo.Metaphrase.Server.SearchSpec.DEFAULT_LIMIT;
	else
	    spec.limit = limit;
    }

    /**
     * Rebuilds the parallel tuis/flags arrays sent to the server from the host's semantic types.
     * It returns at once when no class is set, or when the host's type list and classifier are the
     * same objects as last time.
     */
    protected void setMetaphrase(Metaphrase host) {
	if (sClass==null)
	    return;
	// Compares by reference, so a different host, or a call after setSemanticClass, forces a
	// rebuild.
	if (semanticTypesVector==host.semanticTypesVector &&
				sClassifier==host.getSemanticClassifier())
	    return;	       // known same
	semanticTypesVector = host.semanticTypesVector;
	sClassifier = (SemanticTypeClassifier)host.getSemanticClassifier();
	Vector tuis = new Vector();
	Vector isIncluded = new Vector();
	SemanticType st = null;
	// For each classifier key, the type whose STN equals the key is looked up. Its subtree is then
	// flagged by whether that key's class is the requested one.
	for (int i = 0; i < sClassifier.values.length; ++i) {
	    Enumeration e = semanticTypesVector.elements();
	    boolean found = false;
	    while (e.hasMoreElements() && found == false) {
		st = (SemanticType)e.nextElement();
		if (st.STN().equals(sClassifier.keys[i]))
		    found = true;
	    }
	    boolean flag = false;
	    // SemanticClass instances are compared by identity, so two classes with the same name are
	    // still different.
	    if (sClassifier.values[i]==sClass)
		flag = true;
	    setTuiFlags(st, flag, tuis, isIncluded);
	}
	// tuis and isIncluded grow together, so index i in both arrays describes the same TUI.
	String[] tuiSpec = new String[tuis.size()];
	tuis.copyInto(tuiSpec);
	boolean[] flagSpec = new boolean[isIncluded.size()];
	for (int i = 0; i < isIncluded.size(); ++i)
	    flagSpec[i] = ((Boolean)isIncluded.elementAt(i)).booleanValue();
	spec.tuis = tuiSpec;
	spec.flags = flagSpec;
    }

    /**
     * Sets whether to request that Metaphrase server postpone transmission
     * of query result until entire result set has been computed.
     *
     */
    public void setMultiplexEnabled(boolean v) {
	spec.multiplexBuffer = v;
    }

    /**
     * Sets class of SemanticTypes.
     *
     */
    public void setSemanticClass(SemanticClass v) {
	// Clearing the cached host data makes the next setMetaphrase rebuild the TUI flags for the new
	// class; with no class, the server gets no TUI filter.
	sClass = v;
	sClassifier = null;
	semanticTypesVector = null;
	spec.tuis = null;
	spec.flags = null;
    }

    /**
     * Controls whether to give the same weight to each concept atom.
     *
     */
    public void setShortSearch(boolean v) {
	spec.shortSearch = v;
    }

    /**
     * Restricts search to a given source, or removes the restriction
     * if <code>v</code> is null.
     *
     */
    public void setSource(Source v) {
	source = v;
	// SAB carries the source's toString(), which is its SAB; null sends no source restriction.
	if (v==null)
	    spec.SAB = null;
	else spec.SAB = v.toString();
    }

    /**
     * Controls whether to allow spelling check.
     *
     */
    public void setSpellCheck(boolean v) {
	spec.spellCheck = v;
    }

    /**
     * Controls whether to allow term completion by prefix matching.
     *
     */
    public void setTermCompletion(boolean v) {
	spec.termCompletion = v;
    }

    /**
     * Adds st and its whole subtree depth-first. A TUI already listed is skipped with its subtree,
     * so the first key that reaches a type decides its flag.
     */
    private static void setTuiFlags(SemanticType st, boolean flag,
	Vector tuis, Vector isIncluded) {
	if (tuis.contains(st.toString())) return;
	tuis.addElement(st.toString());
	isIncluded.addElement(new Boolean(flag));
	if (st.hasChildren()) {
	    SemanticType[] children = st.children();
	    for (int i = 0; i < children.length; ++i)
		setTuiFlags(children[i], flag, tuis, isIncluded);
	} else return;
    }

    protected COM.Lanrizo.Metaphrase.Server.SearchSpec spec() { return spec; }

    public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append("SearchSpec{");
	// A false flag is shown with a leading '!', e.g. "!shortSearch, byScore, limit=25".
	if (spec.shortSearch == false) sb.append('!');
	sb.append("shortSearch, ");
	if (spec.byScore == false) sb.append('!');
	sb.append("byScore, limit=");
	sb.append(spec.limit);
	if (source != null) {
	    sb.append(", source=");
	    sb.append(source.toString());
	}
	sb.append(", ");
	if (spec.multiplexBuffer == false) sb.append('!');
	sb.append("multiplexBuffer, ");
	if (spec.groupMatches == false) sb.append('!');
	sb.append("groupMatches, grpLimit=");
	sb.append(spec.grpLimit);
	sb.append(", ");
	if (spec.spellCheck == false) sb.append('!');
	sb.append("spellCheck, ");
	if (spec.conservativeMatch == false) sb.append('!');
	sb.append("conservativeMatch, ");
	if (spec.termCompletion == false) sb.append('!');
	sb.append("termCompletion");
	sb.append('}');
	return sb.toString();
    }
}
