/*
 * Implements the Metaphrase data hooks against a remote database reached over RMI. A constructor
 * looks up a RemoteMetaphrase server by URL through Naming, obtains a RemoteMetaphraseDB handle
 * for one database, loads metadata through V0Query and registers the instance in a static table
 * keyed by DBName. Concept-level requests all go through V2, partition-level requests through V3,
 * and searches, co-occurrences, neighbourhoods and term submission call the matching remote
 * method. Remote failures are rethrown as MetaphraseFatalException.
 */
package COM.Lanrizo.Metaphrase;

import COM.Lanrizo.BufferedEnumException;
import COM.Lanrizo.Metaphrase.Server.RemoteMetaphrase;
import COM.Lanrizo.Metaphrase.Server.RemoteMetaphraseDB;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

// ///////////////////////////////////////////////////////////////////////
/**
 * A Metaphrase whose data comes from a remote Metaphrase database reached
 * over RMI.
 */
public class RMIMetaphrase extends Metaphrase {
    // //////////////////////////////////////////////////////////////////
    /**
     * Connects to the default database on the default server.
     */
    public RMIMetaphrase() throws MetaphraseException {
        // Both nulls are resolved by the four-argument constructor to defaultURL and the
        // "Thesaurus" database, with no user, so no credentials are sent.
        this(null, null);
    }

    // //////////////////////////////////////////////////////////////////
    protected RemoteMetaphraseDB remoteDB;

    protected String DB_ = "";
    /**
     * Static registry shared by all instances, filled by every constructor and by flush and read
     * by getDB; a later instance with the same DBName replaces the earlier entry.
     */
    protected static Hashtable dbTable = new Hashtable();
    // //////////////////////////////////////////////////////////////////
    private static String defaultURL = "rmi:///RemoteMetaphrase";

    /**
     * Kept so the instance method serverSoftwareVersion asks the same server this instance
     * connected to.
     */
    private String serverURL = defaultURL;

    /**
     * Wraps a handle that has already been obtained, so no Naming lookup happens; a null handle is
     * rejected before any metadata is read.
     */
    protected RMIMetaphrase(final RemoteMetaphraseDB remoteDB)
            throws MetaphraseException {
        super();
        if (remoteDB == null) {
            throw new MetaphraseFatalException("RemoteMetaphrase not found");
        }
        this.remoteDB = remoteDB;
        this.loadMetadata();
        // Registration happens only after loadMetadata succeeds, under whatever DBName holds at
        // that point.
        RMIMetaphrase.dbTable.put(DBName, this);
    }

    // //////////////////////////////////////////////////////////////////////
    /**
     * Connects to a named Metaphrase database (e.g. Thesaurus).
     */
    public RMIMetaphrase(final String dbName) throws MetaphraseException {
        this(null, dbName);
    }

    // //////////////////////////////////////////////////////////////////////
    /**
     * Connects to a named Metaphrase database (e.g. Thesaurus).
     */
    public RMIMetaphrase(String serverURL, String dbName)
            throws MetaphraseException {
        this(serverURL, dbName, null, null);
    }

