package COM.Lanrizo.Metaphrase;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A Metaphrase database as the client sees it: the metadata read from V0 (sources, semantic
 * types, relations), a cache of concepts by ID, and the loaders that a subclass such as
 * RMIMetaphrase implements against a server.
 */
public abstract class Metaphrase {
    /** Concepts are kept in <code>concepts</code> by ID when this is set. */
    public static boolean cacheConcepts = true;

    /** Concepts without co-occurrences borrow those of their MeSH neighbours when this is set. */
    public static boolean expandCooccurrenceSearches = false;

    /** Relationships read from the other concept's side store the inverse rela when this is set. */
    public boolean reverseRelas = false;

    /**
     * Classifies concepts for semanticClass(), cooccurs(SemanticClass) and coOccur: by default
     * into the co-occurrence classes that coOccur names (med, lab, proc, diag), by STN prefix.
     */
    public SemanticClassifier semanticClassifier = new SemanticTypeClassifier(
        new String[] {"A1.4.1.1.1", "B1.3.1.1", "B1.3.1", "B2.2.1.2"},
        new SemanticClass[] {Cooccurrence.MED, Cooccurrence.LAB, Cooccurrence.PROC, Cooccurrence.DIAG},
        Cooccurrence.DEFAULT);

    protected Hashtable concepts = new Hashtable();
    protected Concept mruConcept = null;
    protected String DBName;
    protected String description;

    Vector semanticTypesVector = new Vector();
    private Vector sourcesVector = new Vector();
    private Dictionary sourcesIndex = new Hashtable();
    private Vector relations = new Vector();

    protected Metaphrase() {
    }

    public String DBName() { return DBName; }

    // SECTION: metadata from V0

    void setSourcesVector(Vector sources) { sourcesVector = sources; }

    void setSourcesIndex(Dictionary index) { sourcesIndex = index; }

    void setSemanticTypes(Vector semanticTypes) { semanticTypesVector = semanticTypes; }

    void setRelations(Vector relations) { this.relations = relations; }

    protected void addSource(Source source) {
        sourcesVector.addElement(source);
        sourcesIndex.put(source.SAB(), source);
    }

    protected void addSubsource(Subsource source) {
        sourcesIndex.put(source.SAB(), source);
    }

    protected void addRelation(Relation relation) {
        relations.addElement(relation);
    }

    protected void addSemanticType(SemanticType semanticType) {
        semanticTypesVector.addElement(semanticType);
    }

    /** The sources, subsources left out, in the server's order. */
    public Enumeration getSources() {
        return sourcesVector.elements();
    }

    /** The source or subsource with this SAB, or null. */
    public Source source(String SAB) {
        return SAB == null ? null : (Source) sourcesIndex.get(SAB);
    }

    /** The semantic type with this TUI, or null. */
    public SemanticType semanticType(String TUI) {
        for (int i = 0; i < semanticTypesVector.size(); i++) {
            SemanticType type = (SemanticType) semanticTypesVector.elementAt(i);
            if (type.TUI().equals(TUI))
                return type;
        }
        return null;
    }

    /** The inverse of the relation named rela; rela itself when no relation has that name. */
    public String inverse(String rela) {
        for (int i = 0; i < relations.size(); i++) {
            Relation relation = (Relation) relations.elementAt(i);
            if (relation.name().equals(rela))
                return relation.inverse();
        }
        return rela;
    }

    // SECTION: concepts

    /**
     * The cached concept with this ID, else a new one from the given fields. types is a list such
     * as "[T047|T191]".
     */
    public Concept concept(String cid, String status, String name, String types) {
        Concept concept = (Concept) concepts.get(cid);
        if (concept != null)
            return concept;
        if (types == null)
            return new Concept(this, cid, status, name, (SemanticType[]) null);
        return new Concept(this, cid, status, name, new StringTokenizer(types, "[|]"));
    }

    public Concept concept(String cid) {
        return concept(cid, null, null, null);
    }

    /** Reads a concept's ID, status, name and types from the next four tokens. */
    public Concept concept(StringTokenizer tokens) {
        return concept(tokens.nextToken(), tokens.nextToken(), tokens.nextToken(),
                       tokens.nextToken());
    }

    /** The concept with this ID, loaded from the database when it is not yet. */
    public Concept getConcept(String cid) throws MetaphraseException {
        Concept concept = (Concept) concepts.get(cid);
        if (concept == null)
            return loadConcept(cid);
        if (concept.preferredName == null)
            return loadConcept(concept);
        return concept;
    }

    // SECTION: classification

    public SemanticClassifier getSemanticClassifier() {
        return semanticClassifier;
    }

    public SemanticClass classify(Concept concept) throws MetaphraseException {
        return semanticClassifier.classify(concept);
    }

    /**
     * Names of the concepts that co-occur with concept and whose semantic class is named
     * className (e.g. "med", as Cooccurrence.MED).
     */
    public String[] coOccur(Concept concept, String className) throws MetaphraseException {
        Cooccurrence[] cooccurs = concept.cooccurs();
        Vector names = new Vector();
        for (int i = 0; i < cooccurs.length; i++) {
            Concept concept2 = cooccurs[i].concept2();
            if (concept2.semanticClass().name().equals(className))
                names.addElement(concept2.preferredName());
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    // SECTION: loaders

    protected abstract void getAtoms(Concept concept) throws MetaphraseException;

    protected abstract void getAtoms(Partition partition) throws MetaphraseException;

    protected abstract void getHierarchicalElements(Partition partition)
        throws MetaphraseException;

    protected abstract void getCooccurs(Concept concept) throws MetaphraseException;

    protected abstract void getDefinitions(Concept concept) throws MetaphraseException;

    protected abstract void getRelationships(Concept concept) throws MetaphraseException;

    protected abstract void getSources(Concept concept) throws MetaphraseException;

    protected abstract void getSynonyms(Concept concept) throws MetaphraseException;

    protected abstract Atom[] neighborhoodAtoms(Concept concept, Source source)
        throws MetaphraseException;

    protected abstract Atom[] neighborhoodAtoms(Concept concept, Source source,
                                                String[] termgroups)
        throws MetaphraseException;

    protected abstract Concept loadConcept(Concept concept) throws MetaphraseException;

    protected abstract Concept loadConcept(String cid) throws MetaphraseException;

    public abstract Enumeration matches(String query, int limit) throws MetaphraseException;

    public abstract Enumeration matches(String query, SearchSpec spec)
        throws MetaphraseException;
}
