package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.SemanticClass;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Search spec is used to limit the number of MetaphraseConcepts found
 * by the MPSDBImpl.<BR>
 *
 * use the default constructor to create a default search where limit is
 * DEFAULT_LIMIT and shortSearch is DEFAULT_SHORTSEARCH.
 *
 */

public final class SearchSpec
 implements Serializable, Cloneable
{
   /**
    * Default maximum number of MetaphraseConcepts to find.
    */

   public static final int DEFAULT_LIMIT = 25;

   public  int limit = DEFAULT_LIMIT;

   /**
    * Used to set the default short search flag.
    */

   public static final boolean DEFAULT_SHORTSEARCH = true;

   /**
    * Used to denote that all fields in a MetaphraseConcept are to be retrieved. type=boolean<BR>
    */
   public boolean shortSearch = DEFAULT_SHORTSEARCH;

   /**
    * Used to set the default sort by score flag.
    */

   public static final boolean DEFAULT_BYSCORE = false;

   /**
    * Denotes that the list is to be sorted by score. type=boolean<BR>
    */
   public boolean byScore     = DEFAULT_BYSCORE;

   /** Used to denote muliplex results */
   public static final boolean DEFAULT_MULTIPLEX_ENABLED = false;

   /** Indicates that the RemoteEnumBuffer will multiplex */
   public boolean multiplexBuffer = DEFAULT_MULTIPLEX_ENABLED;

   /** Used to denote grouped results */
   public static final boolean DEFAULT_GROUPMATCHES_ENABLED = false;

   /** Indicates that the RemoteEnumBuffer will return grouped results */
   public boolean groupMatches = DEFAULT_GROUPMATCHES_ENABLED;

   /** Used to denote spell checked results */
   public static final boolean DEFAULT_SPELLCHECK = true;

   /** Perform spell check on term */
   public boolean spellCheck = DEFAULT_SPELLCHECK;

   /** Used to denote how many concepts per grouped result */
   public static final int DEFAULT_GROUPLIMIT = 10;

   /** Indicates that the RemoteEnumBuffer will return a max #
    *  of concepts per grouped result */
   public int grpLimit = DEFAULT_GROUPLIMIT;

   /** Used to denote whether one should perform a more conservative match */
   public static final boolean DEFAULT_CONSERVATIVE_MATCH = false;

   /** Indicates that the search will perform a more conservative match */
   public boolean conservativeMatch = DEFAULT_CONSERVATIVE_MATCH;

   /** Used to denote whether one should match based on term completion */
   public static final boolean DEFAULT_TERM_COMPLETION = true;

   /** Indicates that the search will use term completion */
   public boolean termCompletion = DEFAULT_TERM_COMPLETION;

   /**
    * Denotes a listing of all allowable sources.<BR>
    */

   public String SAB = null;

   /**
    * Denotes a listing of all allowable semantic classes.<BR>
    */

   public SemanticClass[] sClass = null;

   /**
    * Denotes a listing of all allowable definients.<BR>
    */

   public String[] tuis = null;
   public boolean[] flags = null;

   /**
    * serialVersionUID, used for object deserialization.
    */
   static final long serialVersionUID = -2668539352583461776L;

  /**
   * Used to version this class for serialization
   */
  public final static int version = 3;

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    // Handle default values not being set.
    limit             = DEFAULT_LIMIT;
    shortSearch       = DEFAULT_SHORTSEARCH;
    byScore           = DEFAULT_BYSCORE;
    multiplexBuffer   = DEFAULT_MULTIPLEX_ENABLED;
    groupMatches      = DEFAULT_GROUPMATCHES_ENABLED;
    spellCheck        = DEFAULT_SPELLCHECK;
    grpLimit          = DEFAULT_GROUPLIMIT;
    conservativeMatch = DEFAULT_CONSERVATIVE_MATCH;
    termCompletion    = DEFAULT_TERM_COMPLETION;
    in.defaultReadObject();
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("SearchSpec{");
    if (!shortSearch)         buf.append('!');
    buf.append("shortSearch, ");
    if (!byScore)             buf.append('!');
    buf.append("byScore, ");
    buf.append("limit=");
    buf.append(limit);
    if (SAB != null) {
      buf.append(", source=");
      buf.append(SAB.toString());
    }
    buf.append(", ");
    if (!multiplexBuffer)     buf.append('!');
    buf.append("multiplexBuffer, ");
    if (!groupMatches)        buf.append('!');
    buf.append("groupMatches, ");
    buf.append("grpLimit=");
    buf.append(String.valueOf(grpLimit) + ", ");
    if (!spellCheck)          buf.append('!');
    buf.append("spellCheck, ");
    if (!conservativeMatch)   buf.append('!');
    buf.append("conservativeMatch, ");
    if (!termCompletion)      buf.append('!');
    buf.append("termCompletion");
    buf.append('}');
    return buf.toString();
  }
}