    // //////////////////////////////////////////////////////////////////////
    /**
     * Connects to a named Metaphrase database (e.g. Thesaurus).
     */
    public RMIMetaphrase(String serverURL, String dbName, String user,
                         String password) throws MetaphraseException {
        super();

        // A URL without a host, such as defaultURL, makes Naming look in the registry on the local
        // host.
        if (serverURL == null) {
            serverURL = RMIMetaphrase.defaultURL;
        }
        this.serverURL = serverURL;

        // DBName is assigned here only in the default case; when the caller passes a name, this
        // constructor does not set DBName itself.
        if (dbName == null) {
            dbName = "Thesaurus";
            this.DBName = "Thesaurus";
        }

        try {
            final RemoteMetaphrase db = (RemoteMetaphrase) Naming.lookup(serverURL);

            // The password is only used when a user is given; with a null user the single-argument
            // getDB is called and the password is ignored.
            if (user == null) {
                remoteDB = db.getDB(dbName);
            } else {
                remoteDB = db.getDB(dbName, user, password);
            }
        } catch (final RemoteException e) {
            // Each lookup failure is printed and then rethrown as fatal, so a half-built instance
            // is never registered.
            e.printStackTrace();
            throw new MetaphraseFatalException(e.toString());
        } catch (final NotBoundException e) {
            e.printStackTrace();
            throw new MetaphraseFatalException(e.toString());
        } catch (final MalformedURLException e) {
            e.printStackTrace();
            throw new MetaphraseFatalException(e.toString());
        }

        // The server may answer with a null handle, for example for a database name it does not
        // know; that is treated the same as a failed lookup.
        if (remoteDB == null) {
            throw new MetaphraseFatalException("RemoteMetaphrase not found");
        }

        this.loadMetadata();
        RMIMetaphrase.dbTable.put(DBName, this);
    }

    // //////////////////////////////////////////////////////////////////////
    private void loadMetadata() throws MetaphraseException {
        // The V0 reply is parsed into this instance's metadata. MSH is reset afterwards because it
        // caches a Source from the previous metadata, and getCooccurs resolves it again when it is
        // next needed.
        final V0Query q = new V0Query(this);
        try {
            q.parse(remoteDB.V0());
            MSH = null;
        } catch (final RemoteException e) {
            throw new MetaphraseFatalException(e.toString());
        }
    }

    // ///////////////////////////////////////////////////////////////////
    // Fetches the full record of a concept from the server.
    protected Concept V2(final Concept con)
            throws MetaphraseException {
        try {
            // The whole concept record comes back in one V2 reply, so one call fills synonyms,
            // atoms, definitions, sources and relationships together.
            final Concept concept = new V2Query(con).parse(remoteDB.V2(con.toString()));
            // With caching off, only the most recently fetched concept keeps its loaded data. The
            // previous one has its fields nulled to release memory, unless the parse returned that
            // same object.
            if (!Metaphrase.cacheConcepts) {
                if ((mruConcept != null) && (concept != mruConcept)) {
                    mruConcept.synonyms = null;
                    mruConcept.atoms = null;
                    mruConcept.definitions = null;
                    mruConcept.sources = null;
                    mruConcept.relationships = null;
                    mruConcept.cooccurs[0] = null;
                }
                mruConcept = concept;
            }
            return concept;
        } catch (final RemoteException e) {
            throw new MetaphraseFatalException(e.toString());
        }
    }

    // ///////////////////////////////////////////////////////////////////
    private void fetchPartition(final Partition prt) throws MetaphraseException {
        try {
            // The partition is identified to the server by its source name and code, and V3Query
            // writes the reply into prt itself, so nothing is returned.
            new V3Query(prt).parse(remoteDB.V3(prt.source().toString(),
                    prt.code()));
        } catch (final RemoteException e) {
            throw new MetaphraseFatalException(e.toString());
        }
    }

    // //////////////////////////////////////////////////////////////////
    public void flush() throws MetaphraseException {
        // Drops every cached concept, reloads metadata (which also clears MSH), re-registers this
        // instance and asks the JVM to collect the released objects.
        concepts = new Hashtable();
        loadMetadata();
        RMIMetaphrase.dbTable.put(DBName, this);
        System.gc();
    }

    /**
     * Cached Source for the MeSH vocabulary, used only by the co-occurrence fallback; null means
     * not yet resolved or not found.
     */
    private Source MSH = null;

    // /////////////////////////////////////////////////////////////////////
    protected void getAtoms(final Concept con) throws MetaphraseException {
        // Concept-level getters all delegate to V2, because the server only returns whole records.
        V2(con);
    }

