package COM.Lanrizo.Metaphrase;

import COM.Lanrizo.Metaphrase.Editor.MetaphraseEditorException;
import COM.Lanrizo.Metaphrase.Editor.RMIServElemConflictException;
import COM.Lanrizo.Metaphrase.Server.RemoteAuthority;
import COM.Lanrizo.Metaphrase.Server.RemoteAuthorityDB;

import java.io.IOException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Editing front end over a remote authority database. Every remote call carries the session
 * ticket, and a RemoteException becomes a MetaphraseFatalException. After an edit succeeds, the
 * cached fields on the affected Concept, Source or Partition objects are set to null so that the
 * next accessor call reloads them.
 */
public class RMIUpdater extends RMIMetaphrase implements GoodEnoughUpdate {
    protected RemoteAuthorityDB updater;
    protected Object ticket;

    public boolean copyUMLS = false;


    /**
     * The same remote editor serves both reads (through the superclass) and updates. The ticket
     * identifies this session in every update call.
     */
    private RMIUpdater(RemoteAuthority.Connection c) throws MetaphraseException {
        super(c.editor);
        updater = c.editor;
        ticket = c.ticket;
    }
    public RMIUpdater(String registryURL, String authority, String user, String password) throws MetaphraseException {
        // getAuthorityDB is static, so it runs before any state is built. An unreachable registry,
        // an unbound name or a null connection throws before the object exists.
        this(getAuthorityDB(registryURL, authority, user, password));
    }

    protected void EV1(Concept concept, String[] edit) throws MetaphraseException {
        // Only the concept's code string goes to the server, so a Concept from another instance
        // would resolve against the wrong database.
        if (concept.metaphrase() != this)
            throw new MetaphraseFatalException("Error: Attempt to edit Concept from " +
                                               "different Metaphrase");
        try {
            // The first entry of edit is the element type ("ATOM", "DEF", "STY") or, for a
            // relationship, the relationship name. The layouts are those built by toStrings,
            // newAtom, newDef and newRel.
            updater.EV1(ticket, concept.toString(), edit);
        } catch (RMIServElemConflictException ex) {
            // A server conflict is rebuilt as an ElementConflictException holding the element that
            // already exists.
            throw conflictException(concept, ex);
        } catch (java.rmi.RemoteException ex) {
            ex.printStackTrace();
            throw new MetaphraseFatalException(ex.toString());
        }
    }

    /**
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    protected Object[][] EV11() throws MetaphraseException {
        Vector entries = new Vector();
        StringTokenizer st;
        try {
            // Each entry is split on '/'. The first token is looked up as a Source and the second
            // is kept as a String. Any further tokens are dropped, and an entry with fewer than
            // two tokens throws NoSuchElementException, which is not caught here.
            String[] strings = updater.EV11();
            for (int i = 0; i < strings.length; i++) {
                st = new StringTokenizer(strings[i], "/");
                // listTermgps compares this Source by identity, so it must be the object that
                // source() returns.
                entries.addElement(new Object[] {
                    source(st.nextToken()), st.nextToken() });
            }
        } catch (java.rmi.RemoteException ex) {
            throw new MetaphraseFatalException(ex.toString());
        }

        // Sized to the exact number of entries, and the order of the remote list is kept.
        Object[][] rc = new Object[entries.size()][];
        entries.copyInto(rc);
        return rc;
    }

    /**
     * Used to change the source/termgp precedence list.<p>
     *
     * @param testSource the source of the element we're checking for precedence.	
     * @param testTermgp  the Termgp.	
     * @param refSource the source of the reference element we're checking against.	
     * @param refTermgp the Termgp.	
     * @throws MetaphraseException an error occurred while communicating	
     *         with the remote Metaphrase	
     */	
    protected void EV12(Source testSource, String testTermgp, Source refSource,
                String refTermgp) throws MetaphraseException {
        try {
            updater.EV12(ticket, testSource.toString(), testTermgp,
                         refSource.toString(), refTermgp);
        } catch (java.rmi.RemoteException ex) {
            throw new MetaphraseFatalException(ex.toString());
        }
    }

    /**
     * Asks the remote Metaphrase to create a new element of the given type
     * ("REL" or "STY"); returns the new element's fields separated by '~'.
     */
    protected String EV13(String type, String[] edit) throws MetaphraseException {
        try {
            // The reply is '~'-separated. createRelation reads four fields and createSemanticType
            // reads three.
            return updater.EV13(ticket, type, edit);
        } catch (java.rmi.RemoteException ex) {
            throw new MetaphraseFatalException(ex.toString());
        }
            
    }

