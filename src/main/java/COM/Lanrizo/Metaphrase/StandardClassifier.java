/*
 * Classifies a Concept by building a text label from the STNs of its semantic types and the origin
 * of its first atom, then testing that label against compiled Perl5 patterns in order. The first
 * pattern found in the label picks the class at the same index. When no pattern matches, the last
 * class is the default, so there must be one more class than patterns. The patterns and matcher
 * are built once in the constructor and reused by every classify call.
 */
package COM.Lanrizo.Metaphrase;

/**
 * A StandardClassifier is a SemanticClassifier which classifies a Concept
 * by matching regular-expression patterns against a label built from its
 * SemanticType STNs and the origin of its first atom.  The last
 * SemanticClass is used when no pattern matches.
 *
 */
public class StandardClassifier extends SemanticClassifier {
    SemanticClass[] semanticClasses;
    org.apache.oro.text.regex.Perl5Pattern[] patterns;
    org.apache.oro.text.regex.Perl5Matcher patternMatcher;

    public StandardClassifier(SemanticClass[] semanticClasses,
				      String[] patterns)
					    throws MetaphraseException {
	org.apache.oro.text.regex.Perl5Compiler compiler =
			new org.apache.oro.text.regex.Perl5Compiler();
	// The extra class is the no-match default, so three classes need exactly two patterns.
	if (patterns.length!=semanticClasses.length-1)
	    throw new MetaphraseException("Wrong number of patterns specified");
	this.semanticClasses = semanticClasses;
	patternMatcher = new org.apache.oro.text.regex.Perl5Matcher();
	try {
	    this.patterns = new org.apache.oro.text.regex.Perl5Pattern[patterns.length];
	    for (int i = 0; i < patterns.length; ++i)
		this.patterns[i] =
		    (org.apache.oro.text.regex.Perl5Pattern)compiler.compile(patterns[i]);
	}
	catch (org.apache.oro.text.regex.MalformedPatternException e) {
	    throw new MetaphraseException(e.toString());
	}
	catch (ClassCastException e) {
	    throw new MetaphraseException(e.toString());
	}
    }

    public int classIndex(Concept concept) throws MetaphraseException {
	// Only the first atom's origin goes into the label.
	return classIndex(concept.semanticTypes(),concept.atoms()[0].origin());
    }

    public int classIndex(String label) {
	// contains finds a match anywhere in the label, not just a whole-label match, and an earlier
	// pattern wins over a later one.
	for (int i = 0; i < patterns.length; ++i)
	    if (patternMatcher.contains(label, patterns[i]))
		return i;
	return semanticClasses.length-1;
    }

    public int classIndex(SemanticType[] semanticTypes, String origin) {
	// Example: STNs "A1.2" and "B1" with origin "X" give the label "A1.2|B1/X"; with no types the
	// label is "/X".
	StringBuffer label = new StringBuffer(semanticTypes.length>=1?
			    semanticTypes[0].STN() : "");
	for (int i = 1; i < semanticTypes.length; ++i)
	    label.append('|').append(semanticTypes[i].STN());
	label.append('/').append(origin);
	return classIndex(label.toString());
    }

    public SemanticClass classify(Concept concept) throws MetaphraseException {
	return semanticClasses[classIndex(concept)];
    }
}