    // /////////////////////////////////////////////////////////////////////
    protected void getAtoms(final Partition thePartition)
            throws MetaphraseException {
        // Partition atoms and hierarchical elements both come from the same V3 fetch.
        fetchPartition(thePartition);
    }

    // /////////////////////////////////////////////////////////////////////
    /**
     * Enumerates the concepts from a particular source.
     */
    public Enumeration getConcepts(final Source source)
            throws MetaphraseException {
        try {
            // The server returns only concept names; ConceptEnumeration turns each into a Concept
            // lazily, as it is requested.
            Vector names = remoteDB.getConcepts(source.toString());
            return new ConceptEnumeration(names.elements());
        } catch (final RemoteException e) {
            throw new MetaphraseFatalException(e.toString());
        }
    }

    /**
     * Enumeration.nextElement cannot throw a checked exception, so a MetaphraseException from
     * getConcept is wrapped in BufferedEnumException, and callers see it only while iterating.
     */
    class ConceptEnumeration implements Enumeration {
        Enumeration names;

        ConceptEnumeration(final Enumeration names) {
            this.names = names;
        }

        public boolean hasMoreElements() {
            return names.hasMoreElements();
        }

        public Object nextElement() {
            try {
                return getConcept((String) names.nextElement());
            } catch (final MetaphraseException e) {
                throw new BufferedEnumException(null, e);
            }
        }
    }

    // /////////////////////////////////////////////
    private SearchSpec SRCSearch = new SearchSpec();
    /**
     * Shared by every matches(query, limit) call and changed by each one, so that method locks on
     * it.
     */
    private SearchSpec defaultSearch = new SearchSpec();

    protected void getCooccurs(final Concept concept)
            throws MetaphraseException {
        try {
            // Each row of the reply becomes one Cooccurrence of this concept, and the array keeps
            // the server's order.
            final java.lang.Object[][] cooccurs = remoteDB.cooccur(concept.toString());
            Cooccurrence[] result = new Cooccurrence[cooccurs.length];
            if (result.length > 0) {
                for (int i = 0; i < cooccurs.length; i++) {
                    result[i] = new Cooccurrence(concept, cooccurs[i]);
                }
            } else if (Metaphrase.expandCooccurrenceSearches) {
                if (MSH == null) {
                    // MeSH is located by searching the "SRC" source for "MeSH" with a limit of 1,
                    // and the code of the matched partition is used as the source name. If nothing
                    // matches, MSH stays null, the fallback is skipped and the lookup is tried
                    // again on the next call.
                    SRCSearch.setSource(source("SRC"));
                    SRCSearch.setLimit(1);
                    SRCSearch.setMultiplexEnabled(true);
                    Enumeration enumer = matches("MeSH", SRCSearch);
                    if (enumer.hasMoreElements()) {
                        MSH = source(((SourceMatch) enumer.nextElement()).partition().code());
                    }
                }
                if (MSH != null) {
                    Partition[] partitions = concept.partitions(MSH);
                    if (partitions.length > 0) {
                        // The visited table is seeded with the concept itself, so a partition
                        // pointing back to it is ignored. Several partitions that lead to the same
                        // concept cause only one remote cooccur call.
                        Hashtable visited = new Hashtable();
                        visited.put(concept, concept);
                        Stack stack = new Stack();
                        for (int i = 0; i < partitions.length; i++) {
                            Atom[] atoms = partitions[i].atoms();
                            if (atoms.length != 0) {
                                // Only the first atom of each partition decides which concept to
                                // use; partitions without atoms are skipped.
                                Concept con = atoms[0].concept();
                                if (!visited.containsKey(con)) {
                                    visited.put(con, con);
                                    java.lang.Object[][] coOccur = remoteDB.cooccur(con.toString());
                                    for (int j = 0; j < coOccur.length; j++) {
                                        // Borrowed entries are attributed to the related concept
                                        // con, not to the concept being asked about.
                                        stack.push(new Cooccurrence(con,
                                                coOccur[j]));
                                    }
                                }
                            }
                        }
                        // If the fallback finds nothing, result stays the zero-length array from
                        // above.
                        if (!stack.isEmpty()) {
                            result = new Cooccurrence[stack.size()];
                            stack.copyInto(result);
                        }
                    }
                }
            }
            // An empty array rather than null is stored when nothing is found, so the slot is
            // filled either way.
            concept.cooccurs[0] = result;
        } catch (final RemoteException e) {
            throw new MetaphraseFatalException(e.toString());
        }
    }