    /**
     * Used to delete elements.
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    protected void EV2(Concept concept, String[] edit) throws MetaphraseException {
        if (concept.metaphrase() != this)
            throw new MetaphraseFatalException("Error: Attempt to edit Concept from " +
                                               "different Metaphrase");
        try {
            // The element must use the same layout that was used to add it, so the server can
            // match the stored element.
            updater.EV2(ticket, concept.toString(), edit);
        } catch (java.rmi.RemoteException ex) {
            throw new MetaphraseFatalException(ex.toString());
        }
    }

    /**
     * Used to add Concepts, released or submitted
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    protected Concept EV3(String code, String[] edit) throws MetaphraseException {
        try {
            // The submitted term's code becomes the new concept's code. edit[4] is the name slot
            // of the newAtom layout. The new Concept starts with an empty semantic type array
            // rather than null, so addSemanticType can extend it.
            updater.EV3(ticket, code, edit);
            return new Concept(this, code, "local", edit[4], new SemanticType[0]);
        } catch (java.rmi.RemoteException ex) {
            throw new MetaphraseFatalException(ex.toString());
        }
    }

    /**
     * Used to add Concepts, released or submitted
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    protected Concept EV3(String[] edit) throws MetaphraseException {
        try {
            // Here the server assigns the code.
            String code = updater.EV3(ticket, edit);
            return new Concept(this, code, "local", edit[4], new SemanticType[0]);
        } catch (java.rmi.RemoteException ex) {
            throw new MetaphraseFatalException(ex.toString());
        }
    }

    /**
     * Used to delete a Concept.
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    protected String[][] EV4(Concept concept) throws MetaphraseException {
        if (concept.metaphrase() != this)
            throw new MetaphraseFatalException("Error: Attempt to edit Concept" +
                                               "from different Metaphrase");
        // Relationships are read before the remote delete so the partner concepts are still known.
        // Each partner's cache is cleared so it stops listing links to the deleted concept.
        Relationship[] relationships = concept.relationships();
        for (int i = 0; i < relationships.length; i++) {
            relationships[i].concept2().relationships = null;
        }
        try {
            return updater.EV4(ticket, concept.toString());
        } catch (java.rmi.RemoteException ex) {
            throw new MetaphraseFatalException(ex.toString());
        }
    }

    /**
     * Used to add or edit a Source.	
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     * @see Source	
     */
    protected void EV9(String SAB, String status, String description) throws MetaphraseException {
        try {
            updater.EV9(ticket, SAB, status, description);
        } catch (java.rmi.RemoteException ex) {
            throw new MetaphraseFatalException(ex.toString());
        }
    }

    // ========================================================================
    // General editor methods
    // ========================================================================
    
    /**
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public void addAtom(Concept concept, Partition partition, String termgp, String name)
        throws MetaphraseException {
        addAtom(concept, partition.source(), termgp, partition.code(), name);
    }

    /**
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public void addAtom(Concept concept, Source source, String termgp, String name)
        throws MetaphraseException {
        // The atom goes into the source's first partition, or into the unpartitioned space (null
        // code) when the source has none.
        Partition[] partitions = concept.partitions(source);
        if (partitions.length > 0)
            addAtom(concept, source, termgp, partitions[0].code(), name);
        else
            addAtom(concept, source, termgp, null, name);
    }

    /**
     * Method for adding a specified Atom to a specified Concept.
     * @param concept Concept to add the Atom to
     * @param source  source for the new Atom
     * @param termgp  term/language group (e.g. "ENG/AB") for the new Atom
     * @param code    string identifying the new Atom's partition within
     *                the source, or <code>null</code> if you want to place
     *                the new Atom in the specified source's unpartitioned
     *                space.
     * @param name    name for the new Atom 
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public void addAtom(Concept concept, Source source, String termgp, String code, String name)
        throws MetaphraseException {
        // The remote add runs first, so caches are cleared only when it succeeds.
        EV1(concept, newAtom(source, termgp, code, name));
        concept.atoms = null;
        concept.synonyms = null;
        if (code != null)
            source.partition(code).atoms = null;
        // Rebuilt from the reloaded synonyms. Index 0 exists because the concept now holds at
        // least the new atom.
        concept.preferredName =
            concept.synonyms()[0].preferredForm();
    }

    /**
     * Method for adding a specified Definition to a specified Concept	
     * @param concept Concept to which the <code>Definition</code> should be added	
     * @param source Source of the <code>Definition</code> 	
     * @param text text of the definition   	
     * @throws MetaphraseException an error occurred while communicating	
     *                             with the remote Metaphrase	
     */	
    public void addDefinition(Concept concept, Source source, String text)
    		throws MetaphraseException {
        // Tabs, line feeds and carriage returns become spaces, so the stored text is one line with
        // no tabs. For example, "a\tb\nc" is stored as "a b c".
        EV1(concept, newDef(source, text.replace('\t', ' ').replace('\n', ' ')
        		.replace('\r', ' ')));
        concept.definitions = null;
    }
		
