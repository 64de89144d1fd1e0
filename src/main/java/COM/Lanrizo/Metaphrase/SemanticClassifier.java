/*
 * Maps a Concept to one SemanticClass; subclasses choose the rule, and classify may fail with a
 * MetaphraseException.
 */
package COM.Lanrizo.Metaphrase;

/**                                                                           
 * A SemanticClassifier assigns Concepts to SemanticClasses.
 *
 */                                                                           
public abstract class SemanticClassifier {
    public abstract SemanticClass classify(Concept concept)
						throws MetaphraseException;
}