    // //////////////////////////////////////////////////////////////////
    protected static Metaphrase getDB(final String name) {
        // Returns null when no instance has been registered under the name.
        return (Metaphrase) RMIMetaphrase.dbTable.get(name);
    }

    // //////////////////////////////////////////////////////////////////////
    /**
     * Returns a list of the Metaphrase databases present on the default Server.
     */
    public static String[] getDBNames() throws MetaphraseException {
        return RMIMetaphrase.getDBNames(null);
    }

    // //////////////////////////////////////////////////////////////////////
    /**
     * Returns a list of the Metaphrase databases present on a given Server.
     */
    public static String[] getDBNames(String serverURL)
            throws MetaphraseException {
        if (serverURL == null) {
            serverURL = RMIMetaphrase.defaultURL;
        }

        try {
            // Every call does a fresh Naming lookup, so no instance or open connection is needed.
            RemoteMetaphrase db = (RemoteMetaphrase) Naming.lookup(serverURL);
            return db.getDBNames();
        } catch (final NotBoundException e) {
            throw new MetaphraseFatalException(e.toString());
        } catch (final MalformedURLException e) {
            throw new MetaphraseFatalException(e.toString());
        } catch (final RemoteException e) {
            throw new MetaphraseFatalException(e.toString());
        }
    }

    // ////////////////////////////////////////////////////////////////////
    protected void getDefinitions(final Concept concept)
            throws MetaphraseException {
        V2(concept);
    }

    // /////////////////////////////////////////////////////////////////////
    protected void getHierarchicalElements(final Partition thePartition)
            throws MetaphraseException {
        fetchPartition(thePartition);
    }

    // /////////////////////////////////////////////////////////////////////
    protected void getRelationships(final Concept concept)
            throws MetaphraseException {
        V2(concept);
    }

    // //////////////////////////////////////////////////////////////////
    protected void getSources(final Concept con) throws MetaphraseException {
        V2(con);
    }

    // //////////////////////////////////////////////////////////////////
    protected void getSynonyms(final Concept con) throws MetaphraseException {
        V2(con);
    }

    // //////////////////////////////////////////////////////////////////////
    protected Concept loadConcept(final Concept con)
            throws MetaphraseException {
        return V2(con);
    }

    // //////////////////////////////////////////////////////////////////////
    protected Concept loadConcept(final String name)
            throws MetaphraseException {
        // A stub holding only the name is enough, because V2 sends con.toString() and the parse
        // fills in the rest.
        return loadConcept(new Concept((Metaphrase) this, name, (String) null, (String) null,
                (SemanticType[]) null));
    }

    // //////////////////////////////////////////////////////////////////////
    public Enumeration matches(final String query, final int limit)
            throws MetaphraseException {
        try {
            // The limit is set and the spec string is read under the same lock, so two concurrent
            // calls cannot send each other's limit.
            synchronized (defaultSearch) {
                defaultSearch.setLimit(limit);
                return new MatchEnumeration(remoteDB.V1(query,
                        defaultSearch.spec()), this);
            }
        } catch (final RemoteException e) {
            throw new MetaphraseFatalException(e.toString());
        }
    }