    /**
     * Method for adding a specified Relationship to specified Concepts
     * @param concept Concept A
     * @param rel     nature of relationship based on relationship list
     * @param concept2 Concept B
     * @param rela    optional further description of relationship
     * @param source  Source of the relationship
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public void addRelationship(Concept concept, String rel, Concept concept2,
                                String rela, Source source) throws MetaphraseException {
        // A relationship is listed from both ends, so both caches are cleared.
        EV1(concept, newRel(rel, concept2, rela, source));
        concept.relationships = null;
        concept2.relationships = null;
    }
    
    /**
     * Method for adding a specified SemanticType to a specified Concept
     * @param concept concept to which the <code>SemanticType</code> should be added
     * @param semanticType the <code>SemanticType</code>
     */
    public void addSemanticType(Concept concept, SemanticType semanticType)
                    throws MetaphraseException {
        // The semantic types are updated in place instead of being reloaded. This requires
        // concept.semanticTypes to be non-null. A duplicate is not checked locally; the server's
        // conflict reaches the caller through EV1.
        EV1(concept, new String[] {"STY", semanticType.toString()});
        SemanticType[] newList =
            new SemanticType[concept.semanticTypes.length +1];
        System.arraycopy(concept.semanticTypes, 0, newList, 0,
                         concept.semanticTypes.length);
        newList[newList.length-1] = semanticType;
        concept.semanticTypes = newList;
    }

    /**
     * The existing-element layout mirrors toStrings: DEF is {type, source, text}, STY is {type,
     * TUI}, and anything else is read as a relationship {rel, concept2, rela, source}.
     */
    protected MetaphraseException conflictException(Concept concept,
                                                    RMIServElemConflictException ex) {
        ConceptElement element;
        String[] existing = ex.existingElement();
        String type = existing[0];
        if (type.equals("DEF"))
            element = new Definition(source(existing[1]), existing[2]);
        else if (type.equals("STY"))
            element = semanticType(existing[1]);
        else
            try {
                // If the relationship cannot be rebuilt, for example because the concept lookup
                // fails, the server's exception is returned unchanged.
                element = new Relationship(concept, type, getConcept(existing[1]), existing[2],
                                           source(existing[3]));
            } catch (Exception ex2) {
                ex2.printStackTrace();
                return ex;
            }
        return new ElementConflictException(element);
    }

    /**
     * Copies elements to another concept, skipping relationships and
     * definitions from "UMLS" sources unless <code>copyUMLS</code> is set.
     * @param elements	
     */
    protected void copyElements(ConceptElement[] elements,
                                Concept dest) {
        // A failure on one element is printed and the loop moves on, so the remaining elements are
        // still copied. The caller gets no signal of the failure.
        for (int i = 0; i < elements.length; i++)
            try {
                // With copyUMLS set, every element is copied. Otherwise, relationships and
                // definitions whose source status is "UMLS" are skipped, and all other elements,
                // such as semantic types, are always copied.
                if (copyUMLS ||
                    (elements[i] instanceof Relationship
                     ? !((Relationship)elements[i]).source().status().equals("UMLS")
                     : (!(elements[i] instanceof Definition) ||
                        !((Definition)elements[i]).source().status().equals("UMLS")))) {
                    // The partner concept now has a relationship to dest, so its cache is cleared.
                    EV1(dest, toStrings(elements[i]));
                    if (elements[i] instanceof Relationship) {
                        ((Relationship)elements[i]).concept2().relationships = null;
                    }
                }
            } catch (MetaphraseException ex) {
                System.out.println("!!! " + ex);
                ex.printStackTrace();
            }
    }

