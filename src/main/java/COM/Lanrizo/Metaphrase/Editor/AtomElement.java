/*
 * Keeps the atoms of a concept in the conatom table and the concept's pipe-separated sources list
 * in step. Each atom row carries a rank, where rank 0 is the preferred term, and a flag that is 0
 * on the first atom of each lui and 1 on later ones. Adds to a concept that already has atoms go
 * through insertAtom or insertAtoms: the PrecedenceTable orders the new atoms into the current
 * list, every row of the concept is deleted, and the list is written back with fresh ranks and
 * flags. Deletes remove single rows and then repair the flag, rank, NormIndex entry, inverse
 * relationship strings and sources by hand.
 */
package COM.Lanrizo.Metaphrase.Editor;

import COM.Lanrizo.Metaphrase.LastAtomException;
import COM.Lanrizo.Metaphrase.MetaphraseException;
import COM.Lanrizo.Metaphrase.Server.NormIndex;
import COM.Lanrizo.Metaphrase.Server.PrecedenceTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class AtomElement extends Element
{
	private Connection readConn, writeConn;
	private PreparedStatement insertAtomStmt;
    private PreparedStatement deleteAtomStmt;
	private PreparedStatement existingAtomsStmt;
	private PreparedStatement deleteConceptAtomsStmt;
    private PreparedStatement updateRankStmt;
	private PreparedStatement elementExistsStmt;
	private PreparedStatement updateConceptSourcesStmt;
    private PreparedStatement selectConceptSourcesStmt;
    private PreparedStatement updateAtomFlagStmt;

	private String source, code, term;
	private Vector v;

    /**
     * Scratch values written on each row by existingAtoms; they mean nothing outside that method.
     */
    private String rsLui, rsFlag,
                    rsSource, rsTermGrp, rsCode, rsName;

    private NormIndex normIndex;
    private RelElement relElement;
    private CodeFactory codeFactory;
    /**
     * Concept id of the duplicate found by the last elementExists call, read only for insertAtom's
     * error message.
     */
    private String existingCUI;
    private PrecedenceTable precedenceTable;

	/**
	 * Every statement except existingAtomsStmt is prepared on writeConn. existingAtomsStmt comes
	 * from the caller and must take one cui parameter and return lui, atomFlag, source, termGroup,
	 * code and name columns.
	 */
	public AtomElement(Connection readConn, Connection writeConn,
                       NormIndex normIndex,
                       PreparedStatement existingAtomsStmt,
                       RelElement relElement,
                       CodeFactory codeFactory,
                       PrecedenceTable precedenceTable)
		throws SQLException
	{
        this.normIndex = normIndex;
        this.relElement = relElement;
        this.codeFactory = codeFactory;
        this.precedenceTable = precedenceTable;
		this.readConn = readConn;
		this.writeConn = writeConn;
        insertAtomStmt = writeConn.prepareStatement("INSERT INTO conatom" +
         "(cui,rank,lui,atomflag,source,termgroup,code,name) " +
         " VALUES( ?,?,?,?,?,?,?,?)");
        updateConceptSourcesStmt = writeConn.prepareStatement("UPDATE concept "+
         "SET sources = ?  WHERE cui = ? ");
        selectConceptSourcesStmt = writeConn.prepareStatement("SELECT sources FROM " +
                                                              "concept WHERE cui = ? ");
        deleteAtomStmt = this.writeConn.prepareStatement("DELETE FROM conatom " +
														 " WHERE cui = ? AND source =? " +
														 " AND termgroup = ? AND code = ? AND name = ? ");
		this.existingAtomsStmt = existingAtomsStmt;
        deleteConceptAtomsStmt = this.writeConn.prepareStatement("DELETE conatom WHERE cui = ?");
		elementExistsStmt = this.writeConn.prepareStatement("Select * FROM conatom WHERE " +
														   "source = ? " + " AND code = ? " +
														   " AND termgroup=? AND name=?");
        // Promotes the lowest-ranked remaining atom with this cui and lui to flag 0; cui and lui
        // are bound twice, once for the outer row and once for the MIN subquery.
        updateAtomFlagStmt = this.writeConn.prepareStatement("UPDATE conatom SET atomflag=0 "+
                                                             " WHERE cui = ? AND lui = ? "+
                                                             " AND rank = (Select MIN(rank) " +
                                                             " From conatom "+
                                                             " WHERE cui = ? " +
                                                             " AND lui = ? )");
        // Makes the lowest-ranked remaining atom of the concept its rank-0 preferred term after
        // the old rank-0 row has been deleted.
        updateRankStmt = writeConn.prepareStatement("UPDATE conatom SET rank=0 "+
                                                    " WHERE cui = ? " +
                                                    " AND rank = (Select MIN(rank) " +
                                                    " From conatom WHERE cui = ? )");
    }

    /**
     * Tells whether targetSource appears in the pipe-separated list as a whole entry, bounded by
     * '|' or a string end. On a partial hit it recurses on the text after the hit's first
     * character; for "ABC|AB" and "AB" the hit at 0 is followed by 'C', so it retries on "BC|AB"
     * and finds "AB" at the end.
     */
    private boolean contains(String source, String targetSource)
    {
        int pos = source.indexOf(targetSource);
        if(pos < 0)
            return false;
        if( (pos == 0 || source.charAt(pos-1) == '|')
			&&
			(pos+targetSource.length() == source.length() ||
             source.charAt(pos+targetSource.length()) == '|'))
        {
            return true;
        } else {
            return contains(source.substring(pos+1),targetSource);
        }
    }

    /**
     * atomData holds source, term group, code and term at indices 1 to 4, compared trimmed against
     * the stored atoms. The steps run in a fixed order: delete the row, repair the lui flag,
     * repair rank 0 and the preferred name, then drop the root source from the concept only if no
     * remaining atom still has it.
     */
    public void delElementInConcept(String cui,String[] atomData)
		throws SQLException, MetaphraseException
	{

        Vector atoms;
        int i;

        String source = atomData[1].trim();
        String termGroup = atomData[2].trim();
        String code = atomData[3].trim();
        String term = atomData[4].trim();

        atoms = existingAtoms(cui);
        // A concept must keep at least one atom, so a concept with one atom or none is refused
        // before anything is deleted.
        if(atoms.size() <= 1)
        {
            throw new LastAtomException("Cannot remove last atom--use EV4 to delete concept");
        }

        mLoop: for(i = 0; ; i++)
        {
            if(i >= atoms.size())
            {
                throw new MetaphraseEditorException("ATOM "+source+'/'+termGroup+
                                               '/'+code+' '+term+" not found");
            }
            String[] atom = (String[])atoms.elementAt(i);
			String name = atom[5];
            if(atom[2].trim().equals(source) &&
               atom[3].trim().equals(termGroup) &&
               atom[4].trim().equals(code) &&
               name.trim().equals(term))
			{
				break mLoop;
            }
        }

        String[] atom = (String[])atoms.elementAt(i);
        String lui = atom[1];
        // The stored, untrimmed values are bound so the DELETE matches the row exactly; a count
        // other than 1 means the row was missing or duplicated.
        deleteAtomStmt.setString(1, cui);
        deleteAtomStmt.setString(2, atom[2]);
        deleteAtomStmt.setString(3, atom[3]);
        deleteAtomStmt.setString(4, atom[4]);
        deleteAtomStmt.setString(5, atom[5]);
        int cnt = deleteAtomStmt.executeUpdate();
        if(cnt != 1)
        {
            throw new MetaphraseEditorException("delElementInConcept pstmt8 removed "+cnt+" rows (expected 1)");
        }
        // Flag "0" marks the first atom of its lui. Another atom with the same lui takes the flag
        // over, and when none is left (count 0) the lui is removed from the NormIndex for this
        // concept.
        if(atom[0].equals("0"))
        {
            updateAtomFlagStmt.setString(1, cui);
            updateAtomFlagStmt.setString(2, lui);
            updateAtomFlagStmt.setString(3, cui);
            updateAtomFlagStmt.setString(4, lui);
            cnt = updateAtomFlagStmt.executeUpdate();
            if(cnt > 1)
            {
                throw new MetaphraseEditorException("delElementInConcept created "+cnt+" syns (expected 0 or 1)");
            } else if(cnt == 0) {
                normIndex.remove(cui,lui);
            }
        }

		// the first atom was removed: the next one becomes the preferred term
		if(i == 0)
		{
            updateRankStmt.setString(1, cui);
            updateRankStmt.setString(2, cui);
            cnt = updateRankStmt.executeUpdate();
            if(cnt != 1)
            {
				throw new MetaphraseEditorException("Error: updated rank of "+cnt+" rows from conatom (expected 1)");
			}
			// The deleted atom is still at index 0 of the vector, so index 1 holds the new
			// preferred term; inverse relationship strings are rewritten only when its name
			// differs.
			String[] newAtom = (String[])atoms.elementAt(1);
			if(!newAtom[5].equals(term))
				relElement.updateInvRelationshipStrings(cui,null,newAtom[5],null);
		}

		atoms.removeElementAt(i);

        // The root source is compared rather than the raw one, because setElementInConcept adds
        // root sources to the concept's list.
        String rootSource = precedenceTable.rootSource(source);
        // Stops at the first remaining atom with the same root source; only when none is found are
        // the concept's sources read and that root source cut out.
        mLoop2: for(Enumeration e = atoms.elements(); ; )
        {
            if(!e.hasMoreElements())
            {
                selectConceptSourcesStmt.setString(1, cui);
                ResultSet srs = selectConceptSourcesStmt.executeQuery();
                if(!srs.next())
                {
					throw new MetaphraseEditorException("Error: No concept rows for CUI: "+cui);
                }
                String tmpSources = srs.getString("sources");
				if(srs.next())
				{
					throw new MetaphraseEditorException("Error: Multiple concept rows for CUI: "+cui);
				}
				srs.close();
				// Example: for sources "A|B|C" and root "B" there is no prefix match, so tokens
				// are copied up to "B", giving "A", and the rest "|C" is appended, giving "A|C".
				if(tmpSources.startsWith(rootSource+'|'))
				{
					tmpSources = tmpSources.substring(rootSource.length()+1);
				} else {
					StringTokenizer tokenizer = new StringTokenizer(tmpSources,"|");
					StringBuffer newSourcesBuf = new StringBuffer(tokenizer.nextToken());
					while(true)
					{
						String s2 = tokenizer.nextToken().trim();
						if(s2.equals(rootSource))
							break;
						newSourcesBuf.append('|').append(s2);
					}
					// The rest of the string still starts with its '|'.
					if(tokenizer.hasMoreTokens())
						newSourcesBuf.append(tokenizer.nextToken("").trim());
					tmpSources = newSourcesBuf.toString();
				}
                updateConcept(cui,tmpSources);
                break mLoop2;
            }
            String[] oldAtom = (String[])e.nextElement();
            if(precedenceTable.rootSource(oldAtom[2]).equals(rootSource))
				break mLoop2;
        }

    }

	/**
	 * atomData rows carry source, term group, code and term at indices 2 to 5 and must be in the
	 * same order as the concept's atoms, since the search index i only moves forward.
	 * sourcesToDelete comes in holding candidate root sources; every source a kept atom still uses
	 * is pruned from it, and whatever remains is cut from the concept's list.
	 */
	public void delElementsInConcept(String cui,String[][] atomData,Vector sourcesToDelete)
		throws SQLException, MetaphraseException
	{

        Vector atoms;
        int i,j;

        atoms = existingAtoms(cui);
		Hashtable done = new Hashtable(atomData.length);
		// Captured before any deletion so that a change of preferred name is reported once, at the
		// end.
		String oldFirstTerm = ((String[])atoms.elementAt(0))[5], newFirstTerm;

        // Refuses when the request would delete every atom; at least one must remain.
        if(atoms.size() <= atomData.length)
        {
            throw new LastAtomException("Error: Cannot remove last atom--use EV4 to delete concept");
        }

        for(i = j = 0; j < atomData.length; j++)
		{
			String source = atomData[j][2].trim();
			String termGroup = atomData[j][3].trim();
			String code = atomData[j][4].trim();
			String term = atomData[j][5].trim();
			mLoop: for( ; ; i++)
			{
				if(i >= atoms.size())
				{
					throw new MetaphraseEditorException("ATOM "+source+'/'+termGroup+
												   '/'+code+' '+term+" not found");
				}
				String[] atom = (String[])atoms.elementAt(i);
				String name = atom[5];
				if(atom[2].trim().equals(source) &&
				   atom[3].trim().equals(termGroup) &&
				   atom[4].trim().equals(code) &&
				   name.trim().equals(term))
				{
					break mLoop;
				} else {
					// An atom skipped here is kept, so its root source must stay in the concept.
					sourcesToDelete.removeElement(precedenceTable.rootSource(atom[2]));
				}
			}

			String lui;
			int cnt;
			String[] atom = (String[])atoms.elementAt(i);
			lui = atom[1];
			deleteAtomStmt.setString(1, cui);
			deleteAtomStmt.setString(2, atom[2]);
			deleteAtomStmt.setString(3, atom[3]);
			deleteAtomStmt.setString(4, atom[4]);
			deleteAtomStmt.setString(5, atom[5]);
			cnt = deleteAtomStmt.executeUpdate();
			if(cnt != 1)
			{
				throw new MetaphraseEditorException("delElementInConcept removed "+cnt+" rows (expected 1)");
			}
			// The done table covers a lui whose flag was moved in the database earlier in this
			// loop: the vector still shows the promoted atom as "1", so deleting it must promote
			// again. Example: two L1 atoms, flags 0 and 1, both deleted: the first deletion
			// promotes the second, and done makes the second deletion run the update too, which
			// finds no row and removes L1 from the NormIndex.
			if(atom[0].equals("0") || done.get(atom[1]) != null)
			{
				done.put(atom[1],atom[1]);
				updateAtomFlagStmt.setString(1, cui);
				updateAtomFlagStmt.setString(2, lui);
				updateAtomFlagStmt.setString(3, cui);
				updateAtomFlagStmt.setString(4, lui);
				cnt = updateAtomFlagStmt.executeUpdate();
				if(cnt > 1)
				{
					throw new MetaphraseEditorException("delElementInConcept created "+cnt+" syns (expected 0 or 1)");
				} else if(cnt == 0) {
					normIndex.remove(cui,lui);
				}
			}

			// the first atom was removed: the next one becomes the preferred term
			if(i == 0)
			{
				updateRankStmt.setString(1, cui);
				updateRankStmt.setString(2, cui);
				cnt = updateRankStmt.executeUpdate();
				if(cnt != 1)
				{
					throw new MetaphraseEditorException("Error: updated rank of "+cnt+" rows from conatom (expected 1)");
				}
				String[] newAtom = (String[])atoms.elementAt(1);
			}

			// Removing the atom leaves i on the next atom, where the search for the next request
			// starts, so i == 0 again means the current preferred atom.
			atoms.removeElementAt(i);
        }
		// The atoms after the last one deleted still use their sources too.
		for( ; i < atoms.size(); i++)
			sourcesToDelete.removeElement(precedenceTable.rootSource(((String[])atoms.elementAt(i))[2]));

		// The first atom left is the preferred term.
		newFirstTerm = ((String[])atoms.elementAt(0))[5];
		if(!oldFirstTerm.equals(newFirstTerm))
			relElement.updateInvRelationshipStrings(cui,null,newFirstTerm,null);

		// Every requested source is still used by a remaining atom, so the sources string stays
		// as is.
		if(sourcesToDelete.isEmpty())
			return;

		/*
		 We must edit the concept.
		*/
		ResultSet srs;
		String tmpSources;

		selectConceptSourcesStmt.setString(1, cui);
		srs = selectConceptSourcesStmt.executeQuery();
		if(!srs.next())
		{
			throw new MetaphraseEditorException("Error: No concept rows for CUI: "+cui);
		}
		tmpSources = srs.getString("sources");
		if(srs.next())
		{
			throw new MetaphraseEditorException("Error: Multiple concept rows for CUI: "+cui);
		}
		srs.close();

		// Rebuilds the list in order, dropping each token found in sourcesToDelete; removeElement
		// consumes one match per token. The first loop skips leading deleted tokens so the result
		// does not start with '|'. Example: "A|B|C" with {A} gives "B|C".
		StringTokenizer tokenizer = new StringTokenizer(tmpSources,"|");
		String former = null;
		StringBuffer newSources = new StringBuffer(tmpSources.length());
		/*
		 Initialize newSources with first retained source:
		*/
		while( tokenizer.hasMoreTokens() &&
			   sourcesToDelete.removeElement(former = tokenizer.nextToken()) );

		newSources.append(former);
		while(tokenizer.hasMoreTokens())
		{
			if(!sourcesToDelete.removeElement(former = tokenizer.nextToken()))
				newSources.append('|').append(former);
		}
		
		updateConcept(cui,newSources.toString());

    }

    /**
     * Looks for an atom with the same source, term group, code and name in any concept, since the
     * query has no cui filter; indices are as in insertAtom. Before querying, it rewrites
     * character code 146 in the name to an apostrophe in the caller's array. On a hit it records
     * the owning cui in existingCUI.
     */
    private boolean elementExists(String[] atom)
		throws SQLException
    {
        atom[4] = atom[4].replace((char)146,'\'');
        elementExistsStmt.setString(1,atom[1]);
        elementExistsStmt.setString(2,atom[3]);
        elementExistsStmt.setString(3,atom[2]);
        elementExistsStmt.setString(4,atom[4]);
        ResultSet rs = elementExistsStmt.executeQuery();

        if (rs.next()) {
		existingCUI = rs.getString("cui");
		return true;
        }
        return false;
    }

	/**
	 * Returns each atom as {flag, lui, source, termGroup, code, name} with the flag as decimal
	 * text, in the order the statement yields them; callers treat element 0 as the rank-0
	 * preferred atom.
	 */
	private Vector existingAtoms(String cui)
        throws SQLException
    {

        Vector v = new Vector();
		// existingAtomsStmt is handed in by the caller and may be shared, so binding, executing
		// and reading all happen under its lock.
		synchronized(existingAtomsStmt)
		{
	        existingAtomsStmt.setString(1,cui);
			ResultSet rs = existingAtomsStmt.executeQuery();
			while (rs.next()) {
				rsLui = rs.getString("lui");
				rsFlag = new Integer(rs.getInt("atomFlag")).toString();
				rsSource = rs.getString("source");
				rsTermGrp = rs.getString("termGroup");
				rsCode = rs.getString("code");
				rsName = rs.getString("name");
				v.addElement(new String[]{rsFlag,rsLui,rsSource,rsTermGrp,rsCode,rsName});
			}
			rs.close();
		}
		return v;
    }

	/**
	 * atomData holds source, term group, code and term at indices 1 to 4; v is the concept's
	 * current atom list, or null for a new concept. A missing code is drawn from the CodeFactory
	 * sequence of the source's root and written back into atomData.
	 */
	private void insertAtom(String cui, String[] atomData, Vector v, boolean bElementExists)
		throws SQLException, MetaphraseException
	{
		String lui,
		       source = atomData[1], termgroup = atomData[2],
		       code = atomData[3], term = atomData[4];
		String[] atom;

		if(code == null || code.equals(""))
		{
			code = codeFactory.newCode(precedenceTable.rootSource(source));
			atomData[3] = code;
		}
		// bElementExists asks for a duplicate check across all concepts before anything is
		// written.
		if(bElementExists)
			if(elementExists(atomData))
				throw new MetaphraseEditorException("Error: ElementExists. CUI: "+existingCUI);
		term = atomData[4];	// as elementExists wrote it
		lui = normIndex.put(term,cui);
		// For an existing concept the PrecedenceTable places the new atom, with its flag left
		// null, into v. Every row of the concept is then deleted and v is rewritten, so all ranks
		// and lui flags are recomputed from the new order.
		if(v!=null && !v.isEmpty())
		{
			atom = new String[]{null,lui,source,termgroup,code,term};
			String[] firstAtom = (String[])v.elementAt(0);
			precedenceTable.insertAtom(atom,v);
			deleteConceptAtomsStmt.setString(1,cui);
			deleteConceptAtomsStmt.executeUpdate();
			String newFirstTerm = ((String[])v.elementAt(0))[5];
			if(!firstAtom[5].equals(newFirstTerm))
				relElement.updateInvRelationshipStrings(cui,null,newFirstTerm,null);
			replaceAtoms(cui,v);
		} else {
			// First atom of a new concept. The cui is bound here because placeAtom leaves
			// parameter 1 to its caller, and the atom gets rank 0 and flag 0.
			precedenceTable.checkTermgroup(source,termgroup);
			insertAtomStmt.setString(1,cui);
			placeAtom(0,lui,0,source,termgroup,code,term);
		}
	}

	/**
	 * Rows are in the six-slot form {flag, lui, source, termgroup, code, name}. Each name is put
	 * into the NormIndex with a shared done table, and a lui that differs from the row's is only
	 * reported on stderr, not written back. Returns the preferred name after the PrecedenceTable
	 * merges the rows into v, which must not be empty.
	 */
	private String insertAtoms(String cui, String[][] atomData, Vector v)
		throws SQLException, MetaphraseException
	{
		Hashtable done = new Hashtable(atomData.length);
		for(int i = 0; i < atomData.length; i++)
		{
			String newName = atomData[i][5],newLui = normIndex.put(newName,cui,done);
			if(!atomData[i][1].equals(newLui))
				System.err.println("!!!New LUI \""+newLui+"\" != old LUI \""+atomData[i][1]+
								   "\" for \""+newName+'"');
		}
		String[] firstAtom = (String[])v.elementAt(0);
		precedenceTable.insertAtoms(atomData,v);
		deleteConceptAtomsStmt.setString(1,cui);
		deleteConceptAtomsStmt.executeUpdate();
		String newFirstTerm = ((String[])v.elementAt(0))[5];
		if(!firstAtom[5].equals(newFirstTerm))
			relElement.updateInvRelationshipStrings(cui,null,newFirstTerm,null);
		replaceAtoms(cui,v);
		return newFirstTerm;
	}

    /**
     * Binds parameters 2 to 8 only; the caller must first bind the cui as parameter 1, which stays
     * set across repeated executions.
     */
    private final void placeAtom(int rank, String lui, int atomFlag, String source,
								 String termgroup, String code, String term)
		throws SQLException, MetaphraseException
    {
        insertAtomStmt.setInt(2,rank);
        insertAtomStmt.setString(3,lui);
        insertAtomStmt.setInt(4,atomFlag);
        insertAtomStmt.setString(5,source);
        insertAtomStmt.setString(6,termgroup);
        insertAtomStmt.setString(7,code);
        insertAtomStmt.setString(8,term);
        insertAtomStmt.executeUpdate();
    }

	/**
	 * Writes rows at ranks 0, 1, 2 and so on in array order. Hashtable.put returns null only on a
	 * lui's first appearance, so that atom gets flag 0 and later ones get flag 1. Example: luis
	 * L1, L2, L1 become ranks 0, 1, 2 with flags 0, 0, 1.
	 */
	private final void placeAtoms(String cui, String[][] atoms)
		throws SQLException, MetaphraseException
    {
        String lui;
		Hashtable done = new Hashtable(atoms.length);
		insertAtomStmt.setString(1,cui);
		for(int i = 0; i < atoms.length; i++)
		{
			String[] atom = atoms[i];
			lui = atom[1];
			placeAtom(i,lui,done.put(lui,lui) == null ? 0 : 1,
					  atom[2],atom[3],atom[4],atom[5]);
		}
    }

	/**
	 * Uses the same rank and flag numbering as placeAtoms, taken from the Vector order.
	 */
	private final void replaceAtoms(String cui, Vector v)
		throws SQLException, MetaphraseException
    {
        String lui;
		Hashtable done = new Hashtable(v.size());
		Enumeration e = v.elements();
		int i = 0;
		insertAtomStmt.setString(1,cui);
		while(e.hasMoreElements())
		{
			String[] atom = (String[])e.nextElement();
			lui = atom[1];
			placeAtom(i++,lui,done.put(lui,lui) == null ? 0 : 1,
					  atom[2],atom[3],atom[4],atom[5]);
		}
    }

	/**
	 * Reads the concept's sources first, which also rejects an unknown cui; a second concept row
	 * is only printed. After the atom is inserted, its root source goes to the front of the list
	 * when it is not already a whole entry, so "B|C" with root "A" becomes "A|B|C".
	 */
	public void setElementInConcept(String cui, String[] atomData, boolean bElementExists)
		throws SQLException, MetaphraseException
    {

        String tmpSources;

        ResultSet srs;

        selectConceptSourcesStmt.setString(1,cui);
        srs = selectConceptSourcesStmt.executeQuery();
        if(!srs.next())
        {
			throw new MetaphraseEditorException("Error: Invalid CUI: "+cui);
        }
        tmpSources = srs.getString("sources");
		if(srs.next())
		{
			System.out.println("Error: Multiple concept rows for CUI: "+cui);
		}
		srs.close();

		insertAtom(cui,atomData,existingAtoms(cui),bElementExists);

		source = precedenceTable.rootSource(atomData[1]);
		if(!contains(tmpSources,source))
            updateConcept(cui,source+'|'+tmpSources);
    }

	/**
	 * Leaves the sources list untouched and passes no existing atoms, so the atom is written
	 * directly at rank 0.
	 */
	public void setElementInNewConcept(String cui, String[] atomData, boolean bElementExists)
		throws SQLException, MetaphraseException
    {
        insertAtom(cui,atomData,null,bElementExists);
    }

	/**
	 * Applies the same checks as setElementInConcept. Entries of newSources not already in the
	 * list are prepended in their given order: the loop finds the first missing one, collects the
	 * remaining missing ones and writes once. Example: "A|B" with newSources B, C, D becomes
	 * "C|D|A|B"; if none is missing, no update runs.
	 */
	public String setElementsInConcept(String cui, String[][] atomData, Vector newSources)
		throws SQLException, MetaphraseException
    {

        String tmpSources;

        ResultSet srs;

        selectConceptSourcesStmt.setString(1,cui);
        srs = selectConceptSourcesStmt.executeQuery();
        if(!srs.next())
        {
			throw new MetaphraseEditorException("Error: Invalid CUI: "+cui);
        }
        tmpSources = srs.getString("sources");
		if(srs.next())
		{
			System.out.println("Error: Multiple concept rows for CUI: "+cui);
		}
		srs.close();

		String newFirstTerm = insertAtoms(cui,atomData,existingAtoms(cui));

		for(Enumeration e = newSources.elements(); e.hasMoreElements(); )
		{
			String source = (String)e.nextElement();
			if(!contains(tmpSources,source))
			{
				StringBuffer buf = new StringBuffer(source);
				while(e.hasMoreElements())
				{
					if(!contains(tmpSources,source = (String)e.nextElement()))
						buf.append('|').append(source);
				}
				buf.append('|').append(tmpSources);
				updateConcept(cui,buf.toString());
				break;
			}
		}

		return newFirstTerm;
    }

	/**
	 * Input rows are {?, source, termgroup, code, name}. They are replaced in place by six-slot
	 * rows with a null flag and a lui from the NormIndex, with luiMap shared across the batch,
	 * then written in the given order, so the first row becomes the preferred term.
	 */
	public void setElementsInNewConcept(String cui, String[][] atomData)
		throws SQLException, MetaphraseException
    {
        Hashtable luiMap = new Hashtable(atomData.length);
		for(int i = 0; i < atomData.length; i++)
		{
			String[] oldAtom = atomData[i];
			String name = oldAtom[4];
			atomData[i] = new String[]{null,normIndex.put(name,cui,luiMap),
									   oldAtom[1],oldAtom[2],oldAtom[3],name};
			precedenceTable.rootSource(oldAtom[1]);
		}
		placeAtoms(cui,atomData);
    }

    private String[][] sortAtoms(String[] newAtom, Vector atoms)
		throws MetaphraseException
    {
        precedenceTable.insertAtom(newAtom,atoms);
        String[][] preferredAtoms = new String[atoms.size()][];
        atoms.copyInto(preferredAtoms);
        for(int i = 0; i < preferredAtoms.length; i++)
        {
            for(int j = 0; j < i; j++)
            {
                if(preferredAtoms[j][0].equals(preferredAtoms[i][0]))
                {
                    preferredAtoms[i][1] = "1";
                    break;
                }
            }
        }
        return preferredAtoms;
    }

    /**
     * Overwrites the concept's whole sources value; callers build the complete new string.
     */
    private void updateConcept(String cui, String sources)
		throws MetaphraseEditorException, SQLException
    {
		updateConceptSourcesStmt.setString(1,sources);
		updateConceptSourcesStmt.setString(2,cui);
        updateConceptSourcesStmt.executeUpdate();
    }

}
