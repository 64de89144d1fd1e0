package COM.Lanrizo.Metaphrase;

/**
 * A SemanticTypeClassifier classifies SemanticTypes into SemanticClasses.
 * A SemanticTypeClassifier is constructed by specifying a sequence of
 * class-defining Semantic Type Numbers (STNs, such as "A1.2.2.1") and
 * classes for each STN, and by specifying a default class for
 * SemanticType[]s which do not match any of the STNs.  An array of
 * SemanticTypes is classified according to the first class whose STN is
 * a prefix of the STN of any of the SemanticTypes.
 *
 */
public class SemanticTypeClassifier extends SemanticClassifier {
    String[] keys;
    SemanticClass[] values;
    SemanticClass defaultClass;

    public SemanticTypeClassifier(SemanticType[] SemanticTypes,
				  SemanticClass[] values,
				  SemanticClass defaultClass) {
	this(keys(SemanticTypes), values, defaultClass);
    }

    public SemanticTypeClassifier(String[] STNs,
				  SemanticClass[] values,
				  SemanticClass defaultClass) {
	// keys and values are parallel arrays; a length mismatch fails here rather than during
	// classify.
	if (STNs.length!=values.length)
	    throw new
		ArrayIndexOutOfBoundsException("SemanticTypeClassifier<init>: "
						+"keys.length!=values.length");
	keys = STNs;
	this.values = values;
	this.defaultClass = defaultClass;
    }

    public SemanticClass classify(Concept concept) {
	return classify(concept.semanticTypes());
    }

    public SemanticClass classify(SemanticType[] SemanticTypes) {
	for (int i = 0; i < keys.length; ++i) {
	    for (int j = 0; j < SemanticTypes.length; ++j)
		if (SemanticTypes[j].STN().startsWith(keys[i]))
		    return values[i];
	}
	return defaultClass;
    }

    /**
     * One key per type, in array order, so the types' order sets the keys' priority.
     */
    private static String[] keys(SemanticType[] SemanticTypes) {
	String[] keys = new String[SemanticTypes.length];
	for (int i = 0; i < SemanticTypes.length; ++i)
	    keys[i] = SemanticTypes[i].STN();
	return keys;
    }
}