    /**
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public Concept createConcept(Partition partition, String termgp, String name)
        throws MetaphraseException {
        return createConcept(partition.source(), termgp, partition.code(), name);
    }

    /**
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public Concept createConcept(Source source, String termgp, String name)
        throws MetaphraseException {
        return createConcept(source, termgp, null, name);
    }

    /**
     * Method for creating a new Concept.
     * @param source  source for the initial Atom
     * @param termgp  term/language group (e.g. "ENG/AB") for the initial Atom
     * @param code    string identifying the initial Atom's partition within
     *                the source, or <code>null</code> if you want to place
     *                the new Atom in the specified source's unpartitioned space.
     * @param name    name for the initial Atom 
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public Concept createConcept(Source source, String termgp, String code, String name)
        throws MetaphraseException {
        // The partition cache is cleared even if the remote create then fails. The next read
        // simply reloads it.
        if (code != null)
            source.partition(code).atoms = null;
        return EV3(newAtom(source, termgp, code, name));
    }

    /**
     * Used to create a new Relation.
     */
    public Relation createRelation(String name, Relation parent, String inverse)
        throws MetaphraseException {
        return createRelation(null, name, parent, inverse);
    }
    /**
     * Used to create a new relation.
     */
    public Relation createRelation(String source, String name, Relation parent,
                                   String inverse) throws MetaphraseException {
        // parent must be non-null. source may be null, as the four-argument overload passes.
        String s = EV13("REL", new String[] { source, name, parent.TUI(),
                                              inverse });
        StringTokenizer st = new StringTokenizer(s, "~");
        // The reply fields are TUI, name, STN and inverse, in constructor order. A reply with
        // fewer than four fields throws NoSuchElementException.
        Relation rc = new Relation(st.nextToken(), st.nextToken(), st.nextToken(),
                                   st.nextToken());
        addRelation(rc);
        return rc;
    }

    /**
     * Used to create a new Semantic Type.
     */
    public SemanticType createSemanticType(String name, SemanticType parent)
        throws MetaphraseException {
        return createSemanticType(null, name, parent);
    }
    /**
     * Used to create a new Semantic Type.
     */
    public SemanticType createSemanticType(String source, String name, SemanticType parent)
        throws MetaphraseException {
        String s = EV13("STY", new String[] { source, name, parent.TUI() });
        StringTokenizer st = new StringTokenizer(s, "~");
        // The reply carries three fields in constructor order.
        SemanticType rc = new SemanticType(st.nextToken(), st.nextToken(),
                                           st.nextToken());
        addSemanticType(rc);
        return rc;
    }

