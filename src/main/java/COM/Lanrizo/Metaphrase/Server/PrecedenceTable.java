/*
 * Keeps an in-memory copy of the precedence ranking of source/termgroup pairs, loaded from the
 * precedence table, along with a map from each sub-source to its root source, loaded from
 * subsource rows of depth 0. Pairs are keyed as "source/termgroup". A source with no rank of its
 * own borrows the rank of its root source for the same termgroup. The insert and sort methods use
 * these ranks to order atoms. setPrecedence writes a new rank through the write connection and
 * then brings the in-memory copies in line with it.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.Editor.MetaphraseEditorException;
import COM.Lanrizo.Metaphrase.MetaphraseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

public class PrecedenceTable
{ private Vector                        precVector   = new Vector();
  private String[]                      precedenceList;
  /**
   * Maps each key to its rank as an Integer.
   */
  private Dictionary                    precIndex    = new Hashtable();
  /**
   * Maps a sub-source name to its root source name. A source with no entry is its own root.
   */
  private Dictionary                    rootIndex    = new Hashtable();
  /**
   * pstmt18 shifts ranks up by one from a given position and pstmt22 inserts a row. Only
   * setPrecedence runs them, in that order.
   */
  private PreparedStatement             pstmt18, pstmt22;

  public PrecedenceTable(Connection server_conn, Connection write_conn)
    throws MetaphraseException, SQLException
  { Statement        stmt   = server_conn.createStatement();
    ResultSet        rs;
    int              rank   = 0;
    String           sab, tg, str;

    rs    = stmt.executeQuery("SELECT * FROM precedence ORDER BY rank");
    while(rs.next())
    { if(rs.getInt(1) != rank)
      { stmt.close();
        throw new MetaphraseServerException("Skipped rank "+rank+
                                            " in table precedence");
      }
      sab        = rs.getString(2);
      tg         = rs.getString(3);
      str        = sab+'/'+tg;
      precVector.addElement(str);
      precIndex.put(str, new Integer(rank++));
    }
    precedenceList = new String[precVector.size()];
    precVector.copyInto(precedenceList);
    stmt.close();
    stmt = server_conn.createStatement();
    rs   = stmt.executeQuery("SELECT super, sub FROM subsource WHERE depth=0");
    while(rs.next())
      rootIndex.put(rs.getString(2), rs.getString(1));
    stmt.close();

    pstmt18 = write_conn.prepareStatement("UPDATE precedence "+
                                     " SET rank = rank+1 "+
                                     " WHERE rank >= ? ");
    pstmt22 = write_conn.prepareStatement("INSERT INTO precedence(rank,sab,termgroup) "+
                                     " VALUES(?,?,?) ");
  }

  /** Verify that the specified source/termgroup combination exists in the table.
   *  Throws a MetaphraseEditorException otherwise.
   */
  public void checkTermgroup(String source, String tg)
    throws MetaphraseEditorException
  { String key;
    String root;
    key  = source+'/'+tg;
    // A key with no rank of its own is still accepted when its source's root has a rank for the
    // same termgroup. The error message names the key as given, not the root key.
    if(((Integer)precIndex.get(key)) == null)
    { if( (root=(String)rootIndex.get(source)) == null ||
          ((Integer)precIndex.get(root+'/'+tg)) == null)
        throw new
        MetaphraseEditorException("Error: Precedence undefined for source, term group "+key);
    }
  }

  /**
   * Changes only the in-memory root map; this class writes no subsource rows. If B has root A,
   * defining C under B maps C to A. Defining D under a root A also maps D to A.
   */
  public synchronized void defSubsource(String superSource, String sub)
    throws MetaphraseException
  { String root;
   /* The root of a subsource is the same as the root of its supersource
    * UNLESS the supersource itself is a root, in which case the supersource
    * becomes the root.
    */

    if( (root = (String)rootIndex.get(superSource)) == null)
      rootIndex.put(sub, superSource);
    else rootIndex.put(sub, root);
  }

  /* This routine inserts an atom into the set defined by atomSet */
  public synchronized void insertAtom(String[] atom, Vector atomSet)
    throws MetaphraseException
  { String source = atom[2];
    // Here atom[2] is the source and atom[3] the termgroup.
    String rankedSource = source;
    String key    = source+'/'+atom[3];
    Integer i     = (Integer) precIndex.get(key);

    // Fall back to the root source's rank when this source has none.
    // rankedSource stays the same reference as source only when the direct lookup succeeded, which
    // the tie test below relies on.
    if(i == null)
    { rankedSource = (String) rootIndex.get(source);
      if(rankedSource == null)
      throw new
      MetaphraseEditorException("Error: Precedence undefined for source, term group "+key);
      i = (Integer)precIndex.get(rankedSource+'/'+atom[3]);
      if(i == null)
      throw new
      MetaphraseEditorException("Error: Precedence undefined for source, term group "+key);
    }
    int precedence = i.intValue();
/* At equal precedence against a sub-source atom, an atom of a root source
 * goes first; otherwise the atoms are ordered by source name.
 */

    for(int j=0; j< atomSet.size(); ++j)
    { String[] hatom = (String[]) atomSet.elementAt(j);
      key            = hatom[2]+'/'+hatom[3];
      i              = (Integer)precIndex.get(key);
      // Against an atom whose own source is ranked, the new atom goes in only at a strictly lower
      // rank, so it follows existing atoms of equal rank.
      if(i != null)
      { if(precedence < i.intValue())
        { atomSet.insertElementAt(atom, j);
          return;
        }
      }
      else
      { String root = (String)rootIndex.get(hatom[2]);
        // An existing sub-source atom is compared by its root's rank. If that gives no rank, the
        // error names the existing atom's key.
        i    = (Integer)precIndex.get(root+'/'+hatom[3]);
        if(i == null)
          throw new
          MetaphraseEditorException("Error: Precedence undefined for source, term group "+key);
        int x = i.intValue();
        // Example: a new atom from a directly ranked source at rank 5 meets a sub-source atom
        // whose root has rank 5, and goes before it. A new sub-source atom at rank 5 goes before
        // it only if its source name sorts no later.
        if( precedence <  x     ||
            precedence == x     &&
            (source==rankedSource || source.compareTo(hatom[2])<=0))
        { atomSet.insertElementAt(atom, j);
          return;
        }
      }
    }
    // Reached when no existing atom ranks after the new one, including when atomSet is empty.
    atomSet.addElement(atom);
  }

  /** This routine inserts a set of new atoms into the Vector atomSet,
   * scanning atomSet once, so the new atoms are expected in precedence order.
   * The method returns a Vector of the roots of the sources of the new atoms.
   */

  public synchronized Vector insertAtoms(String[][] newAtoms, Vector atomSet)
    throws MetaphraseException
  { Vector sources  = new Vector(newAtoms.length);
    int    j       = 0, jsize    = atomSet.size();

    if(jsize==0)
      throw new
      MetaphraseServerException("insertAtoms expects atomVector to be non-empty");

    String[] hatom   = (String[]) atomSet.elementAt(0);
    // source0 and precedence0 describe the existing atom at index j. source1 holds source0's root
    // when source0 has no rank of its own and is null otherwise, and the loop test reads null as
    // "existing atom is directly ranked".
    String   source0 = hatom[2], source1 = null;
    String   key     = source0+'/'+hatom[3];
    Integer  i       = (Integer) precIndex.get(key);

    int      precedence0, precedence;

    if(i == null)
    { source1 = (String) rootIndex.get(source0);
      if(source1 == null)
      throw new
      MetaphraseEditorException("Error: Precedence undefined for source, term group "+key);
      else
      { i = (Integer)precIndex.get(source1+'/'+hatom[3]);
        if(i == null)
        throw new
        MetaphraseEditorException("Error: Precedence undefined for source, term group "+key);
      }
    }
    precedence0 = i.intValue();
/* At equal precedence a new atom is placed after atoms of root sources and,
 * if it belongs to a sub-source itself, after atoms whose source name does
 * not exceed its own.
 */

    INSERT: for(int k=0; k< newAtoms.length; k++)
    { String[] atom = newAtoms[k];
      String source = atom[2];
      String rankedSource    = null;
      key           = source+'/'+atom[3];
      i             = (Integer) precIndex.get(key);
      if(i == null)
      { rankedSource = (String) rootIndex.get(source);
        if(rankedSource == null)
        throw new
        MetaphraseEditorException("Error: Precedence undefined for source, term group "+key);
        i = (Integer)precIndex.get(rankedSource+'/'+atom[3]);
        if(i == null)
        throw new
        MetaphraseEditorException("Error: Precedence undefined for source, term group "+key);
        if(!sources.contains(rankedSource))
          sources.addElement(rankedSource);
      }
      else
      { if(!sources.contains(source))
          sources.addElement(source);
      }
      precedence = i.intValue();
      // Advance past the existing atom while the new one ranks after it. At equal rank, the new
      // atom passes every directly ranked atom. It passes a sub-source atom only when the new atom
      // is itself a sub-source atom whose name is not less.
      while(precedence> precedence0 ||
            precedence==precedence0 &&
            (source1==null || rankedSource!=null && source.compareTo(source0) >= 0))
      { ++j;
        // Past the end, this atom and every remaining new atom are appended in their given order
        // and the outer loop ends. The remaining atoms are not added to sources.
        if(j == jsize)
        { atomSet.addElement(atom);
          for(++k; k<newAtoms.length; k++)
            atomSet.addElement(newAtoms[k]);
          break INSERT;
        }
        hatom       = (String[]) atomSet.elementAt(j);
        source0     = hatom[2];
        source1     = null;
        key         = source0+'/'+hatom[3];
        i           = (Integer)precIndex.get(key);
        if(i == null)
        { source1 = (String) rootIndex.get(source0);
          if(source1 == null)
            throw new
            MetaphraseEditorException("Error: Precedence undefined for source, term group "+key);
          else
          { i       = (Integer)precIndex.get(source1+'/'+hatom[3]);
            if(i  == null)
              throw new
              MetaphraseEditorException("Error: Precedence undefined for source, term group "+key);
          }
        }
        precedence0 = i.intValue();
      }
      atomSet.insertElementAt(atom, j);
      // Incrementing both keeps j on the same existing atom, now one place to the right, so
      // source0 and precedence0 stay valid for the next new atom.
      ++jsize;
      ++j;
    }
    return sources;
  }

  /**
   * Accepts only ASCII A to Z.
   */
  private static final
  boolean isCap(char c)
  { return('A'<=c && c<='Z');
  }

  /**
   * Returns the array itself. setPrecedence swaps in a fresh array rather than editing this one,
   * so a caller's array stays a fixed snapshot.
   */
  public synchronized
  String[] precedenceList()
  { return precedenceList;
  }

  public
  String rootSource(String sub)
  { String x = (String)rootIndex.get(sub);
    // A source with no root entry is returned unchanged.
    return x==null?sub:x;
  }

  public synchronized void
  setPrecedence(String sab, String tg, String before_sab, String before_tg)
  throws SQLException, MetaphraseException
  { if(tg.length()!=2 || !isCap(tg.charAt(0)) || !isCap(tg.charAt(1)))
      throw new
      MetaphraseEditorException("Termgroups must consist of two capital letters");
    String key;

    key = sab+'/'+tg;
    if(((Integer)precIndex.get(key)) != null)
      throw new
      MetaphraseEditorException("setPrecedence error: precedence already defined");
    // The new pair takes the rank of before_sab/before_tg, which pushes that pair and every pair
    // after it down one place.
    int pos = ((Integer)precIndex.get(before_sab+'/'+before_tg)).intValue();

    // Ranks are shifted before the insert so that position pos is free and the table keeps the
    // gapless 0-based ranks the constructor requires. Example: with A/PT, B/PT and C/PT at 0 to 2,
    // adding X/PT before B/PT gives pos 1, moves B and C to 2 and 3, and inserts X at 1.
    pstmt18.setInt(1, pos);
    pstmt18.executeUpdate();

    pstmt22.setInt(1, pos);
    pstmt22.setString(2, sab);
    pstmt22.setString(3, tg);
    pstmt22.executeUpdate();
    precVector.insertElementAt(key, pos);
    precedenceList  = new String[precVector.size()];
    precVector.copyInto(precedenceList);
     // Only entries from pos onward change rank, so only they are re-indexed. In the example, X, B
     // and C get 1, 2 and 3.
     for(int i=pos; i<precedenceList.length; ++i)
       precIndex.put(precedenceList[i], new Integer(i));
  }

  public synchronized
  Vector sources(String[][] atoms)
  throws MetaphraseException
  { Vector sources  = new Vector();
    // Here atom[1] is the source and atom[2] the termgroup. A single atom skips the rank check and
    // the sort, and the method returns just its root or its own source.
    if (atoms.length == 1){
	System.err.println(">PrecendenceTable.sources: atoms.length==1");
	String x = (String)rootIndex.get(atoms[0][1]);
	sources.addElement(x==null?atoms[0][1]:x);
	return sources;
    }
    int[]    precedence = new int[atoms.length];
    String[] sources1   = new String[atoms.length];
    int      i, j,k;
    String   source, rankedSource, key;
    Integer  In;
    // First pass: rank each atom, falling back to its root, and collect distinct ranked sources in
    // input order. The returned Vector therefore does not follow the sorted order.
    for(k=0; k<atoms.length; k++)
    { source = atoms[k][1];
      rankedSource    = source;
      key    = source+'/'+atoms[k][2];
      In     = (Integer)precIndex.get(key);
      if(In == null)
      { rankedSource  = (String) rootIndex.get(source);
        if(rankedSource == null)
          throw new
          MetaphraseEditorException("Error: Precedence undefined for source, term group "+key);
        In   = (Integer)precIndex.get(rankedSource+'/'+atoms[k][2]);
        if(In == null)
          throw new
          MetaphraseEditorException("Error: Precedence undefined for source, term group "+key);
      }
      precedence[k]  = In.intValue();
      sources1[k]    = rankedSource;
      if(!sources.contains(rankedSource))
        sources.addElement(rankedSource);
    }
    String[]  atom;
    int       prec;

    // Second pass is an insertion sort of the caller's atoms array in place, with precedence and
    // sources1 moved in step. An atom never moves ahead of an equal-rank predecessor whose source
    // was ranked directly, which is detected by the same String reference in sources1.
    for(k=1; k<atoms.length; k++)
    { atom     = atoms[k];
      prec     = precedence[k];
      rankedSource      = sources1[k];
      i        = k-1;
      if( precedence[i] <  prec ||
          precedence[i] == prec &&
          (atoms[i][1]==sources1[i] || atoms[i][1].compareTo(atom[1])<=0))
        continue;

/* Shift earlier entries up; at equal precedence, sub-source atoms
 * are ordered by the source name given in the atom.
 */
      atoms[k]      = atoms[i];
      precedence[k] = precedence[i];
      sources1[k]   = sources1[i];
      // Shifting stops at a lower rank, at an equal-rank directly ranked atom, or at an equal-rank
      // sub-source atom whose name is not greater. Example: ranks 3, 5, 2 end as 2, 3, 5.
      while(--i>=0                                    &&
            (  precedence[i] >  prec                  ||
               precedence[i] == prec                  &&
                 (  atoms[i][1]!=sources1[i]          &&
                    atoms[i][1].compareTo(atom[1])>0  )))
      { atoms[i+1]  = atoms[i];
        precedence[i+1] = precedence[i];
        sources1[i+1]   = sources1[i];
      }
      atoms[++i]    = atom;
      precedence[i] = prec;
      sources1[i]   = rankedSource;
    }
    return sources;
  }
}
