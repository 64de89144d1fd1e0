/*
 * Marker type for elements a concept holds; declares no methods.
 */
package COM.Lanrizo.Metaphrase;

public interface  ConceptElement{ }