    /**
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public Source createSource(String SAB, String status, String description)
        throws MetaphraseException {
        // The duplicate check uses the local list and runs before anything is sent. The Source is
        // added locally only after the remote call succeeds.
        if (source(SAB) != null)
            throw new MetaphraseEditorException("There's already a source defined with " +
                                                "SAB \"" + SAB + "\"");
        EV9(SAB, status, description);
        addSource(new Source(this, SAB, status, description, ""));
        return source(SAB);
    }

    /**
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public Source createSource(String SAB, String status, String name, String name2)
        throws MetaphraseException {
        // For example, name "Long" and name2 "Short" give the description "Short\tLong".
        return createSource(SAB, status, name2 + "\t" + name);
    }

    /**
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public Source createSubsource(Source source, String code, String description)
        throws MetaphraseException {
        // The check uses the bare code, but the remote SAB is "parent.code". For example, source
        // "ABC" and code "X" are sent as "ABC.X". The subsource takes the parent's status.
        if (source(code) != null)
            throw new MetaphraseEditorException("There's already a source defined with " +
                                                "SAB \"" + code + "\"");
        EV9(source.toString() + '.' + code, source.status(),
                description);
        addSubsource(new Subsource(source, code, description));
        return source(code);
    }

    /**
     * Method for deleting a specified Concept.
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public void deleteConcept(Concept concept) throws MetaphraseException {
        // Atoms are read before the delete so their partition caches can be cleared. The local map
        // entry is removed only after the remote delete succeeds.
        Atom[] atoms = concept.atoms();
        for (int i = 0; i < atoms.length; i++)
            atoms[i].partition().atoms = null;
        EV4(concept);
        concepts.remove(concept.toString());
    }
	
    /**
     * Method for deleting a specified ConceptElement
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public void deleteElement(Concept concept, ConceptElement element)
        throws MetaphraseException {
        // The element must be the same object held in concept.semanticTypes, because it is matched
        // by identity. For example, removing B from [A, B, C]: the for loop copies A and stops at
        // i = 1, then the while loop sets newSet[1] = C.
        EV2(concept, toStrings(element));
        if (element instanceof SemanticType) {
            SemanticType[] newSet = new SemanticType[concept.semanticTypes.length-1];
            int i;
            for (i = 0; concept.semanticTypes[i] != element; i++) {
        newSet[i] = concept.semanticTypes[i];
            }
            while (i < newSet.length) {
                newSet[i] = concept.semanticTypes[++i];
            }
            concept.semanticTypes = newSet;
        } else if (element instanceof Atom) {
            concept.atoms = null;
            concept.synonyms = null;
            ((Atom)element).partition().atoms = null;
            // Requires at least one remaining synonym after the delete.
            concept.preferredName =
                concept.synonyms()[0].preferredForm();
        } else if (element instanceof Definition) {
            concept.definitions = null;
        } else if (element instanceof Relationship) {
            concept.relationships = null;
            ((Relationship)element).concept2().relationships = null;
        } else {
            System.out.println("Unrecognized type of element: " +
                               element.getClass().getName());
        }
    }

    /**
     * Used to edit a Source
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public void editSource(Source source, String description)
        throws MetaphraseException {
        // SAB and status are sent unchanged. The local description changes only after the remote
        // call succeeds.
        EV9(source.SAB(), source.status(), description);
        source.description = description;
    }
    
    private static RemoteAuthority.Connection getAuthorityDB(
                                String server, String dbName, String user,
                                String password) throws MetaphraseException {
        try {
            // MalformedURLException and RemoteException are both IOExceptions, so the handler
            // below covers them. A null connection means the server found no database of that
            // name.
            RemoteAuthority rc = (RemoteAuthority)Naming.lookup(server);
            RemoteAuthority.Connection rc2 = rc.getConnection(dbName, user, password);
            if (rc2 != null)
                return rc2;
            else
                throw new MetaphraseFatalException("DB \"" + dbName +
                                                   "\" not found");
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new MetaphraseFatalException(ex.toString());
        } catch (NotBoundException ex) {
            throw new MetaphraseFatalException(ex.toString());
        }
    }

    /**
     * Returns an <code>Enumeration</code> of the submitted terms, leaving
     * out those flagged as skipped.
     *
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public Enumeration getSubmittedTerms() throws MetaphraseException {
        return getSubmittedTerms(true);
    }
    /**
     * This is the version of getSubmittedTerms() that actually does the work.
     * @param   hidePrevSkipped if <code>true</code>, terms flagged as
     *                          previously skipped are left out.
     */
    public Enumeration getSubmittedTerms(boolean hidePrevSkipped)
        throws MetaphraseException {
        Object[] row = null;
        Vector result;
        try {
            // The "~" prefix marks submitted-term identifiers in calls to the server, as in
            // mapSubmittedTerm and reject. The ticket must be a String, otherwise this cast throws
            // ClassCastException.
            result = updater.getConcepts("~" + (String)ticket);
        } catch (RemoteException ex) {
            throw new MetaphraseFatalException(ex.toString());
        }
        Vector hiddenResult = new Vector();
        for (int i = 0; i < result.size(); i++) {
            row = (Object[])result.elementAt(i);
            // Each row needs at least nine entries, and row[8] must be a Boolean (the
            // previously-skipped flag). The whole row is handed to SubmittedTerm.
            if (!hidePrevSkipped ||
                !((Boolean)row[8]).booleanValue()) {
                hiddenResult.addElement(new SubmittedTerm(this, row));
            }
        }
        return hiddenResult.elements();
    }
    
    /**
     * Asks the remote Metaphrase to identify the current lock.
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public String identifyLock() throws MetaphraseException {
        try {
            return updater.identifyLock();
        } catch (java.rmi.RemoteException ex) {
            throw new MetaphraseFatalException(ex.toString());
        }
    }
	
    /**
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public Object[][] listPrecedence() throws MetaphraseException {
        return EV11();
    }

    public String[] listTermgps(Source source) throws MetaphraseException {
        // Precedence entries are matched by identity against the Source returned by
        // partition("").source().
        Source root = source.partition("").source();
        Object[][] precedence = listPrecedence();
        Stack stack = new Stack();
        // The Stack is only used as a list. copyInto keeps push order, so the result follows the
        // precedence order. If there are no matches, the result is an empty array.
        for (int i = 0; i < precedence.length; i++)
            if (precedence[i][0] == root)
                stack.push(precedence[i][1]);
        String[] rc = new String[stack.size()];
        stack.copyInto(rc);
        return rc;
    }

    /**
     * Method that requests and obtains a lock on the Metaphrase.
     * @throws MetaphraseException      an error occurred while communicating
     *                                  with the remote Metaphrase
     * @see    #steal
     */
    public void lock() throws MetaphraseException
    {
        try {
            updater.lock(ticket);
        } catch (java.rmi.RemoteException ex) {
            throw new MetaphraseFatalException(ex.toString());
        }
    }