    // //////////////////////////////////////////////////////////////////////
    public Enumeration matches(final String query, final SearchSpec spec)
            throws MetaphraseException {
        try {
            // The caller's spec object is changed here: it is bound to this Metaphrase before it
            // is serialized.
            spec.setMetaphrase(this);
            return new MatchEnumeration(remoteDB.V1(query, spec.spec()), this);
        } catch (final RemoteException e) {
            throw new MetaphraseFatalException(e.toString());
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    protected Atom[] neighborhoodAtoms(final Concept c, final Source s)
            throws MetaphraseException {
        try {
            // Each reply row holds six strings: element 0 is a concept name, element 2 a source
            // name, and elements 1, 3, 4 and 5 are passed to the Atom constructor in that order.
            final String[][] neighbors = remoteDB.V4(c.toString(),
                    s.toString());

            Stack atoms = new Stack();

            for (int i = 0; i < neighbors.length; i++) {
                atoms
                        .push(new Atom(concept(neighbors[i][0], null, null, null),
                                neighbors[i][1], source(neighbors[i][2]),
                                neighbors[i][3], neighbors[i][4],
                                neighbors[i][5]));
            } // i

            // Stack keeps insertion order, so copyInto gives result[i] built from neighbors[i]; an
            // empty reply gives a zero-length array.
            Atom result[] = new Atom[atoms.size()];
            atoms.copyInto(result);
            return result;
        } catch (final RemoteException e) {
            throw new MetaphraseFatalException(e.toString());
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    protected Atom[] neighborhoodAtoms(final Concept c, final Source s,
                                       final String[] t) throws MetaphraseException {
        try {
            // Same as the two-argument form, except that t is forwarded unchanged to the server's
            // V4.
            final String[][] neighbors = remoteDB.V4(c.toString(),
                    s.toString(), t);

            Stack atoms = new Stack();

            for (int i = 0; i < neighbors.length; i++) {
                atoms
                        .push(new Atom(concept(neighbors[i][0], null, null, null),
                                neighbors[i][1], source(neighbors[i][2]),
                                neighbors[i][3], neighbors[i][4],
                                neighbors[i][5]));
            } // i

            Atom result[] = new Atom[atoms.size()];
            atoms.copyInto(result);
            return result;
        } catch (final RemoteException e) {
            throw new MetaphraseFatalException(e.toString());
        }
    }

    // //////////////////////////////////////////////////////////////////////
    public String serverSoftwareVersion() throws MetaphraseException {
        // Uses the URL this instance was built with (defaultURL when none was given), not
        // necessarily the default server.
        return serverSoftwareVersion(serverURL);
    }

    public static String serverSoftwareVersion(String serverURL)
            throws MetaphraseException {
        if (serverURL == null) {
            serverURL = RMIMetaphrase.defaultURL;
        }

        try {
            RemoteMetaphrase db = (RemoteMetaphrase) Naming.lookup(serverURL);
            return db.getSoftwareVersion();
        } catch (final NotBoundException e) {
            throw new MetaphraseFatalException(e.toString());
        } catch (final MalformedURLException e) {
            throw new MetaphraseFatalException(e.toString());
        } catch (final RemoteException e) {
            throw new MetaphraseFatalException(e.toString());
        }
    }

    public String submitTerm(String term, Source source, Concept mainConcept,
                             String semanticTypeID, Concept[] categoryConcepts,
                             Dictionary context) throws MetaphraseException {
        try {
            // A null category array is sent as an empty array and a null main concept as null;
            // source must not be null because its name is always sent.
            String[] categories = new String[categoryConcepts == null ? 0
                    : categoryConcepts.length];
            for (int i = 0; i < categories.length; i++)
                categories[i] = categoryConcepts[i].toString();
            String mainCon = mainConcept == null ? null : mainConcept
                    .toString();

            // Returns the server's reply string unchanged.
            return remoteDB.submitTerm(term, source.toString(), mainCon,
                    semanticTypeID, categories, context);
        } catch (RemoteException e) {
            throw new MetaphraseFatalException(e.toString());
        }
    }
}