    /**
     * Maps a SubmittedTerm to a target Concept.
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public void mapSubmittedTerm(SubmittedTerm submittedTerm, Concept target)
        throws MetaphraseException {
        try {
            String code = submittedTerm.code();
            // After the server merge, lookups of the submitted term's code resolve to target.
            updater.merge(ticket, "~" + code, target.toString());
            concepts.put(code, target);
        } catch (java.rmi.RemoteException ex) {
            throw new MetaphraseFatalException(ex.toString());
        }
    }

    /**
     * Method for merging two Concepts
     * @return an array of <code>Exception</code>s indicating the failures
     *         incurred in the merge operation.
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    protected Exception[] merge(Concept mergeFrom, Concept mergeTo)
        throws MetaphraseException {
        Exception[] exceptions;
        try {
            // Relationships are read before the merge so their partners are still known. The
            // partners' caches are cleared only after the server call succeeds.
            Relationship[] rels = mergeFrom.relationships();
            exceptions = updater.merge(ticket, mergeFrom.toString(),
                                       mergeTo.toString());
            for (int i = 0; i < rels.length; i++) {
                rels[i].concept2().relationships = null;
            }
            // References to the old code resolve to mergeTo. mergeConcepts then removes this entry
            // again.
            concepts.put(mergeFrom.toString(), mergeTo);
        } catch (java.rmi.RemoteException ex) {
            throw new MetaphraseFatalException(ex.toString());
        }
        // Failures on individual elements come back as exceptions instead of being thrown.
        // Conflicts are rebuilt against mergeTo, where the existing element lives.
        for (int j = 0; j < exceptions.length; j++) {
            if (exceptions[j] instanceof RMIServElemConflictException) {
                exceptions[j] = conflictException(mergeTo,
                            (RMIServElemConflictException)exceptions[j]);
            }
        }
        return exceptions;
    }

    /**
     * Method for merging two Concepts
     * @return an array of <code>Exception</code>s indicating the failures
     *         incurred in the merge operation.
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public Exception[] mergeConcepts(Concept mergeFrom, Concept mergeTo)
        throws MetaphraseException {
        Exception[] exceptions = merge(mergeFrom, mergeTo);
        concepts.remove(mergeFrom.toString());
        V2(mergeTo);
        // Requires mergeTo to have at least one synonym.
        mergeTo.preferredName =
            mergeTo.synonyms()[0].preferredForm();
        return exceptions;
    }
    
    protected void move(Concept source, String[] edit, Concept dest)
        throws MetaphraseException {
        // Both concepts must belong to this instance, because only their code strings are sent.
        if (source.metaphrase() != this || dest.metaphrase() != this)
            throw new MetaphraseFatalException("Error: Attempt to edit Concept from " +
                                               "different Metaphrase");
        try {
            updater.move(ticket, source.toString(), edit, dest.toString());
        } catch (RMIServElemConflictException ex) {
            throw conflictException(dest, ex);
        } catch (java.rmi.RemoteException ex) {
            throw new MetaphraseFatalException(ex.toString());
        }
    }
	
    /**
     * Method for moving a specified ConceptElement to another Concept
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public void moveElement(Concept source, ConceptElement element, Concept dest)
        throws MetaphraseException {
        move(source, toStrings(element), dest);
        // The semantic type is removed from source by identity (same shifting as in deleteElement)
        // and appended to dest, without reloading either concept.
        if (element instanceof SemanticType) {
            SemanticType[] newSet = new SemanticType[source.semanticTypes.length-1];
            int i;
            for (i = 0; source.semanticTypes[i] != element; i++) {
        newSet[i] = source.semanticTypes[i];
            }
            while (i < newSet.length) {
                newSet[i] = source.semanticTypes[++i];
            }
            source.semanticTypes = newSet;
            newSet = new SemanticType[dest.semanticTypes.length+1];
            System.arraycopy(dest.semanticTypes, 0, newSet, 0,
                             dest.semanticTypes.length);
            newSet[newSet.length-1] = (SemanticType)element;
            dest.semanticTypes = newSet;
        } else if (element instanceof Atom) {
            source.atoms = null;
            dest.atoms = null;
            source.synonyms = null;
            dest.synonyms = null;
            ((Atom)element).partition().atoms = null;
            dest.preferredName =
                dest.synonyms()[0].preferredForm();
            source.preferredName =
                source.synonyms()[0].preferredForm();
        } else if (element instanceof Definition) {
            source.definitions = null;
            dest.definitions = null;
        } else if (element instanceof Relationship) {
            ((Relationship)element).concept2().relationships = null;
            source.relationships = null;
            dest.relationships = null;
        } else {
            System.out.println("Unrecognized type of element: " +
                               element.getClass().getName());
        }
    }

    /**
     * Utility method for packaging up the terms given to create a new
     * <code>Atom</code>.
     */
    protected static String[] newAtom(Source source, String termgp,
                                      String code, String name) {
        // Layout: 0 is the type, 1 the source, 2 the termgp, 3 the partition code (null for the
        // unpartitioned space), and 4 the name. EV3 and splitConcept read index 4.
        return new String[] { "ATOM", source.toString(), termgp,
                              code, name };
    }
    /**
     * Utility method packaging up the terms given to create a new
     * <code>Definition</code>.
     */
    protected static String[] newDef(Source source, String text) {
        return new String[] { "DEF", source.toString(), text };
    }
    /**
     * Utility method for packaging up the terms given to create a new	
     * <code>Relationship</code>	
     */	
    protected String[] newRel(String rel, Concept concept2,
                              String rela, Source source) {
	// When reverseRelas is set, a non-null rela is sent as inverse(rela). toStrings applies the
	// same rule, so added and matched elements agree. A null rela is sent as null.
	if (rela != null && reverseRelas)
	    return new String[] { rel, concept2.toString(), inverse(rela),
				  source.toString() };
	else
	    return new String[] { rel, concept2.toString(), rela,
				  source.toString() };
    }

    /**
     * Method for creating a new Concept from the SubmittedTerm.
     * @param   partition partition for the initial Atom
     * @param   termgp    term/language group (e.g. "ENG/AB") for the initial Atom
     * @param   name      name for the initial Atom 
     * @throws  MetaphraseException an error occurred while communicating
     *                              with the remote Metaphrase
     */
    public Concept promote(SubmittedTerm submittedTerm,
                           Partition partition, String termgp, String name)
        throws MetaphraseException {
        return promote(submittedTerm, partition.source(), termgp, partition.code(), name);
    }

    /**
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public Concept promote(SubmittedTerm submittedTerm, Source source,
                           String termgp, String name)
        throws MetaphraseException {
        return promote(submittedTerm, source, termgp, null, name);
    }

    protected Concept promote(SubmittedTerm submittedTerm, Source source,
                              String termgp, String code, String name)
        throws MetaphraseException {
        if (code != null)
            source.partition(code).atoms = null;
        // The submitted term's code is reused as the new concept's code.
        return EV3(submittedTerm.code(), newAtom(source, termgp, code, name));
    }

    /**
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public void reject(SubmittedTerm submittedTerm) throws MetaphraseException {
        try {
            String code = submittedTerm.code();
            // Uses the same "~"-prefixed form as mapSubmittedTerm.
            updater.EV4(ticket, "~" + code);
        } catch (java.rmi.RemoteException ex) {
            throw new MetaphraseFatalException(ex.toString());
        }
    }

    /**
     * Used to change the source/termgp precedence list.
     * @param child     the source of the element we're checking for precedence.
     * @param childTG   the term/group id.
     * @param parent    the source of the reference element we're checking
     *                  against.
     * @param parentTG  the term/group id.
     * @throws MetaphraseException an error occurred while communicating
     *                             with the remote Metaphrase
     */
    public void setPrecedence(Source child, String childTG,
                              Source parent, String parentTG)
        throws MetaphraseException {
        EV12(child, childTG, parent, parentTG);
    }

    /**
     * Used to split a Concept.
     * @param source    concept you wish to split a concept from
     * @param targets   the atoms to split off, each in the form returned
     *                  by <code>toStrings</code>.
     */
    protected Concept splitConcept(Concept source, String[][] targets)
       throws MetaphraseException {
        try {
            String code = updater.splitConcept(ticket, source.toString(),
                                               targets);
            // targets[0][4] is the name of the first atom in the toStrings layout. Any exception,
            // including runtime ones, becomes fatal.
            return new Concept(this, code, "local", targets[0][4],
                               new SemanticType[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new MetaphraseFatalException(ex.toString());
        }
    }

    /**
     * Splits a new Concept off of <code>atoms[0].concept()</code>
     * from the Atoms in the passed <code>Atom</code> array.
     * @return          A new Concept that was created from the
     *                  Atoms passed in.
     */
    public Concept splitConcept(Atom[] atoms) throws MetaphraseException {
        // An empty array is rejected, and so is any atom from a concept other than atoms[0]'s.
        if (atoms.length == 0)
            throw new MetaphraseEditorException("atoms is empty");
        Concept source = atoms[0].concept();
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i].concept() != source)
                throw new MetaphraseFatalException("atoms[0] and atoms[" + i +
                                                   "] are from different Concepts");
            /* invalidate any related partition data structures */
            atoms[i].partition().atoms = null;
        }
        // Splitting off every atom would leave the source empty. For example, a concept with 3
        // atoms split by all 3 throws LastAtomException.
        if (atoms.length == source.atoms().length)
            throw new LastAtomException(source.toString());
        String[][] temp = new String[atoms.length][];
        for (int i = 0; i < atoms.length; i++)
            temp[i] = toStrings(atoms[i]);
        Concept dest = splitConcept(source, temp);
        // Both concepts' atom and synonym caches are cleared before copying. The copies then go to
        // dest under the copyUMLS rule, and the preferred names are rebuilt last, from reloaded
        // synonyms.
        source.atoms = dest.atoms = null;
        source.synonyms = dest.synonyms = null;
        copyElements(source.semanticTypes(), dest);
        copyElements(source.definitions(), dest);
        copyElements(source.relationships(), dest);
        source.preferredName =
            source.synonyms()[0].preferredForm();
        dest.preferredName =
            dest.synonyms()[0].preferredForm();
        return dest;
    }

    /**
     * Used to split an Atom and create a Concept out of it.
     * @param targetAtom Atom to split off
     */
    public Concept splitFromConcept(Atom targetAtom)
        throws MetaphraseException {
        Concept source = targetAtom.concept();
        String[] edit = toStrings(targetAtom);
        // The atom is removed first, then a new concept is created from it. If creation fails, the
        // atom is added back to source, the caches are reset and the original exception is
        // rethrown. A failure while adding it back replaces that exception.
        EV2(source, edit);
        /* invalidate any related partition data structures */
        source.atoms = null;
        source.synonyms = null;
        targetAtom.partition().atoms = null;
        source.preferredName =
            source.synonyms()[0].preferredForm();
        try {
            return EV3(edit);
        } catch (MetaphraseException ex) {
            EV1(source, edit);
            source.atoms = null;
            source.synonyms = null;
            source.preferredName =
                source.synonyms()[0].preferredForm();
            throw ex;
        }
    }

    /**
     * Used to steal the Metaphrase lock.
     * @throws MetaphraseException      an error occurred while communicating
     *                                  with the remote Metaphrase
     * @see    #lock
     */
    public void steal() throws MetaphraseException {
        try {
            updater.steal(ticket);
        } catch (java.rmi.RemoteException ex) {
            throw new MetaphraseFatalException(ex.toString());
        }
    }
    
    /**
     * Utility function to convert the contents of a given ConceptElement
     * into a String[]
     */
    protected String[] toStrings(ConceptElement element) throws MetaphraseException {
        // These layouts must match what the server stored, since EV2 and move find elements by
        // them.
        if (element instanceof Atom) {
            Atom atom = (Atom)element;
            return new String[] { "ATOM", atom.source().toString(), atom.termgp(),
                                  atom.code(), atom.name() };
        } else if (element instanceof SemanticType) {
            return new String[] { "STY", element.toString() };
        } else if (element instanceof Definition) {
            Definition def = (Definition)element;
            return new String[] { "DEF", def.source().toString(), def.text() };
        } else if (element instanceof Relationship) {
            Relationship rel = (Relationship)element;
            if (rel.rela() != null && reverseRelas)
                return new String[] { rel.rel(), rel.concept2().toString(),
                                      inverse(rel.rela()), rel.source().toString() };
            else
                return new String[] { rel.rel(), rel.concept2().toString(),
                                      rel.rela(), rel.source().toString() };
        } else {
            // Any other element type is rejected before any remote call.
            throw new MetaphraseUnimplemented("Not yet implemented for " + element.getClass());
        }
    }

    /**
     * Method that releases the lock on the Metaphrase.
     * @throws MetaphraseException          an error occurred while communicating
     *                                      with the remote Metaphrase
     */
    public void unlock() throws MetaphraseException {
        try {
            updater.unlock(ticket);
        } catch (java.rmi.RemoteException ex) {
            throw new MetaphraseFatalException(ex.toString());
        }
    }
}
